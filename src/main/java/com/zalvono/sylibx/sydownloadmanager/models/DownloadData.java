/*
 * Carries the description of one download as a Parcelable: source URL, target file name and path,
 * byte counts, connection details and how to handle a name conflict. Each convenience constructor
 * chains into the six-argument one, which turns a null or empty address or ID into an empty
 * string. The parcel constructor and writeToParcel must read and write fields in the same order,
 * and CREATOR rebuilds instances through that constructor.
 */
package com.zalvono.sylibx.sydownloadmanager.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalvono.sylibx.synofile.SAFUtils;

public class DownloadData implements Parcelable {
    protected String fileName;
    protected String url;
    protected String downloadPath;
    protected long downloadSize;
    /**
     * Stays -1 when no size is given; the shorter constructors pass -1 explicitly.
     */
    protected long totalSize = -1;
    protected String userInputAddress;
    protected String quickConnectID;
    /**
     * Defaults to true for every constructor; the parcel constructor overwrites it from the stored
     * int.
     */
    protected boolean bUseTempFile = true;

    public SAFUtils.ConflictAction conflictAction = SAFUtils.ConflictAction.Rename;

    /**
     * Leaves every string field null, unlike the other constructors, which store empty strings for
     * a missing address or ID.
     */
    public DownloadData() {
    }

    public DownloadData(String fileName, String url, String downloadPath) {
        this(fileName, url, downloadPath, -1);
    }

    public DownloadData(String fileName, String url, String downloadPath, long totalSize) {
        this(fileName, url, downloadPath, totalSize, "", "");
    }

    public DownloadData(String fileName, String url, String downloadPath, String userInputAddress, String quickConnectID) {
        this(fileName, url, downloadPath, -1, userInputAddress, quickConnectID);
    }

    public DownloadData(String fileName, String url, String downloadPath, long totalSize, String userInputAddress, String quickConnectID) {
        this.fileName = fileName;
        this.url = url;
        this.downloadPath = downloadPath;
        this.totalSize = totalSize;

        this.userInputAddress = userInputAddress;
        // TextUtils.isEmpty covers both null and the empty string, so the two getters never return
        // null for objects built through these constructors.
        if (TextUtils.isEmpty(userInputAddress)) {
            this.userInputAddress = "";
        }

        this.quickConnectID = quickConnectID;
        if (TextUtils.isEmpty(quickConnectID)) {
            this.quickConnectID = "";
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public boolean useTempFile() {
        return bUseTempFile;
    }

    public void setUseTempFile(boolean bUseTempFile) {
        this.bUseTempFile = bUseTempFile;
    }

    public String getUserInputAddress() {
        return userInputAddress;
    }

    public String getQuickConnectID() {
        return quickConnectID;
    }

    /**
     * The field order here mirrors writeToParcel exactly; moving one read shifts every later value
     * into the wrong field.
     */
    public DownloadData(Parcel in) {
        fileName = in.readString();
        url = in.readString();
        downloadPath = in.readString();
        downloadSize = in.readLong();
        totalSize = in.readLong();
        // The flag travels as an int, 1 or 0, and any nonzero value reads back as true.
        bUseTempFile = in.readInt() != 0;
        userInputAddress = in.readString();
        quickConnectID = in.readString();
        conflictAction = parseStringToConflictAction(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileName);
        out.writeString(url);
        out.writeString(downloadPath);
        out.writeLong(downloadSize);
        out.writeLong(totalSize);
        out.writeInt(bUseTempFile ? 1 : 0);
        out.writeString(userInputAddress);
        out.writeString(quickConnectID);
        // Stored by enum name so that parseStringToConflictAction can map it back with valueOf.
        out.writeString(conflictAction.name());
    }

    public static final Parcelable.Creator<DownloadData> CREATOR
            = new Parcelable.Creator<DownloadData>() {
        public DownloadData createFromParcel(Parcel in) {
            return new DownloadData(in);
        }

        public DownloadData[] newArray(int size) {
            return new DownloadData[size];
        }
    };

    /**
     * Falls back to the field's current value when the name is null or unknown. During unparceling
     * the field still holds its initializer, so a name such as "Bogus" yields Rename. The method
     * is protected so the subclass's parcel constructor reuses the same rule.
     */
    protected SAFUtils.ConflictAction parseStringToConflictAction(String string) {
        try {
            return SAFUtils.ConflictAction.valueOf(string);
        } catch (IllegalArgumentException | NullPointerException e) {
            return conflictAction;
        }
    }
}
