/*
 * Drives login and logout. Each public login variant builds a flat JSON credential and hands it to
 * a pool thread. There, open tears down any old session, trades the credential for a token, then
 * brings up the database, managers and connection in a fixed order under the object lock. close
 * undoes the same pieces, and the volatile fields let other threads read state without taking that
 * lock.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.entity.Token;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.database.DatabaseHelper;
import com.quavenia.im.exception.JXConnectFailedException;
import com.quavenia.im.exception.JXConnectionException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.ReconnectionManager;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The login session: one user, one XMPP connection and that user's database. Every login asks the
 * REST side for a token (LoginInfoManager), then opens the session; login callbacks are called on
 * the background thread that did the work.
 */
public class JXSession {
    private final String tag = "session";

    /**
     * Set from the start of a login attempt until close, before the link is up, so a non-null
     * value does not mean connected.
     */
    private volatile ConnectionManager connection;
    private volatile String username;
    /**
     * Set true only at the end of a full open and false first thing in close, both under the lock,
     * so while it is true under the lock, connection is non-null.
     */
    private volatile boolean logged;
    private volatile boolean autoLogin = true;

    public void login(String username, String password, JXLoginCallback callback) {
        login(credential("username", username, "password", password), callback);
    }

    /** Logs in as the account the REST side keeps for the app's own customer id. */
    public void loginByCustomId(String customId, JXLoginCallback callback) {
        login(credential("customId", customId), callback);
    }

    /** Logs in with a token the app got for the user; the nickname goes with it and the server keeps it. */
    public void loginByToken(String username, String token, String nickname, JXLoginCallback callback) {
        login(credential("username", username, "token", token, "nickname", nickname), callback);
    }

    public void loginWithShortToken(String shortToken, JXLoginCallback callback) {
        login(credential("shortToken", shortToken), callback);
    }

    private void login(final JSONObject credential, final JXLoginCallback callback) {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                // onSuccess sits after the try, so an exception thrown by the app's own callback
                // is not reported back as a failed login.
                try {
                    open(credential);
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.login, tag, "login", "login failed: " + e.getMessage(), e);
                    // The code comes from errorCode; for example, a 401 from the token request
                    // arrives as JXException 1102 and is passed on unchanged.
                    callback.onError(errorCode(e), e.getMessage());
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Takes alternating key and value arguments; every caller here passes an even count, and a
     * repeated key keeps its last value.
     */
    private static JSONObject credential(String... pairs) {
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return new JSONObject(fields);
    }

    /**
     * A new login replaces the current session. The stanza listeners go on before connecting, so
     * nothing that arrives at login is missed, and the user's database and conversations are ready
     * before the first stanza. A failure closes whatever was opened.
     */
    private synchronized void open(JSONObject credential) throws JXException {
        // Closing first means a failed new login leaves no session at all, not the previous one;
        // close also drops the old token before the new request.
        close();
        // This runs before connection is assigned, so if the token is refused, nothing new exists
        // and the exception leaves open without the cleanup below.
        String user = LoginInfoManager.getInstance().requestToken(credential);
        ConnectionManager cm = new ConnectionManager();
        connection = cm;
        username = user;
        MessageChatManager chatManager = MessageChatManager.getInstance();
        try {
            DatabaseHelper.init(user);
            JXEntityFactory.getInstance().getConversationManager().loadConversations();
            cm.initialize(user);
            chatManager.setConnection(cm);
            chatManager.registerListeners();
            ContactManager.getInstance().initialize(cm.getConnection());
            ChatroomManager.getInstance().initialize(cm.getConnection());
            GroupChatManager.getInstance().initialize(cm.getConnection());
            cm.connectAndLogin();
            // Customer service reads it from the start (sendChatStateMessage, calculateResponseTimeout).
            JXConfigManager.getInstance().fetchDeveloperConfig();
            // Reconnection is configured only once the connection has logged in, from the
            // autoLogin flag that setAutoLogin may have changed before login.
            applyAutoLogin(cm);
            WorkgroupSessionManager.getInstance().initialize(cm.getConnection());
            chatManager.startHeartBeat();
            logged = true;
        } catch (Exception e) {
            close();
            throw e;
        }
        JXLog.i(JXLog.Module.login, tag, "open", "logged in as " + user);
        chatManager.notifyConnected();
    }

    /**
     * Takes the session down, if there is one. The connection listener is removed before
     * disconnecting, so no disconnect event is raised. With Config.setDeleteLocalData the user's
     * message database goes too.
     */
    private synchronized void close() {
        // Makes a second close, or a close before any login, do nothing.
        if (connection == null) {
            return;
        }
        logged = false;
        MessageChatManager chatManager = MessageChatManager.getInstance();
        chatManager.stopHeartBeat();
        WorkgroupSessionManager.getInstance().onConnectionClosed();
        chatManager.closeConnection();
        chatManager.disconnect();
        chatManager.clearCaches();
        JXEntityFactory.getInstance().getConversationManager().reset();
        LoginInfoManager.getInstance().clearToken();
        DatabaseHelper.getInstance().closeDatabase();
        if (ChatConfig.getInstance().deleteLocalData()) {
            MessageChatManager.deleteMessageDatabase();
        }
        connection = null;
        username = null;
    }

    /**
     * A JXException with a non-zero code keeps that code. Otherwise, the two connection exception
     * types become NOT_AUTHORIZED and everything else UNKNOWN; for example, a plain
     * RuntimeException gives UNKNOWN.
     */
    private static int errorCode(Exception e) {
        if (e instanceof JXException && ((JXException) e).getErrorCode() != 0) {
            return ((JXException) e).getErrorCode();
        }
        return e instanceof JXConnectFailedException || e instanceof JXConnectionException ? JXErrorCode.NOT_AUTHORIZED : JXErrorCode.UNKNOWN;
    }

    /** Logs out at once; also drops the server settings fetched for this user. */
    public synchronized void logout() {
        close();
        JXConfigManager.getInstance().reset();
    }

    /**
     * Runs the synchronous logout on a pool thread and calls the callback on that same thread, not
     * through the main-thread dispatchers.
     */
    public void logout(final JXLogoutCallback callback) {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    logout();
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.login, tag, "logout", "logout failed: " + e.getMessage(), e);
                    callback.onError(JXErrorCode.UNKNOWN, e.getMessage());
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    /** Reconnects and logs in again with the stored token if the link is down. */
    public void refresh() {
        // Copied to a local so a concurrent close cannot null it between the check and the call;
        // with no session, this does nothing.
        ConnectionManager cm = connection;
        if (cm != null) {
            cm.reconnectAsync();
        }
    }

    public boolean isConnected() {
        ConnectionManager cm = connection;
        return cm != null && cm.isConnected();
    }

    public boolean isLogged() {
        return logged;
    }

    public String getCurrentUsername() {
        return username;
    }

    /**
     * The account name the XMPP connection logs in as, without the app-key prefix that
     * ConnectionManager adds; callers put "<appKey>_" in front where they need the prefixed form.
     */
    public String getCurrentXmppUsername() {
        return username;
    }

    /** The user's nickname on the server (ContactManager); shown by username when none is set or it cannot be read. */
    public String getNickname(String username) {
        // A null nickname or a JXException both fall back to the given username, so the result is
        // null only when username is.
        try {
            String nick = ContactManager.getInstance().fetchNickname(username);
            return nick != null ? nick : username;
        } catch (JXException e) {
            return username;
        }
    }

    /** The X-Token of REST calls, null when not logged in. */
    public String getToken() {
        Token token = LoginInfoManager.getInstance().getToken();
        return token == null ? null : token.value;
    }

    /** Auto login = log in again by itself after the link drops (Smack's automatic reconnection). On by default. */
    public synchronized void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        // While logged is true, connection is set, so the change reaches the live connection at
        // once; otherwise the next open applies the flag.
        if (logged) {
            applyAutoLogin(connection);
        }
    }

    private void applyAutoLogin(ConnectionManager cm) {
        // Smack keeps one ReconnectionManager per connection, so each new connection needs the
        // flag applied again.
        ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(cm.getConnection());
        if (autoLogin) {
            reconnection.enableAutomaticReconnection();
        } else {
            reconnection.disableAutomaticReconnection();
        }
    }
}
