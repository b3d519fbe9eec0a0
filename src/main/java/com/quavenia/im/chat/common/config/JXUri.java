package com.quavenia.im.chat.common.config;

import com.quavenia.im.chat.manager.JXConfigManager;

/**
 * The REST paths of the IM cloud, relative to the REST host (JXConfigManager.getRequestUrl). Per-app
 * paths are "/rest/{tenant}/{app}/..." (JXConfigManager.getUrlOfAppKey); the stand-in serves these.
 */
public class JXUri {

    private static String app(String path) {
        return "/rest/" + JXConfigManager.getInstance().getUrlOfAppKey() + path;
    }

    public String getCheckVersionUri() {
        return "/rest/sdk/android/version";
    }

    /** POST {username, name, password}: create an account. */
    public static String getCreateUserPath() {
        return app("/users");
    }

    public String getDeveloperConfigUri() {
        return app("/developerConfig");
    }

    /** PUT {username}: mark the message box as read. */
    public String getMessagesReadUri() {
        return app("/messagebox/read");
    }

    public String getQuickQuestionsUri() {
        return app("/quickQuestions");
    }

    public String getSatisfyUri() {
        return app("/satisfaction");
    }

    /** PUT {satisfyOptionId}: rate the given agent. */
    public String getSubmitSatisfyUri(String agent) {
        return app("/satisfaction/" + agent);
    }

    /** POST {cid, crm}: the current visitor's customer data. */
    public String getVisitorInfoUri() {
        return app("/visitorInfo");
    }

    /** GET (?appChannel=...): the app's customer-service workgroups. */
    public String getWorkgroupsPath() {
        return app("/workgroups");
    }
}
