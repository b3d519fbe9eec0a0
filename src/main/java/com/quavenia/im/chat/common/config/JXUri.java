/*
 * Builds request paths as strings, which callers prefix with the REST host. Every per-app path
 * goes through app(), which reads the app key's URL part from JXConfigManager on each call, so a
 * path reflects the key at the moment it is built. Only getCheckVersionUri is the same for every
 * app.
 */
package com.quavenia.im.chat.common.config;

import com.quavenia.im.chat.manager.JXConfigManager;

/**
 * The REST paths of the IM cloud, relative to the REST host (JXConfigManager.getRequestUrl). Per-app
 * paths are "/rest/{tenant}/{app}/..." (JXConfigManager.getUrlOfAppKey); the stand-in serves these.
 */
public class JXUri {

    /**
     * If getUrlOfAppKey gives "t/a", then app("/users") is "/rest/t/a/users"; callers pass paths
     * that begin with "/".
     */
    private static String app(String path) {
        return "/rest/" + JXConfigManager.getInstance().getUrlOfAppKey() + path;
    }

    /**
     * Outside the per-app prefix, so it does not depend on the app key.
     */
    public String getCheckVersionUri() {
        return "/rest/sdk/android/version";
    }

    /** GET ?keyword=&start=&size=: the chatrooms whose name contains the keyword, {"chatrooms":[{id, subject}]}. */
    public String getChatroomsPath() {
        return app("/chatrooms");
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

    /** GET ?start=&size=: a page of the message box, {"messages":[{id, from, time, read, body}]} (body: message JSON). */
    public String getMessageBoxUri() {
        return app("/messagebox");
    }

    /** GET: the message box's unread count, {"count":n}. */
    public String getMessageBoxUnreadUri() {
        return app("/messagebox/unread");
    }

    public String getQuickQuestionsUri() {
        return app("/quickQuestions");
    }

    /** POST {keyword, commonUser}: the app's usernames that contain the keyword, {"users":[...]}. */
    public String getSearchUsersPath() {
        return app("/users/search");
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

    /** GET ?keyword=&start=&size=: the app's public groups whose subject has the keyword, {"groups":[...]}. */
    public String getGroupSearchPath() {
        return app("/groups");
    }

    /** GET: the groups the user is a member of, {"groups":[...]}. */
    public String getMyGroupsPath() {
        return app("/mygroups");
    }

    /** GET: the group with its members; POST {needApproval, addToContacts, messagePolicy}: a new group's settings (owner). */
    public String getGroupPath(String groupId) {
        return app("/groups/" + groupId);
    }

    /** POST: become a member of a public group that needs no approval. */
    public String getGroupJoinPath(String groupId) {
        return app("/groups/" + groupId + "/join");
    }

    /** POST {reason} with no username: apply to join; PUT {accept, reason}: the owner answers that user's application. */
    public String getGroupApplicationPath(String groupId, String username) {
        return app("/groups/" + groupId + "/applications" + (username == null ? "" : "/" + username));
    }

    /** PUT {nickname, messagePolicy}: the user's settings in the group; DELETE: quit it. */
    public String getGroupMemberPath(String groupId) {
        return app("/groups/" + groupId + "/members/me");
    }
}
