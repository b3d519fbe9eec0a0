/*
 * Reads and creates rows of the conversation table through the open helper that getDbHelper
 * supplies, and turns them into JXConversation objects. getAllConversations walks every row,
 * newest date first. For each row it asks the message DAO for the first page of messages and the
 * total count, so loading cost grows with the number of conversations. Customer-service rows also
 * carry a session id and status. getSkillsId reads the skills id for such a session, and
 * getSessionConversationId finds or inserts a user's conversation, inserting only under LOCK so
 * two callers here cannot both add a row. Read errors are logged and give an empty list or null.
 */
package com.quavenia.im.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.config.SdkConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public class MyConversationDao extends ConversationDao {
    @Override
    public final List<JXConversation> getAllConversations() {
        List<JXConversation> conversations = new ArrayList<JXConversation>();
        SQLiteOpenHelper helper;
        // No open helper, as before init, gives an empty list rather than an exception.
        if ((helper = getDbHelper()) == null)
            return conversations;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // A null selection returns every conversation; on an empty table moveToFirst is false,
            // the loop is skipped and the empty list is returned.
            if ((cursor = db.query("conversation", null, null, null,
                    null, null, "date desc")) != null
                    && cursor.moveToFirst()) {
                do {
                    int sessionStatus = 0;
                    long id = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    String name = cursor.getString(cursor
                            .getColumnIndex("username"));
                    long date = cursor.getLong(cursor
                            .getColumnIndex("date"));
                    int chatType = cursor.getInt(cursor
                            .getColumnIndex("chat_type"));
                    String json = cursor.getString(cursor
                            .getColumnIndex("content"));
                    int barCycle = cursor.getInt(cursor
                            .getColumnIndex("burn"));
                    int msgType = cursor.getInt(cursor
                            .getColumnIndex("msg_type"));

                    int top = cursor.getInt(
                            cursor.getColumnIndex("top"));
                    long topTime = cursor.getLong(
                            cursor.getColumnIndex("top_time"));

                    int unreadCount = cursor.getInt(cursor
                            .getColumnIndex("unread_count"));
                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                    String skillsId = cursor.getString(cursor.getColumnIndex("cs_skills_id"));
                    // Every row costs two more DAO calls keyed by its _id, one page load and one
                    // count; 50 conversations mean 100 extra calls.
                    int pageSize = SdkConfig.getInstance().getMessagePageSize();
                    List<JXMessage> messages = JXEntityFactory.getInstance().getMessageDao().loadMessages(id, null,
                            pageSize);
                    int allMessageCount = JXEntityFactory.getInstance().getMessageDao().getMessageCount(id);
                    JXConversation conversation = new JXConversation(id, name,
                            messages, JXMessage.ChatType.valueOf(chatType), allMessageCount);
                    conversation.setDate(date);
                    conversation.setBarCycle(barCycle);
                    conversation.setMessageType(JXMessage.Type.valueOf(msgType));
                    conversation.setTop(top);
                    conversation.setTopTime(topTime);

                    conversation.setUnreadCount(unreadCount);
                    // The preview comes from the stored JSON only when the row is not
                    // burn-after-read, its type is TEXT or NOTIFICATION and its content is
                    // non-empty; every other row gets an empty body.
                    if (JXMessage.NO_BURN_AFTER_READ == barCycle
                            && (JXMessage.Type.TEXT == conversation.getMessageType() || JXMessage.Type.NOTIFICATION == conversation
                            .getMessageType())
                            && !TextUtils.isEmpty(json)) {
                        conversation.setBody(MessageJsonUtil.getText(json));
                    } else {
                        conversation.setBody("");
                    }
                    // Session columns are read only for customer-service rows; other conversations
                    // get no session setters called.
                    if (JXMessage.ChatType.CUSTOMER_SERVICE == JXMessage.ChatType
                            .valueOf(chatType)) {
                        String sessionId = cursor.getString(cursor
                                .getColumnIndex("session_id"));

                        sessionStatus = cursor.getInt(cursor
                                .getColumnIndex("session_status"));
                        conversation.setSessionId(sessionId);
                        conversation.setSessionStatus(JXConversation.SessionStatus
                                .valueOf(sessionStatus));

                    }
                    // A null subject or skills id leaves the object's field untouched instead of
                    // setting it to null.
                    if (subject != null)
                        conversation.setSubject(subject);
                    if (skillsId != null)
                        conversation.setSkillsId(skillsId);
                    conversations.add(conversation);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        	// A failure mid-scan is logged, and the rows already built are still returned, so the
        	// list can be partial.
        	JXLog.e(JXLog.Module.conversation, "conversation", "getall", e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return conversations;
    }

    @Override
    public final String getSkillsId(String sessionId) {
        SQLiteOpenHelper helper;
        // A null helper, no matching row and a failed query all give a null skills id.
        if ((helper = getDbHelper()) == null)
            return null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        String skillId = null;
        try {
            // Matches on the session id and the customer-service chat type; if several rows share
            // the session, the first one the cursor returns is used.
            if ((cursor = db.query("conversation",
                    new String[]{"cs_skills_id"},
                    "session_id=? and chat_type=?", new String[]{
                            sessionId,
                            String.valueOf(JXMessage.ChatType.CUSTOMER_SERVICE
                                    .value())}, null, null, null)) != null
                    && cursor.moveToFirst()) {
                skillId = cursor.getString(cursor
                        .getColumnIndex("cs_skills_id"));
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "getsession", "sessionId=" + sessionId);
            JXLog.e(JXLog.Module.conversation, "conversation", "getskillId", e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return skillId;
    }

    @Override
    public final long getSessionConversationId(String username, String sessionId, JXConversation.SessionStatus sessionStatus) {
        // Only customer-service conversations are looked up or created here.
        JXMessage.ChatType chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
        // Unlocked first check: when the row already exists, the caller never waits on LOCK.
        long conversationId = getConversationId(username, chatType);
        if (conversationId == -1) {
            // -1 means no row yet; the locked path checks again before inserting.
            conversationId = getOrCreateSession(username, chatType, sessionId, sessionStatus);
        }
        return conversationId;
    }

    private static long getOrCreateSession(String username, JXMessage.ChatType chatType, String sessionId, JXConversation.SessionStatus sessionStatus) {
        synchronized (LOCK) {
            // Checked again under LOCK because another thread may have inserted the row between
            // the caller's check and taking the lock; without this, two rows for the same user
            // could appear.
            long cid = getConversationId(username, chatType);
            if (-1 != cid) {
                return cid;
            } else {
                long conversationId = -1;
                SQLiteOpenHelper helper;
                // A null helper returns -1, the same value callers get when no row exists.
                if ((helper = getDbHelper()) == null)
                    return conversationId;
                SQLiteDatabase db = helper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("username", username);
                cv.put("chat_type", chatType.value());
                cv.put("session_id", sessionId);
                // With no status, the table default of 1 is stored.
                if (sessionStatus != null) {
                    cv.put("session_status", sessionStatus.value());
                }
                // insert returns the new row id, or -1 on failure. The session id and status are
                // written only on creation; an existing row is returned unchanged.
                conversationId = db.insert("conversation", null, cv);
                return conversationId;
            }
        }
    }
}
