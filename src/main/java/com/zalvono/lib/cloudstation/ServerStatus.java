/*
 * Wraps a server state that can be built from an integer code between 8 and 12, from an enum
 * value, or from an enum name. A static table, built on first use, maps the integer codes to
 * ServerStatusCode values.
 */
package com.zalvono.lib.cloudstation;

import java.util.HashMap;

public class ServerStatus {

    private ServerStatusCode mEventCode = ServerStatusCode.IDLE;

    private static HashMap<Integer, ServerStatusCode> mHash = null;

    public enum ServerStatusCode {
        STARTED(8),
        STOP(9),
        SYNCING(10),
        IDLE(11),
        PAUSE(12), ;

        private final int mId;

        private ServerStatusCode(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    public ServerStatus(int id) {
        // An id outside 8 to 12 stores null, so getEventCode can return null and isPause returns
        // false.
        mEventCode = getCodeById(id);
    }

    public ServerStatus(ServerStatusCode code) {
        mEventCode = code;
    }

    public ServerStatusCode getEventCode() {
        return mEventCode;
    }

    public boolean isPause() {
        return ServerStatusCode.PAUSE == mEventCode;
    }

    public void setStatus(ServerStatusCode code) {
        mEventCode = code;
    }

    public void setStatus(String codestr) {
        // The string must match a constant name exactly, such as "PAUSE"; any other value makes
        // valueOf throw IllegalArgumentException.
        mEventCode = ServerStatusCode.valueOf(codestr);
    }

    public static boolean isValidEvent(int id) {
        ServerStatusCode code = getCodeById(id);

        if (null != code) {
            return true;
        }
        return false;
    }

    private static ServerStatusCode getCodeById(int id) {
        if (null == mHash) {
            mHash = new HashMap<Integer, ServerStatus.ServerStatusCode>();
            for (ServerStatusCode code : ServerStatusCode.values()) {
                mHash.put(code.getId(), code);
            }
        }

        Integer idx = id;
        return mHash.containsKey(idx) ? mHash.get(idx) : null;
    }

}
