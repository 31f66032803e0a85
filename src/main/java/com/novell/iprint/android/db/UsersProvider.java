/*
 * Exposes the users table through a collection URI and a numeric item URI. sUriMatcher chooses the
 * case, and dbHelper supplies a database for each call. Writes notify only the request URI, and
 * query binds its cursor to that same URI so listeners reload after a change. Column values, the
 * password column included, are stored and returned exactly as the caller passes them; nothing
 * here changes them.
 */
package com.novell.iprint.android.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the users table (one account per print server; the password column holds encrypted
 * text).
 */
public class UsersProvider extends ContentProvider {

	/**
	 * MIME types returned by getType for the collection URI and the item URI.
	 */
	private static final String USERS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.users";
	private static final String USER_ITEM_TYPE = "vnd.android.cursor.item/vnd.novell.iprint.user";

	/**
	 * This authority is used for writing to or querying from this provider.
	 * Note: This is unique to the application. This should match what appears
	 * in the AndroidManifest.xml file.
	 */
	public static final String AUTHORITY = "com.novell.iprint.android.db.usersprovider";

	/**
	 * Codes returned by sUriMatcher; any other URI matches NO_MATCH and is refused.
	 */
	private static final int USERS = 1;
	private static final int USER_ITEM = 2;

	/**
	 * The content:// style URL for all users
	 */
	public static final Uri USERS_URI = Uri.parse("content://"+AUTHORITY+"/users");

	/**
	 * Built in onCreate; null when the provider started without a context.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Last database handle; each request reassigns it, and finalize closes it.
	 */
	private SQLiteDatabase db;

	private static final UriMatcher sUriMatcher;

	/**
	 * Identity map that limits query projections to the four user columns; a null projection
	 * returns all four.
	 */
	private static final Map<String,String> sUsersProjectMap;

	static {
		// '#' accepts only digits, so the id segment is always numeric.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "users", USERS);
		sUriMatcher.addURI(AUTHORITY, "users/#", USER_ITEM);

		sUsersProjectMap = createUsersProjectionMap();
	}

	@Override
	public boolean onCreate() {
		Context appContext = getContext();
		if (appContext == null){
			// No context means no helper, so the provider reports a failed start.
			return false;
		}
		dbHelper= new DatabaseHelper(appContext.getApplicationContext());
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		if(db != null){
			db.close();
		}
		if(dbHelper != null){
			dbHelper.close();
		}
		super.finalize();
	}

	private static Map<String,String> createUsersProjectionMap() {

		Map<String,String> usersProjectionMap = new HashMap<String,String>();

		usersProjectionMap.put(DatabaseHelper.UserColumns._ID, DatabaseHelper.UserColumns._ID);
		usersProjectionMap.put(DatabaseHelper.UserColumns.USER, DatabaseHelper.UserColumns.USER);
		usersProjectionMap.put(DatabaseHelper.UserColumns.SERVERID, DatabaseHelper.UserColumns.SERVERID);
		usersProjectionMap.put(DatabaseHelper.UserColumns.PASSWORD, DatabaseHelper.UserColumns.PASSWORD);

		return usersProjectionMap;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		/*
		 * Validate the requested uri
		 */
		if (sUriMatcher.match(uri) != USERS) {
			// Only the collection URI takes inserts.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		//get writable database
		db=dbHelper.getWritableDatabase();

		//insert a row in users table
		long rowId = db.insert(DatabaseHelper.USERS_TABLE, null, values);

		//if the insert was successful
		if (rowId > 0) {
			//get the uri of the inserted row
			Uri insertedUserUri = ContentUris.withAppendedId(USERS_URI, rowId);
			//Notify the content resolver about the change in content
			getContext().getContentResolver().notifyChange(uri, null);
			return insertedUserUri;
		}

		//if insert was not successful throw an exception
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		//get a writable database
		db = dbHelper.getWritableDatabase();

		int deletedRows = 0;

		switch (sUriMatcher.match(uri)) {

			case USERS:
				// A null selection deletes every user row.
				deletedRows = db.delete(DatabaseHelper.USERS_TABLE, selection, selectionArgs);
				break;

			case USER_ITEM:
				// The caller's selection is parenthesized so an OR in it cannot reach beyond this
				// _id.
				deletedRows = db.delete(DatabaseHelper.USERS_TABLE, DatabaseHelper.UserColumns._ID + "=" + ContentUris.parseId(uri)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
						+ selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return deletedRows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		//if sortorder is null or empty
		String orderBy = null;
		if (TextUtils.isEmpty(sortOrder)) {
			// An empty sort order becomes null, so row order is left to SQLite.
			orderBy = null;
		} else {
			orderBy = sortOrder;
		}

		switch (sUriMatcher.match(uri)) {
			case USERS:
				qb.setTables(DatabaseHelper.USERS_TABLE);
				qb.setProjectionMap(sUsersProjectMap);
				break;
			case USER_ITEM:
				qb.setTables(DatabaseHelper.USERS_TABLE);
				qb.setProjectionMap(sUsersProjectMap);
				// The id comes from the digits-only last segment, e.g. users/5 gives _id=5, and
				// SQLiteQueryBuilder combines it with the caller's selection.
				qb.appendWhere(DatabaseHelper.UserColumns._ID + "=" + ContentUris.parseId(uri));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		//get a readable database
		db = dbHelper.getReadableDatabase();

		// Get the database and run the query
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Tell the cursor what uri to watch, so it knows when its source data changes
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);

		// The cursor watches the request URI, so writes notified on that URI make it reload.
		return c;
	}

	/**
	 * On the collection uri a null selection updates every row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		db = dbHelper.getWritableDatabase();

		int updatedRows = 0;

		switch (sUriMatcher.match(uri)) {
			case USERS:
				updatedRows = db.update(DatabaseHelper.USERS_TABLE, values, selection, selectionArgs);
				break;

			case USER_ITEM:
				// Example: users/5 with selection S becomes _id=5 AND (S).
				updatedRows = db.update(DatabaseHelper.USERS_TABLE, values, DatabaseHelper.UserColumns._ID + "=" + ContentUris.parseId(uri)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
						+ selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when zero rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return updatedRows;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case USERS:
				return USERS_TYPE;

			case USER_ITEM:
				return USER_ITEM_TYPE;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
