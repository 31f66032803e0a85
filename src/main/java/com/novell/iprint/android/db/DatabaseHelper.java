/*
 * Defines the SQLite schema for printers, printer options, print servers, users and print jobs,
 * and provides static helpers that read and write those tables through content provider URIs
 * rather than through this helper's own database handle. onCreate builds the base tables and then
 * applies each later version step in order; onUpgrade reaches the same schema by falling through
 * the steps that follow the stored version. Most writers query by a natural key (printer name plus
 * server id, server address, server id for users, row id for jobs) and then update the match or
 * insert a new row. updateCachedPrinterItems stores the server first, then deletes cached printers
 * the server no longer reports, along with their jobs, and inserts or updates the rest in batches.
 * Server removal clears the server's users, its printers' jobs, its printers and then the server
 * row itself.
 */
package com.novell.iprint.android.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.model.PrinterModel;
import com.novell.iprint.android.service.model.ServerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a SQLite database for storing printer data. Allows access to stored
 * data through the content providers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	protected static String mCryptoSeed;
	private static final String LOG_TAG = DatabaseHelper.class.getName();
	private static final String DB_NAME = "iprint.db";
	/* DO NOT MODIFY THE FOLLOWING */
	private static final int DB_VERSION = 10;
	
	/* INITIAL_RELEASE 7 */
	private static final int DB_VERSION_INITIAL_RELEASE = 7;
	/* DO NOT MODIFY THE ABOVE*/
	
	static final String USERS_TABLE = "users";
	static final String PRINT_SERVERS_TABLE = "print_servers";
	static final String PRINTER_TABLE = "printer";
	static final String PRINTER_OPTIONS_TABLE = "printer_options";
	private static final String PRINTERS = "printers";
	static final String JOBS_TABLE = "jobs";
	private static final String GLOBALPRINTINGOPTIONS = "globalPrintingOptions";
	private static final String PRINTERNAME = "printerName";

	/**
	 * Database columns names of the Print jobs table.
	 */
	public static class JobsColumns implements BaseColumns {

		/**
		 * Job column names; the jobs table is created in the version-9 step, so none of these
		 * columns exist in databases older than that.
		 */
		public static final String JOBNAME = "jobname";
		public static final String JOB_ID_IN_SERVER = "serverjob_id";
		public static final String PRINT_FILE_SIZE = "print_file_size";
		public static final String PRINTER_ID = "printer_id";
		public static final String JOB_MIME_TYPE = "job_mime_type";
		/**
		 * Stored in an INTEGER column, so the value written is whatever numeric time
		 * PrintJob.getJobSubmittedTime returns.
		 */
		public static final String JOB_SUBMITTED_TIME = "job_submitted_time";
		public static final String JOB_STATE = "job_state";
		public static final String JOB_STATE_MESSAGE = "job_state_message";
		/**
		 * Stored as 1 or 0; both job writers convert the boolean from isAndroidNativePrintJob.
		 */
		public static final String ANDROID_NATIVE_PRINTJOB = "android_native_print_job";
		
		/**
		 * Prefixes the table name, e.g. getQualifiedColumn(JOBNAME) gives "jobs.jobname", for SQL
		 * where a name such as _id or printer_id appears in more than one table.
		 */
		public static String getQualifiedColumn(String field) {
			return JOBS_TABLE + "." + field;
		}
	}

	/**
	 * Database columns names of the PrintServer table.
	 */
	public static class PrintServerColumns implements BaseColumns {

		public static final String SERVER = "server";
		/**
		 * The server-level defaults share column names (color, duplex, orientation, pageSize) with
		 * the printer options table, so unqualified use is only unambiguous within a single table.
		 */
		public static final String DEFAULT_COLOR = "color";
		public static final String DEFAULT_DUPLEX = "duplex";
		public static final String DEFAULT_ORIENTATION = "orientation";
		public static final String DEFAULT_PAGE_SIZE = "pageSize";
		/**
		 * BaseColumns._ID is "_id", so this evaluates to "_id ASC".
		 */
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
		public static final String SERVER_ENABLED = "serverenabled";
		/**
		 * Added by the version-10 step as TEXT with no default, so rows that existed before that
		 * step hold NULL here.
		 */
		public static final String PROXY_ADDRESS = "proxyAddress";
		/**
		 * Added in the version-9 step with DEFAULT 0; rows holding 1 are the ones the two MDM
		 * server selectors match.
		 */
		public static final String MDM_CONFIGURED_SERVER = "mdmConfiguredServer";

		public static String getQualifiedColumn(String field) {
			return PRINT_SERVERS_TABLE + "." + field;
		}
	}

	/**
	 * Database columns names of the PrinterOptionsColums table.
	 */
	public static class PrinterOptionsColumns implements BaseColumns {

		/**
		 * Matches the printer's id; insertOrUpdatePrinterOptionsItem uses this column, not _id, as
		 * its lookup key.
		 */
		public static final String PRINTER_ID = "printer_id";
		/**
		 * Every writer in this class stores an empty string here.
		 */
		public static final String ACCOUNT_ID = "account_id";
		public static final String COLOR = "color";
		public static final String DUPLEX = "duplex";
		public static final String ORIENTATION = "orientation";
		public static final String COPIES = "copies";
		public static final String PAGE_SIZE = "pageSize";
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
	}

	/**
	 * Database columns names of the users table.
	 */
	public static class UserColumns implements BaseColumns {

		public static final String USER = "user";
		/**
		 * Holds a print_servers _id; insertOrUpdateUsers uses it as its lookup key and
		 * removeServer deletes the users for a server by it.
		 */
		public static final String SERVERID = "serverid";
		/**
		 * Written as returned by IPrintAccount.getPassword, with no transformation in this class.
		 */
		public static final String PASSWORD = "password";

		public static String getQualifiedColumn(String field) {
			return USERS_TABLE + "." + field;
		}
	}

	/**
	 * Database columns names of the PrintersColums table.
	 */
	public static class PrinterColumns implements BaseColumns {

		public static final String NAME = "name";
		/**
		 * Every printer writer in this class stores an empty string here.
		 */
		public static final String ACCOUNT_ID = "account_id";
		public static final String SERVERIP = "ippServer";
		public static final String DESCRIPTION = "description";
		public static final String LOCATION = "location";
		public static final String IPP_URL = "ippUrl";
		public static final String HTTP_URL = "httpUrl";
		public static final String EMAIL = "email";
		public static final String IPPPRINTER = "ippPrintername";
		/**
		 * The string value is the actual column name in existing databases; changing it would make
		 * queries and writes name a column those tables do not have.
		 */
		public static final String FAVORITE = "facorite";
		public static final String ISSECURE = "secure";
		public static final String EMAILENABLED = "emailenabled";
		public static final String DEFAULTSUB_MECHANISM = "submissionMechanism";
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
		/**
		 * Added by the version-7 upgrade with DEFAULT '', and written as "" whenever a new printer
		 * has no display name, so the equals comparison in
		 * buildInsertOrUpdatePrinterItemInfoOperation gets a non-null stored value.
		 */
		public static final String DISPLAYNAME = "displayname";
		/**
		 * Holds the print_servers _id of the printer's server; lookups combine it with NAME to
		 * identify a printer.
		 */
		public static final String PRINTSERVER = "printserver";
		/**
		 * Added in the version-9 step with DEFAULT 0, so older rows parse as not enabled.
		 */
		public static final String WALKUPENABLED = "walkupEnabled";

		public static String getQualifiedColumn(String field) {
			return PRINTER_TABLE + "." + field;
		}
	}

	/**
	 * No cursor factory is given, so the default is used; SQLiteOpenHelper runs onCreate or
	 * onUpgrade only when a database is first opened, comparing the file's stored version with
	 * DB_VERSION.
	 */
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Creates the two tables introduced at version 8; plain CREATE TABLE without IF NOT EXISTS
	 * fails if a table is already present, so this must run exactly once per database, either from
	 * onCreate or from the version-7 upgrade branch. A null db does nothing.
	 */
	private void add_DBVERSION_8_Tables(SQLiteDatabase db){
		
		if(null != db ){
			IPrintLogger.debug(LOG_TAG, "Creating table " + PRINT_SERVERS_TABLE);
			// Creates the data table. This should happen only if the table doesn't already exist.
			db.execSQL("CREATE TABLE " + PRINT_SERVERS_TABLE + "("
					+ PrintServerColumns._ID + " INTEGER PRIMARY KEY UNIQUE, " 
					+ PrintServerColumns.SERVER + " TEXT, " 
					+ PrintServerColumns.SERVER_ENABLED + " INTEGER, " 
					+ PrintServerColumns.DEFAULT_COLOR + " INTEGER, " 
					+ PrintServerColumns.DEFAULT_DUPLEX + " INTEGER, "
					+ PrintServerColumns.DEFAULT_ORIENTATION + " TEXT, " 
					+ PrintServerColumns.DEFAULT_PAGE_SIZE + " TEXT" + ")");

			IPrintLogger.debug(LOG_TAG, "Creating table " + USERS_TABLE);
			// Creates the data table. This should happen only if the table doesn't already exist.
			db.execSQL("CREATE TABLE " + USERS_TABLE + "("
					+ UserColumns._ID + " INTEGER PRIMARY KEY UNIQUE, " 
					+ UserColumns.USER + " TEXT, " 
					+ UserColumns.SERVERID + " INTEGER, " 
					+ UserColumns.PASSWORD + " TEXT" + ")");

		}
	}

	/**
	 * Needs print_servers and printer to exist already, because it alters both before creating the
	 * jobs table; callers therefore run it after the version-8 step.
	 */
	private void add_modify_DBVERSION_9_table(SQLiteDatabase db) {

		IPrintLogger.debug(LOG_TAG, "Creating table " + JOBS_TABLE);
		if(null != db){
			// Alter print server and printer table
			db.execSQL("ALTER TABLE " + PRINT_SERVERS_TABLE + " ADD COLUMN " 
					+ PrintServerColumns.MDM_CONFIGURED_SERVER + " INTEGER DEFAULT 0 ");
			
			db.execSQL("ALTER TABLE " + PRINTER_TABLE + " ADD COLUMN " 
					+ PrinterColumns.WALKUPENABLED+ " INTEGER DEFAULT 0 ");			
			
			// PRINTER_ID here holds a printer _id; removePrintJobsByPrinterIds and the cleanup in
			// updateCachedPrinterItems delete jobs by it.
			db.execSQL("CREATE TABLE " + JOBS_TABLE + "(" 
					+ JobsColumns._ID + " INTEGER PRIMARY KEY UNIQUE, " 
					+ JobsColumns.JOB_ID_IN_SERVER + " INTEGER, " 
					+ JobsColumns.JOBNAME + " TEXT, " 
					+ JobsColumns.JOB_SUBMITTED_TIME + " INTEGER, "
					+ JobsColumns.JOB_MIME_TYPE + " TEXT, " 
					+ JobsColumns.PRINTER_ID + " INTEGER, " 
					+ JobsColumns.PRINT_FILE_SIZE + " INTEGER, " 
					+ JobsColumns.JOB_STATE + " INTEGER, " 
					+ JobsColumns.JOB_STATE_MESSAGE + " TEXT, " 
					+ JobsColumns.ANDROID_NATIVE_PRINTJOB + " INTEGER" 
					+ ")");
		}
	}
	
	private void add_modify_DBVERSION_10_table(SQLiteDatabase db){
		IPrintLogger.debug(LOG_TAG, "Altering table " + PRINT_SERVERS_TABLE);
		if(null != db){
			// Existing rows get NULL for the new column, which insertOrUpdateIPrintServers handles
			// by comparing with TextUtils.equals.
			db.execSQL("ALTER TABLE " + PRINT_SERVERS_TABLE + " ADD COLUMN " 
					+ PrintServerColumns.PROXY_ADDRESS + " TEXT ");
		}
	}
	
	/**
	 * The printer table built here already includes displayname and printserver, which the
	 * version-7 upgrade path adds with ALTER, so both paths produce the same columns.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		IPrintLogger.debug(LOG_TAG, "Creating table " + PRINTER_TABLE);
		// Creates the data table. This should happen only if the table doesn't already exist.
		db.execSQL("CREATE TABLE " + PRINTER_TABLE + "(" 
		+ PrinterColumns._ID + " INTEGER PRIMARY KEY UNIQUE, " 
		+ PrinterColumns.NAME + " TEXT, " 
		+ PrinterColumns.ACCOUNT_ID + " TEXT, " 
		+ PrinterColumns.SERVERIP + " TEXT, " 
		+ PrinterColumns.ISSECURE + " INTEGER, " 
		+ PrinterColumns.DESCRIPTION + " TEXT, " 
		+ PrinterColumns.LOCATION + " TEXT, " 
		+ PrinterColumns.IPP_URL + " TEXT, " 
		+ PrinterColumns.HTTP_URL + " TEXT, " 
		+ PrinterColumns.EMAIL + " TEXT, "
		+ PrinterColumns.IPPPRINTER + " TEXT, " 
		+ PrinterColumns.DEFAULTSUB_MECHANISM + " INTEGER, " 
		+ PrinterColumns.FAVORITE + " INTEGER, "
		+ PrinterColumns.EMAILENABLED + " INTEGER, "
		+ PrinterColumns.DISPLAYNAME + " TEXT, " 
		+ PrinterColumns.PRINTSERVER + " INTEGER" + ")");

		IPrintLogger.debug(LOG_TAG, "Creating table " + PRINTER_OPTIONS_TABLE);
		// Creates the data table. This should happen only if the table doesn't already exist.
		db.execSQL("CREATE TABLE " + PRINTER_OPTIONS_TABLE + "(" 
		+ PrinterOptionsColumns._ID + " INTEGER PRIMARY KEY UNIQUE, " 
		+ PrinterOptionsColumns.PRINTER_ID + " INTEGER, " 
		+ PrinterOptionsColumns.ACCOUNT_ID + " TEXT, " 
		+ PrinterOptionsColumns.COLOR + " INTEGER, " 
		+ PrinterOptionsColumns.DUPLEX + " INTEGER, "
		+ PrinterOptionsColumns.ORIENTATION + " TEXT, " 
		+ PrinterOptionsColumns.COPIES + " INTEGER, " 
		+ PrinterOptionsColumns.PAGE_SIZE + " TEXT" + ")");
		
		// Order matters: step 9 alters print_servers, which step 8 creates, and step 10 alters it
		// again, so a fresh install ends with the same schema as a fully upgraded one.
		add_DBVERSION_8_Tables(db);
		add_modify_DBVERSION_9_table(db);
		add_modify_DBVERSION_10_table(db);
	}

	/**
	 * Switches on the stored version and falls through to every later step; for example oldVersion
	 * 8 runs step 9 then step 10, while 7 alters the printer table and runs steps 8, 9 and 10. Any
	 * other stored version drops all five tables and rebuilds them, losing stored data. newVersion
	 * is not consulted, so each step list assumes the target is version 10.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		IPrintLogger.debug(LOG_TAG, "onUpgrade database called");
		/* INITIAL_RELEASE 7 */
		switch (oldVersion) {
		case DB_VERSION_INITIAL_RELEASE:
			IPrintLogger.debug(LOG_TAG, "Altering printer table");
			// Version-7 printer rows lacked these columns; existing rows get an empty display
			// name, while printserver gets NULL, so those rows match no "printserver = ?" lookup
			// until rewritten.
			db.execSQL("ALTER TABLE " + PRINTER_TABLE + " ADD COLUMN "
					+ PrinterColumns.DISPLAYNAME + " TEXT DEFAULT ''");
			db.execSQL(" ALTER TABLE " + PRINTER_TABLE + " ADD COLUMN "
					+ PrinterColumns.PRINTSERVER + " INTEGER ");
			add_DBVERSION_8_Tables(db);
			/* Intentional Fall Through */
		case 8:
			add_modify_DBVERSION_9_table(db);
			/* Intentional Fall Through */
		case 9:
			add_modify_DBVERSION_10_table(db);
			// Ends the chain here so the drop-and-recreate branch below is not reached by
			// fall-through.
			break;/* Final stage upgrade */
		default:
			// IF EXISTS lets the drops succeed on an unexpected old schema that lacks some of
			// these tables.
			db.execSQL("DROP TABLE IF EXISTS " + PRINTER_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PRINTER_OPTIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PRINT_SERVERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + JOBS_TABLE);
			onCreate(db);
			break;
		}
	}

	/**
	 * Looks up an options row by printer_id; when one exists, it updates every row with that
	 * printer_id and returns the printer_id read back, and otherwise inserts and returns the new
	 * row id from the returned URI, or -1 if the insert yields no URI. Provider exceptions are not
	 * caught here; only the cursor is closed.
	 */
	public static Long insertOrUpdatePrinterOptionsItem(Context context, PrinterOptions printerOptions) {
		IPrintLogger.debug(LOG_TAG, "insertOrUpdatePrinterOptionsItem called");
		ContentValues values = new ContentValues();
		values.put(PrinterOptionsColumns.PRINTER_ID, printerOptions.getPrinterId());
		values.put(PrinterOptionsColumns.ACCOUNT_ID, "");
		values.put(PrinterOptionsColumns.COLOR, printerOptions.isColor() ? 1 : 0);
		values.put(PrinterOptionsColumns.DUPLEX, printerOptions.isDuplex() ? 1 : 0);
		values.put(PrinterOptionsColumns.ORIENTATION, printerOptions.getOrientation());
		values.put(PrinterOptionsColumns.COPIES, printerOptions.getCopies());
		values.put(PrinterOptionsColumns.PAGE_SIZE, printerOptions.getPageSize());

		Cursor cursor = null;
		long id = -1;
		try {
			cursor = context.getContentResolver().query(
					PrinterOptionsProvider.PRINTER_OPTIONS_URI, null,
					PrinterOptionsColumns.PRINTER_ID + " = " + printerOptions.getPrinterId(), null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// On this path the returned value is the stored printer_id, not the options row's
				// _id.
				id = cursor.getLong(cursor.getColumnIndexOrThrow(PrinterOptionsColumns.PRINTER_ID));
				context.getContentResolver().update(PrinterOptionsProvider.PRINTER_OPTIONS_URI, values,
						PrinterOptionsColumns.PRINTER_ID + " = " + id, null);
			} else {
				Uri uri = context.getContentResolver().insert(PrinterOptionsProvider.PRINTER_OPTIONS_URI, values);
				if (uri != null) {
					id = ContentUris.parseId(uri);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return id;
	}

	/**
	 * Identifies a printer by name plus server id. When a row exists, its stored favorite value
	 * replaces the one from printerItem, so refreshing printer details keeps the user's favorite
	 * choice; a new row takes the item's own flag. Exceptions are logged and swallowed, so callers
	 * get no signal of failure.
	 */
	public static void insertOrUpdatePrinterItem(Context context, PrinterItem printerItem) {
		IPrintLogger.debug(LOG_TAG, "insertOrUpdatePrinterItem called");
		ContentValues values = new ContentValues();
		values.put(PrinterColumns.NAME, printerItem.getName());
		values.put(PrinterColumns.ACCOUNT_ID, "");
		values.put(PrinterColumns.SERVERIP, printerItem.getIppServer());
		values.put(PrinterColumns.DESCRIPTION, printerItem.getDescription());
		values.put(PrinterColumns.LOCATION, printerItem.getLocation());
		values.put(PrinterColumns.IPP_URL, printerItem.getIppUrl());
		values.put(PrinterColumns.HTTP_URL, printerItem.getHttpUrl());
		values.put(PrinterColumns.EMAIL, printerItem.geteMail());
		values.put(PrinterColumns.IPPPRINTER, printerItem.getIppPrinter());
		values.put(PrinterColumns.DEFAULTSUB_MECHANISM, printerItem.getDefaultSubmissionMechanism());
		values.put(PrinterColumns.FAVORITE, printerItem.isFavorite() ? 1 : 0);
		values.put(PrinterColumns.ISSECURE, printerItem.IsSecure() ? 1 : 0);
		values.put(PrinterColumns.EMAILENABLED, printerItem.isEmailEnabled() ? 1 : 0);
		values.put(PrinterColumns.DISPLAYNAME, printerItem.getDisplayName());
		values.put(PrinterColumns.PRINTSERVER, printerItem.getServerId());
		values.put(PrinterColumns.WALKUPENABLED, printerItem.isWalkupEnabled() ? 1 : 0);

		Cursor cursor = null;
		try {

			cursor = context.getContentResolver().query(
					PrinterItemProvider.PRINTERS_URI, null,
					PrinterColumns.NAME + " =? AND " + PrinterColumns.PRINTSERVER + "=?",
					new String[]{printerItem.getName(), Integer.toString(printerItem.getServerId())}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				Long id = cursor.getLong(cursor.getColumnIndexOrThrow(PrinterColumns._ID));
				int favorite = cursor.getInt(cursor.getColumnIndexOrThrow(PrinterColumns.FAVORITE));
				// Overwrites the FAVORITE value put earlier, keeping what is stored.
				values.put(PrinterColumns.FAVORITE, favorite);
				IPrintLogger.debug(LOG_TAG, "insertOrUpdatePrinterItem - Updating printer item = " + printerItem.getName());
				context.getContentResolver().update(PrinterItemProvider.PRINTERS_URI, values, PrinterColumns._ID + " = " + id, null);
			} else {
				values.put(PrinterColumns.FAVORITE, printerItem.isFavorite() ? 1 : 0);
				IPrintLogger.debug(LOG_TAG, "insertOrUpdatePrinterItem - Inserting printer item = " + printerItem.getName());
				Uri uri = context.getContentResolver().insert(PrinterItemProvider.PRINTERS_URI, values);
				if (uri != null) {
					ContentUris.parseId(uri);
				}
			}
		} catch (Exception e) {
			IPrintLogger.error(LOG_TAG, "insertorupdatePrinterItem - Caught exception", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Same name-plus-server lookup as insertOrUpdatePrinterItem, but it never inserts and it
	 * writes the item's own favorite flag, so this is the path that changes favorite. Returns the
	 * updated row's _id, or -1 when no row matches or an exception is caught.
	 */
	public static Long updatePrinterItem(Context context, PrinterItem printerItem) {
		IPrintLogger.debug(LOG_TAG, "updatePrinterItem called for printer = " + printerItem.getName());
		ContentValues values = new ContentValues();
		values.put(PrinterColumns.NAME, printerItem.getName());
		values.put(PrinterColumns.ACCOUNT_ID, "");
		values.put(PrinterColumns.SERVERIP, printerItem.getIppServer());
		values.put(PrinterColumns.DESCRIPTION, printerItem.getDescription());
		values.put(PrinterColumns.LOCATION, printerItem.getLocation());
		values.put(PrinterColumns.IPP_URL, printerItem.getIppUrl());
		values.put(PrinterColumns.HTTP_URL, printerItem.getHttpUrl());
		values.put(PrinterColumns.EMAIL, printerItem.geteMail());
		values.put(PrinterColumns.IPPPRINTER, printerItem.getIppPrinter());
		values.put(PrinterColumns.DEFAULTSUB_MECHANISM, printerItem.getDefaultSubmissionMechanism());
		values.put(PrinterColumns.FAVORITE, printerItem.isFavorite() ? 1 : 0);
		values.put(PrinterColumns.ISSECURE, printerItem.IsSecure() ? 1 : 0);
		values.put(PrinterColumns.EMAILENABLED, printerItem.isEmailEnabled() ? 1 : 0);
		values.put(PrinterColumns.DISPLAYNAME, printerItem.getDisplayName());
		values.put(PrinterColumns.PRINTSERVER, printerItem.getServerId());
		values.put(PrinterColumns.WALKUPENABLED, printerItem.isWalkupEnabled() ? 1 : 0);

		Cursor cursor = null;
		long id = -1;
		try {
			cursor = context.getContentResolver().query(
					PrinterItemProvider.PRINTERS_URI, null,
					PrinterColumns.NAME + " =? AND " + PrinterColumns.PRINTSERVER + "=?", new String[]{printerItem.getName(), Integer.toString(printerItem.getServerId())}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getLong(cursor.getColumnIndexOrThrow(PrinterColumns._ID));
				context.getContentResolver().update(PrinterItemProvider.PRINTERS_URI, values, PrinterColumns._ID + " = " + id, null);
			}

		} catch (Exception e) {
			IPrintLogger.error(LOG_TAG, "updatePrinterItem - Caught Exception", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return id;
	}

	/**
	 * Returns -1 when the context or its resolver is null or when PrinterOptions.getPrinterOptions
	 * yields null; otherwise it returns the number of rows the delete reports, so despite the
	 * variable name the result is a count, not an id.
	 */
	public static long removePrinterOptionsItem(Context context, PrinterItem printerItem) {
		IPrintLogger.debug(LOG_TAG, "removePrinterOptionsItem called");
		long id = -1;

		// removing printer options
		if (context == null || context.getContentResolver() == null) {
			IPrintLogger.warn(LOG_TAG, "Null context or contentresolver");
			return id;
		}
		PrinterOptions printerOptions = PrinterOptions.getPrinterOptions(
				context, printerItem.getPrinterId());
		if (printerOptions != null) {
			Uri uri = ContentUris.withAppendedId(
					PrinterOptionsProvider.PRINTER_OPTIONS_URI,
					printerOptions.getPrinterId());
			id = context.getContentResolver().delete(uri, null, null);
		}
		return id;
	}
	/**
	 * Deletes in dependency order: the server's users, the jobs of its printers, its printers,
	 * then the server row. The printer list must be read before the printers are deleted, since it
	 * is the only source of the ids used to find their jobs.
	 */
	public static void removeServer(Context context, PrintServer printserver) {

		if(context == null || printserver == null){
			IPrintLogger.debug(LOG_TAG, "removeServer() - Null context or server");
			return;
		}
		ContentResolver contentResolver = context.getContentResolver();
		if(contentResolver == null){
			IPrintLogger.debug(LOG_TAG, "removeServer() - Null ContentResolver");
			return;
		}
		IPrintLogger.debug(LOG_TAG, "Removing server");
		// Users are linked only by serverid, so this one delete clears every user row for the
		// server.
		contentResolver.delete(UsersProvider.USERS_URI, UserColumns.SERVERID +"=?", new String[]{Integer.toString(printserver.getServerId())});
		
		PrinterItem[] printerItems = PrinterItem.getPrintersFromServerId(context, printserver.getServerId());
		if(null != printerItems && printerItems.length > 0){
			// Boxed Integer ids are collected so TextUtils.join in removePrintJobsByPrinterIds can
			// build the comma-separated IN list.
			Integer[] printerIds = new Integer[printerItems.length];
			for(int i =0 ; i < printerItems.length ; i++){
				printerIds[i] = printerItems[i].getPrinterId();
			}
			removePrintJobsByPrinterIds(context, printerIds);
		}
		
		// The server id appended to PRINTERS_IN_SERVER_URI, with no selection, is the same form
		// updateCachedPrinterItems uses to reach a server's printers.
		Uri uri = ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, printserver.getServerId());
		context.getContentResolver().delete(uri, null, null);

		uri = ContentUris.withAppendedId(PrintServersProvider.PRINT_SERVERS_URI, printserver.getServerId());
		context.getContentResolver().delete(uri, null, null);

	}

	// Remove the account's user row from the database
	public static void removeAccount(Context context, IPrintAccount account) {
		IPrintLogger.debug(LOG_TAG, "removeAccount called");
		if (context == null || context.getContentResolver() == null || account == null) {
			IPrintLogger.warn(LOG_TAG, "Null context or contentresolver");
			return;
		}

		// The account id from getAccount_id is used as the users row id in the URI, so only that
		// single row is deleted.
		Uri uri = ContentUris.withAppendedId(UsersProvider.USERS_URI, account.getAccount_id());
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * API to provide the printers from the ServerConfig object.
	 * 
	 * @param context
	 *            Android context
	 * @param serverConfig
	 *            object populated by IPP server
	 * @param server
	 *            server address of the IP server
	 */
	public static void updateCachedPrinterItems(Context context, ServerConfig serverConfig, String server) {
		IPrintLogger.debug(LOG_TAG, "updateCachedPrinterItems called for server = " + server);
		// Stays -1 until insertOrUpdateIPrintServers succeeds; a negative result ends the method
		// before any printer work.
		int serverId = -1;
		Cursor cursor = null;
		// Two batches are needed because applyBatch runs operations against a single authority:
		// printer deletes and updates go to the printer provider, and job deletes go to the job
		// provider.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> operationsJob = new ArrayList<ContentProviderOperation>(); 
		try {
			// Reusing the stored server keeps its row and settings; an unknown address gets a new
			// PrintServer carrying only the address.
			PrintServer printServer = PrintServer.getServerInfo(context, server);
			if (null == printServer) {
				printServer = new PrintServer();
				printServer.setServer(server);
			}
			// Server defaults are replaced only when the server sends global options; otherwise
			// the stored values are written back unchanged.
			if (serverConfig.getGlobalPrintingOptions() != null) {
				IPrintLogger.debug(LOG_TAG, "Server contain global printing options");
				printServer.setDefaultGlobalPrintOptions(serverConfig.getGlobalPrintingOptions());
			}
			String proxyServerHostname = serverConfig.getProxyServerHostname();
			// A hostname that fails Utils.isValidProxyURL, or none at all, clears the proxy to
			// null, so a server that stops reporting a proxy loses the stored address on this
			// refresh.
			if(proxyServerHostname != null && Utils.isValidProxyURL(proxyServerHostname)){
				IPrintLogger.debug(LOG_TAG, "Server contain proxy server hostname");
				printServer.setProxyAddress(proxyServerHostname);
			}else{
				printServer.setProxyAddress(null);
			}
			serverId = insertOrUpdateIPrintServers(context, printServer);

			if (serverId < 0) {
				IPrintLogger.debug(LOG_TAG, String.format("Failed to insert server %1$s in PRINTSERVERS database", server));
				return;
			}
			List<PrinterModel> listOfMobilePrinters = serverConfig.getPrinterModels();
			// A null list wipes the server's cached printers and jobs. An empty list takes the
			// reconciliation path below instead, where every cached name is absent from the list,
			// so the outcome is the same; with no cached printers it ends in a bulk insert of zero
			// rows.
			if (listOfMobilePrinters == null) {
				// No mobile printers on the server: remove its cached printers and their jobs
				IPrintLogger.debug(LOG_TAG, "Truncating the database - No Mobile printers in server");
				PrinterItem[] printerItems = PrinterItem.getPrintersFromServerId(context, serverId);
				if(null != printerItems && printerItems.length > 0){
					Integer[] printerIds = new Integer[printerItems.length];
					for(int i =0 ; i < printerItems.length ; i++){
						printerIds[i] = printerItems[i].getPrinterId();
					}
					removePrintJobsByPrinterIds(context, printerIds);
				}
				operations.add(ContentProviderOperation.newDelete(
						ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, serverId))
						.withSelection(null, null).withYieldAllowed(false).build());
				// The authority string must match the one registered for the printer provider, or
				// applyBatch throws; that exception is caught and logged below.
				context.getContentResolver().applyBatch("com.novell.iprint.android.db.printerprovider", operations);
				return;
			}

			List<PrinterModel> modelsList = serverConfig.getPrinterModels();
			cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, serverId), null,
					null, null, null);
			// Queues a delete for each cached printer whose name the server no longer reports,
			// plus a delete of that printer's jobs. Example: cached A, B and C while the server
			// lists A and C queues deletes for B and for jobs whose printer_id is B's _id. Each
			// check scans the model list, so the work is cached count times model count.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String name = cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.NAME));
					if(!doesListContainItem(modelsList, name)){
						IPrintLogger.debug(LOG_TAG, String.format("Removing local printer %1$s from server %2$s", name, server));
						long id = cursor.getLong(cursor.getColumnIndexOrThrow(PrinterColumns._ID)); 
						operations.add(ContentProviderOperation
								.newDelete(ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, serverId))
								.withSelection(PrinterColumns._ID + " = " + id, null).withYieldAllowed(false).build());
						operationsJob.add(ContentProviderOperation
								.newDelete(PrintJobProvider.JOBS_URI)
								.withSelection(JobsColumns.PRINTER_ID + " = " + id, null).withYieldAllowed(false).build());
					}
					cursor.moveToNext();
				}
				// Rewinds after the scan, though getDisplayNameFromList also rewinds on each call.
				cursor.moveToFirst();
			}

			// An empty cache gets one bulk insert with no per-printer lookups. A null cursor falls
			// to the else branch, where getDisplayNameFromList returns null and each builder runs
			// its own query.
			if (cursor != null && cursor.getCount() == 0) {
				IPrintLogger.debug(LOG_TAG, "Inserting bulk Printers list");
				bulkInsertPrinterItemInfoOperation(context, modelsList, serverId);
			} else {
				for (int i = 0; i < modelsList.size(); i++) {
					// extract the printeritem
					PrinterItem printerItem = new PrinterItem(modelsList.get(i));
					printerItem.setServerId(serverId);
					// Copies a non-empty stored display name onto the fresh item, so the
					// comparison and any update in the builder keep the user's name instead of the
					// one from the model.
					String displayName = getDisplayNameFromList(cursor, printerItem);
					if(displayName != null && displayName.length() > 0)
					printerItem.setDisplayName(displayName);
					ContentProviderOperation cpo = buildInsertOrUpdatePrinterItemInfoOperation(context, printerItem, serverId);
					// A null operation means the stored row already matches the compared fields,
					// so nothing is queued.
					if (null != cpo)
						operations.add(cpo);
				}
			}
			// The removals queued above and the inserts or updates from the loop go in one printer
			// batch; job deletes follow in a separate batch, so the two are not applied as one
			// unit.
			context.getContentResolver().applyBatch("com.novell.iprint.android.db.printerprovider", operations);
			if(!operationsJob.isEmpty()){
				context.getContentResolver().applyBatch("com.novell.iprint.android.db.jobprovider", operationsJob);
			}
		} catch (Exception ex) {
			// Any failure, including one from applyBatch, is only logged and the method returns
			// normally, so printer and job rows may already be partly changed.
			IPrintLogger.error(LOG_TAG, "updateCachedPrinterItems caught exception", ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Scans from the first row and returns the DISPLAYNAME of the first row whose NAME equals the
	 * item's name exactly; null for a null or empty cursor or no match. The cursor is left at an
	 * arbitrary position, and each call is a full scan, so a refresh of n printers costs n times
	 * the cache size.
	 */
	private static String getDisplayNameFromList(Cursor cursor, PrinterItem printerItem){
		
		if( cursor != null ){
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				do{
					String name = cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.NAME));
					if(printerItem.getName().equals(name)){
						return cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.DISPLAYNAME));
					}
				}while(cursor.moveToNext());
			}
		}
		return null;
	}
	
	/**
	 * Case-sensitive exact match on getPrinterName; the list must be non-null, and a model with a
	 * null name throws NullPointerException when reached.
	 */
	private static boolean doesListContainItem(List<PrinterModel>list, String printerName){
		
		for(PrinterModel printerModel: list){
			if(printerModel.getPrinterName().equals(printerName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Used only when the server has no cached printers, so rows are inserted without any duplicate
	 * check. Missing display names become "" and every row gets the given server id; bulkInsert
	 * returns how many rows the provider inserted. Exceptions are logged and swallowed.
	 */
	private static void bulkInsertPrinterItemInfoOperation(Context context, List<PrinterModel> modelsList,
			int serverId) {
		IPrintLogger.debug(LOG_TAG, "bulkInsertPrinterItemInfoOperation called");
		ContentValues[] valuesList = new ContentValues[modelsList.size()]; 
		try {
			int index = 0;
			for(PrinterModel model: modelsList){
				PrinterItem printerItem = new PrinterItem(model);
				valuesList[index] = new ContentValues();
				valuesList[index].put(PrinterColumns.NAME, printerItem.getName());
				valuesList[index].put(PrinterColumns.ACCOUNT_ID, "");
				valuesList[index].put(PrinterColumns.SERVERIP, printerItem.getIppServer());
				valuesList[index].put(PrinterColumns.DESCRIPTION, printerItem.getDescription());
				valuesList[index].put(PrinterColumns.LOCATION, printerItem.getLocation());
				valuesList[index].put(PrinterColumns.IPP_URL, printerItem.getIppUrl());
				valuesList[index].put(PrinterColumns.HTTP_URL, printerItem.getHttpUrl());
				valuesList[index].put(PrinterColumns.EMAIL, printerItem.geteMail());
				valuesList[index].put(PrinterColumns.IPPPRINTER, printerItem.getIppPrinter());
				valuesList[index].put(PrinterColumns.DEFAULTSUB_MECHANISM, printerItem.getDefaultSubmissionMechanism());
				valuesList[index].put(PrinterColumns.ISSECURE, printerItem.IsSecure() ? 1 : 0);
				valuesList[index].put(PrinterColumns.EMAILENABLED, printerItem.isEmailEnabled() ? 1 : 0);
				valuesList[index].put(PrinterColumns.FAVORITE, printerItem.isFavorite() ? 1 : 0);
				String displayName = printerItem.getDisplayName(); 
				// Storing "" instead of null keeps later displayName.equals calls on the stored
				// value from failing.
				if( displayName == null || displayName.length() == 0){
					displayName = "";
				}
				valuesList[index].put(PrinterColumns.DISPLAYNAME, displayName);
				valuesList[index].put(PrinterColumns.PRINTSERVER, serverId);
				valuesList[index].put(PrinterColumns.WALKUPENABLED, printerItem.isWalkupEnabled() ? 1 : 0);
				index++;
			}
			int inserted = context.getContentResolver().bulkInsert(PrinterItemProvider.PRINTERS_URI, valuesList);
			IPrintLogger.info(LOG_TAG, "bulkInsertPrinterItemInfoOperation - Number of rows inserted " + inserted);
		} catch (Exception ex) {
			IPrintLogger.error(LOG_TAG, "Caught exception while inserting printers " + ex, ex);
		} 
	}

	/**
	 * API to build the insert or update operation for a printer item of a
	 * print server
	 * 
	 * @param context
	 *            Context passed by application
	 * @param printerItem
	 *            printer item to store
	 * @param serverId
	 *            database id of the print server
	 * @return ContentProviderOperation for the printer item, or null if the
	 *         stored printer is unchanged.
	 */
	private static ContentProviderOperation buildInsertOrUpdatePrinterItemInfoOperation(Context context,
			PrinterItem printerItem, int serverId) {
		IPrintLogger.debug(LOG_TAG, "buildInsertOrUpdatePrinterItemInfoOperation called for printer = " + printerItem.getName());
		// FAVORITE is left out here because each branch below decides where it comes from.
		ContentValues values = new ContentValues();
		values.put(PrinterColumns.NAME, printerItem.getName());
		values.put(PrinterColumns.ACCOUNT_ID, "");
		values.put(PrinterColumns.SERVERIP, printerItem.getIppServer());
		values.put(PrinterColumns.DESCRIPTION, printerItem.getDescription());
		values.put(PrinterColumns.LOCATION, printerItem.getLocation());
		values.put(PrinterColumns.IPP_URL, printerItem.getIppUrl());
		values.put(PrinterColumns.HTTP_URL, printerItem.getHttpUrl());
		values.put(PrinterColumns.EMAIL, printerItem.geteMail());
		values.put(PrinterColumns.IPPPRINTER, printerItem.getIppPrinter());
		values.put(PrinterColumns.DEFAULTSUB_MECHANISM, printerItem.getDefaultSubmissionMechanism());
		values.put(PrinterColumns.ISSECURE, printerItem.IsSecure() ? 1 : 0);
		values.put(PrinterColumns.EMAILENABLED, printerItem.isEmailEnabled() ? 1 : 0);
		values.put(PrinterColumns.DISPLAYNAME, printerItem.getDisplayName());
		values.put(PrinterColumns.PRINTSERVER, serverId);
		values.put(PrinterColumns.WALKUPENABLED, printerItem.isWalkupEnabled() ? 1 : 0);

		ContentProviderOperation cpo = null;
		Cursor cursor = null;
		try {
			// Looks the printer up by name within the given server only; the same name under
			// another server is a separate row.
			cursor = context.getContentResolver().query(ContentUris.withAppendedId(
					PrinterItemProvider.PRINTERS_IN_SERVER_URI, serverId), null,
					PrinterColumns.NAME + " =?", new String[]{printerItem.getName()}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				long printerId = cursor.getLong(cursor.getColumnIndexOrThrow(PrinterColumns._ID));
				String emailID = cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.EMAIL));
				String description = cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.DESCRIPTION));
				String serverIP = cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.SERVERIP));
				// Flags are read as strings and parsed, so each stored value must be a number; a
				// NULL would make Integer.parseInt throw, which is not caught in this method.
				boolean secure = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.ISSECURE))) == 1;
				String ippPrinterName = cursor.getString(cursor
						.getColumnIndexOrThrow(PrinterColumns.IPPPRINTER));
				boolean emailEnabled = Integer.parseInt(cursor.getString(cursor
						.getColumnIndexOrThrow(PrinterColumns.EMAILENABLED))) == 1;
				String location = cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.LOCATION));
				String displayName = cursor.getString(cursor.getColumnIndexOrThrow(PrinterColumns.DISPLAYNAME));
				boolean walkupEnabled = Integer.parseInt(cursor.getString(cursor
						.getColumnIndexOrThrow(PrinterColumns.WALKUPENABLED))) == 1;
				
				// Only these fields are compared, so a change confined to IPP_URL, HTTP_URL,
				// DEFAULTSUB_MECHANISM or favorite yields no operation. The stored strings must be
				// non-null, since equals is called on them.
				if (description.equals(printerItem.getDescription()) && secure == printerItem.IsSecure()
						&& emailID.equals(printerItem.geteMail()) && serverIP.equals(printerItem.getIppServer())
						&& ippPrinterName.equals(printerItem.getIppPrinter())
						&& emailEnabled == printerItem.isEmailEnabled() && location.equals(printerItem.getLocation())
						&& displayName.equals(printerItem.getDisplayName()) 
						&& walkupEnabled == printerItem.isWalkupEnabled()) {
					// Stored printer is unchanged, no operation needed

				} else {
					IPrintLogger.debug(LOG_TAG, "buildInsertOrUpdatePrinterItemInfoOperation - Updating Printer item = " + printerItem.getName());
					Uri uri = ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, serverId);
					// Keeps the stored favorite so a server refresh never overwrites the user's
					// choice.
					int favorite = cursor.getInt(cursor.getColumnIndexOrThrow(PrinterColumns.FAVORITE));
					values.put(PrinterColumns.FAVORITE, favorite);
					// Targets the row by _id through the server-scoped URI.
					cpo = ContentProviderOperation.newUpdate(uri)
							.withSelection(PrinterColumns._ID + " = " + printerId, null).withValues(values)
							.withYieldAllowed(false).build();

				}
			} else {
				IPrintLogger.debug(LOG_TAG, "buildInsertOrUpdatePrinterItemInfoOperation - Inserting Printer item"
						+ printerItem.getName());
				// A new printer takes the item's favorite flag and an empty string for a missing
				// display name, as in the bulk insert.
				values.put(PrinterColumns.FAVORITE, printerItem.isFavorite() ? 1 : 0);
				String displayName = printerItem.getDisplayName(); 
				if( displayName == null || displayName.length() == 0){
					displayName = "";
				}
				values.put(PrinterColumns.DISPLAYNAME, displayName);
				// Inserts go through PRINTERS_URI rather than the server-scoped URI; the
				// printserver value in values links the row to its server.
				cpo = ContentProviderOperation.newInsert(PrinterItemProvider.PRINTERS_URI).withValues(values)
						.withYieldAllowed(false).build();

			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return cpo;
	}

	/**
	 * API to insert or update a print server. The Print server info is stored in a
	 * shared SQLITE database.
	 * 
	 * @param context
	 *            Android SDK context
	 * @param printServer
	 *            print server to store
	 * @return database id of the print server, or -1 if the insert failed
	 */
	public static int insertOrUpdateIPrintServers(Context context, PrintServer printServer) {
		
		IPrintLogger.debug(LOG_TAG, "insertOrUpdateIPrintServers called for server = " + printServer.getServer());
		// extract the values from the object

		ContentValues values = new ContentValues();

		// Initialize content values with data from the PrintServer object
		values.put(PrintServerColumns.SERVER, printServer.getServer());
		// SERVER_ENABLED is taken from the object here but forced to 1 in the insert branch below.
		values.put(PrintServerColumns.SERVER_ENABLED, printServer.isServerEnabled() ? 1 : 0);
		values.put(PrintServerColumns.DEFAULT_COLOR, printServer.isColor() ? 1 : 0);
		values.put(PrintServerColumns.DEFAULT_DUPLEX, printServer.isDuplex() ? 1 : 0);
		values.put(PrintServerColumns.DEFAULT_ORIENTATION, printServer.getOrientation());
		values.put(PrintServerColumns.DEFAULT_PAGE_SIZE, printServer.getPageSize());
		values.put(PrintServerColumns.MDM_CONFIGURED_SERVER, printServer.isMdmConfiguredServer() ? 1 : 0);
		values.put(PrintServerColumns.PROXY_ADDRESS, printServer.getProxyAddress());

		Cursor cursor = null;
		// Stays -1 only when no row matches and the insert returns no URI; exceptions are not
		// caught here and reach the caller.
		int id = -1;
		try {
			cursor = context.getContentResolver().query(
					PrintServersProvider.PRINT_SERVERS_URI, null,
					PrintServerColumns.SERVER + " =?", new String[]{printServer.getServer()}, null);

			// For an existing row the returned id is its _id whether or not an update is needed.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int _id = cursor.getInt(cursor.getColumnIndexOrThrow(PrintServerColumns._ID));
				id = _id;
				boolean color = cursor.getInt(cursor.getColumnIndexOrThrow(PrintServerColumns.DEFAULT_COLOR)) == 1 ? true
						: false;
				boolean duplex = cursor.getInt(cursor.getColumnIndexOrThrow(PrintServerColumns.DEFAULT_DUPLEX)) == 1 ? true
						: false;
				String orientation = cursor.getString(cursor
						.getColumnIndexOrThrow(PrintServerColumns.DEFAULT_ORIENTATION));
				String pagesize = cursor.getString(cursor
						.getColumnIndexOrThrow(PrintServerColumns.DEFAULT_PAGE_SIZE));
				int severenabled = cursor.getInt(cursor.getColumnIndexOrThrow(PrintServerColumns.SERVER_ENABLED));
				boolean isServerEnabled = severenabled == 1;
				int mdmConfigured = cursor
						.getInt(cursor.getColumnIndexOrThrow(PrintServerColumns.MDM_CONFIGURED_SERVER));
				boolean isMdmConfiguredServer = mdmConfigured == 1;
				String proxyAddress = cursor.getString(cursor.getColumnIndexOrThrow(PrintServerColumns.PROXY_ADDRESS));
				// The server address is the lookup key and not compared; orientation and page size
				// are compared case-insensitively, so "Portrait" against "portrait" causes no
				// write. Stored orientation and page size must be non-null, and the proxy uses
				// TextUtils.equals, which treats two nulls as equal.
				if (color != printServer.isColor() || duplex != printServer.isDuplex()
						|| !orientation.equalsIgnoreCase(printServer.getOrientation())
						|| !pagesize.equalsIgnoreCase((printServer.getPageSize()))
						|| isServerEnabled != printServer.isServerEnabled()
						|| isMdmConfiguredServer != printServer.isMdmConfiguredServer()
						|| !TextUtils.equals(proxyAddress, printServer.getProxyAddress())) {
					IPrintLogger.debug(LOG_TAG, "insertOrUpdateIPrintServers - Updating Print server"
							+ printServer.getServer());
					context.getContentResolver().update(
							ContentUris.withAppendedId(PrintServersProvider.PRINT_SERVERS_URI, _id), values, null,
							null);
				}
			} else {
				IPrintLogger.debug(LOG_TAG, "insertOrUpdateIPrintServers - Inserting Print server"
						+ printServer.getServer());
				// New servers are always stored enabled, whatever isServerEnabled returns.
				values.put(PrintServerColumns.SERVER_ENABLED, 1);
				Uri uri = context.getContentResolver().insert(PrintServersProvider.PRINT_SERVERS_URI, values);
				if (uri != null) {
					// The long row id is narrowed to int, matching this method's int return type.
					id = Long.valueOf(ContentUris.parseId(uri)).intValue();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * API to insert a print server. The Print server info is stored in a
	 * shared SQLITE database.
	 * 
	 * @param context
	 *            Android SDK context
	 * @param printServer
	 *            print server to store
	 * @return database id of the inserted print server, or -1 on failure
	 */
	public static int insertPrintServer(Context context, PrintServer printServer) {

		// Always inserts without looking up the address first, so it can add a second row for a
		// server already stored; exceptions are caught and give -1.
		IPrintLogger.debug(LOG_TAG, "insertPrintServer called for server = " + printServer.getServer());
		// extract the values from the object

		ContentValues values = new ContentValues();

		// Initialize content values with data from the PrintServer object
		values.put(PrintServerColumns.SERVER, printServer.getServer());
		values.put(PrintServerColumns.SERVER_ENABLED, printServer.isServerEnabled() ? 1 : 0);
		values.put(PrintServerColumns.DEFAULT_COLOR, printServer.isColor() ? 1 : 0);
		values.put(PrintServerColumns.DEFAULT_DUPLEX, printServer.isDuplex() ? 1 : 0);
		values.put(PrintServerColumns.DEFAULT_ORIENTATION, printServer.getOrientation());
		values.put(PrintServerColumns.DEFAULT_PAGE_SIZE, printServer.getPageSize());
		values.put(PrintServerColumns.MDM_CONFIGURED_SERVER, printServer.isMdmConfiguredServer() ? 1 : 0);
		values.put(PrintServerColumns.PROXY_ADDRESS, printServer.getProxyAddress());

		int id = -1;
		try {
				IPrintLogger.debug(LOG_TAG, "insertPrintServer - Inserting Print server"	+ printServer.getServer());
				// Overrides the SERVER_ENABLED value put above, so inserted servers are always
				// enabled.
				values.put(PrintServerColumns.SERVER_ENABLED, 1);
				Uri uri = context.getContentResolver().insert(PrintServersProvider.PRINT_SERVERS_URI, values);
				if (uri != null) {
					id = Long.valueOf(ContentUris.parseId(uri)).intValue();
				}
		} catch (Exception e) {
			IPrintLogger.error(LOG_TAG, "insertPrintServer - caught exception ", e);
		}
		return id;
	}

	/**
	 * API to insert or update the user info associated with a server. The info is
	 * stored in a shared SQLITE database.
	 * 
	 * @param context
	 *            Android SDK context
	 * @param iPrintAccount
	 *            account to store
	 * @return database id of the user row, or -1 on failure
	 */
	public static long insertOrUpdateUsers(Context context, IPrintAccount iPrintAccount) {

		// Keeps at most one user per server by looking up on serverid. An update happens when the
		// user name differs or the passwords differ, null-aware on both sides; for example a
		// stored null password against a new "x" fails the second test but passes the third. A
		// null stored user throws inside the comparison, which is caught, and the id already read
		// is returned without an update.
		IPrintLogger.debug(LOG_TAG, "insertOrUpdateUsers called for account = " + iPrintAccount.getUser());
		// extract the values from the object

		ContentValues values = new ContentValues();

		// Initialize content values with data from the IPrintAccount object
		values.put(UserColumns.USER, iPrintAccount.getUser());
		values.put(UserColumns.PASSWORD, iPrintAccount.getPassword());
		values.put(UserColumns.SERVERID, iPrintAccount.getServerid());

		Cursor cursor = null;
		long id = -1;
		try {
			cursor = context.getContentResolver().query(UsersProvider.USERS_URI, null,
					UserColumns.SERVERID + " =?", new String[]{Long.toString(iPrintAccount.getServerid())}, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getLong(cursor.getColumnIndexOrThrow(UserColumns._ID));
				String cursorUser = cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.USER));
				String cursorPwd = cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.PASSWORD));
				if (!cursorUser.equals(iPrintAccount.getUser())
						|| (cursorPwd != null && !cursorPwd.equals(iPrintAccount.getPassword()))
						|| (iPrintAccount.getPassword() != null && !iPrintAccount.getPassword().equals(
								cursorPwd))) {
					IPrintLogger.debug(LOG_TAG, "insertOrUpdateUsers - Updating existing user = "
							+ iPrintAccount.getUser());
					context.getContentResolver().update(
							ContentUris.withAppendedId(UsersProvider.USERS_URI, id), values, null, null);
				}
			} else {
				IPrintLogger.debug(LOG_TAG, "insertOrUpdateUsers - Inserting user = " + iPrintAccount.getUser());
				Uri uri = context.getContentResolver().insert(UsersProvider.USERS_URI, values);
				if (uri != null) {
					id = ContentUris.parseId(uri);
				}
			}
		} catch (Exception ex) {
			IPrintLogger.error(LOG_TAG, "insertOrUpdateUsers caught Exception ", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
	
	/** Remove MDM configured servers that are not in the list, with their credentials and trusted certificates
	 * @param context - Android context
	 * @param serverConfigInfos - available server list in MDM
	 */
	public static void removeMDMServersIfNotInList(Context context, ArrayList<MDMConfig.ServerConfigInfo> serverConfigInfos) {
		// Selects rows flagged as MDM-configured whose address is not among the given URLs; a null
		// or empty list selects every MDM-configured server. Blank URLs are skipped. Each match is
		// removed with removeServer, then its stored credentials and its trusted certificate are
		// removed too.
		if(context == null){
			IPrintLogger.debug(LOG_TAG, "removeMDMServersIfNotInList() - Null context");
			return;
		}
		String whereClause = null;
		if(serverConfigInfos != null && !serverConfigInfos.isEmpty()){
			StringBuilder additionalWhereClause = new StringBuilder();
			int i = 0;
			for(MDMConfig.ServerConfigInfo serverConfigInfo: serverConfigInfos){
				if(TextUtils.isEmpty(serverConfigInfo.URL)){
					continue;
				}
				if(i > 0){
					additionalWhereClause.append(',');
				}
				// sqlEscapeString wraps the value in single quotes and doubles any embedded quote,
				// e.g. a'b becomes 'a''b', so each URL stays a single literal inside the IN list.
				additionalWhereClause.append(DatabaseUtils.sqlEscapeString(serverConfigInfo.URL));
				i++;
			}
			whereClause = PrintServerColumns.MDM_CONFIGURED_SERVER + "=1 AND " + PrintServerColumns.SERVER + " NOT IN (" + additionalWhereClause.toString() + ")";
		}else{
			whereClause = PrintServerColumns.MDM_CONFIGURED_SERVER + "=1";
		}
		
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI, null, whereClause , null, null);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					// Builds the server from the current cursor row so removeServer has its id and
					// address.
					PrintServer server = new PrintServer(cursor);
					removeServer(context, server);
					// Remove the stored credentials of the server
					IPrintAccount.removeCredentials(server.getServerId());
					IPrintContext.getInstance().removeTrustedCertificate(context, server.getServer());
					cursor.moveToNext();
				}
			}
		}catch(Exception  e){
			IPrintLogger.error(LOG_TAG, "removeMDMServersIfNotInList - caught exception ", e);
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/** Get count of servers to be removed 
	 * @param context - Android context
	 * @param serverConfigInfos - available server list in MDM
	 * @return server Count to be removed
	 */
	public static int getMDMServersCountIfNotInList(Context context, ArrayList<MDMConfig.ServerConfigInfo> serverConfigInfos) {
		// Uses the same selection as removeMDMServersIfNotInList, so the count equals what that
		// method would remove at the same moment. Returns -1 for a null context, a null cursor or
		// a caught exception.
		if(context == null){
			IPrintLogger.debug(LOG_TAG, "getMDMServersCountIfNotInList() - Null context");
			return -1;
		}
		String whereClause = null;
		if(serverConfigInfos != null && !serverConfigInfos.isEmpty()){
			StringBuilder additionalWhereClause = new StringBuilder();
			int i = 0;
			for(MDMConfig.ServerConfigInfo serverConfigInfo: serverConfigInfos){
				if(TextUtils.isEmpty(serverConfigInfo.URL)){
					continue;
				}
				if(i > 0){
					additionalWhereClause.append(',');
				}
				additionalWhereClause.append(DatabaseUtils.sqlEscapeString(serverConfigInfo.URL));
				i++;
			}
			whereClause = PrintServerColumns.MDM_CONFIGURED_SERVER + "=1 AND " + PrintServerColumns.SERVER + " NOT IN (" + additionalWhereClause.toString() + ")";
		}else{
			whereClause = PrintServerColumns.MDM_CONFIGURED_SERVER + "=1";
		}
		
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI, null, whereClause , null, null);
			if(cursor == null){
				return -1;
			}
			return cursor.getCount();
		}catch(Exception e){
			IPrintLogger.error(LOG_TAG, "getServersCountIfNotInList - caught exception ", e);
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * The query result is not read; any non-null cursor, even an empty one for an unknown id,
	 * leads to the update, which then matches no rows. Exceptions are logged and swallowed.
	 */
	public static void disableServer(Context context, int serverId) {
		if(context == null){
			IPrintLogger.debug(LOG_TAG, "disableServer() - Null context");
			return;
		}
		Cursor cursor = null;
		try{
			Uri uri = ContentUris.withAppendedId(PrintServersProvider.PRINT_SERVERS_URI, serverId);
			cursor = context.getContentResolver().query(uri, null, null , null, null);
			if(cursor != null){
				ContentValues values = new ContentValues();
				values.put(PrintServerColumns.SERVER_ENABLED, false);
				context.getContentResolver().update(PrintServersProvider.PRINT_SERVERS_URI, values, PrintServerColumns._ID + "=?", new String[]{Integer.toString(serverId)});
			}
		}catch(Exception  e){
			IPrintLogger.error(LOG_TAG, "disableServer() - Caught exception ", e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	/**
	 * Like removeMDMServersIfNotInList but without the MDM flag, so it covers every stored server.
	 * A null list returns early, while an empty list leaves the selection null and removes all
	 * servers, their users, printers, jobs, credentials and certificates.
	 */
	public static void removeServersIfNotInList(Context context, ArrayList<MDMConfig.ServerConfigInfo> serverConfigInfos) {
		if(context == null || serverConfigInfos == null){
			IPrintLogger.debug(LOG_TAG, "removeServersIfNotInList() - Null context or server");
			return;
		}
		String whereClause = null;
		if(serverConfigInfos != null && !serverConfigInfos.isEmpty()){
			StringBuilder additionalWhereClause = new StringBuilder();
			int i = 0;
			for(MDMConfig.ServerConfigInfo serverConfigInfo: serverConfigInfos){
				if(TextUtils.isEmpty(serverConfigInfo.URL)){
					continue;
				}
				if(i > 0){
					additionalWhereClause.append(',');
				}
				additionalWhereClause.append(DatabaseUtils.sqlEscapeString(serverConfigInfo.URL));
				i++;
			}
			whereClause = PrintServerColumns.SERVER + " NOT IN (" + additionalWhereClause.toString() + ")";
		}
		
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI, null, whereClause , null, null);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					PrintServer server = new PrintServer(cursor);
					removeServer(context, server);
					// Remove the stored credentials of the server
					IPrintAccount.removeCredentials(server.getServerId());
					IPrintContext.getInstance().removeTrustedCertificate(context, server.getServer());
					cursor.moveToNext();
				}
			}
		}catch(Exception  e){
			IPrintLogger.error(LOG_TAG, "removeServersIfNotInList - caught exception ", e);
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	/**
	 * Counts with the same selection as removeServersIfNotInList; an empty list counts every
	 * server. Returns -1 for a null context or list, a null cursor or a caught exception.
	 */
	public static int getServersCountIfNotInList(Context context, ArrayList<MDMConfig.ServerConfigInfo> serverConfigInfos) {

		if(context == null || serverConfigInfos == null){
			IPrintLogger.debug(LOG_TAG, "getMDMServersCountIfNotInList() - Null context or servers");
			return -1;
		}
		String whereClause = null;
		if(serverConfigInfos != null && !serverConfigInfos.isEmpty()){
			StringBuilder additionalWhereClause = new StringBuilder();
			int i = 0;
			for(MDMConfig.ServerConfigInfo serverConfigInfo: serverConfigInfos){
				if(TextUtils.isEmpty(serverConfigInfo.URL)){
					continue;
				}
				if(i > 0){
					additionalWhereClause.append(',');
				}
				additionalWhereClause.append(DatabaseUtils.sqlEscapeString(serverConfigInfo.URL));
				i++;
			}
			whereClause = PrintServerColumns.SERVER + " NOT IN (" + additionalWhereClause.toString() + ")";
		}
		
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI, null, whereClause , null, null);
			if(cursor == null){
				return -1;
			}
			return cursor.getCount();
		}catch(Exception e){
			IPrintLogger.error(LOG_TAG, "getServersCountIfNotInList - caught exception ", e);
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return -1;
	
	}
	
	// Insert or update a single Printjob item in the SQLITE database
	public static Long insertOrUpdatePrintJobItem(Context context, PrintJob printJob) {
		IPrintLogger.debug(LOG_TAG, "insertOrUpdatePrintJobItem called");
		ContentValues values = new ContentValues();
		values.put(JobsColumns.JOBNAME, printJob.getJobName());
		values.put(JobsColumns.JOB_ID_IN_SERVER, printJob.getJobIdInServer());
		values.put(JobsColumns.PRINT_FILE_SIZE, printJob.getPrintFileSize());
		values.put(JobsColumns.PRINTER_ID, printJob.getPrinterId());
		values.put(JobsColumns.JOB_SUBMITTED_TIME, printJob.getJobSubmittedTime());
		values.put(JobsColumns.JOB_MIME_TYPE, printJob.getJobMimeType());
		values.put(JobsColumns.JOB_STATE, printJob.getJobState());
		values.put(JobsColumns.JOB_STATE_MESSAGE, printJob.getJobStateMessage());
		values.put(JobsColumns.ANDROID_NATIVE_PRINTJOB, printJob.isAndroidNativePrintJob() ? 1 : 0);
		long id = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					PrintJobProvider.JOBS_URI, null,
					JobsColumns._ID + " = " + printJob.getId(), null, null);

			if (cursor != null && cursor.getCount() > 0) {
				IPrintLogger.debug(LOG_TAG, "insertOrUpdatePrintJobItem - Calling update");
				cursor.moveToFirst();
				id = cursor.getLong(cursor.getColumnIndexOrThrow(JobsColumns._ID));
				context.getContentResolver().update(PrintJobProvider.JOBS_URI, values,
						JobsColumns._ID + " = " + id, null);
			} else {
				IPrintLogger.debug(LOG_TAG, "insertOrUpdatePrintJobItem - Calling insert");
				Uri uri = context.getContentResolver().insert(PrintJobProvider.JOBS_URI, values);
				if (uri != null) {
					id = ContentUris.parseId(uri);
				}
			}
		} catch (Exception ex) {
			IPrintLogger.error(LOG_TAG, "insertOrUpdatePrintJobItem - Caught Exception", ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return id;
	}
	
	// Build the insert or update operation for a single Printjob item
	public static ContentProviderOperation buildInsertOrUpdatePrintJobInfoOperation(Context context, PrintJob printJob) {
		IPrintLogger.debug(LOG_TAG, "buildInsertOrUpdatePrintJobInfoOperation called for print job = " + printJob.getJobName());
		ContentValues values = new ContentValues();
		values.put(JobsColumns.JOBNAME, printJob.getJobName());
		values.put(JobsColumns.JOB_ID_IN_SERVER, printJob.getJobIdInServer());
		values.put(JobsColumns.PRINT_FILE_SIZE, printJob.getPrintFileSize());
		values.put(JobsColumns.PRINTER_ID, printJob.getPrinterId());
		values.put(JobsColumns.JOB_SUBMITTED_TIME, printJob.getJobSubmittedTime());
		values.put(JobsColumns.JOB_MIME_TYPE, printJob.getJobMimeType());
		values.put(JobsColumns.JOB_STATE, printJob.getJobState());
		values.put(JobsColumns.JOB_STATE_MESSAGE, printJob.getJobStateMessage());
		values.put(JobsColumns.ANDROID_NATIVE_PRINTJOB, printJob.isAndroidNativePrintJob() ? 1 : 0);
		ContentProviderOperation cpo = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					PrintJobProvider.JOBS_URI, null,	
					JobsColumns._ID + " = " + printJob.getId(), null, null);

			if (cursor != null && cursor.getCount() > 0) {
				IPrintLogger.debug(LOG_TAG, "buildInsertOrUpdatePrintJobInfoOperation - Calling update");
				cursor.moveToFirst();
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(JobsColumns._ID));
				Uri uri = ContentUris.withAppendedId(PrintJobProvider.JOBS_URI, id);
				cpo = ContentProviderOperation.newUpdate(uri).withSelection(null, null).withValues(values)
						.withYieldAllowed(false).build();
			} else {
				IPrintLogger.debug(LOG_TAG, "buildInsertOrUpdatePrintJobInfoOperation - Inserting Print Job"
						+ printJob.getJobState());
				cpo = ContentProviderOperation.newInsert(PrintJobProvider.JOBS_URI).withValues(values)
						.withYieldAllowed(false).build();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return cpo;
	}

	// Remove a single PrintJob from the database
	public static void removePrintJobItem(Context context, PrintJob printJob) {
		// printJob must be non-null, since its name and id are read directly.
		IPrintLogger.debug(LOG_TAG, "removePrintJobItem called " + printJob.getJobName());
		// Remove Print job
		removePrintJobItemById(context, printJob.getId());
	}

	// Remove a single PrintJob from the database
	public static void removePrintJobItemById(Context context, long printJobId) {
		IPrintLogger.debug(LOG_TAG, "removePrintJobItemById called");
		// context itself is dereferenced here, so only a null resolver is handled; a null context
		// throws.
		if (context.getContentResolver() == null) {
			IPrintLogger.warn(LOG_TAG, "Null context or contentresolver");
			return;
		}
		try {
			Uri uri = ContentUris.withAppendedId(PrintJobProvider.JOBS_URI, printJobId);
			context.getContentResolver().delete(uri, null, null);
		} catch (Exception e) {
			IPrintLogger.error(LOG_TAG, "removePrintJobItemById - Caught Exception ", e);
		}
	}
	
	/**
	 * Builds a comma list from the ids, e.g. {3, 7} gives "printer_id IN (3,7)"; both callers in
	 * this class pass only non-empty arrays. Failures are logged at debug level and swallowed.
	 */
	private static void removePrintJobsByPrinterIds(Context context, Integer[] ids) {
		
		try {
			context.getContentResolver().delete(PrintJobProvider.JOBS_URI, JobsColumns.PRINTER_ID + " IN (" + TextUtils.join(",", ids) + ")", null);
		} catch (Exception e) {
			IPrintLogger.debug(LOG_TAG, "removePrintJobsByPrinterIds - Caught exception", e);
		}
	}

	// Remove all Print jobs
	public static void removeAllPrintJobItems(Context context) {
		IPrintLogger.debug(LOG_TAG, "removeAllPrintJobItems called");
		if (context.getContentResolver() == null) {
			IPrintLogger.warn(LOG_TAG, "Null contentresolver");
			return;
		}
		// A null selection is passed, so the provider receives a delete for the whole jobs URI;
		// exceptions reach the caller.
		context.getContentResolver().delete(PrintJobProvider.JOBS_URI, null, null);
	}

	// Remove older Print jobs
	public static void removeOlderJobs(Context context) {
		IPrintLogger.debug(LOG_TAG, "Removing older jobs");
		if (context.getContentResolver() == null) {
			IPrintLogger.warn(LOG_TAG, "Null contentresolver");
			return;
		}
		// No selection is passed from here; which jobs count as older is decided by the provider
		// handling JOBS_DELETE_OLDER_URI.
		context.getContentResolver().delete(PrintJobProvider.JOBS_DELETE_OLDER_URI, null, null);
	}
}
