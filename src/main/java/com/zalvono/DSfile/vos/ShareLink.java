package com.zalvono.DSfile.vos;

/**
 * One share link: its target path, URL, status and link details such as expiry and availability
 * dates, which are kept as strings. It is either built directly from path, URL and status, or
 * filled by deserialization as the data of ShareLinkVo or as an entry in ShareLinksVo.
 */
public class ShareLink {

    private String path;
    private String id;
    private String url;
    private String date_expired;
    private String date_available;
    private boolean has_password;
    private boolean isFolder;
    private String name;
    private String status;
    private String qrcode;
    private int error;
    private long uid;
    private String link_owner;

    /**
     * Leaves every other field at its default, so id, name and both dates are null and
     * has_password and isFolder are false.
     */
    public ShareLink(String path, String url, String status) {
        this.path = path;
        this.url = url;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getDateAvailable() {
        return date_available;
    }

    public String getDateExpired() {
        return date_expired;
    }

    public boolean isHasPassword() {
        return has_password;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
