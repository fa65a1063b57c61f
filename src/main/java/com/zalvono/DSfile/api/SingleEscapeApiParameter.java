/*
 * Key/value parameter whose text value, and so its quoted JSON value, first passes through
 * Utils.escapePath.
 */
package com.zalvono.DSfile.api;

import com.zalvono.DSfile.util.Utils;

public class SingleEscapeApiParameter extends SingleApiParameter {

    public SingleEscapeApiParameter(String key, String value) {
        super(key, value);
    }

    @Override
    public String getValue() {
        return Utils.escapePath(super.getValue());
    }
}
