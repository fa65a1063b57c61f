/*
 * Maps integer result codes from 0 down to -16 onto the ErrorCode enum through a static lookup
 * table built on first use. An ErrorEvent wraps one such code. An id outside the table leaves the
 * event code null, so isOk returns false.
 */
package com.zalvono.lib.cloudstation;

import java.util.HashMap;

public class ErrorEvent{
    
    private static HashMap<Integer, ErrorCode> mHash = null;
    private ErrorCode mEventCode = ErrorCode.ERR_OK;
    
    public enum ErrorCode{
        ERR_OK       (0),
        ERR_INT      (-1),
        ERR_IO       (-2),
        ERR_SYS      (-3),
        ERR_INVAL    (-4),
        ERR_PROTO    (-5),
        ERR_AUTH     (-6),
        ERR_SERVER   (-7),
        ERR_CONFLICT (-8),
        ERR_TIMEOUT  (-9),
        ERR_VERSION  (-10),
        ERR_NOENT    (-11),
        ERR_USER     (-12),
        ERR_PASSWORD (-13),
        ERR_DSMDISABLE (-14),
        ERR_QUOTA    (-15),
        ERR_DISKFULL (-16);
        
        private final int mId;
        
        private ErrorCode(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }
    
    public ErrorEvent(int id) {
        // An unknown id stores null here, so getEventCode can return null.
        mEventCode = getCodeById(id);
    }
    
    public ErrorCode getEventCode() {
        return mEventCode;
    }
    
    public boolean isOk(){
        return ErrorCode.ERR_OK == mEventCode;
    }
    
    public static boolean isValidEvent(int id) {
        ErrorCode code = getCodeById(id);
        
        if(null != code){
            return true;
        }
        return false;
    }
    
    private static ErrorCode getCodeById(int id) {
        // Built lazily on the first lookup from every constant's id, then reused by all later
        // calls.
        if(null == mHash){
            mHash = new HashMap<Integer, ErrorCode>();
            for (ErrorCode code : ErrorCode.values()) {
                mHash.put(code.getId(), code);
            }
        }
        
        Integer idx = id;
        return mHash.containsKey(idx) ? mHash.get(idx) : null;
    }

}
