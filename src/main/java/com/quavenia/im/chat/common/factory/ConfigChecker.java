/*
 * Answers setup questions from two sources: the app's manifest meta-data, read once and cached in
 * a static Bundle, and JXConfigManager's key and host. flag is the single reader of the meta-data,
 * and it is synchronized so concurrent first callers load the Bundle only once.
 */
package com.quavenia.im.chat.common.factory;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.log.JXLog;

/**
 * How the SDK is set up. The app chooses agent mode and nickname display with boolean meta-data
 * in its manifest, next to JX_APPKEY: JX_AGENT_MODE and JX_NICKNAME_ENABLED (both off when absent).
 */
public class ConfigChecker {
    private static Bundle metaData;

    /** The SDK runs in a customer-service agent's app rather than a visitor's. */
    public static boolean isAgentMode() {
        return flag("JX_AGENT_MODE");
    }

    /** Single-chat messages show the sender's nickname attribute instead of the username. */
    public static boolean isNicknameEnabled() {
        return flag("JX_NICKNAME_ENABLED");
    }

    /**
     * Whether customer-service conversations are kept one per workgroup. Never here:
     * JXConversationManagerImpl keeps them all in the one "customer" conversation.
     */
    public static boolean isCustomerService() {
        return false;
    }

    /** The app key and the XMPP host are set. */
    public static boolean isConfigured() {
        return JXConfigManager.getInstance().getAppKey() != null && JXConfigManager.getInstance().getCurrentHost() != null;
    }

    private static synchronized boolean flag(String key) {
        // Loaded lazily on the first flag call, which needs JXApplication's context to be
        // available by then.
        if (metaData == null) {
            Context context = JXApplication.getInstance().getContext();
            try {
                metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                JXLog.e(JXLog.Module.config, "checker", "flag", e.getMessage(), e);
            }
            // A missing package, or an application without meta-data, leaves Bundle.EMPTY; that
            // answers false to every key and stops the lookup from being retried.
            if (metaData == null) {
                metaData = Bundle.EMPTY;
            }
        }
        // Example: meta-data JX_AGENT_MODE=true makes isAgentMode return true, while a missing key
        // or a non-boolean value returns the default false.
        return metaData.getBoolean(key, false);
    }
}
