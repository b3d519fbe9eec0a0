/*
 * Adds the file location and size fields shared by every file-carrying message to JXMessage, and
 * makes them survive Android Parcel round trips. The private Parcel constructor and CREATOR
 * rebuild an instance through readFromParcel. readFromParcel must read exactly what writeToParcel
 * wrote, in the same order, and each subclass appends its own fields after these.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件消息: the base of every message that carries a file (voice, video, image, vCard, rich text).
 * remoteUrl is where the file server keeps it, localUrl the path on this device.
 */
public class FileMessage extends JXMessage implements Parcelable {
    private String remoteUrl;
    private String localUrl;
    private String fileName;
    /**
     * Stays 0 until a size is set.
     */
    private long filesize;

    /**
     * Package-private, so instances are created only from within the message package.
     */
    FileMessage() {
        super();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Size in bytes, compared with the downloaded file's length.
     */
    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * Android looks this field up by name when unparcelling; each subclass declares its own
     * CREATOR, so the right type is rebuilt.
     */
    public static final Creator<FileMessage> CREATOR = new Creator<FileMessage>() {
        public FileMessage createFromParcel(Parcel source) {
            return new FileMessage(source);
        }

        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };

    /**
     * Goes through readFromParcel instead of reading fields here, so the field order is kept in
     * one place.
     */
    private FileMessage(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Superclass fields first, then remoteUrl, localUrl, fileName and filesize; subclasses append
     * theirs after these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(remoteUrl);
        dest.writeString(localUrl);
        dest.writeString(fileName);
        dest.writeLong(filesize);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // A Parcel carries no field names; reading these four in another order, or before the
        // superclass fields, would shift every later value.
        remoteUrl = parcel.readString();
        localUrl = parcel.readString();
        fileName = parcel.readString();
        filesize = parcel.readLong();
    }

    @Override
    public String toString() {
        return super.toString() + ",remoteUrl:" + remoteUrl + ",localUrl:" + localUrl
                + ",fileName:" + fileName + ",filesize:" + filesize;
    }
}
