// Stand-in for the maker's syhttp3 library (not available): SyMultipartBuilder builds a
// multipart body (multipart/form-data with FORM) of plain fields and file parts, in the order
// added; a part's own body (e.g. one reporting upload progress) is written as it is.
package com.zalvono.sylibx.syhttp3.requestBody;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class SyMultipartBuilder {
    public static final MediaType FORM = MultipartBody.FORM;

    private final MultipartBody.Builder mBuilder = new MultipartBody.Builder();

    public SyMultipartBuilder type(MediaType type) {
        mBuilder.setType(type);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String value) {
        mBuilder.addFormDataPart(name, value);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String fileName, RequestBody body) {
        mBuilder.addFormDataPart(name, fileName, body);
        return this;
    }

    public SyRequestBody build() {
        return new SyRequestBody(mBuilder.build());
    }
}
