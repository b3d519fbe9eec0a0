/*
 * Adds title, text, link and thumbnail to FileMessage, whose file fields hold the image. The image
 * accessors only rename getLocalUrl, setLocalUrl and getRemoteUrl, and isLocalFile tells
 * JXMessageUtil.checkMessage whether the image must pass the local file checks. Parcel writing and
 * reading extend FileMessage's in one fixed order.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 图文消息: a title, a text and a link, with one image. The image is the file of FileMessage (local
 * and remote url, size); its thumbnail has its own local and remote url.
 */
public class RichTextMessage extends FileMessage implements Parcelable {
    private String title;
    private String content;
    private String url;
    private String localThumbnailUrl;
    private String remoteThumbnailUrl;

    /**
     * Package-private, so outside this package instances come from JXMessageUtil.createMessage or
     * the parcel CREATOR.
     */
    RichTextMessage() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalImageUrl() {
        return getLocalUrl();
    }

    public void setLocalImageUrl(String localImageUrl) {
        setLocalUrl(localImageUrl);
    }

    /**
     * There is no rich-text setter for the remote image; it is set through setRemoteUrl.
     */
    public String getRemoteImageUrl() {
        return getRemoteUrl();
    }

    public String getLocalThumbnailUrl() {
        return localThumbnailUrl;
    }

    public void setLocalThumbnailUrl(String localThumbnailUrl) {
        this.localThumbnailUrl = localThumbnailUrl;
    }

    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }

    /**
     * True while the image is only on this device (a local path and no remote url yet), so it
     * still needs a thumbnail and an upload before sending.
     */
    public boolean isLocalFile() {
        // Example: a local path with no remote url gives true; once a remote url is set it gives
        // false, as it does when there is no local path at all.
        return !TextUtils.isEmpty(getLocalUrl()) && TextUtils.isEmpty(getRemoteUrl());
    }

    public static final Creator<RichTextMessage> CREATOR = new Creator<RichTextMessage>() {
        public RichTextMessage createFromParcel(Parcel source) {
            return new RichTextMessage(source);
        }

        public RichTextMessage[] newArray(int size) {
            return new RichTextMessage[size];
        }
    };

    /**
     * Reads every field, FileMessage's included, through readFromParcel rather than through a
     * superclass constructor.
     */
    private RichTextMessage(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields first; readFromParcel reads in the same order.
        super.writeToParcel(dest, flags);
        // These five strings must stay in the order readFromParcel reads them; a change on only
        // one side misreads every later field.
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeString(localThumbnailUrl);
        dest.writeString(remoteThumbnailUrl);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        title = parcel.readString();
        content = parcel.readString();
        url = parcel.readString();
        localThumbnailUrl = parcel.readString();
        remoteThumbnailUrl = parcel.readString();
    }

    @Override
    public String toString() {
        // Adds title and url to FileMessage's text; content and thumbnails are left out.
        return super.toString() + ",title:" + title + ",url:" + url;
    }
}
