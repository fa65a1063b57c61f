/*
 * InputStreamBody for multipart uploads that reports a length supplied by the caller instead of
 * the one computed by the base class, so the multipart body can state the stream's size.
 */
package com.zalvono.DSfile;

import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;

public class InputStreamBodyWithLength extends InputStreamBody {

    public InputStreamBodyWithLength (final InputStream in, final String filename, long length) {
        super(in, filename);
        this.length = length;
    }

    public InputStreamBodyWithLength (final InputStream in, final ContentType contentType, long length) {
        super(in, contentType);
        this.length = length;
    }

    public InputStreamBodyWithLength(final InputStream in, final ContentType contentType,
                                     final String filename, long length) {
        super(in, contentType, filename);
        this.length = length;
    }

    /**
     * Returned as-is by getContentLength and never checked against the stream.
     */
    private long length;

    @Override
    public long getContentLength () {
        return length;
    }
}
