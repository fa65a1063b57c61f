/*
 * A request parameter as a key plus its value in plain and JSON-encoded forms.
 */
package com.zalvono.DSfile.api;

public interface ApiParameter {
    String getKey();
    String getValue();
    String getJsonEncodeValue();
}
