/*
 * Stores the app's account token, granted permissions, update schedule, small lookup tables and
 * several kinds of notification items in one SQLite file, all reached through the single shared
 * instance from getInstance. The public methods all use the writable connection held in the
 * database field, and most writes go through the private insertRow, updateRow and deleteRow
 * wrappers, which log any exception and return -1 instead of throwing. Each notification subtype
 * has its own table and its own match key: id, sender, eid, thread plus time, or uid plus birthday
 * plus year. The save, exists, read, hide and delete methods branch on the item's class to pick
 * that table and key. Single-row tables such as account, permissions, updates and installed are
 * read from their first row and updated with no where clause, so each update touches every row.
 */
package org.zalnerex.fbnotificationsFree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;
import org.zalnerex.fbnotificationsFree.notifications.BirthdayNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Final and with a private constructor, so instances come only from getInstance.
 */
public final class NotificationDatabase extends SQLiteOpenHelper {
	
	// variables 
	private static String LOG_TAG = "FbnFreeDatabase";
	/**
	 * Shared instance, created on the first getInstance call; it stays null until then, which is
	 * what peekInstance reports.
	 */
	private static NotificationDatabase instance = null;
	/**
	 * Writable connection opened once in the constructor and used by every public method; no code
	 * in this class closes it.
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * Private so that construction happens only through getInstance.
	 */
	private NotificationDatabase(Context context) {
		// Uses the application context rather than the caller's own. The file is fbnots.db at
		// schema version 8, and that version decides whether onCreate or onUpgrade runs.
		super(context.getApplicationContext(), "fbnots.db", null, 8);
		
		// Opening the writable database here is what triggers onCreate for a new file or onUpgrade
		// when the stored version is below 8, and that happens before the checks below run.
		database = getWritableDatabase();
		FileLogger.getInstance().log(LOG_TAG, "Checking if everything's fine...", true);
		// Re-declares all fourteen tables with if not exists, so a table left out by the onUpgrade
		// branches still exists afterwards. Tables made here get no seed rows, so updates and
		// installed can start empty and their getters then return 0.
		try {
			database.execSQL("create table if not exists account(id not null, token not null, offline integer not null, manage integer not null, friend not null);");
			database.execSQL("create table if not exists permissions(perms not null);");
			database.execSQL("create table if not exists notifications(id not null, sender not null, app not null, title not null, text not null, time not null, link not null, read integer not null);");
			database.execSQL("create table if not exists friends(sender not null, title not null, link not null, read integer not null, hidden integer not null);");
			database.execSQL("create table if not exists events(eid not null, name not null, location not null, time not null, starttime not null, link not null, read integer not null, hidden integer not null);");
			database.execSQL("create table if not exists inbox(thread not null, time not null, sender not null, title not null, text not null, link not null, read integer not null, hidden integer not null);");
			database.execSQL("create table if not exists bday(uid not null, name not null, birthday not null, year integer not null, time not null, read integer not null, hidden integer not null);");
			database.execSQL("create table if not exists poke(sender not null, name not null, time not null, read integer not null, hidden integer not null);");
			database.execSQL("create table if not exists updates(last not null, next not null);");
			database.execSQL("create table if not exists friendslist(id not null, name not null);");
			database.execSQL("create table if not exists installed(whentime not null);");
			database.execSQL("create table if not exists etags(url not null, etag not null);");
			database.execSQL("create table if not exists proxy(name not null, content not null);");
			database.execSQL("create table if not exists aliases(alias not null, id not null);");
		} catch (SQLiteException e) {
			// A failure is only logged; the constructor still finishes and getInstance still
			// stores the instance.
			FileLogger.getInstance().logException(LOG_TAG, e);
		}
	}
	
	/**
	 * Returns the shared instance and builds it on the first call; the context passed on later
	 * calls is not used.
	 */
	public static NotificationDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationDatabase(context);
		}
		return instance;
	}
	
	/**
	 * Returns the instance without creating it, so the result is null until getInstance has run
	 * once.
	 */
	public static NotificationDatabase peekInstance() {
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		// Runs only for a new database file, from inside the getWritableDatabase call in the
		// constructor.
		createTables(database);
	}

	/**
	 * Uses plain create table without if not exists, so it needs a database where none of these
	 * tables exist, as in onCreate or right after resetDatabase drops them. It seeds one updates
	 * row with last and next set to 0 and one installed row holding the current time.
	 */
	private static void createTables(SQLiteDatabase database) {
		database.execSQL("create table account(id not null, token not null, offline integer not null, manage integer not null, friend not null);");
		database.execSQL("create table permissions(perms not null);");
		database.execSQL("create table notifications(id not null, sender not null, app not null, title not null, text not null, time not null, link not null, read integer not null);");
		database.execSQL("create table friends(sender not null, title not null, link not null, read integer not null, hidden integer not null);");
		database.execSQL("create table events(eid not null, name not null, location not null, time not null, starttime not null, link not null, read integer not null, hidden integer not null);");
		database.execSQL("create table inbox(thread not null, time not null, sender not null, title not null, text not null, link not null, read integer not null, hidden integer not null);");
		database.execSQL("create table bday(uid not null, name not null, birthday not null, year integer not null, time not null, read integer not null, hidden integer not null);");
		database.execSQL("create table poke(sender not null, name not null, time not null, read integer not null, hidden integer not null);");
		database.execSQL("create table updates(last not null, next not null);");
		database.execSQL("create table friendslist(id not null, name not null);");
		
		ContentValues values;
		values = new ContentValues();
		values.put("last", "0");
		values.put("next", "0");
		// A failed seed insert is caught and logged, so the remaining create statements below
		// still run.
		try {
			database.insert("updates", null, values);
		} catch (SQLiteDiskIOException e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		} catch (Exception e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		}
		
		database.execSQL("create table installed(whentime not null);");
		values = new ContentValues();
		// Install time is stored as the text of milliseconds since the epoch; getInstalledTime
		// parses it back with Long.parseLong.
		values.put("whentime", ""+System.currentTimeMillis());
		try {
			database.insert("installed", null, values);
		} catch (SQLiteDiskIOException e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		} catch (Exception e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		}
		
		// Later tables are created after the seed inserts; their order does not matter because
		// none of them reference another table.
		database.execSQL("create table etags(url not null, etag not null);");
		database.execSQL("create table proxy(name not null, content not null);");
		database.execSQL("create table aliases(alias not null, id not null);");
	}
	
	/**
	 * Drops every table, plus a cache table if one is present, then rebuilds them through
	 * createTables. All stored data is lost and the installed time becomes the moment of the
	 * reset.
	 */
	public final void resetDatabase() {
		database.execSQL("drop table if exists account;");
		database.execSQL("drop table if exists permissions;");
		database.execSQL("drop table if exists cache;");
		database.execSQL("drop table if exists notifications;");
		database.execSQL("drop table if exists friends;");
		database.execSQL("drop table if exists events;");
		database.execSQL("drop table if exists inbox;");
		database.execSQL("drop table if exists bday;");
		database.execSQL("drop table if exists poke;");
		database.execSQL("drop table if exists updates;");
		database.execSQL("drop table if exists installed;");
		database.execSQL("drop table if exists etags;");
		database.execSQL("drop table if exists proxy;");
		database.execSQL("drop table if exists friendslist");
		database.execSQL("drop table if exists aliases");
		// Must come after the drops, because createTables uses plain create table and would throw
		// on a table that still exists.
		createTables(database);
	}

	/**
	 * Each branch creates only the tables added after that old version; for example, upgrading
	 * from 6 to 8 creates friendslist and aliases. From 4, permissions is also dropped and
	 * recreated, so its stored text is cleared. Other old versions change nothing here, and the
	 * constructor's if-not-exists statements then supply any tables that are missing.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		FileLogger.getInstance().log(LOG_TAG, "onUpgrade: "+database.getPath()+", "+oldVersion+" --> "+newVersion);
		// Branches are exclusive; each one creates the full set of newer tables for its version
		// rather than running the branches in sequence.
		if (oldVersion == 4) {
			database.execSQL("drop table if exists permissions;");
			database.execSQL("create table permissions(perms not null);");
			database.execSQL("create table etags(url not null, etag not null);");
			database.execSQL("create table proxy(name not null, content not null);");
			database.execSQL("create table friendslist(id not null, name not null);");
			database.execSQL("create table aliases(alias not null, id not null);");
		}
		else if (oldVersion == 5) {
			database.execSQL("create table etags(url not null, etag not null);");
			database.execSQL("create table proxy(name not null, content not null);");
			database.execSQL("create table friendslist(id not null, name not null);");
			database.execSQL("create table aliases(alias not null, id not null);");
		}
		else if (oldVersion == 6) {
			database.execSQL("create table friendslist(id not null, name not null);");
			database.execSQL("create table aliases(alias not null, id not null);");
		}
		else if (oldVersion == 7) {
			database.execSQL("create table aliases(alias not null, id not null);");
		}
	}

	/**
	 * Does nothing when the connection opens.
	 */
	@Override
	public final void onOpen(SQLiteDatabase database) {
		;
	}
	
	/**
	 * Returns the new row id, or -1 when insert reports failure or throws. The exception is
	 * logged, not rethrown, so callers must check for -1.
	 */
	private long insertRow(String table, ContentValues values) {
		long result = -1L;
		try {
			result = database.insert(table, null, values);
		} catch (SQLiteDiskIOException e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		} catch (Exception e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		}
		return result;
	}
	
	/**
	 * Returns the number of rows changed, 0 when none matched, or -1 on an exception. A null
	 * whereClause applies the update to every row in the table.
	 */
	private int updateRow(String table, ContentValues values, String whereClause, String[] whereArgs) {
		int result = -1;
		try {
			result = database.update(table, values, whereClause, whereArgs);
		} catch (SQLiteDiskIOException e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		} catch (Exception e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		}
		return result;
	}
	
	/**
	 * Returns the number of rows deleted, or -1 on an exception, which is logged.
	 */
	private int deleteRow(String table, String whereClause, String[] whereArgs) {
		int result = -1;
		try {
			result = database.delete(table, whereClause, whereArgs);
		} catch (SQLiteDiskIOException e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		} catch (Exception e) {
			FileLogger.getInstance().logException(LOG_TAG, e);
		}
		return result;
	}
	
	/**
	 * Returns -1 for a null argument, 0 when an account row already exists, or the insert result
	 * otherwise. When a row exists, only the token is replaced and the offline, manage and friend
	 * flags are set to 1. Each of those is a separate update over every row, and the given
	 * accountId is not written in that case.
	 */
	public final long saveAccount(String accountId, String accessToken) {
		
		// if fields are null, fail!
		if (accountId == null || accessToken == null) {
			return -1L;
		}
		
		// Stays 0 on the update path, because the update counts from updateRow are not kept.
		long result = 0L;
		
		// if already there, just update
		if (getAccountId() != null) {
			// updateAccountToken does its own cleaning, so the token is not cleaned before this
			// call.
			updateAccountToken(accessToken);
			
			// update these fields
			ContentValues values;
			values = new ContentValues();
			// The three flags are stored as integer 1, meaning true.
			values.put("offline", 1); // true
			updateRow("account", values, null, null);
			
			values = new ContentValues();
			values.put("manage", 1); // true
			updateRow("account", values, null, null);
			
			values = new ContentValues();
			values.put("friend", 1); // true
			updateRow("account", values, null, null);
		}
		
		else {
		
			// Removes every occurrence of the substring null, plus carriage return and line feed
			// characters, before storing. For example, nullXYZ followed by a line feed becomes
			// XYZ.
			if (accessToken.contains("null")) {
				accessToken = accessToken.replace("null", "");
			}
			if (accessToken.contains("\r")) {
				accessToken = accessToken.replace("\r", "");
			}
			if (accessToken.contains("\n")) {
				accessToken = accessToken.replace("\n", "");
			}
			
			ContentValues values = new ContentValues();
			// Both values are trimmed after cleaning; getAccountId and getAccessToken trim again
			// when reading.
			values.put("id", accountId.trim());
			values.put("token", accessToken.trim());
			values.put("offline", 1); // true
			values.put("manage", 1); // true
			values.put("friend", 1); // true
			// The insert result is the new row id, or -1 if insertRow failed.
			result = insertRow("account", values);
		}
		
		return result;
	}

	/**
	 * Applies the same cleaning as saveAccount but without trim. The update has no where clause,
	 * so it writes every account row and returns the count changed: 0 if no account exists yet, -1
	 * on an exception, and -1 for a null token.
	 */
	public final long updateAccountToken(String accessToken) {
		if (accessToken == null) {
			return -1L;
		}
		
		if (accessToken.contains("null")) {
			accessToken = accessToken.replace("null", "");
		}
		if (accessToken.contains("\r")) {
			accessToken = accessToken.replace("\r", "");
		}
		if (accessToken.contains("\n")) {
			accessToken = accessToken.replace("\n", "");
		}
		
		ContentValues values = new ContentValues();
		values.put("token", accessToken);
		
		return updateRow("account", values, null, null);
	}

	/**
	 * Reads the first account row only. Returns null when the table is empty or the cursor is
	 * null, and otherwise the stored id trimmed.
	 */
	public final String getAccountId() {
		String accountId = null;
		Cursor result = database.query(
				"account", 
				null, 	 // columns to return
				null, 	 // columns for where clause
				null, 	 // values for where clause
				null, 	 // group the rows
				null, 	 // filter by row groups 
				null); 	 // sort order
		if (result != null) {
			if (!result.moveToFirst()) {
				result.close();
			}
			else {
				// The value is copied out before the cursor is closed and only trimmed after the
				// close.
				String str = new String(result.getString(result.getColumnIndex("id")));
				if (result != null && !result.isClosed()) {
					result.close();
				}
				
				accountId = str.trim();
			}
		}
		return accountId;
	}

	/**
	 * Cleans the stored token the same way the save methods do. If anything was removed, it writes
	 * the cleaned form back through updateAccountToken, so later reads find it already clean; for
	 * example, a stored value ending in a line feed is saved again without it. Returns null when
	 * there is no account row.
	 */
	public final String getAccessToken() {
		String accessToken = null;
		Cursor result = database.query(
				"account", 
				null, 	 // columns to return
				null, 	 // columns for where clause
				null, 	 // values for where clause
				null, 	 // group the rows
				null, 	 // filter by row groups 
				null); 	 // sort order
		if (result != null) {
			if (!result.moveToFirst()) {
				result.close();
			}
			else {
				String str = new String(result.getString(result.getColumnIndex("token")));
				if (result != null && !result.isClosed()) {
					result.close();
				}
				// Set to true when any of the three removals changes the string; only then is the
				// database written.
				boolean modified = false;
				if (str.contains("null")) {
					str = str.replace("null", "");
					modified = true;
				}
				if (str.contains("\r")) {
					str = str.replace("\r", "");
					modified = true;
				}
				if (str.contains("\n")) {
					str = str.replace("\n", "");
					modified = true;
				}
				// The write-back happens before trimming, so other surrounding whitespace stays in
				// the table while the returned value is trimmed.
				if (modified) {
					updateAccountToken(str);
				}
				accessToken = str.trim();
			}
		}
		return accessToken;
	}
	
	/**
	 * Keeps a single permissions row: whether a row exists decides between update and insert. A
	 * null argument leaves the table unchanged.
	 */
	public final void setPermissions(String permissions) {
		if (permissions == null) {
			return;
		}
		
		boolean exists = false;
		Cursor result = database.query("permissions", null, null, null, null, null, null);
		if (result != null) {
			if (result.moveToFirst()) {
				exists = true;
			}
		}
		if (result != null && !result.isClosed()) {
			result.close();
		}
		
		ContentValues values = new ContentValues();
		values.put("perms", permissions);
		
		// The update has no where clause, so if several rows existed they would all receive the
		// same text.
		if (exists) {
			long rs = updateRow("permissions", values, null, null);
			FileLogger.getInstance().log(LOG_TAG, "Result of update setPermissions: "+rs, true);
		}
		else {
			long rs = insertRow("permissions", values);
			FileLogger.getInstance().log(LOG_TAG, "Result of insert setPermissions: "+rs, true);
		}
	}
	
	/**
	 * Checks only the first permissions row. Returns false when the table is empty, the cursor is
	 * null, or the stored value is null.
	 */
	public final boolean hasPermission(String permission) {
		boolean hasPermission = false;
		Cursor result = database.query("permissions", null, null, null, null, null, null);
		if (result != null) {
			if (!result.moveToFirst()) {
				result.close();
			}
			else {
				String value = result.getString(result.getColumnIndex("perms"));
				if (result != null && !result.isClosed()) {
					result.close();
				}
				
				// A substring test, so any stored text that contains the permission name passes,
				// wherever that name appears.
				if (value != null && value.contains(permission)) {
					hasPermission = true;
				}
				else {
					FileLogger.getInstance().log(LOG_TAG, "Permission '"+permission+"' in NOT in permissions", true);
				}
			}
		}
		return hasPermission;
	}
	
	/**
	 * Returns false when there is no permissions row or its value is null. Otherwise every name in
	 * required must appear in the stored text as a substring, and at least one of the two
	 * publishing names must appear too.
	 */
	public final boolean hasRequiredPermissions() {
		boolean hasPermissions = true;
		Cursor result = database.query("permissions", null, null, null, null, null, null);
		if (result == null) {
			FileLogger.getInstance().log(LOG_TAG, "No permissions in permissions?", true);
			hasPermissions = false;
		}
		else {
			if (!result.moveToFirst()) {
				FileLogger.getInstance().log(LOG_TAG, "No permissions in permissions..?", true);
				result.close();
				hasPermissions = false;
			}
			else {
				String perms = result.getString(result.getColumnIndex("perms"));
				if (result != null && !result.isClosed()) {
					result.close();
				}
				
				if (perms == null) {
					FileLogger.getInstance().log(LOG_TAG, "No permissions in permissions...?", true);
					hasPermissions = false;
				}
				else {
					// Thirteen names; the loop stops and logs at the first one that is missing.
					String required[] = new String[]{
						"manage_notifications", "user_events", "user_groups", "user_likes", 
						"user_friends", "read_mailbox", "read_stream", "user_photos", 
						"user_videos", "user_relationships", "user_status", "user_birthday", 
						"read_friendlists"
					};
					
					for (String s : required) {
						if (!perms.contains(s)) {
							FileLogger.getInstance().log(LOG_TAG, "Missing '"+s+"' in permissions", true);
							hasPermissions = false;
							break;
						}
					}
					// Runs only after all required names were found, so at most one missing item
					// is logged per call.
					if (hasPermissions) {
						if (!perms.contains("publish_actions") && !perms.contains("publish_stream")) {
							FileLogger.getInstance().log(LOG_TAG, "Missing publishing permissions", true);
							hasPermissions = false;
						}
					}
				}
			}
		}
		return hasPermissions;
	}
	
	/**
	 * Writes the value as text into every updates row. If no row was changed, it tries to insert a
	 * row with only last set. updateRow returns -1 on an exception, which is not 0, so no insert
	 * is attempted in that case.
	 */
	public final void setLastAttempt(long lastAttempt) {
		FileLogger.getInstance().log(LOG_TAG, "Setting last attempt: " + lastAttempt, true);
		ContentValues values = new ContentValues();
		values.put("last", ""+lastAttempt);
		
		int aff = updateRow("updates", values, null, null);
		FileLogger.getInstance().log(LOG_TAG, " >> " + aff, true);
		// Zero means the updates table had no row, for example when the constructor's
		// if-not-exists statement created it empty.
		if(aff==0)
		{
			aff = (int) insertRow("updates", values);
			FileLogger.getInstance().log(LOG_TAG, " >> " + aff, true);
		}
	}
	
	/**
	 * Same pattern as setLastAttempt, writing the next column instead.
	 */
	public final void setNextAttempt(long nextAttempt) {
		FileLogger.getInstance().log(LOG_TAG, "Setting next attempt: " + nextAttempt, true);
		ContentValues values = new ContentValues();
		values.put("next", ""+nextAttempt);
		
		int aff = updateRow("updates", values, null, null);
		FileLogger.getInstance().log(LOG_TAG, " >> " + aff, true);
		if(aff==0)
		{
			aff = (int) insertRow("updates", values);
			FileLogger.getInstance().log(LOG_TAG, " >> " + aff, true);
		}
	}
	
	/**
	 * Parses last from the first updates row. Returns 0 when the cursor is null, the table is
	 * empty, or the text is not a number. A database built by createTables holds 0 as text, so the
	 * result is 0 until setLastAttempt runs.
	 */
	public final long getLastAttempt() {
		long lastAttempt = 0L;
		Cursor result = database.query(
				"updates", 
				null, 	 // columns to return
				null, 	 // columns for where clause
				null, 	 // values for where clause
				null, 	 // group the rows
				null, 	 // filter by row groups 
				null); 	 // sort order
		if (result == null) {
			FileLogger.getInstance().log(LOG_TAG, "Error retrieving last attempt: null cursor!", true);
		}
		else {
			if (!result.moveToFirst()) {
				FileLogger.getInstance().log(LOG_TAG, "Error retrieving last attempt: no first cursor!", true);
				result.close();
			}
			else {
				// Values are stored as text, so they are parsed here; a null stored value also
				// throws NumberFormatException and leaves the result 0.
				String str = result.getString(result.getColumnIndex("last"));
				try {
					lastAttempt = Long.parseLong(str);
				} catch (NumberFormatException e) {
					FileLogger.getInstance().logException(LOG_TAG, e);
				}
				// The parse exception is caught above, so this close always runs on the found-row
				// path.
				if (result != null && !result.isClosed()) {
					result.close();
				}
				
				FileLogger.getInstance().log(LOG_TAG, "Last attempt: " + lastAttempt, true);
			}
		}
		return lastAttempt;
	}
	
	/**
	 * Same logic as getLastAttempt, reading the next column.
	 */
	public final long getNextAttempt() {
		long nextAttempt = 0L;
		Cursor result = database.query(
				"updates", 
				null, 	 // columns to return
				null, 	 // columns for where clause
				null, 	 // values for where clause
				null, 	 // group the rows
				null, 	 // filter by row groups 
				null); 	 // sort order
		if (result == null) {
			FileLogger.getInstance().log(LOG_TAG, "Error retrieving next attempt: null cursor!", true);
		}
		else {
			if (!result.moveToFirst()) {
				FileLogger.getInstance().log(LOG_TAG, "Error retrieving next attempt: no first cursor!", true);
				result.close();
			}
			else {
				String str = result.getString(result.getColumnIndex("next"));
				try {
					nextAttempt = Long.parseLong(str);
				} catch (NumberFormatException e) {
					FileLogger.getInstance().logException(LOG_TAG, e);
				}
				if (result != null && !result.isClosed()) {
					result.close();
				}
				
				FileLogger.getInstance().log(LOG_TAG, "Next attempt: " + nextAttempt, true);
			}
		}
		return nextAttempt;
	}
	
	/**
	 * Update only: with no installed row nothing is written, because no insert follows.
	 */
	public final void setInstalledTime(long installedTime) {
		ContentValues values = new ContentValues();
		values.put("whentime", ""+installedTime);
		updateRow("installed", values, null, null);
	}
	
	/**
	 * Returns the stored millisecond value, or 0 when the table is empty, the cursor is null, or
	 * the text does not parse.
	 */
	public final long getInstalledTime() {
		long installedTime = 0L;
		Cursor result = database.query(
				"installed", 
				null, 	 // columns to return
				null, 	 // columns for where clause
				null, 	 // values for where clause
				null, 	 // group the rows
				null, 	 // filter by row groups 
				null); 	 // sort order
		if (result != null) {
			if (!result.moveToFirst()) {
				result.close();
			}
			else {
				String str = result.getString(result.getColumnIndex("whentime"));
				try {
					installedTime = Long.parseLong(str);
				} catch (NumberFormatException e) {
					FileLogger.getInstance().logException(LOG_TAG, e);
				}
				
				if (result != null && !result.isClosed()) {
					result.close();
				}
			}
		}
		return installedTime;
	}

	/**
	 * Insert-or-update keyed by alias. Returns the updated row count when the alias exists,
	 * otherwise the new row id cast to int, and -1 for a null argument or a failed insert.
	 */
	public final int saveAlias(String alias, String userId) {
		if (alias == null || userId == null)
			return -1;
		int ret = 0;
		// The existence check and the write are two separate statements, with no transaction
		// around them.
		if(getAliasId(alias) != null) // update
		{
			ContentValues values = new ContentValues();
			values.put("id", userId);
			ret = updateRow("aliases", values, "alias=?", new String[]{alias});
		}
		else // insert
		{
			ContentValues values = new ContentValues();
			values.put("alias", alias);
			values.put("id", userId);
			ret = (int) (insertRow("aliases", values));
		}
		return ret;
	}
	
	/**
	 * Returns the id of the first row whose alias matches, or null when there is none or the
	 * argument is null.
	 */
	public final String getAliasId(String alias) 
	{
		if (alias == null)
			return null;
		String ret = null;
		Cursor result = database.query("aliases", null, "alias=?", new String[]{alias}, null, null, null, null);
		if (!result.moveToFirst()) {
			result.close();
		} else {
			ret = new String(result.getString(result.getColumnIndex("id")));
			if (result != null && !result.isClosed())
				result.close();
		}
		return ret;
	}
	
	
	/**
	 * Returns 0 for a null url, otherwise the number of rows deleted, or -1 on an exception.
	 */
	public final long deleteEtag(String url)
	{
		if (url == null)
			return 0;
		return deleteRow("etags", "url=?", new String[]{url});
	}
	
	/**
	 * Same insert-or-update pattern as saveAlias, keyed by url; an update changes only the etag
	 * column.
	 */
	public final int saveEtag(String url, String etag)
	{
		if (url == null || etag == null)
			return -1;
		int ret = 0;
		if(getEtag(url) != null) // update
		{
			ContentValues values = new ContentValues();
			values.put("etag", etag);
			ret = updateRow("etags", values, "url=?", new String[]{url});
		}
		else // insert
		{
			ContentValues values = new ContentValues();
			values.put("url", url);
			values.put("etag", etag);
			ret = (int) (insertRow("etags", values));
		}
		return ret;
	}
	
	/**
	 * Returns the stored etag for url, or null. The null result is what saveEtag uses to choose an
	 * insert over an update.
	 */
	public final String getEtag(String url)
	{
		if (url == null)
			return null;
		String ret = null;
		Cursor result = database.query("etags", null, "url=?", new String[]{url}, null, null, null, null);
		if (!result.moveToFirst()) {
			result.close();
		} else {
			ret = new String(result.getString(result.getColumnIndex("etag")));
			if (result != null && !result.isClosed())
				result.close();
		}
		return ret;
	}

	/**
	 * Same insert-or-update pattern, keyed by name; an update replaces only the content column.
	 */
	public final int saveProxy(String name, String content)
	{
		if (name == null || content == null)
			return -1;
		int ret = 0;
		if(getProxy(name) != null) // update
		{
			ContentValues values = new ContentValues();
			values.put("content", content);
			ret = updateRow("proxy", values, "name=?", new String[]{name});
		}
		else // insert
		{
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("content", content);
			ret = (int) (insertRow("proxy", values));
		}
		return ret;
	}
	
	/**
	 * Returns the content of the first row with this name, or null; saveProxy relies on null to
	 * choose an insert.
	 */
	public final String getProxy(String name)
	{
		if (name == null)
			return null;
		String ret = null;
		Cursor result = database.query("proxy", null, "name=?", new String[]{name}, null, null, null, null);
		if (!result.moveToFirst()) {
			result.close();
		} else {
			ret = new String(result.getString(result.getColumnIndex("content")));
			if (result != null && !result.isClosed())
				result.close();
		}
		return ret;
	}
	
	/**
	 * True when at least one friendslist row has this id; the id is matched exactly as passed,
	 * with no trimming.
	 */
	public final boolean hasFriend(String id) 
	{
		if (id == null) {
			return false;
		}
		boolean ret = false;
		
		/// figure out if friend exists
		Cursor result = database.query("friendslist", null, "id=?", new String[]{id}, null, null, null, null);
		ret = result.moveToFirst();
		if (result != null && !result.isClosed())
			result.close();
		
		return ret;
	}
	
	/**
	 * Builds every profile with TYPE_NONE and FLAG_ON. Returns null for a null id or when no row
	 * matches.
	 */
	public final UserProfile getFriend(String id) {
		if (id == null) {
			return null;
		}
		UserProfile profile = null;
		
		Cursor result = database.query("friendslist", null, "id=?", new String[]{id}, null, null, null, null);
		// Walks every matching row and keeps the last one, so with duplicate ids the final row
		// wins.
		if (result.moveToFirst()) {
			do {
				String userid = result.getString(result.getColumnIndex("id"));
				String name = result.getString(result.getColumnIndex("name"));
				
				profile = new UserProfile(userid, name, UserProfile.TYPE_NONE, UserProfile.FLAG_ON);
			} while (result.moveToNext());
		}
		if (result != null && !result.isClosed())
			result.close();
		
		return profile;
	}
	
	/**
	 * Inserts a new friend or renames an existing one by id. Returns the row id on insert, the
	 * updated row count on update, and -1 for null arguments or failure. Values are trimmed before
	 * they are stored.
	 */
	public final long saveFriend(String id, String name)
	{
		if (id == null || name == null)
			return -1;
		
		long ret = -1;
		
		// The lookup uses the id as passed, while the stored id and the update's where argument
		// are trimmed.
		if (!hasFriend(id))
		{
			/// save to friends list
			ContentValues values = new ContentValues();
			values.put("id", id.trim());
			values.put("name", name.trim());
			
			try
			{
				ret = insertRow("friendslist", values);
			}
			catch (SQLiteException e)
			{
				FileLogger.getInstance().log(LOG_TAG, "SQL exception inserting friend: "+id+", "+name, true);
				FileLogger.getInstance().logException(LOG_TAG, e);
			}
		}
		else
		{
			/// save to friends list
			ContentValues values = new ContentValues();
			values.put("name", name.trim());
			
			try
			{
				ret = updateRow("friendslist", values, "id=?", new String[]{id.trim()});
			}
			catch (SQLiteException e)
			{
				FileLogger.getInstance().log(LOG_TAG, "SQL exception updating friend: "+id+", "+name, true);
				FileLogger.getInstance().logException(LOG_TAG, e);
			}
			
		}
		return ret;
	}

	/**
	 * Returns an empty list when friendslist has no rows, since the page loop then never runs.
	 */
	@SuppressWarnings("rawtypes")
	public final ArrayList getAllFriends() 
	{
		ArrayList friends = new ArrayList<UserProfile>();
		// read the friends list in pages of 50 rows
		int friendCount = getFriendListCount();
		// The page count comes from getFriendListCount. For example, 120 friends gives offsets 0,
		// 50 and 100, and the last page returns 20 rows.
		for(int i = 0; i < friendCount; i += 50)
		{
			// The limit string has the form offset,count; for example, 100,50 skips 100 rows and
			// returns up to 50.
			Cursor result = database.query("friendslist", null, null, null, null, null, null, ""+(i)+","+50);
			
			if (result.moveToFirst()) {
				do {
					String id = result.getString(result.getColumnIndex("id"));
					String name = result.getString(result.getColumnIndex("name"));
					UserProfile friend = new UserProfile(id, name, UserProfile.TYPE_NONE, UserProfile.FLAG_ON);
					friends.add(friend);
				} while (result.moveToNext());
			}
			if (result != null && !result.isClosed())
				result.close();
		}
		
		return friends;
	}

	/**
	 * Inserts a notification into the table for its class, but only when no row with the same key
	 * exists. Returns the new row id, or -1 for null input, a null key, a duplicate, a failed
	 * insert, or an item of any other class.
	 */
	public final long saveItem(BaseNotification item) {
		if (item == null) {
			return -1L;
		}
		
		long result = -1L;
		
		if (item instanceof GeneralNotification) {
			GeneralNotification data = (GeneralNotification)item;
			// General notifications are keyed by notification id.
			if (data.getNotificationId() == null) {
				return -1L;
			}
			
			/// only insert if we have no record of it
			Cursor exists = database.query(
					"notifications", 
					null, 
					"id=?", 
					new String[]{data.getNotificationId()},
					null, 
					null, 
					null);
			// A null cursor skips the duplicate check, and the insert goes ahead.
			if (exists != null) {
				boolean hasResults = exists.moveToFirst();
				exists.close();
				if (hasResults) {
					// record is there, don't insert
					return -1;
				}
			}
			
			/// save to notifications
			ContentValues values = new ContentValues();
			values.put("id", data.getNotificationId());
			values.put("sender", data.getSenderName());
			values.put("app", data.getAppId());
			values.put("title", data.getTitle());
			values.put("text", data.getBody());
			// The time column is written from getCreatedTimestamp; purgeOldNotifications compares
			// this column as seconds.
			values.put("time", data.getCreatedTimestamp());
			values.put("link", data.getLink());
			values.put("read", data.isRead() ? 1 : 0);
			
			result = insertRow("notifications", values);
		}
		
		else if (item instanceof FriendRequestNotification) {
			// Friend requests are keyed by sender name alone, so a second request from the same
			// sender is not stored.
			FriendRequestNotification data = (FriendRequestNotification)item;
			if (data.getSenderName() == null) {
				return -1L;
			}
			Cursor exists = database.query(
					"friends", 
					null, 
					"sender=?", 
					new String[]{data.getSenderName()}, 
					null, 
					null, 
					null);
			if (exists != null) {
				boolean hasResults = exists.moveToFirst();
				exists.close();
				if (hasResults) {
					// record is there, don't insert
					return -1;
				}
			}
			
			/// save to friend requests
			ContentValues values = new ContentValues();
			values.put("sender", data.getSenderName());
			values.put("title", data.getTitle());
			values.put("link", data.getLink());
			values.put("read", data.isRead() ? 1 : 0);
			values.put("hidden", data.isHidden() ? 1 : 0);
			
			result = insertRow("friends", values);
		}
		
		else if (item instanceof EventNotification) {
			// Events use getSenderName as their eid, both as the key and as the stored value;
			// loadAllItems reads eid back through setSenderName.
			EventNotification data = (EventNotification)item;
			if (data.getSenderName() == null) {
				return -1L;
			}
			Cursor exists = database.query(
					"events", 
					null, 
					"eid=?", 
					new String[]{data.getSenderName()}, 
					null, 
					null, 
					null);
			if (exists != null) {
				boolean hasResults = exists.moveToFirst();
				exists.close();
				if (hasResults) {
					// record is there, don't insert
					return -1;
				}
			}
			
			/// save to events
			ContentValues values = new ContentValues();
			values.put("eid", data.getSenderName());
			values.put("name", data.getTitle());
			// A null location becomes an empty string, because the column is declared not null.
			values.put("location", (data.getLocation() != null ? data.getLocation() : ""));
			values.put("time", data.getCreatedTimestamp());
			values.put("starttime", data.getStartTime());
			values.put("link", data.getLink());
			values.put("read", data.isRead() ? 1 : 0);
			values.put("hidden", data.isHidden() ? 1 : 0);
			
			result = insertRow("events", values);
		}
		
		else if (item instanceof InboxMessageNotification) {
			// Inbox items are keyed by thread and time together, so each new message time in a
			// thread becomes its own row.
			InboxMessageNotification data = (InboxMessageNotification)item;
			if (data.getThreadId() == null || data.getCreatedTimestamp() == null) {
				return -1L;
			}
			
			/// only insert if we have no record of it
			Cursor exists = database.query(
					"inbox", 
					null, 
					"thread=? AND time=?", 
					new String[]{data.getThreadId(), data.getCreatedTimestamp()}, 
					null, 
					null, 
					null);
			if (exists != null) {
				boolean hasResults = exists.moveToFirst();
				exists.close();
				if (hasResults) {
					// record is there, don't insert
					return -1;
				}
			}
			
			/// save to inbox
			ContentValues values = new ContentValues();
			values.put("thread", data.getThreadId());
			values.put("sender", data.getSenderName());
			values.put("title", data.getTitle());
			values.put("text", data.getSnippet());
			values.put("time", data.getCreatedTimestamp());
			values.put("link", data.getLink());
			values.put("read", data.isRead() ? 1 : 0);
			values.put("hidden", data.isHidden() ? 1 : 0);
			
			result = insertRow("inbox", values);
		}
		
		else if (item instanceof BirthdayNotification) {
			BirthdayNotification data = (BirthdayNotification)item;
			if (data.getSenderName() == null || data.getBirthday() == null) {
				return -1L;
			}
			// Selection arguments are strings, so the year is turned into text for the query,
			// while the insert below stores the number itself.
			String year = ""+data.getYear();
			Cursor exists = database.query(
					"bday", 
					null, 
					"uid=? AND birthday=? AND year=?", 
					new String[]{data.getSenderName(), data.getBirthday(), year}, 
					null, 
					null, 
					null);
			if (exists != null) {
				boolean hasResults = exists.moveToFirst();
				exists.close();
				if (hasResults) {
					// record is there, don't insert
					return -1;
				}
			}
			
			/// save to birthdays
			ContentValues values = new ContentValues();
			values.put("uid", data.getSenderName());
			values.put("name", data.getTitle());
			values.put("birthday", data.getBirthday());
			// Stored through the integer overload, unlike the text used in the duplicate query
			// above.
			values.put("year", data.getYear());
			values.put("time", data.getCreatedTimestamp());
			values.put("read", data.isRead() ? 1 : 0);
			values.put("hidden", data.isHidden() ? 1 : 0);
			
			result = insertRow("bday", values);
		}
		
		// Holds the insert result, or stays -1 when the item's class matched none of the branches.
		return result;
	}
	
	/**
	 * Uses the same per-class keys as saveItem and returns true when a matching row exists.
	 * Returns false for null input, a null key, a null cursor, or an item of any other class.
	 */
	public final boolean itemExists(BaseNotification item) {
		if (item == null) {
			return false;
		}
		
		boolean exists = false;
		
		if (item instanceof GeneralNotification) {
			GeneralNotification  data = (GeneralNotification )item;
			if (data.getNotificationId() == null) {
				return false;
			}
			Cursor result = database.query(
					"notifications", 
					null, 
					"id=?", 
					new String[]{data.getNotificationId()}, 
					null, 
					null, 
					null);
			// Each branch closes the cursor itself before the method returns.
			if (result == null) {
				exists = false;
			}
			else if (!result.moveToFirst()) {
				result.close();
				exists = false;
			}
			else {
				result.close();
				exists = true;
			}
		}
		
		else if (item instanceof FriendRequestNotification) {
			FriendRequestNotification data = (FriendRequestNotification)item;
			if (data.getSenderName() == null) {
				return false;
			}
			Cursor result = database.query(
					"friends", 
					null, 
					"sender=?", 
					new String[]{data.getSenderName()}, 
					null, 
					null, 
					null);
			if (result == null) {
				exists = false;
			}
			else if (!result.moveToFirst()) {
				result.close();
				exists = false;
			}
			else {
				result.close();
				exists = true;
			}
		}
		
		else if (item instanceof EventNotification) {
			EventNotification data = (EventNotification)item;
			if (data.getSenderName() == null) {
				return false;
			}
			Cursor result = database.query(
					"events", 
					null, 
					"eid=?", 
					new String[]{data.getSenderName()}, 
					null, 
					null, 
					null);
			if (result == null) {
				exists = false;
			}
			else if (!result.moveToFirst()) {
				result.close();
				exists = false;
			}
			else {
				result.close();
				exists = true;
			}
		}
		
		else if (item instanceof InboxMessageNotification) {
			InboxMessageNotification data = (InboxMessageNotification)item;
			if (data.getThreadId() == null || data.getCreatedTimestamp() == null) {
				return false;
			}
			Cursor result = database.query(
					"inbox", 
					null, 
					"thread=? AND time=?", 
					new String[]{data.getThreadId(), data.getCreatedTimestamp()}, 
					null, 
					null, 
					null);
			if (result == null) {
				exists = false;
			}
			else if (!result.moveToFirst()) {
				result.close();
				exists = false;
			}
			else {
				result.close();
				exists = true;
			}
		}
		
		else if (item instanceof BirthdayNotification) {
			BirthdayNotification data = (BirthdayNotification)item;
			if (data.getSenderName() == null || data.getBirthday() == null) {
				return false;
			}
			String year = ""+data.getYear();
			Cursor result = database.query(
					"bday", 
					null, 
					"uid=? AND birthday=? AND year=?", 
					new String[]{data.getSenderName(), data.getBirthday(), year}, 
					null, 
					null, 
					null);
			if (result == null) {
				exists = false;
			}
			else if (!result.moveToFirst()) {
				result.close();
				exists = false;
			}
			else {
				result.close();
				exists = true;
			}
		}
		
		return exists;
	}
	
	/**
	 * Compares the item's created timestamp, parsed as a long, with a stored one. For general
	 * notifications that is the row with the same id; for inbox items it is the first row of the
	 * thread sorted by time descending. Returns false when nothing is stored, a value fails to
	 * parse, or the item is a friend request, event, birthday or other class. For example, stored
	 * 1700000000 and item 1700000500 gives true, and equal values give false.
	 */
	public final boolean isNewerThanStored(BaseNotification item) {
		if (item == null) {
			return false;
		}
		
		long currentTime = -1;
		long newTime = -1;
		
		boolean isNewer = false;
		
		if (item instanceof GeneralNotification) {
			GeneralNotification data = (GeneralNotification)item;
			if (data.getNotificationId() == null) {
				return false;
			}
			Cursor result = database.query(
					"notifications", 
					null, 
					"id=?", 
					new String[]{data.getNotificationId()}, 
					null, 
					null, 
					null);
			if (result == null) {
				isNewer = false;
			}
			else if (!result.moveToFirst()) {
				result.close();
				isNewer = false;
			} 
			else {
				// A null created timestamp also lands in the catch, because Long.parseLong throws
				// NumberFormatException for null; the cursor is closed there because the later
				// close is skipped.
				try {
					currentTime = Long.parseLong(result.getString(result.getColumnIndex("time")));
					newTime = Long.parseLong(data.getCreatedTimestamp());
				} catch (NumberFormatException e) {
					result.close();
					return false;
				}
				result.close();
				
				// Strictly greater, so an item with the same time as the stored one is not newer.
				isNewer = newTime > currentTime;
			}
		}
		
		else if (item instanceof FriendRequestNotification) {
			isNewer = false;
		}
		
		else if (item instanceof EventNotification) {
			isNewer = false;
		}
		
		else if (item instanceof InboxMessageNotification) {
			InboxMessageNotification data = (InboxMessageNotification)item;
			if (data.getThreadId() == null || data.getCreatedTimestamp() == null) {
				return false;
			}
			// The item's time is compared with the thread's latest stored time.
			Cursor result = database.query(
					"inbox", 
					null, 
					"thread=?", 
					new String[]{data.getThreadId()}, 
					null, 
					null, 
					"time DESC");
			if (result == null) {
				isNewer = false;
			}
			else if (!result.moveToFirst()) {
				result.close();
				isNewer = false;
			} 
			else {
				try {
					// Times were stored from strings, so the DESC order compares text. For
					// timestamps with the same number of digits that matches numeric order, for
					// example 1700000500 above 1700000000.
					currentTime = Long.parseLong(result.getString(result.getColumnIndex("time")));
					newTime = Long.parseLong(data.getCreatedTimestamp());
				} catch (NumberFormatException e) {
					result.close();
					return false;
				}
				result.close();
				
				isNewer = newTime > currentTime;
			}
		}
		
		return isNewer;
	}
	
	/**
	 * Returns the read flag of the row matching the item's key, using the same keys as saveItem.
	 * Returns false when no row matches, and for birthdays or any other class, which have no
	 * branch here.
	 */
	public final boolean isItemRead(BaseNotification item) {
		boolean isRead = false;
		if (item != null) {
			if (item instanceof GeneralNotification) {
				GeneralNotification data = (GeneralNotification)item;
				if (data.getNotificationId() != null) {
					Cursor result = database.query(
							"notifications", 
							null, 
							"id=?", 
							new String[]{data.getNotificationId()}, 
							null, 
							null, 
							null);
					if (result != null) {
						if (!result.moveToFirst()) {
							result.close();
						}
						else {
							isRead = result.getInt(result.getColumnIndex("read")) > 0;
							result.close();
						}
					}
				}
			}
			
			else if (item instanceof FriendRequestNotification) {
				FriendRequestNotification data = (FriendRequestNotification)item;
				if (data.getSenderName() != null) {
					Cursor result = database.query(
							"friends", 
							null, 
							"sender=?", 
							new String[]{data.getSenderName()}, 
							null, 
							null, 
							null);
					if (result != null) {
						if (!result.moveToFirst()) {
							result.close();
						}
						else {
							isRead = result.getInt(result.getColumnIndex("read")) > 0;
							result.close();
						}
					}
				}
			}
			
			else if (item instanceof EventNotification) {
				EventNotification data = (EventNotification)item;
				if (data.getSenderName() != null) {
					Cursor result = database.query(
							"events", 
							null, 
							"eid=?", 
							new String[]{data.getSenderName()}, 
							null, 
							null, 
							null);
					if (result != null) {
						if (!result.moveToFirst()) {
							result.close();
						}
						else {
							isRead = result.getInt(result.getColumnIndex("read")) > 0;
							result.close();
						}
					}
				}
			}
			
			else if (item instanceof InboxMessageNotification) {
				InboxMessageNotification data = (InboxMessageNotification)item;
				if (data.getThreadId() != null && data.getCreatedTimestamp() != null) {
					Cursor result = database.query(
							"inbox", 
							null, 
							"thread=? AND time=?", 
							new String[]{data.getThreadId(), data.getCreatedTimestamp()}, 
							null, 
							null, 
							null);
					if (result != null) {
						if (!result.moveToFirst()) {
							result.close();
						}
						else {
							isRead = result.getInt(result.getColumnIndex("read")) > 0;
							result.close();
						}
					}
				}
			}
		}
		return isRead;
	}
	
	/**
	 * Only general notifications are removed from their table. Friend requests, events and inbox
	 * items are instead marked hidden, and only when already read, so an unread one is left as it
	 * is and -1 is returned. Otherwise the result is the deleted or updated row count, or -1 when
	 * nothing was tried.
	 */
	public final int deleteItem(BaseNotification item) {
		int result = -1;
		if (item != null) {
			if (item instanceof GeneralNotification) {
				GeneralNotification data = (GeneralNotification)item;
				if (data.getNotificationId() != null) {
					result = deleteRow("notifications", "id=?", new String[]{data.getNotificationId()});
				}
			}
			
			else if (item instanceof FriendRequestNotification) {
				// isItemRead returns false for a missing row, so an item with no stored row is not
				// touched.
				if (isItemRead(item)) {
					result = (int)markItemHidden(item);
				}
			}
			
			else if (item instanceof EventNotification) {
				if (isItemRead(item)) {
					result = (int)markItemHidden(item);
				}
			}
			
			else if (item instanceof InboxMessageNotification) {
				if (isItemRead(item)) {
					result = (int)markItemHidden(item);
				}
			}
		}
		return result;
	}
	
	/**
	 * Sets read to 1 on the rows matching the item's key and returns how many changed. Returns -1
	 * for null input, a null key, birthdays or other classes.
	 */
	public final long markItemRead(BaseNotification item) {
		long result = -1L;
		if (item != null) {
			if (item instanceof GeneralNotification) {
				GeneralNotification data = (GeneralNotification)item;
				if (data.getNotificationId() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 1);
					result = updateRow("notifications", values, "id=?", new String[]{data.getNotificationId()});
				}
			}
			
			else if (item instanceof FriendRequestNotification) {
				FriendRequestNotification data = (FriendRequestNotification)item;
				if (data.getSenderName() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 1);
					result = updateRow("friends", values, "sender=?", new String[]{data.getSenderName()});
				}
			}
			
			else if (item instanceof EventNotification) {
				EventNotification data = (EventNotification)item;
				if (data.getSenderName() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 1);
					result = updateRow("events", values, "eid=?", new String[]{data.getSenderName()});
				}
			}
			
			else if (item instanceof InboxMessageNotification) {
				InboxMessageNotification data = (InboxMessageNotification)item;
				if (data.getThreadId() != null && data.getCreatedTimestamp() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 1);
					result = updateRow("inbox", values, "thread=? AND time=?", new String[]{data.getThreadId(), data.getCreatedTimestamp()});
				}
			}
		}
		return result;
	}
	
	/**
	 * Mirror of markItemRead, setting read to 0 on the same keys.
	 */
	public final long markItemUnread(BaseNotification item) {
		long result = -1L;
		if (item != null) {
			if (item instanceof GeneralNotification) {
				GeneralNotification data = (GeneralNotification)item;
				if (data.getNotificationId() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 0);
					result = updateRow("notifications", values, "id=?", new String[]{data.getNotificationId()});
				}
			}
			
			else if (item instanceof FriendRequestNotification) {
				FriendRequestNotification data = (FriendRequestNotification)item;
				if (data.getSenderName() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 0);
					result = updateRow("friends", values, "sender=?", new String[]{data.getSenderName()});
				}
			}
			
			else if (item instanceof EventNotification) {
				EventNotification data = (EventNotification)item;
				if (data.getSenderName() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 0);
					result = updateRow("events", values, "eid=?", new String[]{data.getSenderName()});
				}
			}
			
			else if (item instanceof InboxMessageNotification) {
				InboxMessageNotification data = (InboxMessageNotification)item;
				if (data.getThreadId() != null && data.getCreatedTimestamp() != null) {
					ContentValues values = new ContentValues();
					values.put("read", 0);
					result = updateRow("inbox", values, "thread=? AND time=?", new String[]{data.getThreadId(), data.getCreatedTimestamp()});
				}
			}
		}
		return result;
	}
	
	/**
	 * Limited to unread rows, so the returned count covers only rows that actually changed.
	 */
	public final long markAllNotificationsRead() {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		return updateRow("notifications", values, "read=0", null);
	}
	
	/**
	 * Same bulk read update for friend requests, including hidden ones.
	 */
	public final long markAllFriendsRead() {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		return updateRow("friends", values, "read=0", null);
	}
	
	/**
	 * Same bulk read update for events.
	 */
	public final long markAllEventsRead() {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		return updateRow("events", values, "read=0", null);
	}
	
	/**
	 * Same bulk read update for inbox rows across all threads.
	 */
	public final long markAllInboxRead() {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		return updateRow("inbox", values, "read=0", null);
	}
	
	/**
	 * Used only by deleteItem. General notifications have no hidden column, so that branch does
	 * nothing and -1 is returned.
	 */
	private long markItemHidden(BaseNotification item) {
		long result = -1L;
		if (item != null) {
			if (item instanceof GeneralNotification) {
				;
			}
			
			else if (item instanceof FriendRequestNotification) {
				FriendRequestNotification data = (FriendRequestNotification)item;
				if (data.getSenderName() != null) {
					ContentValues values = new ContentValues();
					values.put("hidden", 1);
					result = updateRow("friends", values, "sender=?", new String[]{data.getSenderName()});
				}
			}
			
			else if (item instanceof EventNotification) {
				EventNotification data = (EventNotification)item;
				if (data.getSenderName() != null) {
					ContentValues values = new ContentValues();
					values.put("hidden", 1);
					result = updateRow("events", values, "eid=?", new String[]{data.getSenderName()});
				}
			}
			
			else if (item instanceof InboxMessageNotification) {
				InboxMessageNotification data = (InboxMessageNotification)item;
				if (data.getThreadId() != null && data.getCreatedTimestamp() != null) {
					ContentValues values = new ContentValues();
					values.put("hidden", 1);
					result = updateRow("inbox", values, "thread=? AND time=?", new String[]{data.getThreadId(), data.getCreatedTimestamp()});
				}
			}
		}
		return result;
	}
	
	/**
	 * Deletes every read general notification regardless of age; returns the rows deleted, or -1.
	 */
	public final long deleteReadNotifications() {
		return deleteRow("notifications", "read=1", null);
	}
	
	/**
	 * Hides read friend requests that are still visible; loadAllItems then skips them because it
	 * filters on hidden=0.
	 */
	public final long hideReadFriends() {
		ContentValues values = new ContentValues();
		values.put("hidden", 1);
		return updateRow("friends", values, "read=1 and hidden=0", null);
	}
	
	/**
	 * Same hiding rule for events.
	 */
	public final long hideReadEvents() {
		ContentValues values = new ContentValues();
		values.put("hidden", 1);
		return updateRow("events", values, "read=1 and hidden=0", null);
	}
	
	/**
	 * Same hiding rule for inbox rows.
	 */
	public final long hideReadInbox() {
		ContentValues values = new ContentValues();
		values.put("hidden", 1);
		return updateRow("inbox", values, "read=1 and hidden=0", null);
	}
	
	/**
	 * Deletes general notifications that are both read and older than one week; unread ones stay
	 * however old they are, and no other table is touched. For example, at 1700604800000 ms the
	 * cutoff is 1700000000000 ms, which is 1700000000 seconds, so a read row with time 1699999999
	 * is deleted.
	 */
	public final void purgeOldNotifications() {
		// cutoff is one week ago
		long time = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		
		// Setting a time zone does not change the instant, so cutoffSeconds is just the cutoff in
		// seconds. For example, 1700000000123 ms becomes 1700000000.
		GregorianCalendar pacific = new GregorianCalendar(TimeZone.getTimeZone("US/Pacific"));
		pacific.setTimeInMillis(cal.getTimeInMillis());
		long cutoffSeconds = pacific.getTimeInMillis() / 1000L; // stored times are in seconds
		
		// cutoffMillis equals cutoffSeconds × 1000 and is used only to format the log line.
		pacific = new GregorianCalendar(TimeZone.getTimeZone("US/Pacific"));
		pacific.setTimeInMillis(cutoffSeconds * 1000L);
		long cutoffMillis = pacific.getTimeInMillis();
		// Converted to a calendar in the device's default zone, so the log line shows local time.
		GregorianCalendar local = new GregorianCalendar();
		local.setTimeInMillis(cutoffMillis);
		
		// The no-argument SimpleDateFormat uses the default pattern for the default locale.
		SimpleDateFormat format = new SimpleDateFormat();
		
		FileLogger.getInstance().log(LOG_TAG, "Removing old notifications (before "+format.format(local.getTime())+")");
		
		/// clear out notifications
		int notsQueryCount = deleteRow("notifications", "cast(time as long)<" + cutoffSeconds + " AND read=1", null);
		// Logs the number of rows deleted, or -1 if the delete threw.
		FileLogger.getInstance().log(LOG_TAG, "  >> notifications=" + notsQueryCount, true);
	}
	
	/**
	 * Returns the time text of the first inbox row sorted by time descending, hidden rows
	 * included, or null when the inbox is empty.
	 */
	public final String getLatestInboxTime() {
		String latest = null;
		Cursor result = database.query("inbox", null, null, null, null, null, "time DESC");
		if (result.moveToFirst()) {
			latest = result.getString(result.getColumnIndex("time"));
		}
		if (result != null && !result.isClosed()) {
			result.close();
		}
		return latest;
	}
	
	/**
	 * Builds one mixed list in a fixed order: up to 150 visible friend requests with unread first,
	 * then every general notification newest first, then up to 150 visible inbox messages and up
	 * to 150 visible events, each newest first. Birthdays are not loaded. Returns null instead of
	 * an empty list when nothing is found, so callers must check for null.
	 */
	@SuppressWarnings("rawtypes")
	public final ArrayList loadAllItems() {
		
		ArrayList items = new ArrayList();
		
		Cursor result;
		
		// Sorting by read ASC puts rows with read 0 ahead of rows with read 1.
		result = database.query("friends", null, "hidden=0", null, null, null, "read ASC", "150");
		if (result.moveToFirst()) {
			do {
				FriendRequestNotification data = new FriendRequestNotification();
				data.setSenderName(result.getString(result.getColumnIndex("sender")));
				data.setTitle(result.getString(result.getColumnIndex("title")));
				data.setLink(result.getString(result.getColumnIndex("link")));
				data.setRead(result.getInt(result.getColumnIndex("read")) > 0);
				items.add(data);
			} while (result.moveToNext());
		}
		if (result != null && !result.isClosed()) {
			result.close();
		}
		
		// General notifications have no hidden column and no cap, so all of them are read in pages
		// of 50; for example, 75 rows gives pages at offsets 0 and 50.
		int notCount = getNotificationCount(false);
		for(int i = 0; i < notCount; i += 50)
		{
			// Every page uses the same time DESC order, so the offsets step through one
			// newest-first sequence.
			result = database.query("notifications", null, null, null, null, null, "time DESC", ""+(i)+","+50);
			if (result.moveToFirst()) {
				do {
					GeneralNotification data = new GeneralNotification();
					data.setNotificationId(result.getString(result.getColumnIndex("id")));
					data.setSenderName(result.getString(result.getColumnIndex("sender")));
					data.setAppId(result.getString(result.getColumnIndex("app")));
					data.setTitle(result.getString(result.getColumnIndex("title")));
					data.setBody(result.getString(result.getColumnIndex("text")));
					data.setCreatedTime(result.getString(result.getColumnIndex("time")));
					data.setLink(result.getString(result.getColumnIndex("link")));
					data.setRead(result.getInt(result.getColumnIndex("read")) > 0);
					items.add(data);
				} while (result.moveToNext());
			}
			if (result != null && !result.isClosed()) {
				result.close();
			}
		}
		
		// Loaded without grouping by thread, so several messages from one thread can appear.
		result = database.query("inbox", null, "hidden=0", null, null, null, "time DESC", "150");
		if (result.moveToFirst()) {
			do {
				InboxMessageNotification data = new InboxMessageNotification();
				data.setThreadId(result.getString(result.getColumnIndex("thread")));
				data.setSenderName(result.getString(result.getColumnIndex("sender")));
				data.setTitle(result.getString(result.getColumnIndex("title")));
				data.setSnippet(result.getString(result.getColumnIndex("text")));
				data.setCreatedTime(result.getString(result.getColumnIndex("time")));
				data.setLink(result.getString(result.getColumnIndex("link")));
				data.setRead(result.getInt(result.getColumnIndex("read")) > 0);
				items.add(data);
			} while (result.moveToNext());
		}
		if (result != null && !result.isClosed()) {
			result.close();
		}
		
		result = database.query("events", null, "hidden=0", null, null, null, "time DESC", "150");
		if (result.moveToFirst()) {
			do {
				EventNotification data = new EventNotification();
				// The eid column goes back into senderName, matching how saveItem stored it.
				data.setSenderName(result.getString(result.getColumnIndex("eid")));
				data.setTitle(result.getString(result.getColumnIndex("name")));
				data.setLocation(result.getString(result.getColumnIndex("location")));
				data.setCreatedTime(result.getString(result.getColumnIndex("time")));
				data.setStartTime(result.getString(result.getColumnIndex("starttime")));
				data.setLink(result.getString(result.getColumnIndex("link")));
				data.setRead(result.getInt(result.getColumnIndex("read")) > 0);
				items.add(data);
			} while (result.moveToNext());
		}
		if (result != null && !result.isClosed()) {
			result.close();
		}
		
		// An empty result becomes null here, not an empty list.
		if (items.isEmpty()) {
			return null;
		}
		
		return items;
	}
	
	/**
	 * count(*) always yields a single row; the long is cast to int, and getAllFriends uses it as
	 * the bound for its pages.
	 */
	public final int getFriendListCount()
	{
		SQLiteStatement simpleQuery = database.compileStatement("select count(*) from friendslist;");
		long friendListCount = simpleQuery.simpleQueryForLong();
		simpleQuery.close();
		return (int) friendListCount;
	}
	
	/**
	 * With unreadOnly only rows with read=0 are counted; otherwise every row is. loadAllItems uses
	 * the full count for paging.
	 */
	public final int getNotificationCount(boolean unreadOnly) {
		SQLiteStatement simpleQuery;
		if (unreadOnly) {
			simpleQuery = database.compileStatement("select count(*) from notifications where read=0;");
		}
		else {
			simpleQuery = database.compileStatement("select count(*) from notifications;");
		}
		long result = simpleQuery.simpleQueryForLong();
		simpleQuery.close();
		return (int) result;
	}
	/**
	 * Hidden friend requests are counted as well, since only read is filtered.
	 */
	public final int getFriendCount(boolean unreadOnly) {
		SQLiteStatement simpleQuery;
		if (unreadOnly) {
			simpleQuery = database.compileStatement("select count(*) from friends where read=0;");
		}
		else {
			simpleQuery = database.compileStatement("select count(*) from friends;");
		}
		long result = simpleQuery.simpleQueryForLong();
		simpleQuery.close();
		return (int)result;
	}
	/**
	 * Hidden events are counted as well, since only read is filtered.
	 */
	public final int getEventCount(boolean unreadOnly) {
		SQLiteStatement simpleQuery;
		if (unreadOnly) {
			simpleQuery = database.compileStatement("select count(*) from events where read=0;");
		}
		else {
			simpleQuery = database.compileStatement("select count(*) from events;");
		}
		long result = simpleQuery.simpleQueryForLong();
		simpleQuery.close();
		return (int) result;
	}
	/**
	 * Counts inbox rows of every thread, hidden ones included.
	 */
	public final int getInboxCount(boolean unreadOnly) {
		SQLiteStatement simpleQuery;
		if (unreadOnly) {
			simpleQuery = database.compileStatement("select count(*) from inbox where read=0;");
		}
		else {
			simpleQuery = database.compileStatement("select count(*) from inbox;");
		}
		long result = simpleQuery.simpleQueryForLong();
		simpleQuery.close();
		return (int) result;
	}
	
}
