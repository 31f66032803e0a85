/*
 * Keeps one shared instance that appends formatted lines to a text log under a log subfolder of
 * the app's external files directory. Callers open it with a Context, which locates or creates the
 * file, opens a writer in append mode, and writes a header of app, device and firmware details
 * when the file is empty. doLog writes only while the static open flag is set, and every write is
 * skipped once the file reaches the size cap. The crash path reopens or recreates the file, adds
 * the stack trace and closes it, while removeLogFile closes and deletes the file so the next open
 * starts fresh.
 */
package com.novell.iprint.android.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This Utility class is used to write app logs to external storage
 */
public class IPrintFileLogUtility
{
	private static final String TAG = IPrintFileLogUtility.class.getName();
	/**
	 * Created on the first getInstance call; the constructor is private, so this is the only
	 * instance.
	 */
	private static IPrintFileLogUtility fileLogUtility = null;
	/**
	 * Null until getLogFile(Context) resolves a path; set back to null after the file is deleted.
	 */
	private File mSdCardLogFile = null;
	private final String fileName = "iprintlogfile.txt";
	/**
	 * Size cap in bytes, 6 × 1024 × 1024 = 6291456, compared with the current file length before
	 * each write.
	 */
	private static final int MAXFILESIZE = 6291456;
	/**
	 * Null until the first open; close flushes and closes it but does not reset it to null, which
	 * is how writeUnCaughtExceptionToLogFile tells never-opened from closed.
	 */
	private BufferedWriter writer = null;
	private IPrintFormatter formatter = null;
	private static final String LINE_SEPARATOR = "\n";
	/**
	 * Static and initially true, so doLog runs before any close; open sets it to true and close
	 * sets it to false.
	 */
	private static boolean isOpened = true;
	private static final String LOG_DIR_STRING = "/log";

	private IPrintFileLogUtility()
	{
		formatter = new IPrintFormatter();
	}

	public static IPrintFileLogUtility getInstance()
	{
		if (fileLogUtility == null)
		{
			fileLogUtility = new IPrintFileLogUtility();
		}
		return fileLogUtility;
	}

	/**
	 * Resolves the path once, and only when storage is mounted and the external files directory
	 * exists. If that directory is missing, it is created but the file stays null on this call, so
	 * a later call picks it up.
	 */
	private synchronized void getLogFile(final Context ctx) {
		if (mSdCardLogFile == null) {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				File filesDir = ctx.getExternalFilesDir(null);
				if (filesDir != null) {
					if (!filesDir.exists()) {
						if (!filesDir.mkdirs()) {
							Log.e(TAG, "mkdirs failed on externalStorageDirectory");
						}
					} else {
						File logDir = new File(filesDir + LOG_DIR_STRING);
						if (!logDir.exists()) {
							// The file path is set below whether or not mkdirs succeeded.
							if (logDir.mkdirs()) {
								if (!logDir.isDirectory()) {
									Log.e(TAG, "mkdirs failed on externalStorageDirectory " + logDir);
								}
							}
						}
						mSdCardLogFile = new File(logDir, fileName);
					}
				}
			}
			if (mSdCardLogFile == null) {
				Log.e(TAG, "Unable to open log file from external storage");
			}
		}
	}

	/**
	 * Resolves the file first so a size can be reported before open has been called; the result is
	 * 0 when there is no file.
	 */
	public synchronized long getLogSize(final Context context)
	{
		if (mSdCardLogFile == null)
		{
			getLogFile(context);
		}

		return getLogSize();
	}

	public synchronized long getLogSize()
	{
		long fileSize = 0;
		if (mSdCardLogFile != null && mSdCardLogFile.exists())
		{
			fileSize = mSdCardLogFile.length();
		}
		return fileSize;
	}

	/**
	 * Closes the writer before deleting. Clearing the field makes the next open resolve and create
	 * a new empty file, which then gets a fresh header.
	 */
	public synchronized void removeLogFile()
	{
		if (this.mSdCardLogFile != null && mSdCardLogFile.exists())
		{
			close();
			if (!mSdCardLogFile.delete())
			{
				Log.w("IPRINTFileLogUtility", "Failed to remove log file");
			}
			mSdCardLogFile = null;
		}
	}

	/**
	 * Appends rather than truncates, so earlier entries are kept; the header is written only when
	 * the file is empty. An IOException is printed and leaves the writer and flag as they were.
	 */
	public synchronized void open(final Context ctx)
	{
		try {
			if (mSdCardLogFile == null) {
				getLogFile(ctx);
			}
			if (mSdCardLogFile != null) {
				if (!mSdCardLogFile.exists()) {
					if (!mSdCardLogFile.createNewFile()) {
						Log.e(TAG, "Unable to create new log file");
					}
				}
				FileOutputStream fileWriter = new FileOutputStream(mSdCardLogFile, true);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileWriter, Charset.defaultCharset());
				writer = new BufferedWriter(outputStreamWriter);
				if (mSdCardLogFile.length() == 0) {
					IPRINTFileLogUtilityInit(ctx);
				}
			}
			// Set even when no file was resolved; if no writer exists, writeToFile then does
			// nothing.
			isOpened = true;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Builds the header of app version, trace time, install and update times, device and firmware
	 * fields, and writes it through writeToFile, so the size cap applies; it does nothing without
	 * a writer.
	 */
	private void IPRINTFileLogUtilityInit(final Context context)
	{
		try
		{
			if (writer == null) {
				return;
			}
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("\n************ EXAMPLE VENDOR IPRINT ANDROID APP INFORMATION ***********");
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Example Vendor iPrint Android app - Trace Information");
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Version:");
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			stringBuilder.append(pInfo.versionName);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Trace Date/Time: ").append(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime())).append(LINE_SEPARATOR);
			stringBuilder.append("First Install Time: ").append(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(pInfo.firstInstallTime))).append(LINE_SEPARATOR);
			stringBuilder.append("Last Updated Time: ").append(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(pInfo.lastUpdateTime)));
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("************ DEVICE INFORMATION ***********");
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Brand: ");
			stringBuilder.append(android.os.Build.BRAND);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Device: ");
			stringBuilder.append(android.os.Build.DEVICE);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Model: ");
			stringBuilder.append(android.os.Build.MODEL);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Id: ");
			stringBuilder.append(android.os.Build.ID);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Product: ");
			stringBuilder.append(android.os.Build.PRODUCT);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("************ FIRMWARE ************");
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("SDK: ");
			stringBuilder.append(android.os.Build.VERSION.SDK_INT);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Release: ");
			stringBuilder.append(android.os.Build.VERSION.RELEASE);
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Incremental: ");
			stringBuilder.append(android.os.Build.VERSION.INCREMENTAL);
			stringBuilder.append(LINE_SEPARATOR);
			writeToFile(stringBuilder.toString());
		}
		catch (IOException | PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void close()
	{
		if (writer != null)
		{
			try
			{
				// The flag stops a second close from flushing an already-closed writer.
				if (isOpened) {
					writer.flush();
					writer.close();
					isOpened = false;
				}
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats one entry and appends it, also printing any throwable to standard error; after close
	 * clears the flag, nothing is written or printed.
	 */
	synchronized void doLog(final String message, final String loggerName, final @IPrintLevel int level, final Object other, final Throwable t)
	{
		if (isOpened) {
			try {
				writeToFile(formatter.format(message, loggerName, level, other, t));
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Starts from a fresh, deleted file only when no writer has been created yet, and reopens the
	 * existing file when the writer was closed. Always closes the log at the end.
	 */
	synchronized void writeUnCaughtExceptionToLogFile(Context mContext, Throwable throwable)
	{
		if (writer == null)
		{
			// getInstance() returns this same object, so these calls act on this instance's own
			// file and writer.
			getInstance().removeLogFile();
			getInstance().open(mContext);
		}
		else if (!isOpened)
		{
			open(mContext);
		}
		final StringWriter stringWriter = new StringWriter();
		// The stack trace is rendered to a string so it can pass through writeToFile and its size
		// cap.
		throwable.printStackTrace(new PrintWriter(stringWriter));

		final StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("************ CAUSE OF UNHANDLED EXCEPTION ************");
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append(LINE_SEPARATOR);
		// If the file is still empty, the header is written straight away, ahead of the banner,
		// which so far exists only in the builder.
		if (this.mSdCardLogFile != null && this.mSdCardLogFile.length() == 0)
		{
			IPRINTFileLogUtilityInit(mContext);
		}
		stringBuilder.append(stringWriter.toString());

		try
		{
			writeToFile(stringBuilder.toString());
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		finally {
			// Closing in finally leaves the log closed, so later doLog calls write nothing until
			// open runs again.
			close();
		}
	}

	private void writeToFile(final String text) throws IOException
	{
		if (writer != null) {
			// Each write is flushed, so the length on disk covers everything written so far. The
			// cap is checked before writing, so at 6291000 bytes a 1000-character entry is still
			// written and ends past the cap; the next write is then skipped.
			if (this.getLogSize() < MAXFILESIZE) {
				writer.write(text);
				writer.newLine();
				writer.flush();
			}
			else {
				Log.i(TAG, "Reached max file size limit... ");
			}
		}
	}

	/**
	 * Returns the absolute file only if a path was resolved and the file exists on disk, otherwise
	 * null; unlike the Context overload, it never resolves the path itself.
	 */
	synchronized File getLogFile()
	{
		if (mSdCardLogFile != null)
		{
			if (mSdCardLogFile.exists())
			{
				return mSdCardLogFile.getAbsoluteFile();
			}
		}
		return null;
	}
}
