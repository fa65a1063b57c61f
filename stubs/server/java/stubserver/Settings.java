// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file holds its settings (settings.json).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the stand-in server. Public mutable fields, so tests can adjust them before
 * {@link StorageServer#start(Settings)}. The JSON keys are the snake_case names given below.
 */
public class Settings {

    /** Folder served; its top-level folders are the shares. Relative paths in a file are taken
     *  relative to the settings file's folder. */
    @SerializedName("root")
    public Path root;

    /** Must be a loopback address. */
    @SerializedName("bind_address")
    public String bindAddress = "127.0.0.1";

    /** 0 = any free port, negative = side switched off. */
    @SerializedName("http_port")
    public int httpPort = 5000;

    @SerializedName("https_port")
    public int httpsPort = 5001;

    /** WebDAV side (WebDavServer): 0 = any free port, negative = off. */
    @SerializedName("webdav_http_port")
    public int webdavHttpPort = 5005;

    @SerializedName("webdav_https_port")
    public int webdavHttpsPort = 5006;

    /** UDP port that answers the app's local-network server search (0 = any free port, negative = off). */
    @SerializedName("findhost_port")
    public int findHostPort = 9999;

    /** false = the Web API ports (http_port, https_port) are not opened, so the server answers
     *  only WebDAV. */
    @SerializedName("web_api_enabled")
    public boolean webApiEnabled = true;

    /** Reported as ext_auth by queryWebdav.cgi action=version; when true, WebDAV GETs also accept
     *  ?_basic=&lt;base64 user:pass&gt; instead of the Authorization header. */
    @SerializedName("webdav_ext_auth")
    public boolean webdavExtAuth = true;

    @SerializedName("hostname")
    public String hostname = "storage";

    /** Host name put into share-link URLs in place of the request's host (the port is kept);
     *  null = the request's host. A real server names its own address there, and the app refuses
     *  links that name 127.0.0.1, which it takes for QuickConnect relay links. */
    @SerializedName("share_link_host")
    public String shareLinkHost;

    /** Account name to account. */
    @SerializedName("accounts")
    public Map<String, Account> accounts = new LinkedHashMap<>();

    /** System version reported by SYNO.Core.Desktop.Initdata. */
    @SerializedName("version")
    public Version version = new Version();

    /** Share folders created under the root at start when missing. */
    @SerializedName("shares")
    public List<String> shares = new ArrayList<>();

    /** Mounted (virtual) folders, listed by SYNO.FileStation.VirtualFolder. */
    @SerializedName("virtual_folders")
    public List<VirtualFolder> virtualFolders = new ArrayList<>();

    /** USB devices, each exposing one share. */
    @SerializedName("usb")
    public List<UsbDevice> usb = new ArrayList<>();

    /** Names of shares reported as write-once shares. */
    @SerializedName("worm_shares")
    public List<String> wormShares = new ArrayList<>();

    /** Optional override of the maxVersion announced for an API, e.g. {"SYNO.FileStation.List": 1}. */
    @SerializedName("api_max_versions")
    public Map<String, Integer> apiMaxVersions = new LinkedHashMap<>();

    /** APIs announced with requestFormat "JSON" (their parameters arrive JSON-encoded). */
    @SerializedName("json_request_format")
    public List<String> jsonRequestFormat = new ArrayList<>();

    /** Further APIs that SYNO.API.Info lists (version 1, no methods), e.g. a companion package's. */
    @SerializedName("extra_apis")
    public List<String> extraApis = new ArrayList<>();

    /** Download answers sent in full (no Range asked) stop after this many body bytes and drop
     *  the connection, as a broken network would; negative = off. Read at each request. */
    @SerializedName("cut_full_downloads_after")
    public volatile long cutFullDownloadsAfter = -1;

    /** Download answers wait this long before they start, as a slow server would; 0 = none.
     *  Read while they wait, so a test can shorten it to let waiting answers go. */
    @SerializedName("delay_downloads_millis")
    public volatile long delayDownloadsMillis = 0;

    /** While true, uploads wait before they answer and copy tasks wait after their first block,
     *  as long work would; read while they wait, so a test can let them end. */
    @SerializedName("hold_uploads_and_copies")
    public volatile boolean holdUploadsAndCopies = false;

    /** The next this many uploads are refused with error 417 (disk I/O), as a failing disk would;
     *  counts down. */
    @SerializedName("fail_uploads")
    public int failUploads = 0;

    public static class Account {
        @SerializedName("password")
        public String password;
        @SerializedName("admin")
        public boolean admin;
        /** When set, login needs this one-time code (otp_code). */
        @SerializedName("otp_code")
        public String otpCode;

        public Account() {
        }

        public Account(String password, boolean admin, String otpCode) {
            this.password = password;
            this.admin = admin;
            this.otpCode = otpCode;
        }
    }

    public static class Version {
        @SerializedName("major")
        public int major = 7;
        @SerializedName("minor")
        public int minor = 1;
        @SerializedName("build")
        public int build = 40000;
        @SerializedName("smallfix")
        public int smallfix = 0;

        public Version() {
        }

        public Version(int major, int minor, int build) {
            this.major = major;
            this.minor = minor;
            this.build = build;
        }
    }

    public static class VirtualFolder {
        /** Share path of the mount point, e.g. "/public/remote"; created at start when missing. */
        @SerializedName("path")
        public String path;
        /** "cifs" or "iso". */
        @SerializedName("type")
        public String type = "cifs";
        /** What is mounted there (shown as real_path), e.g. "//fileserver/docs". Optional. */
        @SerializedName("source")
        public String source;

        public VirtualFolder() {
        }

        public VirtualFolder(String path, String type, String source) {
            this.path = path;
            this.type = type;
            this.source = source;
        }
    }

    public static class UsbDevice {
        @SerializedName("dev_id")
        public String devId;
        @SerializedName("title")
        public String title;
        /** Share (top-level folder) of its first partition; created at start when missing. */
        @SerializedName("share")
        public String share;
        @SerializedName("filesystem")
        public String filesystem = "ext4";
        @SerializedName("total_size_mb")
        public long totalSizeMb = 15000;

        public UsbDevice() {
        }

        public UsbDevice(String devId, String title, String share) {
            this.devId = devId;
            this.title = title;
            this.share = share;
        }
    }

    public Settings addAccount(String name, String password, boolean admin) {
        accounts.put(name, new Account(password, admin, null));
        return this;
    }

    /** Defaults for in-process use: ephemeral ports (Web API and WebDAV), accounts admin/admin (admin),
     *  guest/guest and otp/otp (one-time code 123456), shares home, photo and public. */
    public static Settings defaults(Path root) {
        Settings s = new Settings();
        s.root = root;
        s.httpPort = 0;
        s.httpsPort = 0;
        s.webdavHttpPort = 0;
        s.webdavHttpsPort = 0;
        s.findHostPort = -1;
        s.accounts.put("admin", new Account("admin", true, null));
        s.accounts.put("guest", new Account("guest", false, null));
        s.accounts.put("otp", new Account("otp", false, "123456"));
        s.shares.add("home");
        s.shares.add("photo");
        s.shares.add("public");
        return s;
    }

    public static Settings load(Path file) throws IOException {
        Settings s;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            s = gson().fromJson(r, Settings.class);
        }
        if (s == null) {
            s = new Settings();
        }
        Path base = file.toAbsolutePath().getParent();
        if (s.root == null) {
            s.root = Paths.get(System.getProperty("java.io.tmpdir"), "stubserver-root");
        } else if (!s.root.isAbsolute() && base != null) {
            s.root = base.resolve(s.root).normalize();
        }
        return s;
    }

    static Gson gson() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Path.class, new TypeAdapter<Path>() {
                    @Override
                    public void write(JsonWriter out, Path value) throws IOException {
                        if (value == null) {
                            out.nullValue();
                        } else {
                            out.value(value.toString());
                        }
                    }

                    @Override
                    public Path read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        String v = in.nextString();
                        return v.isEmpty() ? null : Paths.get(v);
                    }
                })
                .create();
    }
}
