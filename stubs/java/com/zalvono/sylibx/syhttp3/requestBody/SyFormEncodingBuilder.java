// Stand-in for the maker's syhttp3 library (not available): SyFormEncodingBuilder builds an
// application/x-www-form-urlencoded (UTF-8) body from name/value pairs, in the order given.
package com.zalvono.sylibx.syhttp3.requestBody;

import java.nio.charset.StandardCharsets;
import java.util.List;

import kotlin.Pair;
import okhttp3.FormBody;

public class SyFormEncodingBuilder {
    private final FormBody.Builder mBuilder = new FormBody.Builder(StandardCharsets.UTF_8);

    private SyFormEncodingBuilder add(String name, String value) {
        mBuilder.add(name, value == null ? "" : value);
        return this;
    }

    public SyFormEncodingBuilder addAll(List<? extends Pair<String, String>> pairs) {
        for (Pair<String, String> pair : pairs) {
            add(pair.getFirst(), pair.getSecond());
        }
        return this;
    }

    public SyRequestBody build() {
        return new SyRequestBody(mBuilder.build());
    }
}
