// Stand-in for the maker's syhttp3 library (not available): RelayException, the failure to turn a
// relay ID into a server address, with the relay's error number (the app maps 4 = ID not found,
// 19 = relay disabled, 100 = server offline).
package com.zalvono.sylibx.syhttp3.relay;

import java.io.IOException;

public class RelayException extends IOException {
    public static final int ERRNO_ID_NOT_FOUND = 4;
    public static final int ERRNO_RELAY_DISABLED = 19;
    /** Also given when the relay knows the ID but none of its addresses answers the ping (the
     *  hole punch and relay tunnel that would come next are not part of this stand-in). */
    public static final int ERRNO_SERVER_OFFLINE = 100;

    private final int mErrno;

    public RelayException(int errno, String message) {
        super(message);
        mErrno = errno;
    }

    public int getErrno() {
        return mErrno;
    }
}
