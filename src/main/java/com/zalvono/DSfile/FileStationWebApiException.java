/*
 * Exception carrying a web API error code and optional extra text; getErrorString prefers the
 * message WebApiErrorCode has for the code and falls back to the parent's string when that is
 * empty.
 */
package com.zalvono.DSfile;

import android.text.TextUtils;

public class FileStationWebApiException extends WebIOException {

    private static final long serialVersionUID = -8141895876541879012L;

    private int mWebApiError;
    private String mInfo;
    /**
     * The wrapping constructor leaves the code at 0 and the extra info null.
     */
    public FileStationWebApiException(Exception e) {
        super(e);
    }

    public FileStationWebApiException(int webApiError) {
        // Extra info defaults to an empty string.
        this(webApiError, "");
    }

    public FileStationWebApiException(int webApiError, String info) {
        // The parent gets empty strings and nulls, so the code is what drives the error message.
        super("", "", webApiError, null, null);
        mWebApiError = webApiError;
        mInfo = info;
    }

    @Override
    public String getErrorString() {
        String errStr = WebApiErrorCode.getErrorString(mWebApiError);
        if (!TextUtils.isEmpty(errStr)) {
            return errStr;
        }
        return super.getErrorString();
    }

    public String getExtraInfo() {
        return mInfo;
    }

    public int getErrorCode() {
        return mWebApiError;
    }
}
