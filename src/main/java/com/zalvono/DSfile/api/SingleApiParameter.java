/*
 * Holds one key/value pair as an ApiParameter; the value becomes text through String.valueOf, and
 * becomes JSON with numbers and booleans left bare.
 */
package com.zalvono.DSfile.api;

import com.google.gson.Gson;

public class SingleApiParameter implements ApiParameter {

    private String mKey;
    private Object mValue;

    public SingleApiParameter(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getJsonEncodeValue() {
        // numbers and booleans go unquoted, everything else as a JSON string
        if (mValue instanceof Number || mValue instanceof Boolean) {
            return getValue();
        } else {
            // Serializes getValue rather than the field, so subclass overrides also shape the
            // JSON; a null value comes out as the quoted string "null".
            return new Gson().toJson(getValue());
        }
    }

    @Override
    public String getValue() {
        return String.valueOf(mValue);
    }
}
