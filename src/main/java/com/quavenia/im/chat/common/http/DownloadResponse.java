/*
 * Value handed to DownLoadListener.onSuccess; its constructor is package-private, so only the http
 * package creates one.
 */
package com.quavenia.im.chat.common.http;

/** A finished download: the local file and the number of bytes written to it. */
public class DownloadResponse {
    public final String localPath;
    public final long length;

    DownloadResponse(String localPath, long length) {
        this.localPath = localPath;
        this.length = length;
    }
}
