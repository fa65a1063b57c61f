/*
 * Reads one file event from a stream: the event code comes from the numeric id, and the file name
 * follows as a length read by Client.getInt and then that many bytes. The name bytes are decoded
 * with the platform default charset. A static lookup table, built on first use, turns ids into
 * FileEventCode values. Unknown ids give a null code.
 */
package com.zalvono.lib.cloudstation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class FileEvent {

    private FileEventCode mEventCode = FileEventCode.EV_CREATE;
    private String mFileName = "";

    private static HashMap<Integer, FileEventCode> mHash = null;

    public enum FileEventCode {
        EV_EMPTY(0),
        EV_CREATE(1),
        EV_REMOVE(2),
        EV_MODIFY(3),
        EV_RENAME(4), ;

        private final int mId;

        private FileEventCode(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    public FileEvent(int id, InputStream is) {
        mEventCode = getCodeById(id);

        try {
            int size = Client.getInt(is);
            if (size > 0) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // The buffer is capped at 4096 bytes. For example, a size of 10000 is read as
                // 4096, 4096 and then 1808 bytes.
                byte[] chunk = new byte[Math.min(size, 4096)];
                int remaining = size;
                int len;
                // The loop stops when the stream ends early, so the name may be shorter than the
                // declared size.
                while (remaining > 0
                        && (len = is.read(chunk, 0, Math.min(remaining, chunk.length))) > 0) {
                    buf.write(chunk, 0, len);
                    remaining -= len;
                }
                if (buf.size() > 0) {
                    mFileName = new String(buf.toByteArray());
                }
            }
            else {
                // For a size of 0 or less, a single byte is consumed and discarded, and the name
                // stays "".
                byte[] fn = new byte[1];
                is.read(fn, 0, 1);
            }
        } catch (IOException e) {
        }
    }

    public String getFileName() {
        return mFileName;
    }

    public FileEventCode getEventCode() {
        return mEventCode;
    }

    public static boolean isValidEvent(int id) {
        FileEventCode code = getCodeById(id);
            
        if (null != code) {
            return true;
        }
        return false;
    }

    public static FileEventCode getCodeById(int id) {
        if (null == mHash) {
            mHash = new HashMap<Integer, FileEvent.FileEventCode>();
            for (FileEventCode code : FileEventCode.values()) {
                mHash.put(code.getId(), code);
            }
        }
        Integer idx = id;
        // Returns null for an id no constant uses; isValidEvent relies on this.
        return mHash.containsKey(idx) ? mHash.get(idx) : null;
    }

}
