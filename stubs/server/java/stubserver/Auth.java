// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file is the accounts and sessions part
// (SYNO.API.Auth login/logout, SYNO.Core.Desktop.Timeout check).
package stubserver;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Auth {
    static final class Session {
        final String sid;
        final String account;
        final boolean admin;
        /** The account's password at login: a changed password ends the session, as on the server. */
        final String password;

        Session(String sid, String account, boolean admin, String password) {
            this.sid = sid;
            this.account = account;
            this.admin = admin;
            this.password = password;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private final Settings settings;
    private final Encryption encryption;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** account -> device ids trusted after an OTP login with enable_device_token=yes. */
    private final Map<String, Set<String>> trustedDevices = new ConcurrentHashMap<>();

    Auth(Settings settings, Encryption encryption) {
        this.settings = settings;
        this.encryption = encryption;
    }

    static String randomId(int len) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++) {
            c[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return new String(c);
    }

    Session find(String sid) {
        if (sid == null) {
            return null;
        }
        sid = ApiRequest.unquote(sid.trim());
        Session s = sid.isEmpty() ? null : sessions.get(sid);
        Settings.Account acc = s == null ? null : settings.accounts.get(s.account);
        if (s != null && (acc == null || !s.password.equals(acc.password))) {
            sessions.remove(sid);
            return null;
        }
        return s;
    }

    /** SYNO.API.Auth login. Returns the reply data and sets the session cookie. */
    Object login(ApiRequest r) throws ApiException {
        Map<String, List<String>> creds = new LinkedHashMap<>();
        String cipher = r.first(Encryption.CIPHER_KEY);
        if (cipher != null) {
            creds.putAll(encryption.decrypt(r.json ? ApiRequest.unquote(cipher) : cipher));
        }
        String account = creds.containsKey("account") ? ApiRequest.firstOf(creds, "account") : r.str("account");
        String passwd = creds.containsKey("passwd") ? ApiRequest.firstOf(creds, "passwd") : r.str("passwd");
        if (account == null || passwd == null) {
            throw new ApiException(ApiException.LOGIN_FAILED);
        }
        Settings.Account acc = settings.accounts.get(account);
        if (acc == null || acc.password == null || !acc.password.equals(passwd)) {
            throw new ApiException(ApiException.LOGIN_FAILED);
        }
        String newDid = null;
        if (acc.otpCode != null && !acc.otpCode.isEmpty()) {
            String deviceId = r.str("device_id");
            Set<String> trusted = trustedDevices.get(account);
            boolean trustedDevice = deviceId != null && trusted != null && trusted.contains(deviceId);
            if (!trustedDevice) {
                String otp = r.str("otp_code");
                if (otp == null || otp.isEmpty()) {
                    throw new ApiException(ApiException.OTP_REQUIRED);
                }
                if (!acc.otpCode.equals(otp.trim())) {
                    throw new ApiException(ApiException.OTP_INVALID);
                }
                if ("yes".equalsIgnoreCase(r.str("enable_device_token")) || r.bool("enable_device_token", false)) {
                    newDid = randomId(32);
                    trustedDevices.computeIfAbsent(account, k -> ConcurrentHashMap.newKeySet()).add(newDid);
                }
            }
        }
        Session s = new Session(randomId(40), account, acc.admin, acc.password);
        sessions.put(s.sid, s);
        r.ex.getResponseHeaders().add("Set-Cookie", "id=" + s.sid + "; path=/; HttpOnly");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("sid", s.sid);
        if (newDid != null) {
            d.put("did", newDid);
        }
        d.put("is_portal_port", false);
        return d;
    }

    Object logout(ApiRequest r) {
        Session s = r.session;
        if (s != null) {
            sessions.remove(s.sid);
        }
        r.ex.getResponseHeaders().add("Set-Cookie", "id=; path=/; Max-Age=0");
        return new LinkedHashMap<>();
    }
}
