/*
 * Opens one SQLite database per logged-in user, in a file named from the username plus
 * "_message.db", at schema version 4. init records the user. When the name changes, init closes
 * the shared open helper first, so the next getOpenHelper call builds a fresh helper, and with it
 * a different file, for the new name. The nested helper is a process-wide singleton: it creates
 * the tables, indexes and message trigger when the file is new, and adds columns on upgrade.
 * getInstance throws until init has run, while getCurrentOpenHelper returns null instead.
 */
package com.quavenia.im.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.log.JXLog;

public final class DatabaseHelper {
	/**
	 * Set by init and stays null until the first login, which getInstance reports by throwing.
	 */
	private static DatabaseHelper instance = null;
	/**
	 * Name of the current user; it picks the database file only at the moment a new open helper is
	 * built.
	 */
	private String username;

	private static class MySQLiteOpenHelper extends SQLiteOpenHelper{
		private String username;
		/**
		 * Shared helper across all users; closeDB resets it to null so that a later getInstance
		 * can build one for another name.
		 */
		private static MySQLiteOpenHelper instance;

		private MySQLiteOpenHelper(Context context, String username) {
			// Version 4 pairs with the three oldVersion checks in onUpgrade; raising it needs a
			// matching step there.
			super(context, username+"_message.db", null, 4);
			this.username = username;
			JXLog.d(JXLog.Module.config, TAG, "const", "create database for "+this.username);
		}

		public static synchronized MySQLiteOpenHelper getInstance(Context context, String username){
			// A later call with a different username still returns the existing helper and its old
			// file; only closeDB lets a new name take effect.
			if(null==instance){
				instance = new MySQLiteOpenHelper(context,username);
			}
			return instance;
		}

		public static synchronized void closeDB(){
			if(instance!=null){
				try{
					// getWritableDatabase may open the file only to close it; any failure is
					// logged, and the helper is still dropped below.
					instance.getWritableDatabase().close();
				}
				catch (Exception e){
					JXLog.e(JXLog.Module.config, TAG, "close", e.getMessage(),e);
				}
				instance = null;
			}
		}

		/**
		 * Runs only when the file is new; each statement issued here is wrapped, so one failed
		 * table is logged and the rest are still tried.
		 */
		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			StringBuffer tokenSql = new StringBuffer();
			tokenSql.append("create table if not exists token (username TEXT PRIMARY KEY,token TEXT,date LONG)");
			try {
				sqLiteDatabase.execSQL(tokenSql.toString());
			} catch (Exception e) {
				JXLog.e(JXLog.Module.config, "creator", "createtoken", e.getMessage(),e);
			}
			TableCreator.Holder.INSTANCE.createUserTable(sqLiteDatabase);
			StringBuffer conversationSql = new StringBuffer();
			conversationSql.append("create table if not exists conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,chat_type INTEGER DEFAULT '0',msg_type INTEGER DEFAULT '0',content TEXT,burn INTEGER DEFAULT '-1',date LONG,top INTEGER DEFAULT '0',top_time LONG DEFAULT '0',unread_count INTEGER DEFAULT '0',session_id TEXT,session_status INTEGER DEFAULT '1',subject TEXT,cs_skills_id TEXT)");
			try {
				sqLiteDatabase.execSQL(conversationSql.toString());
			} catch (Exception e) {
				JXLog.e(JXLog.Module.config, "creator", "createvc", e.getMessage(),e);
			}
			TableCreator.Holder.INSTANCE.createMessage(sqLiteDatabase);
			// keeps the conversation summary in step with the newest inserted message
			StringBuffer triggerSql = new StringBuffer();
			// Must come after createMessage, since the trigger is bound to the message table. A
			// burn value other than -1 stores empty content in the conversation row.
			triggerSql.append("create trigger message_update_convesation_on_insert after insert on message begin update conversation set msg_type=new.msg_type,content=case when new.burn=-1 then new.content else '' end,burn=new.burn,date=new.date where conversation._id=new.conversation_id")
					.append("; end");
			try {
				sqLiteDatabase.execSQL(triggerSql.toString());
			} catch (Exception e) {
				JXLog.e(JXLog.Module.config, "creator", "createtrigger", e.getMessage(),e);
			}
			TableCreator.Holder.INSTANCE.createCache(sqLiteDatabase);
			TableCreator.Holder.INSTANCE.createIndex(sqLiteDatabase);
			TableCreator.Holder.INSTANCE.createUserDeleteList(sqLiteDatabase);
			TableCreator.Holder.INSTANCE.createMessageIndex(sqLiteDatabase);
			TableCreator.Holder.INSTANCE.createSessionTable(sqLiteDatabase);
		}

		/**
		 * Steps are cumulative: a version 1 file runs all three in order, while a version 3 file
		 * runs only the channel_no step. Each failure is logged and skipped.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			JXLog.d("sqlite onUpgrade oldVersion="+oldVersion+",newVersion="+newVersion);
			if(oldVersion<2){
				addSkillsOnConversation(sqLiteDatabase);
			}
			if(oldVersion<3){
				StringBuffer sql = new StringBuffer();
				sql.append("alter table message add column record INTEGER");
				try {
					sqLiteDatabase.execSQL(sql.toString());
				} catch (Exception e) {
					JXLog.e(JXLog.Module.config, "creator", "addrecord", e.getMessage(),e);
				}
			}
			if (oldVersion<4){
				addChannelNoOnMessage(sqLiteDatabase);
			}
		}

		private void addSkillsOnConversation(SQLiteDatabase db) {
			StringBuffer sql = new StringBuffer();
			sql.append("alter table conversation add column cs_skills_id TEXT");
			try {
				db.execSQL(sql.toString());
			} catch (Exception e) {
				JXLog.e(JXLog.Module.config, TAG, "addcolumn", e.getMessage(),e);
			}
		}

		private void addChannelNoOnMessage(SQLiteDatabase db){
			StringBuffer sql = new StringBuffer();
			sql.append("alter table message add column channel_no TEXT");
			try {
				db.execSQL(sql.toString());
			} catch (Exception e) {
				JXLog.e(JXLog.Module.config, TAG, "addcolumn", e.getMessage(),e);
			}
		}
	}

	/**
	 * A new open helper takes the context that JXApplication holds then.
	 */
	final SQLiteOpenHelper getOpenHelper(){
		// The username only matters if no shared helper exists yet.
		return MySQLiteOpenHelper.getInstance(JXApplication.getInstance().getContext(), this.username);
	}

	/**
	 * The open helper for the DAOs of chat.common.dao; null until init has been called.
	 */
	public static synchronized SQLiteOpenHelper getCurrentOpenHelper(){
		return instance == null ? null : instance.getOpenHelper();
	}

	private DatabaseHelper() {
	}

	/**
	 * The same name returns at once. A different name, including a change to or from null, closes
	 * the current database before the new name is stored.
	 */
	public static synchronized void init(String name){
		if (instance==null){
			instance = new DatabaseHelper();
		}
		else{
			if (instance.username!=null&&instance.username.equals(name)){
				return;
			}
			else{
				JXLog.e(JXLog.Module.config, TAG, "init", "login user changed close database");
				// Drops the shared open helper so that getOpenHelper builds one for the new name's
				// file.
				instance.closeDatabase();
			}
		}
		instance.username = name;
	}

	/**
	 * Callers must have called init first; otherwise this logs and throws.
	 */
	public static synchronized DatabaseHelper getInstance() throws IllegalStateException {
		if (instance==null){
			JXLog.e(JXLog.Module.config, TAG, "instance", "sdk not login, please login first");
			throw new IllegalStateException("sdk not login, please login first");
		}
		return instance;
	}

	/**
	 * Also reached from init on a user change; after it, the next getOpenHelper call opens a
	 * database again.
	 */
	public final synchronized void closeDatabase(){
		try {
			MySQLiteOpenHelper.closeDB();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, TAG, "close", e.getMessage(),e);
		}
	}
	private final static String TAG ="dbhelper"; 
}
