/*
 * Stores acceptance as a boolean in the default shared preferences. Until that flag is set,
 * verifyEULA shows a non-cancelable dialog that holds the raw licence text. verifyEULA checks the
 * flag, then keeps, replaces or creates the single static dialog. The button handlers write the
 * flag, clear the static reference and then call the listener.
 */
package com.novell.iprint.android.eula;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the licence agreement (EULA) state and shows the agreement until it is accepted.
 */
public class EULAManager
{
	/**
	 * Tag for the log messages written by readLicense.
	 */
	private static final String LOG_TAG = EULAManager.class.getName();
	/**
	 * Default shared preferences key of the accepted flag.
	 */
	private static final String PREF_EULA_ACCEPTED = "pref_eula_accepted";
	/**
	 * The agreement dialog currently shown, so a later call does not show a second copy.
	 */
	private static AlertDialog eulaDialog = null;

	private EULAManager()
	{
	}

	public static boolean isEULAAccepted(Context context)
	{
		// False until the positive button writes true; nothing in this class resets it.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_EULA_ACCEPTED, false);
	}

	/**
	 * Calls accepted() when the agreement was accepted before; otherwise shows the agreement
	 * (once) and reports the user's answer to the listener.
	 */
	public static void verifyEULA(final Activity activity, final EULAListener listener)
	{
		if (isEULAAccepted(activity))
		{
			listener.accepted();
			return;
		}
		// A dialog that is already showing for this same activity is left alone, so repeated calls
		// do not stack copies.
		if (eulaDialog != null && eulaDialog.isShowing())
		{
			Activity owner = eulaDialog.getOwnerActivity();
			if (owner == activity)
			{
				return;
			}
			// Shown for another activity instance; a destroyed one has lost its window already.
			if (owner != null && !owner.isDestroyed())
			{
				// Dismissing a dialog whose activity is destroyed would touch a window that no
				// longer exists, so that dialog is only dropped and replaced.
				eulaDialog.dismiss();
			}
		}
		// setCancelable(false) stops the back key and outside taps from closing it, so only the
		// two buttons end it.
		eulaDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.license_agreement)
				.setMessage(readLicense(activity))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// apply() updates the in-memory preferences at once, so isEULAAccepted
						// returns true right away, even before the disk write finishes.
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREF_EULA_ACCEPTED, true).apply();
						dialog.dismiss();
						eulaDialog = null;
						listener.accepted();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Declining writes nothing, so the next verifyEULA call shows the
						// agreement again.
						dialog.dismiss();
						eulaDialog = null;
						listener.declined();
					}
				})
				.create();
		eulaDialog.setOwnerActivity(activity);
		eulaDialog.show();
	}

	/**
	 * Reads R.raw.license as UTF-8 text. Returns an empty text if reading fails.
	 */
	private static String readLicense(Context context)
	{
		// Copies the stream in 4096-byte chunks; an IOException produces an empty message instead
		// of failing the dialog.
		InputStream is = null;
		try
		{
			is = context.getResources().openRawResource(R.raw.license);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1)
			{
				bs.write(buffer, 0, read);
			}
			return bs.toString("UTF-8");
		}
		catch (IOException e)
		{
			IPrintLogger.error(LOG_TAG, "readLicense - failed to read the licence text", e);
			return "";
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException e)
			{
				IPrintLogger.error(LOG_TAG, "readLicense - failed to close the licence text", e);
			}
		}
	}
}
