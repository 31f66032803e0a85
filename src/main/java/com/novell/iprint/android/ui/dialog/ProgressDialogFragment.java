/*
 * Builds a progress dialog from the title, message and button in the arguments, plus a style and
 * indeterminate flag set through setters before the dialog is created. Overriding show also posts
 * a message to a handler, and when that message is handled it runs the task registered with
 * setOnProgressDialogTask. So the task must be registered before show is called, and it runs later
 * from the handler's queue, not inside show. Only the progress style is saved across recreation.
 */
package com.novell.iprint.android.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * This class is the fragment for Progress dialog
 *
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String BUNDLE_KEY_TITLE = "title";
	private static final String BUNDLE_KEY_MESSAGE = "message";
	private static final String BUNDLE_KEY_BUTTON = "button";
	private static final String BUNDLE_KEY_PROGRESS_STYLE = "progressStyle";

	/**
	 * Defaults to a spinner. It is replaced by setProgressStyle, or by the saved value when the
	 * dialog is recreated.
	 */
	private int progressStyle = ProgressDialog.STYLE_SPINNER;
	private boolean indeterminate = true;
	private ProgressDialogButtonListener listener;
	private onProgressDialogTask onProgressDialogTask = null;
	/**
	 * The handler holds the fragment only through a weak reference, so a queued message does not
	 * keep a discarded fragment reachable.
	 */
	Handler progressHandler = new ProgressDialogHandler(this);

	/**
	 * This creates a new instance of the ProgressDialogFragment
	 * @return The ProgressDialogFragment
	 */
	public static ProgressDialogFragment newInstance(int title, String message, int button) {
		ProgressDialogFragment pf = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putInt(BUNDLE_KEY_TITLE, title);
		// Stored as a CharSequence because onCreateDialog reads it back with getCharSequence.
		args.putCharSequence(BUNDLE_KEY_MESSAGE, message);
		args.putInt(BUNDLE_KEY_BUTTON, button);

		pf.setArguments(args);
		return pf;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(BUNDLE_KEY_PROGRESS_STYLE, progressStyle);
	}

	/**
	 * This method should create the ProgressDialog and returns the ProgressDialog object.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// -1 is also the default when the key is absent, and it leaves out the title or the
		// button. Any other value is used as a string resource id.
		final int title = args.getInt(BUNDLE_KEY_TITLE, -1);
		final int button = args.getInt(BUNDLE_KEY_BUTTON, -1);
		CharSequence message = args.getCharSequence(BUNDLE_KEY_MESSAGE);

		if (savedInstanceState != null) {
			// A saved style overrides the one from setProgressStyle. If the bundle lacks the key,
			// the spinner is used.
			progressStyle = savedInstanceState.getInt(BUNDLE_KEY_PROGRESS_STYLE, ProgressDialog.STYLE_SPINNER);
		}

		ProgressDialog progressDialog = new ProgressDialog(getActivity());

		if (title > -1) {
			progressDialog.setTitle(title);
		}
		if (button > -1) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(button), new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is dismissed before the listener runs, so the listener sees it
					// already closing.
					dialog.dismiss();
					if (listener != null) {
						listener.onButtonClick(ProgressDialogFragment.this);
					}
				}
			});
		}
		progressDialog.setProgressStyle(progressStyle);
		// The indeterminate flag is not saved, so a recreated dialog gets the default of true.
		progressDialog.setIndeterminate(indeterminate);
		// Null formats hide the count and percentage text next to the bar.
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);
		progressDialog.setMessage(message);
		// The user cannot cancel with back or outside taps, so the optional negative button or the
		// caller must dismiss it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		return progressDialog;
	}

	@Override
	public ProgressDialog getDialog() {
		// The cast holds because onCreateDialog always returns a ProgressDialog. The result is
		// null before the dialog has been created.
		return (ProgressDialog) super.getDialog();
	}

	public onProgressDialogTask getOnProgressDialogTask() {

		return onProgressDialogTask;
	}

	/**
	 * Implementation to execute on show of dialog
	 * @param onProgressDialogTask {@link ProgressDialogFragment.onProgressDialogTask}
	 */
	public void setOnProgressDialogTask(onProgressDialogTask onProgressDialogTask) {
		this.onProgressDialogTask = onProgressDialogTask;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);

		// The message code 0 is the only one handleMessage acts on.
		progressHandler.sendEmptyMessage(0);
	}

	/**
	 * Set style of Progressdialog
	 * @param progressStyle Progress style
	 */
	public void setProgressStyle(int progressStyle) {
		this.progressStyle = progressStyle;
	}

	/**
	 * Set indeterminate flag
	 * @param indeterminate True if indeterminate is set
	 */
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	/**
	 * Set listener for the button click
	 * @param listener
	 * {@link ProgressDialogFragment.ProgressDialogButtonListener}
	 */
	public void setProgressDialogButtonListener(ProgressDialogButtonListener listener) {
		this.listener = listener;
	}

	public interface ProgressDialogButtonListener {
		void onButtonClick(ProgressDialogFragment pFragment);
	}

	public interface onProgressDialogTask {
		/**
		 * Implements the specified task when the ProgressDialog is shown.
		 */
		void progressTask(); // to execute on show of dialog
	}

	private static class ProgressDialogHandler extends Handler {

		private final WeakReference<ProgressDialogFragment> progressDialogFragmentWeakReference;

		ProgressDialogHandler(ProgressDialogFragment progFragment) {
			progressDialogFragmentWeakReference = new WeakReference<ProgressDialogFragment>(progFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final ProgressDialogFragment prog = progressDialogFragmentWeakReference.get();
			if (prog != null) {
				if (msg.what == 0) {
					// If the fragment was already collected or no task is registered, the message
					// is ignored.
					if (prog.onProgressDialogTask != null) {
						prog.onProgressDialogTask.progressTask();
					}
				}
			}
		}
	}
}
