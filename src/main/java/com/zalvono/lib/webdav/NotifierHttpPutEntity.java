/*
 * An Apache HttpClient request entity that streams the input given to its constructor into the
 * connection's output stream. It uses the same chunk size, progress arithmetic and stop flag as
 * NotifierHttpGetEntity. Unlike that class, it checks the stop flag before each write, sends no
 * final progress report, and closes neither stream.
 */
package com.zalvono.lib.webdav;

import com.zalvono.DSfile.command.CancelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.BasicHttpEntity;

public class NotifierHttpPutEntity extends BasicHttpEntity {
    private static final int BUFFER_SIZE = 1024 * 8;
    private String mFilename;
    private long mIncrement = 0;
    private OnProgressUpdate mOnProgressUpdate = null;
    private volatile boolean stop = false;

    public NotifierHttpPutEntity(InputStream pInstream, String pFilename, long pIncrement) {
        super();
        // Stored as the entity's content, and read back through getContent in writeTo.
        super.setContent(pInstream);
        mIncrement = pIncrement;
        mFilename = pFilename;
    }

    public void setOnProgressUpdate(OnProgressUpdate pOnProgressUpdate) {
        mOnProgressUpdate = pOnProgressUpdate;
    }

    public void stop() {
        stop = true;
    }

    @Override
    public void writeTo(OutputStream pOutstream) throws IOException, CancelException {
        if (pOutstream == null) {

            throw new IllegalArgumentException("Output stream can not be null");
        }
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int l;
            long increment = 0;
            long readed = 0;
            InputStream instream = getContent();
            while (-1 != (l = instream.read(buffer))) {
                // Checked before the write, so a chunk read after a stop() call is never sent.
                if (stop) {
                    throw new CancelException("File Transferring interrupted");
                }
                pOutstream.write(buffer, 0, l);

                increment += l;
                readed += l;
                
                // Same carry-over as the download side: with mIncrement 10000, reports come at
                // 16384, 24576 and so on. Because there is no final report, a last partial step is
                // never announced.
                if (increment >= mIncrement) {
                    if (mOnProgressUpdate != null) {
                        mOnProgressUpdate.update(readed, mFilename);
                    }
                    increment = increment - mIncrement;
                }
            }


        } finally {
            
        }
    }

    
    public interface OnProgressUpdate {
        public void update(long pLengthComplete, String pFilename);
    }


}
