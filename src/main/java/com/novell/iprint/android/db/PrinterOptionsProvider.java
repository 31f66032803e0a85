package com.novell.iprint.android.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores per-printer options in printer_options; it notifies only the uri that was changed, not
 * the printer views.
 */
public class PrinterOptionsProvider extends ContentProvider {
	
	private static final String PRINTER_OPTIONS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.printer_options";
	private static final String PRINTER_OPTION_ITEM_TYPE = "vnd.android.cursor.item/vnd.novell.iprint.printer_option";

	/**
	 * This authority is used for writing to or querying from this provider.
	 * Note: This is unique to the application. This should match what appears
	 * in the AndroidManifest.xml file.
	 */
	private static final String AUTHORITY = "com.novell.iprint.android.db.printeroptionsprovider";
	
	private static final int PRINTER_OPTIONS = 1;
	private static final int PRINTER_OPTION_ITEM = 2;
	
	/**
	 * The content:// style URL for all printer options
	 */
	public static final Uri PRINTER_OPTIONS_URI = Uri.parse("content://"+AUTHORITY+"/printer_options");
	
	private DatabaseHelper dbHelper;
	
	private SQLiteDatabase db;
	
	private static final UriMatcher sUriMatcher;
	
	private static final Map<String,String> sPrinterOptionsProjectMap;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "printer_options", PRINTER_OPTIONS);
		sUriMatcher.addURI(AUTHORITY, "printer_options/#", PRINTER_OPTION_ITEM);
		
		sPrinterOptionsProjectMap = createPrinterOptionsProjectionMap();
	}
	
	@Override
	public boolean onCreate() {
		dbHelper= new DatabaseHelper(getContext().getApplicationContext());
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
	 * Only these seven columns can be requested; no _id is exposed.
	 */
	private static Map<String,String> createPrinterOptionsProjectionMap() {
		
		Map<String,String> optionsProjectionMap = new HashMap<String,String>();
		
		optionsProjectionMap.put("printer_id", "printer_id");
		optionsProjectionMap.put("account_id", "account_id");
		optionsProjectionMap.put("color", "color");
		optionsProjectionMap.put("duplex", "duplex");
		optionsProjectionMap.put("orientation", "orientation");
		optionsProjectionMap.put("copies", "copies");
		optionsProjectionMap.put("pageSize", "pageSize");
		
		return optionsProjectionMap;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		/*
		 * Validate the requested uri
		 */
		if (sUriMatcher.match(uri) != PRINTER_OPTIONS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The returned uri ends in the row's printer_id, e.g. .../printer_options/4, as delete and
		// query read the id in printer_options/#.
		Uri insertedPrinterUri = PRINTER_OPTIONS_URI;
		//get writable database
		db=dbHelper.getWritableDatabase();
		
		//insert a row in printer_options table
		long rowId = db.insert("printer_options", null, values);

		//if the insert was successful
        if (rowId > 0) {
        	//get the uri of the inserted row
        	insertedPrinterUri = ContentUris.withAppendedId(insertedPrinterUri, values.getAsLong("printer_id"));
        	//Notify the content resolver about the change in content
        	getContext().getContentResolver().notifyChange(uri, null);
        	return insertedPrinterUri;
        }
        
        //if insert was not successful throw an exception
        throw new SQLException("Failed to insert row into " + uri);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		db = dbHelper.getWritableDatabase();
		
		int deletedRows = 0;
		
		switch (sUriMatcher.match(uri)) {
		
			case PRINTER_OPTIONS:
				// With a null or empty selection, every row in printer_options is deleted.
				deletedRows = db.delete("printer_options", TextUtils.isEmpty(selection) ? "" : selection, selectionArgs);
				break;
			
			case PRINTER_OPTION_ITEM:
				String printerId = uri.getPathSegments().get(1);
		         // The caller's selection is parenthesized so an OR in it cannot reach beyond this
		         // printer_id.
		         deletedRows = db.delete("printer_options", "printer_id=" + printerId
		                    + (!TextUtils.isEmpty(selection) ? " AND ("
		                    + selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);		
		}
		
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
			orderBy = null;
		} else {
			orderBy = sortOrder;
		}
		
		switch (sUriMatcher.match(uri)) {
			case PRINTER_OPTIONS:
				qb.setTables("printer_options");
				qb.setProjectionMap(sPrinterOptionsProjectMap);
			break;
			case PRINTER_OPTION_ITEM:
				qb.setTables("printer_options");
				qb.setProjectionMap(sPrinterOptionsProjectMap);
				selection = DatabaseUtils.concatenateWhere(selection, "printer_id=?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});
			break;
		}
		
		//get a writable database
		db = dbHelper.getWritableDatabase();
		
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
		
		db = dbHelper.getWritableDatabase();
		
		int updatedRows = 0;
		
		// Only the collection uri can be updated; printer_options/# throws here.
		switch (sUriMatcher.match(uri)) {
			case PRINTER_OPTIONS:
				updatedRows = db.update("printer_options", values, selection, selectionArgs);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return updatedRows;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case PRINTER_OPTIONS:
				return PRINTER_OPTIONS_TYPE;
				
			case PRINTER_OPTION_ITEM:
				return PRINTER_OPTION_ITEM_TYPE;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
}
