/*
 * Carries a numeric login error code from the web API and turns it into a localized message for
 * display. getErrorString maps the code through a switch to a string resource read from the
 * application context. Any code it does not match falls back to a generic network-failure message,
 * with a separate message when isUsedQuickConnect is true. The same call records in mIsKnownError
 * whether the code was matched, so isKnownError runs the mapping first and then reads that flag.
 */
package com.zalvono.DSfile.webapi.exceptions;

import android.content.Context;
import android.content.res.Resources;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.App;

import java.io.IOException;

public class WebApiLoginException extends IOException {

    private static final long serialVersionUID = -1870516804555150233L;

    /**
     * Codes 124 to 128 and 400 to 411 each have a case in getErrorString; any other value,
     * including CUSTOM_PHOTO_BACKUP_NOT_SUPPORTED, takes the default branch and counts as unknown.
     */
    public static final int NO_FILE_STATION_PERMISSION = 124;
    public static final int RELAY_ERR_DISABLED = 125;
    public static final int WEB_API_DS_UNTOUCHABLE = 126;
    public static final int RELAY_ERR_QC_ID_NOT_FOUND = 127;
    public static final int RELAY_ERR_QC_DS_OFFLINE = 128;

    public static final int CUSTOM_PHOTO_BACKUP_NOT_SUPPORTED = -100;

    public static final int WEBAPI_AUTH_ERR_ACC_PASS_ERR = 400;
    public static final int WEBAPI_AUTH_ERR_USER_DISABLED = 401;
    public static final int WEBAPI_AUTH_ERR_NO_PRIVILEGE = 402;
    public static final int WEBAPI_AUTH_ERR_OTP_REQUIRE = 403;
    public static final int WEBAPI_AUTH_ERR_OTP_INVALID = 404;
    public static final int WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID = 405;
    public static final int WEBAPI_AUTH_ERR_OTP_ENFORCED = 406;
    public static final int WEBAPI_AUTH_ERR_AUTO_BLOCK_MAX_TRIES = 407;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE = 408;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED = 409;
    public static final int WEBAPI_AUTH_ERR_PWD_MUST_CHANGE = 410;
    public static final int WEBAPI_AUTH_ERR_ACC_LOCKED = 411;

    /**
     * Always overwritten by the constructor; 0 itself matches no case and would be treated as
     * unknown.
     */
    private int mErrorCode = 0;
    /**
     * Starts true and is reset to true at the start of every getErrorString call, so it only
     * reflects the outcome of the most recent lookup.
     */
    private boolean mIsKnownError = true;

    /**
     * Calls IOException() with no detail message, so getMessage returns null; readable text comes
     * only from getErrorString.
     */
    public WebApiLoginException(int errorCode) {
        super();

        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * The returned string is discarded; the call runs only so the switch sets mIsKnownError. The
     * flag depends only on mErrorCode, so the argument does not change the result.
     */
    public boolean isKnownError(boolean isUsedQuickConnect) {
        getErrorString(isUsedQuickConnect);
        return mIsKnownError;
    }

    /**
     * Passes isOnLoginPage as false, so codes 400 and 401 yield error_incorrect_account rather
     * than login_error_account.
     */
    public String getErrorString(boolean isUsedQuickConnect) {
        return getErrorString(isUsedQuickConnect, false);
    }

    public String getErrorString(boolean isUsedQuickConnect, boolean isOnLoginPage) {
        String errString;
        mIsKnownError = true;

        // Resources are looked up on every call, so App.getContext must already be available
        // whenever a message is requested.
        Context context = App.getContext();
        Resources r = context.getResources();
        switch (mErrorCode) {
        case WebApiLoginException.NO_FILE_STATION_PERMISSION:
            errString = r.getString(R.string.error_noprivilege);
            break;
        case WebApiLoginException.WEB_API_DS_UNTOUCHABLE:
            errString = r.getString(R.string.upload_status_connection_failed);
            break;
        case WebApiLoginException.RELAY_ERR_QC_ID_NOT_FOUND:
            errString = r.getString(R.string.error_connect_fail_relay_qc_id_fail);
            break;
        case WebApiLoginException.RELAY_ERR_DISABLED:
            errString = r.getString(R.string.error_tunnel_disabled);
            break;
        // 400 and 401 share one message; for example, code 401 with isOnLoginPage true gives
        // login_error_account.
        case WebApiLoginException.WEBAPI_AUTH_ERR_ACC_PASS_ERR:
        case WebApiLoginException.WEBAPI_AUTH_ERR_USER_DISABLED:
            if (isOnLoginPage) {
                errString = r.getString(R.string.login_error_account);
            } else {
                errString = r.getString(R.string.error_incorrect_account);
            }
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_NO_PRIVILEGE:
            errString = r.getString(R.string.error_noprivilege);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE:
            errString = r.getString(R.string.enter_otp_code);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_OTP_INVALID:
            errString = r.getString(R.string.error_otp_incorrect);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID:
            errString = r.getString(R.string.error_auth_port_invalid);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_OTP_ENFORCED:
            errString = r.getString(R.string.error_otp_enforced);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_AUTO_BLOCK_MAX_TRIES:
            errString = r.getString(R.string.error_max_tries);
            break;
        // 408 and 409 resolve to the same error_pwd_expired text.
        case WebApiLoginException.WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE:
            errString = r.getString(R.string.error_pwd_expired);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_PWD_EXPIRED:
            errString = r.getString(R.string.error_pwd_expired);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_PWD_MUST_CHANGE:
            errString = r.getString(R.string.error_pwd_must_change);
            break;
        case WebApiLoginException.WEBAPI_AUTH_ERR_ACC_LOCKED:
            errString = r.getString(R.string.error_account_locked);
            break;
            case WebApiLoginException.RELAY_ERR_QC_DS_OFFLINE:
                errString = r.getString(R.string.error_connect_fail_relay_ds_offline);
                break;
        // For example, code -100 with isUsedQuickConnect true yields error_connect_fail_network_qc
        // and leaves mIsKnownError false.
        default:
            if (isUsedQuickConnect) {
                errString = r.getString(R.string.error_connect_fail_network_qc);
            } else {
                errString = r.getString(R.string.error_connect_fail_network);
            }
            mIsKnownError = false;
            break;
        }

        return errString;
    }
}
