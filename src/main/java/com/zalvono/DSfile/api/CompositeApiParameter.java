/*
 * Holds one request key with a list of string values and renders them two ways. getValue joins
 * them with commas, and getJsonEncodeValue writes a JSON array through Gson. For example, values a
 * and b give a,b and ["a","b"]; an empty list gives an empty string and [].
 */
package com.zalvono.DSfile.api;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CompositeApiParameter implements ApiParameter {

    /**
     * Kept as given and not copied: the array constructor wraps the array with Arrays.asList, and
     * the list constructor stores the caller's list. Later changes by the caller therefore show up
     * in both encodings.
     */
    private List<String> values;
    private String key;

    public CompositeApiParameter(String key, String[] values) {
        this.key = key;
        this.values = Arrays.asList(values);
    }

    public CompositeApiParameter(String key, List<String> values) {
        this.key = key;
        this.values = values;
    }

    @Override
    public String getJsonEncodeValue() {
        return new Gson().toJson(values);
    }

    @Override
    public String getValue() {
        //combine to one if more than one.
        return StringUtils.join(values, ",");
    }

    @Override
    public String getKey() {
        return key;
    }

    protected List<String> getValues() {
        return values;
    }
}
