// Stand-in for the maker's syhttp3 library (not available): SyRequestBody, the request body that
// the library's body builders (SyFormEncodingBuilder, SyMultipartBuilder) hand out; it writes the
// OkHttp body it wraps.
package com.zalvono.sylibx.syhttp3.requestBody;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class SyRequestBody extends RequestBody {
    private final RequestBody mDelegate;

    public SyRequestBody(RequestBody delegate) {
        mDelegate = delegate;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mDelegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        mDelegate.writeTo(sink);
    }
}
