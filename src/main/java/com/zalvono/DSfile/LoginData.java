/*
 * Mutable holder for one login's settings (resolved URL, address as entered, account, password,
 * HTTPS flag, OTP code and device-token flag) with no validation; object fields start null and
 * flags start false.
 */
package com.zalvono.DSfile;

import java.net.URL;

public class LoginData {
    /**
     * Stays null until set; ConnectivityService.getRelayRecordKey returns null in that case.
     */
    private URL mUrl;
    /**
     * Kept apart from mUrl so the address as entered survives next to the URL used for requests.
     */
    private String mUserInputAddress;
    private String mAccount;
    private String mPassword;
    private boolean mIsHttps;
    private String mOTPCode;
    /**
     * Device-token use is off unless setEnableDeviceToken(true) is called.
     */
    private boolean enable_device_token = false;

    public URL getUrl() {
        return mUrl;
    }

    public void setUrl(URL url) {
        mUrl = url;
    }

    public String getUserInputAddress() {
        return mUserInputAddress;
    }

    public void setUserInputAddress(String address) {
        mUserInputAddress = address;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean isHttps() {
        return mIsHttps;
    }

    public void setIsHttps(boolean isHttps) {
        mIsHttps = isHttps;
    }

    public String getOTPCode() {
        return mOTPCode;
    }

    public void setOTPCode(String code) {
        mOTPCode = code;
    }

    public boolean getEnableDeviceToken() {
        return enable_device_token;
    }

    public void setEnableDeviceToken(boolean b) {
        enable_device_token = b;
    }
}
