/*
 * Every level method passes through log, which writes to the IPrintFileLogUtility singleton only
 * while the static loggingEnabled flag is set. init or enableLogging must run first, because they
 * store the application context that getPreferences and getPreferenceKey read. disableLogging
 * clears the flag, stores false when a context is known and closes the file. showEmailDialog
 * shares the log file through a FileProvider URI.
 */
package com.novell.iprint.android.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.novell.iprint.android.R;

import java.io.File;

/**
 * Static logging facade of the app. Messages go to the debug log file (IPrintFileLogUtility) while
 * logging is enabled. The enabled state is kept in the default shared preferences under the key of
 * the debug toggle in Settings, so it survives a restart and matches the toggle.
 */
public class IPrintLogger
{
	private static final String LOG_TAG = IPrintLogger.class.getName();
	/**
	 * The app's FileProvider authority, used to share the log file by e-mail.
	 */
	private static final String FILE_PROVIDER_AUTHORITY = "com.example.android.IPrintHomeActivity";

	/**
	 * Holds the application context, so the static field never keeps an activity alive; null until
	 * init or enableLogging runs.
	 */
	private static Context appContext = null;
	private static boolean loggingEnabled = false;

	private IPrintLogger()
	{
	}

	/**
	 * Reads the stored state and opens the log file when logging is enabled.
	 */
	public static void init(Context context)
	{
		appContext = context.getApplicationContext();
		// Restores the stored toggle at start, and defaults to off when the key was never written.
		loggingEnabled = getPreferences().getBoolean(getPreferenceKey(), false);
		if (loggingEnabled)
		{
			IPrintFileLogUtility.getInstance().open(appContext);
		}
	}

	public static boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}

	public static void enableLogging(Context context)
	{
		// A context already set by init is kept; otherwise this one is taken so the preference key
		// can be read.
		if (appContext == null)
		{
			appContext = context.getApplicationContext();
		}
		loggingEnabled = true;
		getPreferences().edit().putBoolean(getPreferenceKey(), true).apply();
		IPrintFileLogUtility.getInstance().open(appContext);
	}

	public static void disableLogging()
	{
		loggingEnabled = false;
		// Before init there is no context for reaching the preferences, so only the flag and the
		// file are reset.
		if (appContext != null)
		{
			getPreferences().edit().putBoolean(getPreferenceKey(), false).apply();
		}
		IPrintFileLogUtility.getInstance().close();
	}

	public static void debug(String tag, String message)
	{
		log(tag, message, IPrintLevel.DEBUG, null);
	}

	public static void debug(String tag, String message, Throwable t)
	{
		log(tag, message, IPrintLevel.DEBUG, t);
	}

	public static void info(String tag, String message)
	{
		log(tag, message, IPrintLevel.INFO, null);
	}

	public static void warn(String tag, String message)
	{
		log(tag, message, IPrintLevel.WARN, null);
	}

	public static void warn(String tag, String message, Throwable t)
	{
		log(tag, message, IPrintLevel.WARN, t);
	}

	public static void error(String tag, String message)
	{
		log(tag, message, IPrintLevel.ERROR, null);
	}

	public static void error(String tag, String message, Throwable t)
	{
		log(tag, message, IPrintLevel.ERROR, t);
	}

	/**
	 * Opens the e-mail chooser with the log file attached (no attachment when there is no file).
	 */
	public static void showEmailDialog(Context context)
	{
		Uri logFileUri = null;
		File logFile = IPrintFileLogUtility.getInstance().getLogFile();
		if (logFile != null)
		{
			try
			{
				// getUriForFile throws IllegalArgumentException when the provider cannot map the
				// file; the mail then goes out without an attachment.
				logFileUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, logFile);
			}
			catch (IllegalArgumentException e)
			{
				error(LOG_TAG, "showEmailDialog - log file can not be shared", e);
			}
		}
		new EmailLogUtility(context, logFileUri).displayEmailDialog();
	}

	private static void log(String tag, String message, @IPrintLevel int level, Throwable t)
	{
		// Messages logged while logging is disabled are dropped, not buffered.
		if (loggingEnabled)
		{
			// doLog takes the message before the tag, the reverse of this class's methods.
			IPrintFileLogUtility.getInstance().doLog(message, tag, level, null, t);
		}
	}

	private static SharedPreferences getPreferences()
	{
		// appContext must already be set by init or enableLogging, or this lookup fails.
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	private static String getPreferenceKey()
	{
		return appContext.getString(R.string.debug_toggler_preference_key);
	}
}
