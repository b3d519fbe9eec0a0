/*
 * request makes one REST call through JXHttpClient with JSON headers and the session token, and
 * turns a 401 into JXException 401. requestJson builds on it: it retries once after
 * LoginInfoManager refreshes the token, then checks the JSON "code" field. Every failure of
 * requestJson surfaces as a JXException.
 */
package com.quavenia.im.util;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.LoginInfoManager;
import com.quavenia.im.exception.JXException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** REST calls made as the logged-in user: JSON, the session's X-Token, 30 s timeout. */
public class HttpUtil {
    /** An HTTP 401 (token refused) is thrown as JXException 401 so that callers can refresh the token. */
    public static JXResponseEntity request(String url, String body, String method) throws IOException, JXException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("jxtimeout", String.valueOf(30000));
        headers.put("Content-Type", "application/json");
        String token = JXEntityFactory.getInstance().getSession().getToken();
        // With no token the header is left out rather than sent empty.
        if (token != null) {
            headers.put("X-Token", token);
        }
        JXResponseEntity response = JXHttpClient.getInstance().execute(url, headers, body, method);
        // Only 401 is singled out; any other status is returned for the caller to inspect.
        if (response.getCode() == 401) {
            throw new JXException(401, "token refused: " + url);
        }
        return response;
    }

    /**
     * A call whose answer is {"code":...}: the answer when the code is 200, else JXException
     * SERVER_ERROR; a 401 refreshes the token once and asks again; no answer is NOT_AUTHORIZED.
     */
    public static JSONObject requestJson(String url, String body, String method) throws JXException {
        try {
            JXResponseEntity response;
            try {
                response = request(url, body, method);
            } catch (JXException e) {
                // Only a 401 triggers the refresh, and the retry happens once. A second 401
                // propagates as JXException 401 through the outer catch.
                if (e.getErrorCode() != 401) {
                    throw e;
                }
                LoginInfoManager.getInstance().refreshToken();
                response = request(url, body, method);
            }
            // A body that is not JSON or lacks "code" throws JSONException, which the last catch
            // turns into NOT_AUTHORIZED.
            JSONObject json = new JSONObject(response.getContent());
            if (json.getInt("code") != 200) {
                throw new JXException(JXErrorCode.SERVER_ERROR, url + ": " + json.optString("message"));
            }
            return json;
        } catch (JXException e) {
            throw e;
        } catch (Exception e) {
            // IOException and JSON errors both end here, with the url kept in the message.
            throw new JXException(JXErrorCode.NOT_AUTHORIZED, url + ": " + e.getMessage());
        }
    }
}
