/*
 * Trades a login credential for a token over REST and keeps both, so the token can later be
 * renewed without the user. requestToken builds the URL from JXConfigManager, posts the credential
 * and checks the answer code. Only then does it replace the stored token and credential.
 * clearToken and refreshToken work on the same state, and all three are synchronized, so a renewal
 * never interleaves with a login.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.entity.Token;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the login token and the credential it was issued for, so the token can be renewed.
 * REST: POST TOKEN_PATH with one credential as JSON, {username, password} | {customId} |
 * {username, token, nickname} | {shortToken}; the answer {"code":200, "username":..., "token":...}
 * names the account, and its token is both the X-Token of REST calls and the XMPP password.
 * code 401 = credential refused, 403 = account disabled.
 */
public final class LoginInfoManager {
    /** Formatted with JXConfigManager.getUrlOfAppKey(), e.g. "/rest/t1/app/token". */
    static final String TOKEN_PATH = "/rest/%s/token";

    private static LoginInfoManager instance;

    /**
     * Volatile so getToken can read it without taking the lock the writers hold.
     */
    private volatile Token token;
    private JSONObject credential;

    private LoginInfoManager() {
    }

    public static synchronized LoginInfoManager getInstance() {
        if (instance == null) {
            instance = new LoginInfoManager();
        }
        return instance;
    }

    Token getToken() {
        return token;
    }

    /** Forgets the token and the credential. */
    synchronized void clearToken() {
        token = null;
        credential = null;
    }

    /** Asks for a new token with the stored credential; a failure is logged and the old token kept. */
    public synchronized void refreshToken() {
        try {
            // After clearToken the credential is null, so the request fails inside requestToken
            // and is only logged here.
            requestToken(credential);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.login, "logininfo", "refresh", "refresh token failed: " + e.getMessage(), e);
        }
    }

    /** Gets and stores a token for the credential; returns the account's username. */
    synchronized String requestToken(JSONObject credential) throws JXException {
        JXConfigManager config = JXConfigManager.getInstance();
        String url = config.getRequestUrl(String.format(TOKEN_PATH, config.getUrlOfAppKey()));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("jxtimeout", String.valueOf(30000));
        headers.put("Content-Type", "application/json");
        try {
            JXResponseEntity response = JXHttpClient.getInstance().execute(url, headers, credential.toString(), "POST");
            JSONObject json = new JSONObject(response.getContent());
            int code = json.getInt("code");
            if (code != 200) {
                // A 401 becomes error code 1102, a 403 becomes 1106, and any other non-200 code
                // becomes SERVER_ERROR, with the server's message, or an empty string, in the
                // text.
                throw new JXException(code == 401 ? 1102 : code == 403 ? 1106 : JXErrorCode.SERVER_ERROR, "token refused, code=" + code + ": " + json.optString("message"));
            }
            Token issued = new Token();
            issued.username = json.getString("username");
            issued.value = json.getString("token");
            issued.date = System.currentTimeMillis();
            // Both fields change only after the whole answer has parsed, so a refused or malformed
            // answer leaves the previous token and credential as they were.
            this.credential = credential;
            this.token = issued;
            return issued.username;
        } catch (JXException e) {
            // Rethrown before the broader catches so the codes chosen above are not replaced.
            throw e;
        } catch (IOException e) {
            // Network failures map to NOT_AUTHORIZED; a missing field or unreadable JSON falls
            // through to UNKNOWN below.
            throw new JXException(JXErrorCode.NOT_AUTHORIZED, "token request failed: " + e.getMessage());
        } catch (Exception e) {
            throw new JXException(JXErrorCode.UNKNOWN, "token request failed: " + e.getMessage());
        }
    }
}
