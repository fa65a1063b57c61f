/*
 * Streams an upload's bytes into an OkHttp request in 8192-byte chunks, calling an optional
 * listener after each chunk with the running total and the declared length. The private
 * constructor is reached only through the two factory methods, which wrap the source in a
 * StreamOpener. writeTo opens that source and closes it on every call, so a body written twice
 * reads its source twice from the start.
 */
package com.zalvono.DSfile;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Request body of a file upload part: it streams the content from a file or an
 * InputStreamFactory and reports the bytes written so far to a ProgressListener.
 */
public class SyRequestBody extends RequestBody {

    /**
     * With this size a 20000-byte file goes out in chunks of 8192, 8192 and 3616 bytes, and the
     * listener is called three times.
     */
    private static final int BUFFER_SIZE = 8192;

    public interface ProgressListener {
        void update(long bytesRead, long contentLength);
    }

    /**
     * Defers opening the source until writeTo, so building a body opens nothing.
     */
    private interface StreamOpener {
        InputStream open() throws IOException;
    }

    private final MediaType mContentType;
    private final StreamOpener mOpener;
    private final long mContentLength;
    private final ProgressListener mProgressListener;

    private SyRequestBody(MediaType contentType, StreamOpener opener, long contentLength,
                          ProgressListener progressListener) {
        mContentType = contentType;
        mOpener = opener;
        mContentLength = contentLength;
        mProgressListener = progressListener;
    }

    /**
     * The content is read anew from the factory each time the body is written; contentLength is
     * taken as given.
     */
    public static SyRequestBody createSyRequestBody(MediaType contentType, InputStreamFactory factory,
                                                    long contentLength, ProgressListener progressListener) {
        // A null stream from the factory surfaces as a FileNotFoundException inside writeTo
        // instead of a failed read.
        return new SyRequestBody(contentType, () -> {
            InputStream is = factory.createInputStream();
            if (is == null) {
                throw new FileNotFoundException("cannot open the upload source");
            }
            return is;
        }, contentLength, progressListener);
    }

    public static SyRequestBody createSyRequestBody(MediaType contentType, File file,
                                                    ProgressListener progressListener) {
        // The length is taken from the file once, here, so a file that changes size before writeTo
        // no longer matches contentLength.
        return new SyRequestBody(contentType, () -> new FileInputStream(file), file.length(), progressListener);
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    @Override
    public long contentLength() {
        return mContentLength;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        long written = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        // try-with-resources closes the stream even when a write to the sink throws.
        try (InputStream is = mOpener.open()) {
            int read;
            while ((read = is.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                written += read;
                // The listener runs on the thread writing the body, after each chunk has been
                // handed to the sink.
                if (mProgressListener != null) {
                    mProgressListener.update(written, mContentLength);
                }
            }
        }
    }
}
