/*
 * Runs one OkHttp GET per download on the shared JXHttpClient client and streams the response body
 * straight into a file. downLoadFile only enqueues the call and returns it at once; everything
 * after that happens in the Callback on OkHttp's thread. The Callback reports through
 * DownLoadListener: onDownloading repeatedly while bytes arrive, then onSuccess or onError.
 */
package com.quavenia.im.chat.common.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Asynchronous file downloads; the listener hears on OkHttp's thread. */
public class HttpService {
    private static HttpService instance;

    /** Progress and outcome of one download, named by the caller's transfer id. */
    public interface DownLoadListener {
        void onDownloading(String transferId, long current, long total);

        void onSuccess(String transferId, DownloadResponse response);

        /** statusCode is the HTTP status, 0 when no answer came. */
        void onError(String transferId, Exception exception, int statusCode);
    }

    private HttpService() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    /**
     * Streams url into localPath, reporting progress when the server gives the size. A failed or
     * cancelled download removes the partial file. Returns the started call, which cancel() stops.
     */
    public Call downLoadFile(String url, final String transferId, final String localPath, final DownLoadListener listener) {
        Call call = JXHttpClient.getInstance().client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no response arrived at all, such as a connection error, a timeout
                // or a cancel before any answer, so there is no status and 0 is passed.
                listener.onError(transferId, e, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(localPath);
                try (ResponseBody body = response.body()) {
                    // A non-2xx answer is reported with its status before any output stream is
                    // opened, so no file is created for it.
                    if (!response.isSuccessful()) {
                        listener.onError(transferId, new IOException("download failed, http status " + response.code()), response.code());
                        return;
                    }
                    // contentLength is -1 when the server declares no size; the loop then still
                    // writes the file but sends no progress. The length given to onSuccess is the
                    // byte count actually read, not this declared size.
                    long total = body.contentLength();
                    long current = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            current += read;
                            if (total > 0) {
                                listener.onDownloading(transferId, current, total);
                            }
                        }
                    }
                    listener.onSuccess(transferId, new DownloadResponse(localPath, current));
                } catch (IOException e) {
                    // An IOException while reading or writing, including one raised when cancel()
                    // interrupts the stream, removes the partial file before the error is reported
                    // with the response's status.
                    file.delete();
                    listener.onError(transferId, e, response.code());
                }
            }
        });
        return call;
    }
}
