/*
 * Holds the create statements for the message, user, user_delete_list, cache and session tables
 * and the indexes on conversation and message, each run through exec. Every statement uses if not
 * exists, so calling again on a database that already has the table or index does nothing. The
 * single instance comes from Holder.
 */
package com.quavenia.im.chat.database;

import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.util.log.JXLog;

/**
 * The tables and indexes DatabaseHelper.onCreate builds besides token, conversation and the trigger.
 * Like there, each statement is tried on its own, so one failure is logged and the rest still run.
 */
final class TableCreator {
	/**
	 * The JVM creates INSTANCE when Holder is first used, once and thread-safely.
	 */
	static final class Holder {
		static final TableCreator INSTANCE = new TableCreator();
	}

	private TableCreator() {
	}

	/** Columns of JXMessage.Columns; record and channel_no are the ones onUpgrade adds to old files. */
	void createMessage(SQLiteDatabase db) {
		// burn defaults to -1 and the flag columns to 0; content holds the stored JSON that
		// MessageJsonUtil writes.
		exec(db, "createmessage", "create table if not exists message (_id INTEGER PRIMARY KEY AUTOINCREMENT,conversation_id INTEGER,username TEXT,direction INTEGER,chat_type INTEGER,msg_type INTEGER,message_id TEXT,content TEXT,record INTEGER DEFAULT '0',delivery_required INTEGER DEFAULT '0',display_required INTEGER DEFAULT '0',status INTEGER,displayed INTEGER DEFAULT '0',burned INTEGER DEFAULT '0',burn INTEGER DEFAULT '-1',date LONG,session_id TEXT,channel_no TEXT)");
	}

	/** Local user list (contacts) with nicknames. */
	void createUserTable(SQLiteDatabase db) {
		// username is the primary key, so a plain insert of an existing username fails.
		exec(db, "createuser", "create table if not exists user (username TEXT PRIMARY KEY,nickname TEXT)");
	}

	/** Users deleted locally, with the time of deletion. */
	void createUserDeleteList(SQLiteDatabase db) {
		exec(db, "createuserdel", "create table if not exists user_delete_list (username TEXT PRIMARY KEY,date LONG)");
	}

	/** Key/value cache. */
	void createCache(SQLiteDatabase db) {
		exec(db, "createcache", "create table if not exists cache (key TEXT PRIMARY KEY,value TEXT,date LONG)");
	}

	/** Customer-service sessions: skills id and SessionStatus value per session id. */
	void createSessionTable(SQLiteDatabase db) {
		exec(db, "createsession", "create table if not exists session (session_id TEXT PRIMARY KEY,skills_id TEXT,status INTEGER,date LONG)");
	}

	/** Conversation lookups: by username and chat type, by session id and chat type. */
	void createIndex(SQLiteDatabase db) {
		// Needs the conversation table to exist already; otherwise exec only logs the failure.
		exec(db, "createindex", "create index if not exists conversation_username_idx on conversation (username,chat_type)");
		exec(db, "createindex", "create index if not exists conversation_session_idx on conversation (session_id,chat_type)");
	}

	/** Message lookups: a conversation's page by date, by message id, by chat type. */
	void createMessageIndex(SQLiteDatabase db) {
		// Needs the message table from createMessage first.
		exec(db, "createmsgindex", "create index if not exists message_conversation_idx on message (conversation_id,date)");
		exec(db, "createmsgindex", "create index if not exists message_id_idx on message (message_id)");
		exec(db, "createmsgindex", "create index if not exists message_chat_type_idx on message (chat_type)");
	}

	/**
	 * Any exception is caught and logged under the given label and nothing is returned, so callers
	 * cannot tell that a statement failed.
	 */
	private static void exec(SQLiteDatabase db, String method, String sql) {
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, "creator", method, e.getMessage(), e);
		}
	}
}
