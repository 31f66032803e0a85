/*
 * Exposes print_servers through a collection URI and a numeric item URI. sUriMatcher picks the
 * case, dbHelper supplies a database for each call, and query binds the returned cursor to its
 * request URI. Every write ends in notifyChanges, so a change to a server reaches observers of the
 * server URIs and of both PrinterItemProvider printer lists. onCreate must build dbHelper before
 * any request arrives.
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
 * Serves the print_servers table. The all and favorite printer views of PrinterItemProvider join
 * this table (serverenabled), so server writes also notify those view URIs.
 */
public class PrintServersProvider extends ContentProvider {

	/**
	 * Returned by getType for the collection URI and the item URI.
	 */
	private static final String PRINT_SERVERS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.print_servers";
	private static final String PRINT_SERVER_ITEM_TYPE = "vnd.android.cursor.item/vnd.novell.iprint.print_server";

	/**
	 * This authority is used for writing to or querying from this provider.
	 * Note: This is unique to the application. This should match what appears
	 * in the AndroidManifest.xml file.
	 */
	public static final String AUTHORITY = "com.novell.iprint.android.db.printserversprovider";

	/**
	 * Codes returned by sUriMatcher; any other URI gives NO_MATCH and is refused by every method.
	 */
	private static final int PRINT_SERVERS = 1;
	private static final int PRINT_SERVER_ITEM = 2;

	/**
	 * The content:// style URL for all print servers
	 */
	public static final Uri PRINT_SERVERS_URI = Uri.parse("content://"+AUTHORITY+"/print_servers");

	/**
	 * Built in onCreate and shared by every request; null if the provider started without a
	 * context.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Reassigned by each request, and closed together with the helper in finalize.
	 */
	private SQLiteDatabase db;

	private static final UriMatcher sUriMatcher;

	/**
	 * Identity column map: query rejects projection names not listed here, and a null projection
	 * returns all of them.
	 */
	private static final Map<String,String> sPrintServersProjectMap;

	static {
		// '#' accepts only digits, so the id segment is always numeric.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "print_servers", PRINT_SERVERS);
		sUriMatcher.addURI(AUTHORITY, "print_servers/#", PRINT_SERVER_ITEM);

		sPrintServersProjectMap = createPrintServersProjectionMap();
	}

	@Override
	public boolean onCreate() {
		Context appContext = getContext();
		if (appContext == null){
			// Without a context no helper can be built, so false reports a failed start.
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

	/**
	 * Called once, from the static initializer.
	 */
	private static Map<String,String> createPrintServersProjectionMap() {

		Map<String,String> serversProjectionMap = new HashMap<String,String>();

		serversProjectionMap.put(DatabaseHelper.PrintServerColumns._ID, DatabaseHelper.PrintServerColumns._ID);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.SERVER, DatabaseHelper.PrintServerColumns.SERVER);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.SERVER_ENABLED, DatabaseHelper.PrintServerColumns.SERVER_ENABLED);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.DEFAULT_COLOR, DatabaseHelper.PrintServerColumns.DEFAULT_COLOR);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.DEFAULT_DUPLEX, DatabaseHelper.PrintServerColumns.DEFAULT_DUPLEX);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.DEFAULT_ORIENTATION, DatabaseHelper.PrintServerColumns.DEFAULT_ORIENTATION);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.DEFAULT_PAGE_SIZE, DatabaseHelper.PrintServerColumns.DEFAULT_PAGE_SIZE);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.MDM_CONFIGURED_SERVER, DatabaseHelper.PrintServerColumns.MDM_CONFIGURED_SERVER);
		serversProjectionMap.put(DatabaseHelper.PrintServerColumns.PROXY_ADDRESS, DatabaseHelper.PrintServerColumns.PROXY_ADDRESS);

		return serversProjectionMap;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		/*
		 * Validate the requested uri
		 */
		if (sUriMatcher.match(uri) != PRINT_SERVERS) {
			// Inserts go only to the collection URI; SQLite picks the new row id.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		//get writable database
		db=dbHelper.getWritableDatabase();

		//insert a row in print_servers table
		long rowId = db.insert(DatabaseHelper.PRINT_SERVERS_TABLE, null, values);

		//if the insert was successful
		if (rowId > 0) {
			//get the uri of the inserted row
			Uri insertedServerUri = ContentUris.withAppendedId(PRINT_SERVERS_URI, rowId);
			//Notify the content resolver about the change in content
			notifyChanges(uri);
			return insertedServerUri;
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

			case PRINT_SERVERS:
				// With a null selection every server row is deleted.
				deletedRows = db.delete(DatabaseHelper.PRINT_SERVERS_TABLE, selection, selectionArgs);
				break;

			case PRINT_SERVER_ITEM:
				// The caller's selection is parenthesized so an OR in it cannot reach beyond this
				// _id.
				deletedRows = db.delete(DatabaseHelper.PRINT_SERVERS_TABLE, DatabaseHelper.PrintServerColumns._ID + "=" + ContentUris.parseId(uri)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
						+ selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Runs after both cases, even when no row matched, and also refreshes the two printer
		// views.
		notifyChanges(uri);
		return deletedRows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		//if sortorder is null or empty the servers come in _id order
		String orderBy = null;
		// Unlike the jobs and users providers, a null or empty order is replaced by
		// DEFAULT_SORT_ORDER, so the list order stays fixed without a caller's sortOrder.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = DatabaseHelper.PrintServerColumns.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		switch (sUriMatcher.match(uri)) {
			case PRINT_SERVERS:
				qb.setTables(DatabaseHelper.PRINT_SERVERS_TABLE);
				qb.setProjectionMap(sPrintServersProjectMap);
				break;
			case PRINT_SERVER_ITEM:
				qb.setTables(DatabaseHelper.PRINT_SERVERS_TABLE);
				qb.setProjectionMap(sPrintServersProjectMap);
				// SQLiteQueryBuilder combines this _id test with the caller's selection, so a row
				// must pass both.
				qb.appendWhere(DatabaseHelper.PrintServerColumns._ID + "=" + ContentUris.parseId(uri));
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

		// The cursor watches its request URI, which notifyChanges signals after each write.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		db = dbHelper.getWritableDatabase();

		int updatedRows = 0;

		switch (sUriMatcher.match(uri)) {
			case PRINT_SERVERS:
				// A null selection updates every server row.
				updatedRows = db.update(DatabaseHelper.PRINT_SERVERS_TABLE, values, selection, selectionArgs);
				break;

			case PRINT_SERVER_ITEM:
				// Example: print_servers/3 with selection S becomes _id=3 AND (S), so the
				// selection can only narrow the match, never widen it.
				updatedRows = db.update(DatabaseHelper.PRINT_SERVERS_TABLE, values, DatabaseHelper.PrintServerColumns._ID + "=" + ContentUris.parseId(uri)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
						+ selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		notifyChanges(uri);
		return updatedRows;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case PRINT_SERVERS:
				return PRINT_SERVERS_TYPE;

			case PRINT_SERVER_ITEM:
				return PRINT_SERVER_ITEM_TYPE;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Notifies the changed uri and the printer views that join print_servers.
	 */
	private void notifyChanges(Uri uri) {
		// Sends three notifications per write, in this order; they fire even when the write
		// touched no rows.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(PrinterItemProvider.FAVORITE_PRINTERS_URI, null);
		getContext().getContentResolver().notifyChange(PrinterItemProvider.ALL_PRINTERS_URI, null);
	}
}
