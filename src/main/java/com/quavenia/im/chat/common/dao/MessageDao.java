/*
 * Persists JXMessage objects in the message table and reads pages of them back through the same
 * login-user helper as ConversationDao. values() builds the columns that can change, which
 * saveMessage and update both write; saveMessage adds those fixed at insert. The DAO also keeps
 * the conversation table's unread_count in step: inserting an unread received message raises it
 * and markAsRead lowers it. Loading rebuilds each message from its JSON, overlays the stored
 * columns and takes the recipient from the joined conversation row.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Columns;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the message table. content holds MessageJsonUtil.getJson(msg, false); username is the
 * sender; the recipient is not stored but follows from the conversation row and the login user.
 */
public class MessageDao {
    private static final String TAG = "messagedao";

    /**
     * Inserts the message (its conversation id must be set) and returns the new _id, -1 on failure.
     */
    public long saveMessage(JXMessage msg) {
        // Without an open user database nothing is written and -1 is returned, the same as a
        // failed insert.
        SQLiteOpenHelper helper = ConversationDao.getDbHelper();
        if (helper == null)
            return -1;
        try {
            // values() throws when the message cannot be turned into JSON; the catch below logs
            // that and returns -1.
            ContentValues cv = values(msg);
            cv.put(Columns.CONVERSATION_ID, msg.getConversationId());
            cv.put(Columns.USERNAME, msg.getFrom());
            cv.put(Columns.DIRECTION, msg.getDirect().value());
            cv.put(Columns.CHAT_TYPE, msg.getChatType().value());
            cv.put(Columns.MESSAGE_TYPE, msg.getType().value());
            cv.put(Columns.MESSAGE_ID, msg.getMessageId());
            // Customer-service messages are tagged with the app channel they were exchanged on.
            if (ChatType.CUSTOMER_SERVICE == msg.getChatType())
                cv.put(Columns.CHANNEL_NO, JXConfigManager.getInstance().getAppChannel());
            // insert reports failure as -1 instead of throwing, and the id > 0 test below then
            // skips the unread count.
            long id = helper.getWritableDatabase().insert(JXMessage.TABLE_NAME, null, cv);
            // Counted in its conversation's unread_count as JXConversation.addMessage counts it.
            if (id > 0 && msg.isReceive() && !msg.isRead())
                helper.getWritableDatabase().execSQL("update conversation set unread_count = unread_count + 1 where _id = ?",
                        new Object[]{msg.getConversationId()});
            return id;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "save", "message=" + msg);
            JXLog.e(JXLog.Module.message, TAG, "save", e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Writes what can change after the insert (content, status and flags), by _id or, while the
     * _id is unknown, by message id.
     */
    public void update(JXMessage msg) {
        SQLiteOpenHelper helper = ConversationDao.getDbHelper();
        if (helper == null)
            return;
        try {
            // Ids from saveMessage are positive, so 0 or -1 means the id was never set; the
            // message-id branch then changes every row that carries that message id.
            if (msg.getId() > 0)
                helper.getWritableDatabase().update(JXMessage.TABLE_NAME, values(msg), Columns.ID + "=?",
                        new String[]{String.valueOf(msg.getId())});
            else
                helper.getWritableDatabase().update(JXMessage.TABLE_NAME, values(msg), Columns.MESSAGE_ID + "=?",
                        new String[]{msg.getMessageId()});
        } catch (Exception e) {
            // A JSON or database failure is logged and swallowed, so the caller cannot tell the
            // row was left unchanged.
            JXLog.e(JXLog.Module.message, TAG, "update", "message=" + msg);
            JXLog.e(JXLog.Module.message, TAG, "update", e.getMessage(), e);
        }
    }

    /**
     * Marks the row read; a received message not read before leaves its conversation's unread_count.
     */
    public void markAsRead(long id) {
        SQLiteOpenHelper helper = ConversationDao.getDbHelper();
        if (helper == null)
            return;
        // The decrement must run before displayed is set, because its subquery finds the row only
        // while displayed still differs from DISPLAYED. A second call, or a sent message,
        // therefore finds no row, the subquery yields NULL and no count changes.
        helper.getWritableDatabase().execSQL("update conversation set unread_count = unread_count - 1 where _id ="
                + " (select conversation_id from message where _id = ? and direction = ? and displayed <> ?)",
                new Object[]{id, JXMessage.Direction.RECEIVE.value(), JXMessage.DISPLAYED});
        ContentValues cv = new ContentValues();
        cv.put(Columns.DISPLAYED, JXMessage.DISPLAYED);
        helper.getWritableDatabase().update(JXMessage.TABLE_NAME, cv, Columns.ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * The newest pageSize messages of the conversation (older than message id start when given),
     * oldest first.
     */
    public List<JXMessage> loadMessages(long conversationId, String start, int pageSize) {
        // Stays empty when no database is open; on a query failure, the rows read so far are still
        // returned.
        List<JXMessage> messages = new ArrayList<JXMessage>();
        SQLiteOpenHelper helper = ConversationDao.getDbHelper();
        if (helper == null)
            return messages;
        // The left join brings in the conversation's username and skills id under aliases, so they
        // do not collide with the message's own username column; without a conversation row, both
        // are null. With start, only messages strictly older than the one whose message_id is
        // start are taken; if no message has that id, the subquery is NULL and the page comes back
        // empty. Sorting newest first lets LIMIT keep the latest pageSize rows, with _id ordering
        // messages that share a date.
        String sql = "select m.*, c.username as c_username, c.cs_skills_id as c_skills from message m"
                + " left join conversation c on c._id = m.conversation_id where m.conversation_id=?"
                + (start == null ? "" : " and m.date < (select date from message where message_id=?)")
                + " order by m.date desc, m._id desc limit ?";
        // Arguments follow the placeholders: conversation id, then start when given, then the
        // limit. Example: conversation 7, start null and pageSize 20 bind {"7", "20"}.
        String[] args = start == null ? new String[]{String.valueOf(conversationId), String.valueOf(pageSize)}
                : new String[]{String.valueOf(conversationId), start, String.valueOf(pageSize)};
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // The JSON picks the concrete message class, and the columns read below then
                // override the matching fields it carried.
                JXMessage msg = MessageJsonUtil.getMessage(string(cursor, Columns.MESSAGE_ID), string(cursor, Columns.CONTENT));
                msg.setId(cursor.getLong(cursor.getColumnIndexOrThrow(Columns.ID)));
                msg.setConversationId(conversationId);
                msg.setDirect(JXMessage.Direction.valueOf(integer(cursor, Columns.DIRECTION)));
                msg.setChatType(ChatType.valueOf(integer(cursor, Columns.CHAT_TYPE)));
                msg.setStatus(JXMessage.Status.valueOf(integer(cursor, Columns.STATUS)));
                msg.setDisplayed(integer(cursor, Columns.DISPLAYED));
                msg.setBurned(integer(cursor, Columns.BURNED));
                msg.setBarCycle(integer(cursor, Columns.BARCYCLE));
                msg.setDeliveryRequired(integer(cursor, Columns.DELIVERY_REQUIRED));
                msg.setDisplayRequired(integer(cursor, Columns.DISPLAY_REQUIRED));
                msg.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(Columns.DATE)));
                msg.setSessionId(string(cursor, Columns.SESSION_ID));
                // Recorded state comes only from the is_record column, and only voice and video
                // messages take it.
                if (JXMessage.RECORDED == integer(cursor, Columns.IS_RECORD)) {
                    if (msg instanceof VoiceMessage)
                        ((VoiceMessage) msg).setRecorded();
                    else if (msg instanceof VideoMessage)
                        ((VideoMessage) msg).setRecorded();
                }
                msg.setFrom(string(cursor, Columns.USERNAME));
                // Received single-chat and customer-service messages were addressed to the login
                // user; the others to the conversation: its peer or room, or the skills id.
                if (msg.isReceive() && (ChatType.SINGLE_CHAT == msg.getChatType() || ChatType.CUSTOMER_SERVICE == msg.getChatType())) {
                    // Taken from the session at load time, since no recipient column is stored.
                    msg.setTo(JXEntityFactory.getInstance().getSession().getCurrentUsername());
                } else if (ChatType.CUSTOMER_SERVICE == msg.getChatType()) {
                    msg.setTo(string(cursor, "c_skills"));
                } else {
                    msg.setTo(string(cursor, "c_username"));
                }
                messages.add(msg);
            }
        } catch (Exception e) {
            // A failure on any row ends the reading; messages built before it are kept and
            // returned.
            JXLog.e(JXLog.Module.message, TAG, "load", "conversationId=" + conversationId);
            JXLog.e(JXLog.Module.message, TAG, "load", e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The query returned newest first; reversing gives oldest first, e.g. dates 30, 20, 10
        // come back as 10, 20, 30.
        Collections.reverse(messages);
        return messages;
    }

    public int getMessageCount(long conversationId) {
        SQLiteOpenHelper helper = ConversationDao.getDbHelper();
        if (helper == null)
            return 0;
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), JXMessage.TABLE_NAME,
                Columns.CONVERSATION_ID + "=?", new String[]{String.valueOf(conversationId)});
    }

    /**
     * Deletes the conversation's messages; a null conversation (not in memory) deletes nothing.
     */
    public static void deleteByConversation(JXConversation conversation) {
        SQLiteOpenHelper helper = ConversationDao.getDbHelper();
        if (helper == null || conversation == null)
            return;
        helper.getWritableDatabase().delete(JXMessage.TABLE_NAME, Columns.CONVERSATION_ID + "=?",
                new String[]{String.valueOf(conversation.getId())});
    }

    public int deleteMessagesByChatType(ChatType chatType) {
        SQLiteOpenHelper helper = ConversationDao.getDbHelper();
        if (helper == null)
            return 0;
        // Matches the message's own chat_type column and leaves conversation rows and their
        // unread_count untouched.
        return helper.getWritableDatabase().delete(JXMessage.TABLE_NAME, Columns.CHAT_TYPE + "=?",
                new String[]{String.valueOf(chatType.value())});
    }

    /**
     * The columns that update writes; saveMessage adds the ones fixed at insert.
     */
    private static ContentValues values(JXMessage msg) throws Exception {
        ContentValues cv = new ContentValues();
        // Stored in the form that loadMessages hands back to MessageJsonUtil.getMessage; a failure
        // here propagates to the caller's catch.
        cv.put(Columns.CONTENT, MessageJsonUtil.getJson(msg, false));
        cv.put(Columns.IS_RECORD, msg.isRecord() ? JXMessage.RECORDED : JXMessage.NOT_RECORDED);
        cv.put(Columns.DELIVERY_REQUIRED, msg.getDeliveryRequired());
        cv.put(Columns.DISPLAY_REQUIRED, msg.getDisplayRequired());
        cv.put(Columns.STATUS, msg.getStatus().value());
        // update rewrites displayed and status from the in-memory message, whereas markAsRead
        // changes only displayed.
        cv.put(Columns.DISPLAYED, msg.getDisplayed());
        cv.put(Columns.BURNED, msg.getBurned());
        cv.put(Columns.BARCYCLE, msg.getBarCycle());
        // Rewritten on every update too, so loadMessages' order and paging follow the latest saved
        // date.
        cv.put(Columns.DATE, msg.getDate());
        cv.put(Columns.SESSION_ID, msg.getSessionId());
        return cv;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }
}
