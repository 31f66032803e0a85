/*
 * Replaces the default uncaught exception handler. On a crash it logs through IPrintLogger, starts
 * IPrintCrashReportUtil in a new task with the throwable as an extra, and kills its own process.
 * It keeps the handler that was the default at construction, so the caller can restore it later.
 */
package com.novell.iprint.android.exception;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.log.IPrintCrashReportUtil;
import com.novell.iprint.android.log.IPrintLogger;

/**
 * Uncaught exception handler installed while debug logging is enabled. It logs the exception,
 * opens the crash report screen (which offers to mail the debug log) and ends the process.
 */
public class IPrintExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String LOG_TAG = IPrintExceptionHandler.class.getName();
	private final Context context;
	/**
	 * The default handler in place when this one is made, put back when debug logging is turned off.
	 */
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

	public IPrintExceptionHandler(Context context)
	{
		this.context = context;
	}

	public Thread.UncaughtExceptionHandler getPreviousHandler()
	{
		return previousHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		try
		{
			IPrintLogger.error(LOG_TAG, "Uncaught exception in thread " + thread.getName(), throwable);
			Intent intent = new Intent(context, IPrintCrashReportUtil.class);
			// Throwable implements Serializable, so it can travel as an intent extra.
			intent.putExtra(Constants.EXTRA_THROWABLE, throwable);
			// NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
			// removes the activities already in that task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
		finally
		{
			// As the platform's default handler does: the crashed process does not go on.
			Process.killProcess(Process.myPid());
		}
	}
}
