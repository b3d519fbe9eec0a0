/*
 * Extends FileMessage with local and remote thumbnail locations and decides whether an image is a
 * GIF. Its Parcel support appends the two thumbnail strings after all FileMessage fields, using
 * the same CREATOR and readFromParcel pattern as its parent.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * 图片消息. thumbnailUrl is the local thumbnail, remoteThumbnailUrl the one on the file server.
 */
public class ImageMessage extends FileMessage implements Parcelable {
    private String thumbnailUrl;
    private String remoteThumbnailUrl;

    ImageMessage() {
        super();
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }

    /**
     * A GIF (an animated emoticon) is sent and shown as is, without a thumbnail. Decided by the
     * ".gif" ending of the local path, or of the remote url when there is no local path yet.
     */
    public boolean isGif() {
        String path = getLocalUrl() != null ? getLocalUrl() : getRemoteUrl();
        // Locale.ROOT keeps the lower-casing the same whatever the device language, since a locale
        // such as Turkish maps "I" differently.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
        public ImageMessage createFromParcel(Parcel source) {
            return new ImageMessage(source);
        }

        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };

    private ImageMessage(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields first; readFromParcel reads in the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(thumbnailUrl);
        dest.writeString(remoteThumbnailUrl);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Mirrors writeToParcel: two strings read after the parent's fields.
        thumbnailUrl = parcel.readString();
        remoteThumbnailUrl = parcel.readString();
    }
}
