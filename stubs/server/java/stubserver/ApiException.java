// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file is the error carried to the JSON error envelope.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An API failure: becomes {"success":false,"error":{"code":code,"errors":[...]}} with HTTP 200,
 * or, on the raw-content GETs (downloads, thumbnails), a non-2xx status with the same body.
 */
final class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    // Codes used by the server (the app's WebApiErrorCode and login codes, plus the generic ones).
    public static final int UNKNOWN = 100;
    public static final int NO_PARAMETER = 101;
    public static final int NO_API = 102;
    public static final int NO_METHOD = 103;
    public static final int BAD_VERSION = 104;
    public static final int NO_PERMISSION = 105;
    public static final int NO_SESSION = 119;
    public static final int INVALID_PARAMETER = 400;
    public static final int LOGIN_FAILED = 400;
    public static final int OTP_REQUIRED = 403;
    public static final int OTP_INVALID = 404;
    public static final int INSUFFICIENT_PRIVILEGE = 407;
    public static final int NOT_FOUND = 408;
    public static final int FILE_EXISTS = 414;
    public static final int DISK_IO = 417;
    public static final int INVALID_PATH = 418;
    public static final int FAVORITE_SAME_PATH = 800;
    public static final int FAVORITE_SAME_NAME = 801;
    public static final int DELETE_ERR = 900;
    public static final int COPY_ERR = 1000;
    public static final int MOVE_ERR = 1001;
    public static final int MVCP_DEST_ERR = 1002;
    public static final int MVCP_NO_OVERWRITE_INFO = 1003;
    public static final int MVCP_PATH_CONFLICT = 1005;
    public static final int MKDIR_ERR = 1100;
    public static final int RENAME_ERR = 1200;
    public static final int COMPRESS_ERR = 1300;
    public static final int EXTRACT_ERR = 1400;
    public static final int EXTRACT_INVALID_ARCHIVE = 1401;
    public static final int EXTRACT_INVALID_DATA = 1402;
    public static final int EXTRACT_WRONG_PASSWORD = 1403;

    public final int code;
    public final List<Map<String, Object>> errors = new ArrayList<>();

    public ApiException(int code) {
        super("api error " + code);
        this.code = code;
    }

    /** A top-level code with one detailed entry {code, path[, name]}. */
    public ApiException(int code, int detailCode, String path, String name) {
        this(code);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", detailCode);
        if (path != null) {
            e.put("path", path);
        }
        if (name != null) {
            e.put("name", name);
        }
        errors.add(e);
    }

    Map<String, Object> toJson() {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        if (!errors.isEmpty()) {
            err.put("errors", errors);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("error", err);
        return m;
    }
}
