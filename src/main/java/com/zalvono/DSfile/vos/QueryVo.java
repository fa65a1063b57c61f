/*
 * Response whose data maps each API name to an Api description; getData returns that deserialized
 * map itself.
 */
package com.zalvono.DSfile.vos;

import com.zalvono.DSfile.api.Api;

import java.util.HashMap;

public class QueryVo extends BaseVo{

    private HashMap<String, Api> data;

    public QueryVo() {
    }

    public HashMap<String, Api> getData() {
        return data;
    }
}
