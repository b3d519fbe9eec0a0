/*
 * Sends blocking HTTP requests and returns the status and body text as a JXResponseEntity;
 * HttpService also uses the public client for its downloads. execute walks the caller's headers
 * once, turning the special ones into a per-request client or a body media type. It blocks the
 * calling thread until the whole body has been read.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP requests of the SDK over one shared OkHttpClient. The header "jxtimeout" is not
 * sent: it sets the connect, read and write timeouts of that request in milliseconds.
 */
public class JXHttpClient {
    private static JXHttpClient instance;

    public final OkHttpClient client = new OkHttpClient();

    private JXHttpClient() {
    }

    public static synchronized JXHttpClient getInstance() {
        if (instance == null) {
            instance = new JXHttpClient();
        }
        return instance;
    }

    /** body is null for GET; a body without a Content-Type header is sent as JSON. */
    public JXResponseEntity execute(String url, Map<String, String> headers, String body, String method) throws IOException {
        OkHttpClient httpClient = client;
        Request.Builder request = new Request.Builder().url(url);
        String contentType = "application/json";
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("jxtimeout".equals(header.getKey())) {
                long timeout = Long.parseLong(header.getValue());
                // newBuilder shares the base client's connection pool and dispatcher, so only this
                // request gets the timeout; "5000" gives 5 s each for connect, read and write. A
                // non-numeric value makes parseLong throw NumberFormatException out of execute.
                httpClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                        .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
            } else if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                // Matched case-insensitively and used only as the body's media type, never sent as
                // its own header; it has no effect when body is null.
                contentType = header.getValue();
            } else {
                request.header(header.getKey(), header.getValue());
            }
        }
        request.method(method, body == null ? null : RequestBody.create(MediaType.parse(contentType), body));
        // Any status, 4xx and 5xx included, is returned rather than thrown; only transport
        // failures raise IOException. The response is closed once string() has read the body.
        try (Response response = httpClient.newCall(request.build()).execute()) {
            return new JXResponseEntity(response.code(), response.body().string());
        }
    }
}
