/*
 * A process-wide singleton that stores the application context and runs the SDK's startup: init
 * wires logging, server settings and the app key into JXConfigManager. getContext returns null
 * until init has run, and getServerConfig forwards to ServerConfig's own singleton.
 */
package com.quavenia.im.chat;

import android.content.Context;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ConfigLoader;
import com.quavenia.im.chat.common.config.ServerConfig;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.log.JXLog;

import java.io.File;

/**
 * The SDK's hold on the app: its context, log directory, server settings and app key (set up by init).
 */
public class JXApplication {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final JXApplication instance = new JXApplication();
    private Context context;

    private JXApplication() {
    }

    public static JXApplication getInstance() {
        return instance;
    }

    /**
     * Keeps the application context, logs to files/log, loads the server settings and sets the app
     * key; an empty key is read from the manifest's JX_APPKEY meta-data unless a key was set before.
     */
    public void init(Context context, String appKey) {
        // The application context is kept instead of the given one, so holding it in a static
        // singleton does not keep an Activity alive.
        this.context = context.getApplicationContext();
        JXLog.setLogDirectory(new File(this.context.getFilesDir(), "log"));
        // Server settings load before the app key is set; a missing or unreadable properties file
        // is only logged and does not stop init.
        ConfigLoader.getInstance().load();
        JXConfigManager config = JXConfigManager.getInstance();
        config.setPackageName(this.context.getPackageName());
        // TextUtils.isEmpty is true for both null and "", so either falls back to the manifest.
        if (TextUtils.isEmpty(appKey)) {
            config.loadAppKeyFromManifest(this.context);
        } else {
            config.parseAppKey(appKey);
        }
        // Logs the key as JXConfigManager holds it after parsing, not the argument as passed.
        JXLog.i(JXLog.Module.config, "application", "init", "sdk " + JXConfigManager.getVersion() + ", appKey=" + config.getAppKey());
    }

    public Context getContext() {
        return context;
    }

    public ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    public void setDebugMode(boolean debug) {
        JXLog.setDebugMode(debug);
    }
}
