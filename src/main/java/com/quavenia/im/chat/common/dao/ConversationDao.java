/*
 * Writes and looks up rows of the per-user conversation table through whichever SQLiteOpenHelper
 * DatabaseHelper currently holds, returning -1 or 0, or doing nothing, when no user database is
 * open. saveConversation is the get-or-insert entry point, and the _id it returns is the key that
 * updateConversation, updateSubject and delete use later. updateMcsSession and the chat-type
 * delete select rows by skills id or chat type instead. deleteAll clears messages and
 * conversations together.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.database.DatabaseHelper;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

/**
 * Rows of the "conversation" table in the login user's database (schema in DatabaseHelper). Reading
 * rows back into JXConversation objects is left to the subclass (chat.database.MyConversationDao).
 */
public abstract class ConversationDao {
    /**
     * Held across saveConversation's lookup and insert, so two threads saving the same username
     * and chat type end up with one row; the other writers here do not take it.
     */
    protected static final Object LOCK = new Object();
    private static final String TABLE = "conversation";

    public abstract List<JXConversation> getAllConversations();

    public abstract String getSkillsId(String sessionId);

    public abstract long getSessionConversationId(String username, String sessionId, JXConversation.SessionStatus sessionStatus);

    /**
     * Helper of the user passed to DatabaseHelper.init; null before that.
     */
    protected static SQLiteOpenHelper getDbHelper() {
        // Fetched on every call and never cached, so each operation goes to whichever user
        // database is current at that moment.
        return DatabaseHelper.getCurrentOpenHelper();
    }

    /**
     * _id of the row with this username and chat type, -1 when there is none.
     */
    protected static long getConversationId(String username, JXMessage.ChatType chatType) {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null)
            return -1;
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE, new String[]{"_id"}, "username=? and chat_type=?",
                    new String[]{username, String.valueOf(chatType.value())}, null, null, null);
            // An empty result gives -1; when several rows match, the first one returned wins.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } catch (Exception e) {
            // A query failure is logged and reported as -1, the same as no row, so
            // saveConversation goes on to try an insert.
            JXLog.e(JXLog.Module.conversation, "conversation", "getid", e.getMessage(), e);
            return -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public long saveConversation(String username, JXMessage.ChatType chatType) {
        // Delegates with a null subject; note that the three-argument form takes the chat type
        // first.
        return saveConversation(chatType, username, null);
    }

    /**
     * Returns the _id of the row for username and chat type, inserting it (with the subject) when
     * missing; an existing row keeps its subject (see updateSubject). -1 when the insert fails.
     */
    public long saveConversation(JXMessage.ChatType chatType, String username, String subject) {
        synchronized (LOCK) {
            // Example: the first message from a new peer finds no row (-1) and inserts one,
            // returning say 5; the next call for that peer and chat type returns 5 without
            // inserting. With no helper, the lookup's -1 is returned as is.
            long id = getConversationId(username, chatType);
            SQLiteOpenHelper helper = getDbHelper();
            if (id != -1 || helper == null)
                return id;
            ContentValues cv = new ContentValues();
            cv.put("username", username);
            cv.put("chat_type", chatType.value());
            cv.put("subject", subject);
            // SQLiteDatabase.insert reports failure as -1 rather than throwing, and that value
            // goes straight to the caller.
            return helper.getWritableDatabase().insert(TABLE, null, cv);
        }
    }

    /**
     * Writes the session fields, subject, skills id and unread count of the row conversation.getId().
     */
    public void updateConversation(JXConversation conversation) {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("session_id", conversation.getSessionId());
        cv.put("session_status", conversation.getSessionStatus().value());
        cv.put("subject", conversation.getSubject());
        cv.put("cs_skills_id", conversation.getSkillsId());
        cv.put("unread_count", conversation.getUnreadCount());
        // Only the row whose _id equals conversation.getId() changes; its username and chat_type
        // stay as they were inserted.
        helper.getWritableDatabase().update(TABLE, cv, "_id=?", new String[]{String.valueOf(conversation.getId())});
    }

    /**
     * Sets session id and status on the customer-service row of skillsId; returns the rows changed.
     */
    public static int updateMcsSession(String skillsId, String sessionId, JXConversation.SessionStatus sessionStatus) {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null)
            return 0;
        ContentValues cv = new ContentValues();
        cv.put("session_id", sessionId);
        cv.put("session_status", sessionStatus.value());
        // Every customer-service row with that skills id is changed; rows of other chat types
        // holding the same value are left alone.
        return helper.getWritableDatabase().update(TABLE, cv, "cs_skills_id=? and chat_type=?",
                new String[]{skillsId, String.valueOf(JXMessage.ChatType.CUSTOMER_SERVICE.value())});
    }

    public static int updateSubject(long id, String subject) {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null)
            return 0;
        ContentValues cv = new ContentValues();
        cv.put("subject", subject);
        return helper.getWritableDatabase().update(TABLE, cv, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the row only; its messages go through MessageDao.deleteByConversation.
     */
    public static int delete(long id) {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null)
            return 0;
        return helper.getWritableDatabase().delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every conversation and, with them, every message; returns the conversations deleted.
     */
    public static int deleteAll() {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null)
            return 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        // Both deletes share one transaction, so messages and conversations are cleared together
        // or not at all.
        db.beginTransaction();
        try {
            db.delete(JXMessage.TABLE_NAME, null, null);
            int rows = db.delete(TABLE, null, null);
            // Without this mark, endTransaction rolls both deletes back, which is what happens
            // when the second delete throws.
            db.setTransactionSuccessful();
            return rows;
        } finally {
            db.endTransaction();
        }
    }

    public int deleteConversationsByChatType(JXMessage.ChatType chatType) {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null)
            return 0;
        // Only conversation rows are removed; messages of that chat type stay until
        // MessageDao.deleteMessagesByChatType removes them.
        return helper.getWritableDatabase().delete(TABLE, "chat_type=?", new String[]{String.valueOf(chatType.value())});
    }
}
