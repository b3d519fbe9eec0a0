package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs SDK work on a shared thread pool and hands app callbacks to the main thread. */
public final class JXAsyncService {
    private static JXAsyncService instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private JXAsyncService() {
    }

    public static synchronized JXAsyncService getInstance() {
        if (instance == null) {
            instance = new JXAsyncService();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void asyncExecute(Runnable task) {
        executor.execute(task);
    }

    public void dispatchSuccess(JXCallback callback) {
        mainHandler.post(callback::onSuccess);
    }

    public void dispatchError(JXCallback callback, int code, String reason) {
        mainHandler.post(() -> callback.onError(code, reason));
    }

    public void dispatchMessageSuccess(JXMessageCallback callback, JXMessage message) {
        mainHandler.post(() -> callback.onSuccess(message));
    }

    public void dispatchMessageError(JXMessageCallback callback, JXMessage message, int code, String reason) {
        mainHandler.post(() -> callback.onError(message, code, reason));
    }

    public void dispatchMessageProgress(JXMessageCallback callback, JXMessage message, long total, long progress) {
        mainHandler.post(() -> callback.onProgress(message, total, progress));
    }
}
