/*
 * Sends stored messages through JXChatImpl and tracks each one until the server answers. send
 * checks whether a FileMessage still lacks an uploaded file or thumbnail. If it does, the upload
 * runs on JXAsyncService and sendNow follows; otherwise sendNow runs at once on the caller's
 * thread. sendNow places a 30-second timeout in pending, and acknowledge cancels it when the
 * server answers. That timeout, an upload error or a cancelled upload all end in fail, which marks
 * the message FAILED, stores it and notifies listeners. uploads and pending are keyed by message
 * id and shared by caller threads, the upload thread and the timer thread.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.chat.Chat;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Sends stored messages: uploads their files first (off the caller's thread), hands them to
 * JXChatImpl and waits for the server's answer (receipt or error, see acknowledge). A message with
 * no answer within ACK_TIMEOUT_SECONDS, or whose upload or sending fails, becomes FAILED.
 * <p>Upload: POST of the raw file to the REST host, path {@value #UPLOAD_PATH}?name=&lt;file name&gt;,
 * header X-Token; the answer is {"code":200,"url":"&lt;download url&gt;"}.
 */
final class MessageSender {

    private static final String UPLOAD_PATH = "/files";
    private static final int ACK_TIMEOUT_SECONDS = 30;
    private static final String TAG = "JXMessageSender";
    /**
     * Created eagerly, so every caller shares one JXChatImpl, one timer and the same two maps.
     */
    private static final MessageSender instance = new MessageSender();

    private final AbstractChatSender sender = new JXChatImpl();
    /**
     * One daemon thread runs every timeout, so the timeouts run one after another and never keep
     * the process alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "jx-send-timeout");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** Uploads in progress by message id. */
    private final Map<String, Call> uploads = new ConcurrentHashMap<String, Call>();
    /** Sent messages waiting for the server's answer, by message id. */
    private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    private MessageSender() {
    }

    static MessageSender getInstance() {
        return instance;
    }

    /**
     * Only direct chats pass their Chat on to JXChatImpl; group and customer-service messages pass
     * null.
     */
    void sendChat(Chat chat, JXMessage message) {
        send(chat, message);
    }

    void sendGroupChat(JXMessage message) {
        send(null, message);
    }

    void sendCustomerService(JXMessage message) {
        send(null, message);
    }

    /** The server answered for the message: stop waiting. */
    void acknowledge(String messageId) {
        // The entry is removed before cancelling, so a timeout firing at the same moment finds
        // nothing in pending and leaves the message alone. An unknown or already timed-out id does
        // nothing.
        ScheduledFuture<?> timeout = pending.remove(messageId);
        if (timeout != null) {
            timeout.cancel(false);
        }
    }

    /** Stops the message's upload; the send then fails. */
    void cancelSend(String messageId) {
        // Cancelling makes call.execute in upload throw, which sends control into send's catch and
        // so into fail. An id with no upload in progress (not started yet, or already past the
        // upload) is ignored.
        Call call = uploads.get(messageId);
        if (call != null) {
            call.cancel();
        }
    }

    private void send(final Chat chat, final JXMessage message) {
        // A message that needs no upload is sent on the caller's thread, without the async hop.
        if (!needsUpload(message)) {
            sendNow(chat, message);
            return;
        }
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(message);
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, TAG, "upload", "message=" + message, e);
                    // Any exception from either upload ends here: an HTTP status, a JSON code, a
                    // missing url or a cancel. The message is then never handed to JXChatImpl.
                    fail(message, 1316, "upload failed: " + e.getMessage());
                    return;
                }
                sendNow(chat, message);
            }
        });
    }

    private void sendNow(Chat chat, final JXMessage message) {
        // The message is handed over first, and only then is its timeout armed.
        sender.send(chat, message);
        // Sending the same id again replaces its timeout. The old one is cancelled, so only the
        // newest timeout can fail the message.
        ScheduledFuture<?> previous = pending.put(message.getMessageId(), timer.schedule(new Runnable() {
            @Override
            public void run() {
                // Fails only if the id was still pending (not acknowledged) and the message is
                // still SENDING; any other status is left as it is.
                if (pending.remove(message.getMessageId()) != null && message.getStatus() == JXMessage.Status.SENDING) {
                    fail(message, JXErrorCode.NO_RESPONSE, "no answer from server");
                }
            }
        }, ACK_TIMEOUT_SECONDS, TimeUnit.SECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
    }

    void fail(JXMessage message, int code, String reason) {
        message.setStatus(JXMessage.Status.FAILED);
        // The stored row already says FAILED by the time listeners are told.
        JXEntityFactory.getInstance().getMessageDao().update(message);
        MessageChatManager.getInstance().notifyMessageError(message, code, reason);
    }

    private static boolean needsUpload(JXMessage message) {
        if (!(message instanceof FileMessage)) {
            return false;
        }
        // Non-file messages never upload. For example, an image with a remote url but a local
        // thumbnail that has no remote url still gives true.
        return TextUtils.isEmpty(((FileMessage) message).getRemoteUrl()) || needsThumbnail(message);
    }

    private static boolean needsThumbnail(JXMessage message) {
        // localThumbnail is non-null only for image, video and rich-text messages. That keeps the
        // final cast in remoteThumbnail for rich-text messages only.
        return localThumbnail(message) != null && TextUtils.isEmpty(remoteThumbnail(message));
    }

    /** Uploads the file and the thumbnail that have no remote url yet, then stores the urls. */
    private void upload(JXMessage message) throws Exception {
        FileMessage file = (FileMessage) message;
        // Each part is uploaded only while its url is empty. fail stores the message with any url
        // already set, so a resend after a failed thumbnail uploads only the thumbnail.
        if (TextUtils.isEmpty(file.getRemoteUrl())) {
            // true means only the main file reports progress; the thumbnail upload stays silent.
            file.setRemoteUrl(upload(message, file.getLocalUrl(), true));
        }
        if (needsThumbnail(message)) {
            String url = upload(message, localThumbnail(message), false);
            if (message instanceof ImageMessage) {
                ((ImageMessage) message).setRemoteThumbnailUrl(url);
            } else if (message instanceof VideoMessage) {
                ((VideoMessage) message).setRemoteThumbnailUrl(url);
            } else {
                ((RichTextMessage) message).setRemoteThumbnailUrl(url);
            }
        }
        // One store update records both urls after both uploads succeed.
        JXEntityFactory.getInstance().getMessageDao().update(message);
    }

    private String upload(final JXMessage message, String path, final boolean progress) throws Exception {
        final File file = new File(path);
        // The file name is URL-encoded as UTF-8, e.g. "my photo.jpg" becomes "my+photo.jpg".
        String url = JXConfigManager.getInstance().getRequestUrl(UPLOAD_PATH) + "?name=" + URLEncoder.encode(file.getName(), "UTF-8");
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                // Giving the real length lets OkHttp send a Content-Length instead of chunking.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {
                    long sent = 0;
                    long read;
                    // Each pass moves at most 8192 bytes into the sink's buffer, flushes and
                    // reports the running total. A 20,000-byte file reports, for example, 8192,
                    // 16384 and 20000 against a total of 20000.
                    while ((read = source.read(sink.buffer(), 8192)) != -1) {
                        sink.flush();
                        sent += read;
                        if (progress) {
                            MessageChatManager.getInstance().notifyMessageProgress(message, file.length(), sent);
                        }
                    }
                }
            }
        };
        Request request = new Request.Builder().url(url)
                .header("X-Token", JXEntityFactory.getInstance().getSession().getToken()).post(body).build();
        Call call = JXHttpClient.getInstance().client.newCall(request);
        // The call is registered before execute so that cancelSend can reach it during the
        // transfer; finally removes it whether the upload succeeded or failed.
        uploads.put(message.getMessageId(), call);
        try (Response response = call.execute()) {
            // Both the HTTP status and the JSON "code" must be 200. Otherwise an IOException is
            // thrown, and a missing "url" throws from getString.
            if (response.code() != 200) {
                throw new IOException("http status " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            if (json.getInt("code") != 200) {
                throw new IOException("code " + json.getInt("code"));
            }
            return json.getString("url");
        } finally {
            uploads.remove(message.getMessageId());
        }
    }

    private static String localThumbnail(JXMessage message) {
        if (message instanceof ImageMessage) {
            return ((ImageMessage) message).getThumbnailUrl();
        } else if (message instanceof VideoMessage) {
            return ((VideoMessage) message).getThumbnailUrl();
        } else if (message instanceof RichTextMessage) {
            return ((RichTextMessage) message).getLocalThumbnailUrl();
        }
        return null;
    }

    private static String remoteThumbnail(JXMessage message) {
        if (message instanceof ImageMessage) {
            return ((ImageMessage) message).getRemoteThumbnailUrl();
        } else if (message instanceof VideoMessage) {
            return ((VideoMessage) message).getRemoteThumbnailUrl();
        }
        // Only rich-text messages reach this line, because needsThumbnail checks localThumbnail
        // first.
        return ((RichTextMessage) message).getRemoteThumbnailUrl();
    }
}
