/*
 * Extends the download description with two request header values: an ETag sent under
 * If-None-Match and an Authorization value, with the header names exposed as constants. It assigns
 * its fields directly instead of calling the base class's field-setting constructors. It also uses
 * its own parcel layout and CREATOR, so an object written by this class must be read back through
 * this class's CREATOR.
 */
package com.zalvono.sylibx.sydownloadmanager.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WebDavDownloadData extends DownloadData {
    public static final String KEY_HEADER_ETAG = "If-None-Match";
    public static final String KEY_HEADER_AUTH = "Authorization";

    /**
     * Both header values stay null until their setters run, because none of the constructors take
     * them.
     */
    private String headerETag;
    private String headerAuth;

    public String getHeaderETag() {
        return headerETag;
    }

    public void setHeaderETag(String headerETag) {
        this.headerETag = headerETag;
    }

    public String getHeaderAuth() {
        return headerAuth;
    }

    public void setHeaderAuth(String headerAuth) {
        this.headerAuth = headerAuth;
    }

    /**
     * Reads the layout that this class's writeToParcel produces: the two headers sit between
     * totalSize and userInputAddress. No temp-file flag is stored, so bUseTempFile keeps its
     * initializer value of true.
     */
    public WebDavDownloadData(Parcel in) {
        fileName = in.readString();
        url = in.readString();
        downloadPath = in.readString();
        downloadSize = in.readLong();
        totalSize = in.readLong();
        headerETag = in.readString();
        headerAuth = in.readString();
        userInputAddress = in.readString();
        quickConnectID = in.readString();
        conflictAction = parseStringToConflictAction(in.readString());
    }

    public WebDavDownloadData(String fileName, String url, String downloadPath) {
        this(fileName, url, downloadPath, -1, "", "");
    }

    public WebDavDownloadData(String fileName, String url, String downloadPath, long totalSize) {
        this(fileName, url, downloadPath, totalSize, "", "");
    }

    public WebDavDownloadData(String fileName, String url, String downloadPath, String userInputAddress, String quickConnectID) {
        this(fileName, url, downloadPath, -1, userInputAddress, quickConnectID);
    }

    /**
     * The implicit super() runs the base no-arg constructor first, so the base initializers
     * (totalSize -1, conflictAction Rename) apply before these assignments. The empty-string
     * handling repeats the base class's rule.
     */
    public WebDavDownloadData(String fileName, String url, String downloadPath, long totalSize, String userInputAddress, String quickConnectID) {
        this.fileName = fileName;
        this.url = url;
        this.downloadPath = downloadPath;
        this.totalSize = totalSize;

        this.userInputAddress = userInputAddress;
        if (TextUtils.isEmpty(userInputAddress)) {
            this.userInputAddress = "";
        }

        this.quickConnectID = quickConnectID;
        if (TextUtils.isEmpty(quickConnectID)) {
            this.quickConnectID = "";
        }
    }

    public WebDavDownloadData() {

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileName);
        out.writeString(url);
        out.writeString(downloadPath);
        out.writeLong(downloadSize);
        out.writeLong(totalSize);
        out.writeString(headerETag);
        out.writeString(headerAuth);
        out.writeString(userInputAddress);
        out.writeString(quickConnectID);
        out.writeString(conflictAction.name());
    }

    /**
     * Declaring its own CREATOR hides the base one, so unparceling by this type goes through the
     * constructor that knows the header slots.
     */
    public static final Parcelable.Creator<WebDavDownloadData> CREATOR
            = new Parcelable.Creator<WebDavDownloadData>() {
        public WebDavDownloadData createFromParcel(Parcel in) {
            return new WebDavDownloadData(in);
        }

        public WebDavDownloadData[] newArray(int size) {
            return new WebDavDownloadData[size];
        }
    };
}
