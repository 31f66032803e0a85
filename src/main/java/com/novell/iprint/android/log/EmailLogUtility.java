/*
 * Builds a send-multiple intent that attaches the log file URI given at construction and opens the
 * system chooser so the user can pick a mail app. The subject carries the app version name, and
 * the caller supplies the context used to read resources and start the chooser.
 */
package com.novell.iprint.android.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;

import com.novell.iprint.android.R;

import java.util.ArrayList;

/**
 * This utility class is used to send the app log by e-mail
 */
public class EmailLogUtility
{
	private Context context;
	private Uri logFileUri;

	public EmailLogUtility(Context mContext, Uri uri)
	{
		this.context = mContext;
		logFileUri = uri;
	}

	/**
	 * This method displays native email dialog built-in with App Log generated as attachment
	 */
	public void displayEmailDialog()
	{
		MailTo mt = MailTo.parse("mailto:");
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
		PackageInfo pInfo = null;
		try
		{
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the package lookup fails, the intent is still sent, only without a subject.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.iprint_log_files)+" - v"+ pInfo.versionName);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// Read permission lets the chosen app open the attached content URI.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		final ArrayList<Uri> uriList = new ArrayList<>();
		// With a null URI the chooser still opens, just with no attachment.
		if (logFileUri != null)
		{
			uriList.add(logFileUri);
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
		}
		emailIntent.setType("application/octet-stream");
		// Needed because the context passed in may not be an Activity, and starting an activity
		// from such a context requires a new task.
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.send_email_log_using)));
	}
}
