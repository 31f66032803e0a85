package com.novell.iprint.android.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the printer table under several URIs; the favorite, all and recently used views join
 * printer rows with print_servers and jobs, so printer writes also notify the view URIs whose
 * results they change.
 */
public class PrinterItemProvider extends ContentProvider {
	
	private static final String PRINTERS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.printers";
	private static final String PRINTERS_IN_SERVER_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.printers.server";
	private static final String FAVORITE_PRINTERS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.printers.favorite";
	private static final String ALL_PRINTERS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.printers.allprinters";
	private static final String RECENTLY_USED_PRINTERS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.printers.recentlyusedprinters";
	private static final String RECENTLY_USED_PRINTERS_FROM_SERVER_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.printers.recentlyusedprinters.server";
	private static final String PRINTER_ITEM_TYPE = "vnd.android.cursor.item/vnd.novell.iprint.printer";

	/**
	 * This authority is used for writing to or querying from this provider.
	 * Note: This is unique to the application. This should match what appears
	 * in the AndroidManifest.xml file.
	 */
	public static final String AUTHORITY = "com.novell.iprint.android.db.printerprovider";
	
	/**
	 * These codes are only compared inside this class; they just need to differ from each other
	 * and from UriMatcher.NO_MATCH.
	 */
	private static final int PRINTERS = 1;
	private static final int PRINTER_ITEM = 2;
	private static final int PRINTERS_IN_SERVER = 3;
	private static final int FAVORITE_PRINTERS = 4;
	private static final int ALL_PRINTERS = 5;
	private static final int RECENTLY_USED_PRINTERS = 6;
	private static final int RECENTLY_USED_PRINTERS_FROM_SERVER = 7;
	
	/**
	 * The content:// style URL for all printers
	 */
	public static final Uri PRINTERS_URI = Uri.parse("content://"+AUTHORITY+"/printers");

	/**
	 * The content:// style URL for all printers in a server
	 */
	public static final Uri PRINTERS_IN_SERVER_URI = Uri.parse("content://"+AUTHORITY+"/printers/server");

	/**
	 * The content:// style URL for all favorite printers
	 */
	public static final Uri FAVORITE_PRINTERS_URI = Uri.parse("content://"+AUTHORITY+"/favorite_printers");

	/**
	 * The content:// style URL for all printers of enabled servers
	 */
	public static final Uri ALL_PRINTERS_URI = Uri.parse("content://"+AUTHORITY+"/all_printers");

	/**
	 * The content:// style URL for recently used printers
	 */
	public static final Uri RECENTLY_USED_PRINTERS_URI = Uri.parse("content://"+AUTHORITY+"/recently_printed_printers");

	/**
	 * The content:// style URL for recently used printers in a server
	 */
	public static final Uri RECENTLY_USED_PRINTERS_FROM_SERVER_URI = Uri.parse("content://"+AUTHORITY+"/recently_printed_printers/server");
	
	private DatabaseHelper dbHelper;
	
	private SQLiteDatabase db;
	
	private static final UriMatcher sUriMatcher;
	
	private static final Map<String,String> sPrinterProjectMap;
	
	private static final Map<String,String> sFavoritePrinterProjectMap;
	
	static {
		// Unregistered paths match NO_MATCH and reach the default branch, which throws. '#'
		// accepts only digits, so an id segment concatenated into SQL below is always numeric.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "printers", PRINTERS);
		sUriMatcher.addURI(AUTHORITY, "printers/#", PRINTER_ITEM);
		// The "server" segment is not digits, so this path never matches "printers/#"; the server
		// id is at segment index 2.
		sUriMatcher.addURI(AUTHORITY, "printers/server/#", PRINTERS_IN_SERVER);
		sUriMatcher.addURI(AUTHORITY, "favorite_printers", FAVORITE_PRINTERS);
		sUriMatcher.addURI(AUTHORITY, "all_printers", ALL_PRINTERS);
		sUriMatcher.addURI(AUTHORITY, "recently_printed_printers", RECENTLY_USED_PRINTERS);
		sUriMatcher.addURI(AUTHORITY, "recently_printed_printers/server/#", RECENTLY_USED_PRINTERS_FROM_SERVER);
		
		sPrinterProjectMap = createPrintersProjectionMap();
		sFavoritePrinterProjectMap = createFavoritePrinterProjectionMap();
	}
	
	@Override
	public boolean onCreate() {
		Context appContext =getContext();
		// Returning false reports that the provider could not start.
		if (appContext == null){
			return false;
		}
		// The application context is used so the helper does not hold on to the provider's own
		// context.
		dbHelper= new DatabaseHelper(appContext.getApplicationContext());
		return true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Only runs when the provider is garbage collected; db holds the last database handed out
		// by any call.
		if(db != null){
			db.close();
		}
		if(dbHelper != null){
			dbHelper.close();
		}
		super.finalize();
	}
	
	/**
	 * Keys are the column names callers may request and values are the SQL emitted for them. When
	 * a projection is null, all values are selected. The qualified _id is aliased back to plain
	 * _id so it does not clash with print_servers._id in joined queries.
	 */
	private static Map<String,String> createPrintersProjectionMap() {
		
		Map<String,String> printersProjectionMap = new HashMap<String,String>();
		
		printersProjectionMap.put(DatabaseHelper.PrinterColumns.getQualifiedColumn("_id"), DatabaseHelper.PrinterColumns.getQualifiedColumn("_id")+" as _id"); 
		printersProjectionMap.put("name", "name");
		printersProjectionMap.put("account_id", "account_id");
		printersProjectionMap.put("ippServer", "ippServer");
		printersProjectionMap.put("secure", "secure");
		printersProjectionMap.put("description", "description");
		printersProjectionMap.put("location", "location");
		printersProjectionMap.put("ippUrl", "ippUrl");
		printersProjectionMap.put("httpUrl", "httpUrl");
		printersProjectionMap.put("email", "email");
		printersProjectionMap.put("ippPrintername", "ippPrintername");
		printersProjectionMap.put("submissionMechanism", "submissionMechanism");
		printersProjectionMap.put("facorite", "facorite");
		printersProjectionMap.put("emailenabled", "emailenabled");
		printersProjectionMap.put("displayname", "displayname");
		printersProjectionMap.put("printserver", "printserver");
		printersProjectionMap.put("walkupEnabled", "walkupEnabled");
		
		return printersProjectionMap;
	}
	
	/**
	 * Used by the joined favorite and all printer views; printserver is qualified and aliased for
	 * the same reason as _id, and server columns such as serverenabled are added.
	 */
	private static Map<String,String> createFavoritePrinterProjectionMap() {
		
		Map<String,String> favoritePrintersProjectionMap = new HashMap<String,String>();
		
		favoritePrintersProjectionMap.put(DatabaseHelper.PrinterColumns.getQualifiedColumn("_id"), DatabaseHelper.PrinterColumns.getQualifiedColumn("_id")+" as _id"); 
		favoritePrintersProjectionMap.put("name", "name");
		favoritePrintersProjectionMap.put("account_id", "account_id");
		favoritePrintersProjectionMap.put("ippServer", "ippServer");
		favoritePrintersProjectionMap.put("secure", "secure");
		favoritePrintersProjectionMap.put("description", "description");
		favoritePrintersProjectionMap.put("location", "location");
		favoritePrintersProjectionMap.put("ippUrl", "ippUrl");
		favoritePrintersProjectionMap.put("httpUrl", "httpUrl");
		favoritePrintersProjectionMap.put("email", "email");
		favoritePrintersProjectionMap.put("ippPrintername", "ippPrintername");
		favoritePrintersProjectionMap.put("submissionMechanism", "submissionMechanism");
		favoritePrintersProjectionMap.put("facorite", "facorite");
		favoritePrintersProjectionMap.put("emailenabled", "emailenabled");
		favoritePrintersProjectionMap.put("displayname", "displayname");
		favoritePrintersProjectionMap.put("walkupEnabled", "walkupEnabled");
		favoritePrintersProjectionMap.put(DatabaseHelper.PrinterColumns.getQualifiedColumn("printserver"), DatabaseHelper.PrinterColumns.getQualifiedColumn("printserver")+" as printserver");
		favoritePrintersProjectionMap.put("server", "server");
		favoritePrintersProjectionMap.put("serverenabled", "serverenabled");
		
		favoritePrintersProjectionMap.put("color", "color");
		favoritePrintersProjectionMap.put("duplex", "duplex");
		favoritePrintersProjectionMap.put("orientation", "orientation");
		favoritePrintersProjectionMap.put("pageSize", "pageSize");
		
		return favoritePrintersProjectionMap;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		/*
		 * Validate the requested uri
		 */
		if (sUriMatcher.match(uri) != PRINTERS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		//get writable database
		db=dbHelper.getWritableDatabase();

		Uri insertedPrinterUri = PRINTERS_URI;
		
		//insert a row in printer table
		long rowId = db.insert("printer", null, values);

		//if the insert was successful
        if (rowId > 0) {
        	//get the uri of the inserted row
        	insertedPrinterUri = ContentUris.withAppendedId(insertedPrinterUri, rowId);
        	//Notify the content resolver about the change in content
        	getContext().getContentResolver().notifyChange(uri, null);
        	// Favorite and all-printers listings are built from printer rows, so their observers must
        	// refresh too.
        	getContext().getContentResolver().notifyChange(FAVORITE_PRINTERS_URI, null);
        	getContext().getContentResolver().notifyChange(ALL_PRINTERS_URI, null);
        	return insertedPrinterUri;
        }

        //if insert was not successful throw an exception
        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		//get a writable database
		db = dbHelper.getWritableDatabase();
		
		int deletedRows = 0;
		
		/**
		 * Match the URI
		 * if it matched one of the tables do specific operation*/
		switch (sUriMatcher.match(uri)) {
		
			case PRINTERS:
				/**
				 * Table name to delete from
				 * selection type and values to detect which row(s) to delete
				 */
				deletedRows = db.delete("printer", selection, selectionArgs);
				break;
			
			case PRINTER_ITEM:
				/**
				 * This is a single printer
				 * Store the last path segment in the uri as printer id
				 */
		         String printerId = uri.getPathSegments().get(1);

				/**
				 * Table name to delete from
				 * selection type and values to detect which row(s) to delete
				 */
		         deletedRows = db.delete("printer", "_id=" + printerId
		                    + (!TextUtils.isEmpty(selection) ? " AND ("
		                    + selection + ')' : ""), selectionArgs);
				break;
				
			case PRINTERS_IN_SERVER:
				/**
				 * These are the printers of a server
				 * Store the last path segment in the uri as server id
				 */
				String serverId = uri.getPathSegments().get(2);
				
				/**
				 * Table name to delete from
				 * selection type and values to detect which row(s) to delete
				 */
				deletedRows = db.delete("printer", "printserver=" + serverId
		                    + (!TextUtils.isEmpty(selection) ? " AND ("
		                    + selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);		
		}
		
		//notify the changed, favorite and all printers URIs about change
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(FAVORITE_PRINTERS_URI, null);
        getContext().getContentResolver().notifyChange(ALL_PRINTERS_URI, null);
		return deletedRows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		//if sortorder is null or empty
		String orderBy = null;
		// An empty sort order becomes null, leaving row order to SQLite.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = null;
		} else {
			orderBy = sortOrder;
		}

		switch (sUriMatcher.match(uri)) {
			case PRINTERS:
				qb.setTables("printer");
				qb.setProjectionMap(sPrinterProjectMap);
				break;
			case PRINTER_ITEM:
				qb.setTables("printer");
				qb.setProjectionMap(sPrinterProjectMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case PRINTERS_IN_SERVER:
				qb.setTables("printer");
				qb.setProjectionMap(sPrinterProjectMap);
				qb.appendWhere("printserver=" + uri.getPathSegments().get(2));
				break;
			case FAVORITE_PRINTERS:
				// Although the join is outer, the serverenabled = 1 condition drops printers with
				// no matching server, since NULL = 1 is not true.
				qb.setTables("printer LEFT OUTER JOIN print_servers ON "+DatabaseHelper.PrinterColumns.getQualifiedColumn("printserver")+" = "+DatabaseHelper.PrintServerColumns.getQualifiedColumn("_id"));
				qb.setProjectionMap(sFavoritePrinterProjectMap);
				// Favorites are stored as 1 in the facorite column.
				qb.appendWhere(DatabaseHelper.PrinterColumns.getQualifiedColumn("facorite") + " = 1 "  
			    		+" AND "+DatabaseHelper.PrintServerColumns.getQualifiedColumn("serverenabled") + " = 1 ");
				break;
			case ALL_PRINTERS:
				qb.setTables("printer LEFT JOIN print_servers ON "+DatabaseHelper.PrinterColumns.getQualifiedColumn("printserver")+" = "+DatabaseHelper.PrintServerColumns.getQualifiedColumn("_id"));
				qb.setProjectionMap(sFavoritePrinterProjectMap);
				qb.appendWhere(DatabaseHelper.PrintServerColumns.getQualifiedColumn("serverenabled") + " = 1 ");
				break;
			case RECENTLY_USED_PRINTERS:
				// Joining jobs yields one row per job; setDistinct collapses them to one row per
				// printer as long as no job column is projected.
				qb.setTables("printer" +
						" LEFT JOIN jobs ON "+DatabaseHelper.PrinterColumns.getQualifiedColumn("_id")+" = "+ DatabaseHelper.JobsColumns.getQualifiedColumn("printer_id") +
			    		" LEFT JOIN print_servers ON "+DatabaseHelper.PrinterColumns.getQualifiedColumn("printserver")+" = "+DatabaseHelper.PrintServerColumns.getQualifiedColumn("_id"));
				qb.setProjectionMap(sPrinterProjectMap);
				qb.setDistinct(true);
				qb.appendWhere(DatabaseHelper.PrintServerColumns.getQualifiedColumn("serverenabled") + " = 1 ");
				// Overrides any caller sort order. Printers with no jobs have a NULL
				// job_submitted_time and sort after all printers with jobs under DESC. A null or
				// empty displayname falls back to name, e.g. displayname '' and name 'Lab' sort as
				// 'Lab'.
				orderBy = "job_submitted_time DESC, "+"COALESCE (NULLIF (displayname,'"+"'),name) COLLATE NOCASE ASC";
				break;
			case RECENTLY_USED_PRINTERS_FROM_SERVER:
				// No print_servers join here, so this listing is not limited to enabled servers.
				qb.setTables("printer" +
						" LEFT JOIN jobs ON "+DatabaseHelper.PrinterColumns.getQualifiedColumn("_id")+" = "+ DatabaseHelper.JobsColumns.getQualifiedColumn("printer_id"));
				qb.setProjectionMap(sPrinterProjectMap);
				qb.setDistinct(true);
				qb.appendWhere("printserver=" + uri.getPathSegments().get(2));
				orderBy = "job_submitted_time DESC, "+"COALESCE (NULLIF (displayname,'"+"'),name) COLLATE NOCASE ASC";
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
		
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		/**
		 * Get a writable database
		 */
		db = dbHelper.getWritableDatabase();

		int updatedRows = 0;
		
		/**
		 * Match the URI
		 * if it matched PRINTERS url which is for all printers
		 * or PRINTERS_IN_SERVER url which is for the printers of a server
		 */
		switch (sUriMatcher.match(uri)) {
			
			case PRINTERS:
				/**
				 * Table name for update
				 * values argument is a set of column values to update; it may be an empty list
				 * selection-type  and values to decide which row(s) to update
				 */
				updatedRows = db.update("printer", values, selection, selectionArgs);
				break;
				
			case PRINTERS_IN_SERVER:
				/**
				 * These are the printers of a server
				 * Store the last path segment in the uri as print server id
				 */
				String printServerId = uri.getPathSegments().get(2);

				/**
				 * Table name for update
				 * values argument is a set of column values to update; it may be an empty list
				 * selection-type  and values to decide which row(s) to update
				 */
				updatedRows = db.update("printer", values, "printserver=" +printServerId + (!TextUtils.isEmpty(selection) ? " AND ("
		                + selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		//notify the changed, favorite and all printers URIs about change
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(FAVORITE_PRINTERS_URI, null);
        getContext().getContentResolver().notifyChange(ALL_PRINTERS_URI, null);
		return updatedRows;
	}

	/**
	 * Each match code maps to its own MIME type; unknown URIs throw just as in the other methods.
	 */
	@Override
	public String getType(Uri uri) {
		/**
		 * Match the URI
		 * if it matched PRINTERS url which is for all printers
		 * return the MIME type for a directory of printers
		 * 
		 * if it matched PRINTER_ITEM url which is for a particular printer
		 * return the MIME type for a particular printer
		 */
		switch (sUriMatcher.match(uri)) {
			case PRINTERS:
				return PRINTERS_TYPE;
				
			case PRINTER_ITEM:
				return PRINTER_ITEM_TYPE;
				
			case PRINTERS_IN_SERVER:
				return PRINTERS_IN_SERVER_TYPE;
				
			case FAVORITE_PRINTERS:
				return FAVORITE_PRINTERS_TYPE;
				
			case ALL_PRINTERS:
				return ALL_PRINTERS_TYPE;
			
			case RECENTLY_USED_PRINTERS:
				return RECENTLY_USED_PRINTERS_TYPE;
				
			case RECENTLY_USED_PRINTERS_FROM_SERVER:
				return RECENTLY_USED_PRINTERS_FROM_SERVER_TYPE;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	/**
	 * All rows go in one transaction: either every row is inserted or none is. The writable
	 * database is opened before the uri is checked.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Get the database
		db = dbHelper.getWritableDatabase();

		/*
		 * Validate the requested uri
		 */
		if (sUriMatcher.match(uri) != PRINTERS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		int count = 0;
		
		// Begin transaction
		db.beginTransaction();
		try {
			// Column order here must match the bind indexes 1 to 16 below.
			SQLiteStatement insert = db.compileStatement("insert into printer" 
						+ "(name,"
						+ "account_id,"
						+ "ippServer,"
						+ "secure,"
						+ "description,"
						+ "location,"
						+ "ippUrl,"
						+ "httpUrl,"
						+ "email,"
						+ "ippPrintername,"
						+ "submissionMechanism,"
						+ "facorite,"
						+ "emailenabled,"
						+ "displayname,"
						+ "printserver,"
						+ "walkupEnabled)"
						+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			for (ContentValues value : values) {
				/**
				 * Bind the contents of 'value' to the compiled
				 * 'insert' statement and execute it
				 */
				DatabaseUtils.bindObjectToProgram(insert, 1, value.getAsString("name"));
				DatabaseUtils.bindObjectToProgram(insert, 2, value.getAsString("account_id"));
				DatabaseUtils.bindObjectToProgram(insert, 3, value.getAsString("ippServer"));
				DatabaseUtils.bindObjectToProgram(insert, 4, value.getAsString("secure"));
				DatabaseUtils.bindObjectToProgram(insert, 5, value.getAsString("description"));
				DatabaseUtils.bindObjectToProgram(insert, 6, value.getAsString("location"));
				DatabaseUtils.bindObjectToProgram(insert, 7, value.getAsString("ippUrl"));
				DatabaseUtils.bindObjectToProgram(insert, 8, value.getAsString("httpUrl"));
				DatabaseUtils.bindObjectToProgram(insert, 9, value.getAsString("email"));
				DatabaseUtils.bindObjectToProgram(insert, 10, value.getAsString("ippPrintername"));
				DatabaseUtils.bindObjectToProgram(insert, 11, value.getAsString("submissionMechanism"));
				DatabaseUtils.bindObjectToProgram(insert, 12, value.getAsString("facorite"));
				DatabaseUtils.bindObjectToProgram(insert, 13, value.getAsString("emailenabled"));
				DatabaseUtils.bindObjectToProgram(insert, 14, value.getAsString("displayname"));
				DatabaseUtils.bindObjectToProgram(insert, 15, value.getAsString("printserver"));
				DatabaseUtils.bindObjectToProgram(insert, 16, value.getAsString("walkupEnabled"));
				// The same compiled statement is reused; each bind overwrites the previous row's
				// values.
				insert.execute();
			}
			insert.close();
			db.setTransactionSuccessful();
			// Set only after the commit is marked, so a failure never reports a count; an empty
			// array commits nothing and returns 0.
			count = values.length;
		} finally {
			db.endTransaction();
		}
		// Notify observers about the change
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(FAVORITE_PRINTERS_URI, null);
		getContext().getContentResolver().notifyChange(ALL_PRINTERS_URI, null);
		return count;
	}
}
