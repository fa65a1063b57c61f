/*
 * Passes each value through Utils.escapePath before joining with commas. The JSON form is that
 * joined string quoted as one JSON string, not an array, so two values give a single quoted string
 * of the shape "x,y" instead of ["x","y"].
 */
package com.zalvono.DSfile.api;

import com.google.gson.Gson;
import com.zalvono.DSfile.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CompositeEscapeApiParameter extends CompositeApiParameter {

    public CompositeEscapeApiParameter(String key, List<String> values) {
        super(key, values);
    }

    @Override
    public String getJsonEncodeValue() {
        // Encodes the escaped, joined text from getValue, so both forms carry the same escaping.
        return new Gson().toJson(getValue());
    }

    @Override
    public String getValue() {
        List<String> escapedValues = new ArrayList<>();
        // The values list must be non-null here, since the loop iterates it directly.
        for (String value : getValues()) {
            escapedValues.add(Utils.escapePath(value));
        }
        return StringUtils.join(escapedValues, ",");
    }
}
