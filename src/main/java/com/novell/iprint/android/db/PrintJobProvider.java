/*
 * Exposes the jobs table of DatabaseHelper through three content URIs: a collection URI, a numeric
 * item URI, and a purge URI that only delete accepts. Every request is first matched by
 * sUriMatcher. The method then takes a database from dbHelper, keeps it in db, runs the statement
 * and notifies content observers, so cursors returned by query, which watch their request URI, can
 * reload. onCreate must build dbHelper before any other method runs, because all of them use it.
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
import java.util.concurrent.TimeUnit;

/**
 * Serves the jobs table (job history). Deleting JOBS_DELETE_OLDER_URI removes the jobs submitted
 * more than MAX_JOB_AGE_DAYS days ago.
 */
public class PrintJobProvider extends ContentProvider {

	/**
	 * MIME types returned by getType for the collection URI and for a single-row URI.
	 */
	private static final String JOBS_TYPE = "vnd.android.cursor.dir/vnd.novell.iprint.jobs";
	private static final String JOB_ITEM_TYPE = "vnd.android.cursor.item/vnd.novell.iprint.job";

	/**
	 * This authority is used for writing to or querying from this provider.
	 * Note: This is unique to the application. This should match what appears
	 * in the AndroidManifest.xml file and the applyBatch calls.
	 */
	public static final String AUTHORITY = "com.novell.iprint.android.db.jobprovider";

	/**
	 * Codes returned by sUriMatcher, and each method switches on them; an unmatched URI yields
	 * NO_MATCH (-1) and ends in the exception branch.
	 */
	private static final int JOBS = 1;
	private static final int JOB_ITEM = 2;
	private static final int JOBS_DELETE_OLDER = 3;

	/**
	 * Jobs submitted longer ago than this are removed from the history.
	 */
	private static final long MAX_JOB_AGE_DAYS = 30;

	/**
	 * The content:// style URL for all jobs
	 */
	public static final Uri JOBS_URI = Uri.parse("content://"+AUTHORITY+"/jobs");

	/**
	 * The content:// style URL to delete the older jobs
	 */
	public static final Uri JOBS_DELETE_OLDER_URI = Uri.parse("content://"+AUTHORITY+"/jobs/older");

	/**
	 * Built in onCreate from the application context and shared by every request; it stays null if
	 * the provider started without a context.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Last handle taken from dbHelper; each request reassigns it, and finalize closes it.
	 */
	private SQLiteDatabase db;

	private static final UriMatcher sUriMatcher;

	/**
	 * Identity column map for query: SQLiteQueryBuilder rejects projection columns not listed
	 * here, and a null projection selects all of them.
	 */
	private static final Map<String,String> sJobsProjectMap;

	static {
		// '#' accepts only digits, so "jobs/older" never matches "jobs/#".
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "jobs", JOBS);
		sUriMatcher.addURI(AUTHORITY, "jobs/#", JOB_ITEM);
		sUriMatcher.addURI(AUTHORITY, "jobs/older", JOBS_DELETE_OLDER);

		sJobsProjectMap = createJobsProjectionMap();
	}

	@Override
	public boolean onCreate() {
		Context appContext = getContext();
		// Without a context no helper can be built, so false reports that the provider did not
		// start.
		if (appContext == null){
			return false;
		}
		// The application context keeps the helper from holding on to a shorter-lived context.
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
	 * Called once, from the static initializer; every key maps to the same column name.
	 */
	private static Map<String,String> createJobsProjectionMap() {

		Map<String,String> jobsProjectionMap = new HashMap<String,String>();

		jobsProjectionMap.put(DatabaseHelper.JobsColumns._ID, DatabaseHelper.JobsColumns._ID);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.JOB_ID_IN_SERVER, DatabaseHelper.JobsColumns.JOB_ID_IN_SERVER);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.JOBNAME, DatabaseHelper.JobsColumns.JOBNAME);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.JOB_SUBMITTED_TIME, DatabaseHelper.JobsColumns.JOB_SUBMITTED_TIME);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.JOB_MIME_TYPE, DatabaseHelper.JobsColumns.JOB_MIME_TYPE);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.PRINTER_ID, DatabaseHelper.JobsColumns.PRINTER_ID);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.PRINT_FILE_SIZE, DatabaseHelper.JobsColumns.PRINT_FILE_SIZE);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.JOB_STATE, DatabaseHelper.JobsColumns.JOB_STATE);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.JOB_STATE_MESSAGE, DatabaseHelper.JobsColumns.JOB_STATE_MESSAGE);
		jobsProjectionMap.put(DatabaseHelper.JobsColumns.ANDROID_NATIVE_PRINTJOB, DatabaseHelper.JobsColumns.ANDROID_NATIVE_PRINTJOB);

		return jobsProjectionMap;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		/*
		 * Validate the requested uri
		 */
		if (sUriMatcher.match(uri) != JOBS) {
			// Only the collection URI takes inserts, so an item or purge URI is refused before the
			// database is opened.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		//get writable database
		db=dbHelper.getWritableDatabase();

		//insert a row in jobs table
		long rowId = db.insert(DatabaseHelper.JOBS_TABLE, null, values);

		//if the insert was successful
		if (rowId > 0) {
			//get the uri of the inserted row
			Uri insertedJobUri = ContentUris.withAppendedId(JOBS_URI, rowId);
			//Notify the content resolver about the change in content
			getContext().getContentResolver().notifyChange(uri, null);
			return insertedJobUri;
		}

		//if insert was not successful throw an exception
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		//get a writable database
		db = dbHelper.getWritableDatabase();

		int deletedRows = 0;

		// The URI decides the WHERE clause; an unknown URI throws before anything is deleted or
		// notified.
		switch (sUriMatcher.match(uri)) {

			case JOBS:
				// A null selection deletes every job row.
				deletedRows = db.delete(DatabaseHelper.JOBS_TABLE, selection, selectionArgs);
				break;

			case JOB_ITEM:
				// The caller's selection is parenthesized so an OR in it cannot reach beyond this
				// _id.
				deletedRows = db.delete(DatabaseHelper.JOBS_TABLE, DatabaseHelper.JobsColumns._ID + "=" + ContentUris.parseId(uri)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
						+ selection + ')' : ""), selectionArgs);
				break;

			case JOBS_DELETE_OLDER:
				// job_submitted_time holds milliseconds since the epoch. The caller's selection is
				// not used.
				long oldestKept = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(MAX_JOB_AGE_DAYS);
				// Example: with MAX_JOB_AGE_DAYS of 30, the cutoff is now minus 2,592,000,000 ms,
				// and only rows with an earlier submit time are deleted.
				deletedRows = db.delete(DatabaseHelper.JOBS_TABLE, DatabaseHelper.JobsColumns.JOB_SUBMITTED_TIME + " < ?",
						new String[]{Long.toString(oldestKept)});
				// Observers watch the jobs uri.
				uri = JOBS_URI;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Runs for every accepted URI, even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return deletedRows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		//if sortorder is null or empty
		String orderBy = null;
		// An empty sort order becomes null, so SQLite returns the rows in no guaranteed order.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = null;
		} else {
			orderBy = sortOrder;
		}

		// The purge URI cannot be queried; it throws here like an unknown URI.
		switch (sUriMatcher.match(uri)) {
			case JOBS:
				qb.setTables(DatabaseHelper.JOBS_TABLE);
				qb.setProjectionMap(sJobsProjectMap);
				break;
			case JOB_ITEM:
				qb.setTables(DatabaseHelper.JOBS_TABLE);
				qb.setProjectionMap(sJobsProjectMap);
				// parseId reads the last path segment, which '#' guarantees is digits, giving e.g.
				// _id=7; SQLiteQueryBuilder then combines this with the caller's selection, so
				// both must hold.
				qb.appendWhere(DatabaseHelper.JobsColumns._ID + "=" + ContentUris.parseId(uri));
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

		// The cursor watches the request URI, so a later notifyChange on that URI tells it to
		// reload.
		return c;
	}

	/**
	 * Follows the same selection rules as delete, and the purge URI is refused here.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		db = dbHelper.getWritableDatabase();

		int updatedRows = 0;

		switch (sUriMatcher.match(uri)) {
			case JOBS:
				// A null selection updates every job row.
				updatedRows = db.update(DatabaseHelper.JOBS_TABLE, values, selection, selectionArgs);
				break;

			case JOB_ITEM:
				// The _id test comes first, and the caller's selection is ANDed in parentheses,
				// with selectionArgs bound only to the placeholders of that selection.
				updatedRows = db.update(DatabaseHelper.JOBS_TABLE, values, DatabaseHelper.JobsColumns._ID + "=" + ContentUris.parseId(uri)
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
		// The purge URI has no MIME type, so it throws here.
		switch (sUriMatcher.match(uri)) {
			case JOBS:
				return JOBS_TYPE;

			case JOB_ITEM:
				return JOB_ITEM_TYPE;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
