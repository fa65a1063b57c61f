/*
 * Copies an input stream into a file in 8 KiB chunks. It reports the running byte total to an
 * optional listener about every mIncrement bytes, and once more at the end. If stop() is called
 * from another thread, the copy aborts with CancelException. The output stream is closed on every
 * path, but the input stream is left to the caller.
 */
package com.zalvono.lib.webdav;

import com.zalvono.lib.webdav.command.CancelException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NotifierHttpGetEntity {
    private static final int BUFFER_SIZE = 1024 * 8;
    private String mFilename;
    private long mIncrement = 0;
    private OnProgressUpdate mOnProgressUpdate = null;
    /**
     * volatile so that the copying loop sees a stop() call made from another thread.
     */
    private volatile boolean stop = false;

    public NotifierHttpGetEntity(String pFilename, long pIncrement) {
        super();
        mIncrement = pIncrement;
        mFilename = pFilename;
    }

    public void setOnProgressUpdate(OnProgressUpdate pOnProgressUpdate) {
        mOnProgressUpdate = pOnProgressUpdate;
    }

    public void stop() {
        stop = true;
    }

    public void writeTo(InputStream pInput, File pOutputFile) throws IOException, CancelException {

        if (pOutputFile == null) {
            throw new IllegalArgumentException("Output file can not be null");
        }
        
        OutputStream outstream = null;
        
        try {
            outstream = new BufferedOutputStream(new FileOutputStream(pOutputFile));
            
            byte[] buffer = new byte[BUFFER_SIZE];
            int l;
            long increment = 0;
            long readed = 0;
            while (-1 != (l = pInput.read(buffer))) {
                outstream.write(buffer, 0, l);

                increment += l;
                readed += l;
                
                // The remainder is carried over rather than reset. With mIncrement 10000 and full
                // 8192-byte reads, nothing is reported after 8192 bytes; at 16384 bytes it reports
                // 16384 and keeps 6384. With mIncrement 0, every chunk reports.
                if (increment >= mIncrement) {
                    if (mOnProgressUpdate != null) {
                        mOnProgressUpdate.update(readed, mFilename);
                    }
                    increment = increment - mIncrement;
                }
                
                // Checked after the write, so the chunk just read is already in the file. On
                // cancel, the partial file is closed in finally but not deleted here.
                if (stop) {
                    throw new CancelException("File Transferring interrupted");
                }
            }
            
            // Reports the full total even when the last chunk did not cross a threshold, so
            // listeners always see the final size.
            if (mOnProgressUpdate != null) {
                mOnProgressUpdate.update(readed, mFilename);
            }
            
            outstream.flush();

        } finally {
            if (outstream != null) {
                outstream.close();
            }
        }
    }

    
    public interface OnProgressUpdate {
        public void update(long pLengthComplete, String pFilename);
    }
}
