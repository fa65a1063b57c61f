/*
 * The caller sets a listener and then calls writeTo, which blocks while it copies. stop may be
 * called from another thread, which is why the flag is volatile. Each progress report carries the
 * total number of bytes written so far, not the bytes written since the last report.
 */
package com.zalvono.lib.net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a downloaded stream into a file and reports the bytes written about every increment
 * bytes, and once more at the end. stop() makes the writing throw TransferCancelException after
 * the current chunk; the partial file is left for the caller.
 */
public class NotifierHttpGetEntity {

    public interface OnProgressUpdate {
        void update(long lengthComplete, String filename);
    }

    private static final int BUFFER_SIZE = 8 * 1024;

    private final String mFilename;
    private final long mIncrement;
    private OnProgressUpdate mOnProgressUpdate;
    private volatile boolean mStop = false;

    public NotifierHttpGetEntity(String filename, long increment) {
        mFilename = filename;
        mIncrement = increment;
    }

    public void setOnProgressUpdate(OnProgressUpdate listener) {
        mOnProgressUpdate = listener;
    }

    public void stop() {
        mStop = true;
    }

    public void writeTo(InputStream input, File outputFile) throws IOException {
        if (outputFile == null) {
            throw new IllegalArgumentException("Output file can not be null");
        }
        // Try-with-resources closes the file on every path, including a cancel; the input stream
        // is not closed here.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long sinceReport = 0;
            long written = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                sinceReport += read;
                // Subtracting the increment instead of resetting to zero keeps the leftover bytes.
                // With increment 10000 and full 8192-byte reads, reports come at 16384 (6384
                // left), 24576 (4576 left) and 32768. An increment of zero or less reports after
                // every chunk.
                if (sinceReport >= mIncrement) {
                    sinceReport -= mIncrement;
                    if (mOnProgressUpdate != null) {
                        mOnProgressUpdate.update(written, mFilename);
                    }
                }
                // The flag is checked after the chunk is written, so the partial file already
                // holds that chunk.
                if (mStop) {
                    throw new TransferCancelException("File transfer interrupted");
                }
            }
            // This final report is reached only when the stream ends, even for an empty stream (0
            // bytes). A cancel skips it.
            if (mOnProgressUpdate != null) {
                mOnProgressUpdate.update(written, mFilename);
            }
            out.flush();
        }
    }
}
