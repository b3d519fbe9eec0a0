/*
 * Reads the customer-service message box from the REST server. Both calls build a path from the
 * entity factory's JXUri, and get turns that path into a full URL and performs the GET.
 * getMessages then converts each JSON entry into a received, delivered customer-service JXMessage
 * addressed to the current user.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpUtil;
import com.quavenia.im.util.log.JXLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's customer-service message box on the server (JXUri message box paths): its unread count
 * and its messages page by page (JXImManager.McsUser.setMessagesAsRead marks them read). A 401
 * refreshes the token and asks once more; any failure is JXException 9999.
 */
final class MessageBoxManager {

    private static final MessageBoxManager instance = new MessageBoxManager();

    private MessageBoxManager() {
    }

    static MessageBoxManager getInstance() {
        return instance;
    }

    int getUnReadCount() throws JXException {
        // optInt gives 0 when the answer has no count field, so a missing count reads as nothing
        // unread.
        return get(JXEntityFactory.getInstance().getUri().getMessageBoxUnreadUri()).optInt("count");
    }

    /** Received customer-service messages, not stored locally. */
    List<JXMessage> getMessages(int start, int pageSize) throws JXException {
        // start and pageSize go into the query string unchecked, as start and size.
        JSONObject json = get(JXEntityFactory.getInstance().getUri().getMessageBoxUri() + "?start=" + start + "&size=" + pageSize);
        List<JXMessage> messages = new ArrayList<JXMessage>();
        try {
            JSONArray array = json.getJSONArray("messages");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each entry must have id, body, from and time; one missing or mistyped field
                // makes the whole page fail, and no partial list is returned.
                JXMessage message = MessageJsonUtil.getMessage(o.getString("id"), o.getString("body"));
                message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
                message.setDirect(JXMessage.Direction.RECEIVE);
                message.setStatus(JXMessage.Status.DELIVERED);
                message.setFrom(o.getString("from"));
                // The current username is read for each message, so it is null if the session
                // closed while the page was being read.
                message.setTo(JXEntityFactory.getInstance().getSession().getCurrentUsername());
                message.setDate(o.getLong("time"));
                messages.add(message);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMessageBox", "getMessages", "bad message box answer: " + json, e);
            throw new JXException(JXErrorCode.UNKNOWN, "message box answer unreadable");
        }
        return messages;
    }

    private JSONObject get(String uri) throws JXException {
        String url = JXConfigManager.getInstance().getRequestUrl(uri);
        try {
            return HttpUtil.requestJson(url, null, "GET");
        } catch (JXException e) {
            JXLog.e(JXLog.Module.mcs, "JXMessageBox", "get", "url=" + url, e);
            // The original error code is replaced by UNKNOWN; only its message survives, in the
            // new text.
            throw new JXException(JXErrorCode.UNKNOWN, "message box request failed: " + e.getMessage());
        }
    }
}
