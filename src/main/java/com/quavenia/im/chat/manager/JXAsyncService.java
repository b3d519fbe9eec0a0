/*
 * Gives the SDK one shared worker pool and a handler bound to the main looper. Work goes in
 * through asyncExecute or getExecutor and runs on pool threads. When it is done, the dispatch
 * methods post the matching JXCallback or JXMessageCallback method to the main thread, so app code
 * gets results on the UI thread in the order they were posted. The constructor is private, so both
 * are reached only through getInstance.
 */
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

    /**
     * A cached pool starts a thread whenever none is idle and reuses idle ones, so a long blocking
     * task such as a login never waits behind another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The handler is bound to the main looper by name, so the first getInstance call may come from
     * any thread.
     */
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

    public void dispatchSuccess(final JXCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void dispatchError(final JXCallback callback, final int code, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, reason);
            }
        });
    }

    public void dispatchMessageSuccess(final JXMessageCallback callback, final JXMessage message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(message);
            }
        });
    }

    public void dispatchMessageError(final JXMessageCallback callback, final JXMessage message, final int code, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(message, code, reason);
            }
        });
    }

    public void dispatchMessageProgress(final JXMessageCallback callback, final JXMessage message, final long total, final long progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(message, total, progress);
            }
        });
    }
}
