/*
 * Activity shown after an uncaught exception: it reads the Throwable from its launch intent and
 * shows a dialog that back and outside touches cannot dismiss. Force close only finishes the
 * activity, while mailing the log writes the stack trace to the log file, opens the email step,
 * and then finishes.
 */
package com.novell.iprint.android.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Constants;

/**
 * This Activity class is used to notify the user about Uncaught Exception and provides them a way to mail the debug log.
 */
public class IPrintCrashReportUtil extends Activity
{
	private Throwable throwable = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Without extras the throwable stays null.
		if (intent != null && intent.getExtras() != null)
		{
			this.throwable = (Throwable) intent.getSerializableExtra(Constants.EXTRA_THROWABLE);
		}

		// Kept in a final local so the click listeners can pass the activity on as a Context.
		final IPrintCrashReportUtil context = this;

		final AlertDialog confirmDialog = new AlertDialog.Builder(this).setMessage(R.string.uncaught_exception_message).setTitle(R.string.application_crashed)
				.setNegativeButton(R.string.force_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
						finish();
					}
				}).setPositiveButton(R.string.mail_debug_log, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
						// Writing first puts the stack trace into the log file, and closes it,
						// before the mail step runs.
						IPrintFileLogUtility.getInstance().writeUnCaughtExceptionToLogFile(context, throwable);
						//displayEmailDialog
						IPrintLogger.showEmailDialog(context);
						finish();
					}
				}).create();

		// Together these force the user to choose one of the two buttons.
		confirmDialog.setCancelable(false);
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.show();
	}
}
