/*
 * Lets the user print one document handed over by another app. The document arrives as a URI in
 * the launching intent, and its name, size and MIME type are worked out before the option views
 * are filled. Copies, page range, paper size, orientation, color and duplex are restored from
 * saved state or from the last used settings, and each change goes straight into one shared
 * PrinterOptions object. Pressing print builds a PrintJobManager for IPP, inserts a job row and
 * shows a progress dialog. The success, progress and error callbacks then either finish the
 * activity or open alert, credential or certificate dialogs. The answers to those dialogs come
 * back through the listener methods and can retry over IPP or fall back to email.
 */
package com.novell.iprint.android.ui.page.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.ExtensionsUtil;
import com.novell.iprint.android.helpers.MimeTypeUtils;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ipp.enums.IPPJobState;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.persistence.LastUsedSettings;
import com.novell.iprint.android.print.PrintJobManager;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.trustmanager.exception.IPrintCertificateException;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;
import com.novell.iprint.android.ui.dialog.CredentialDialogFragment;
import com.novell.iprint.android.ui.dialog.ListDialogFragment;
import com.novell.iprint.android.ui.dialog.NumberPickerDialogFragment;
import com.novell.iprint.android.ui.dialog.ProgressDialogFragment;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is its own listener for clicks, switches and every dialog it opens. Each dialog
 * reports back with the int id it was created with, and the callbacks switch on that id to decide
 * what happens next.
 */
public class PrintPageFragment extends Fragment implements View.OnClickListener,
CompoundButton.OnCheckedChangeListener, AlertDialogFragment.AlertDialogListener,
CredentialDialogFragment.CredentialDialogListener, ProgressDialogFragment.ProgressDialogButtonListener,
PageRangeDialogFragment.OnPageRangeSelectedListener, NumberPickerDialogFragment.OnNumberSelectedListener {

	private static final String LOG_TAG = PrintPageFragment.class.getName();
	
	/**
	 * Lower bound handed to the copies number picker, so a copy count below one can never be
	 * chosen.
	 */
	private static final int COPIES_MIN = 1;

	/**
	 * Upper bound handed to the copies number picker, so the copy count stays between 1 and 99.
	 */
	private static final int COPIES_MAX = 99;

	/**
	 * Dialog ID's
	 */
	private static final int PAPERSIZE_DIALOG = 5;

	/**
	 * Used as the list dialog's reference id; the shared selection listener in showListDialog
	 * compares it with this value and PAPERSIZE_DIALOG to tell orientation from paper size.
	 */
	private static final int ORIENTATION_DIALOG = 6;

	/**
	 * Shown after a successful IPP job on a walk-up printer; its positive button finishes the
	 * activity.
	 */
	private static final int WALKUP_JOB_SUCCESS_DIALOG = 8;

	private static final int FILENOTFOUND_DIALOG = 11;

	private static final int FILENAMENULL_DIALOG = 14;

	private static final int UNKNOWN_HOST_DIALOG = 15;

	private static final int SERVER_UNAVAILABLE_DIALOG = 16;

	private static final int UNSUPPORTED_FILE_FOR_PRINTING_DIALOG = 18;

	private static final int PRINTER_NOT_ACCEPTING_DIALOG = 19;

	private static final int EMAIL_PRINT_DIALOG = 20;

	private static final int PRINT_FAILED_DIALOG = 21;

	/**
	 * These ids go to Utils.displayAlertDialog and return in onPositiveClick. Only
	 * WALKUP_JOB_SUCCESS, FILENAMENULL, FILENOTFOUND, UNSUPPORTED_FILE_FOR_PRINTING and
	 * EMAIL_PRINT have cases there; the other ids reach the default branch, where nothing is done.
	 */
	private static final int UNAUTHORIZED_DIALOG = 10;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onViewCreated when
	 * savedInstanceState is not null.
	 */
	private static final String BUNDLE_KEY_PRINTER_ITEM = "bundle.key.printer_item";

	private static final String BUNDLE_KEY_PRINT_OPTION = "bundle.key.print_option";

	private static final String BUNDLE_KEY_PRINT_SERVER_ITEM = "bundle.key.print_server_item";

	private static final String BUNDLE_KEY_ACCOUNT_ITEM = "bundle.key.account";

	private CoordinatorLayout containerView;

	private SwitchCompat colorView;

	private SwitchCompat duplexView;

	private TextView copiesView;

	private TextView pageRangeView;

	private LinearLayout pageRangeViewlayout;

	private TextView paperSizeView;

	private TextView orientationView;

	private TextView printerNameView;

	private TextView jobNameView;

	private TextView jobSizeView;

	/**
	 * Stays null until a printer is restored or picked; submitPrintJob refuses to print while it
	 * is null.
	 */
	private PrinterItem printerItem;

	/**
	 * The single options object that the switches, dialogs and printer selection all write to;
	 * PrintJobManager and LastUsedSettings read it.
	 */
	private PrinterOptions printerOption;

	/**
	 * Starts as the intent's type; a wildcard type is cleared so that updateFileNameAndSizeView
	 * works it out from the URI or the file name.
	 */
	private String mimeType;

	private Uri printUri;

	/**
	 * Size of the document in bytes. It stays 0 when no size can be read, and a size of 0 makes
	 * updateFileNameAndSizeView show the file-name error dialog.
	 */
	private long jobSize;

	/**
	 * Credentials for the selected printer's server. They come from stored credentials in onResume
	 * or from the credential dialog, and are cleared when another printer is picked.
	 */
	private IPrintAccount iPrintAccount;

	private PrintServer printServer;

	/**
	 * Set from the credential dialog's checkbox and passed to Utils.saveCredentials after a
	 * successful IPP submission.
	 */
	private boolean savePassword = true;

	/**
	 * Database row for the current IPP attempt. It is null for email, and each failure or cancel
	 * path deletes the row it points to.
	 */
	private PrintJob printJob;

	/**
	 * Points to the progress dialog shown while a job is sent. After a configuration change it is
	 * found again by the "progress_dialog" tag.
	 */
	private ProgressDialogFragment progressDialogFragment;

	/**
	 * Progress bar maximum, set to the job size plus 10% (for 2,000,000 bytes it is 2,200,000).
	 * Progress updates are scaled against this value, and on success the bar is filled to it.
	 */
	private long maxProgressSize;

	/**
	 * Casts the host activity, so this fragment may only be hosted by an
	 * IPrintBaseFragmentActivity.
	 */
	public IPrintBaseFragmentActivity getBaseFragmentActivity() {
		return (IPrintBaseFragmentActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call the fragment would not receive onOptionsItemSelected, so the toolbar's
		// home button would do nothing here.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up/home button closes the whole print activity rather than navigating back within
		// it.
		case android.R.id.home: {
			getActivity().finish();
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_print_page, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		String message = "OnCreate called";
		IPrintLogger.debug(LOG_TAG, message);
		// Everything the page shows comes from the host activity's intent; with no intent the
		// activity is closed at once.
		Intent intent = getActivity().getIntent();
		if (intent == null) {
			getActivity().finish();
			return;
		}

		// A URI passed as intent data is used first; share intents carry the URI in EXTRA_STREAM
		// instead.
		printUri = intent.getData();
		if (printUri == null) {
			printUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		getBaseFragmentActivity().setSupportActionBar(toolbar);
		getBaseFragmentActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_background, getBaseFragmentActivity().getTheme()));

		FloatingActionButton printButton = (FloatingActionButton) view.findViewById(R.id.fab_print);
		containerView = (CoordinatorLayout) view.findViewById(R.id.container);
		AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
		appBarLayout.setExpanded(true, true);

		jobNameView = (TextView) view.findViewById(R.id.jobName);
		jobSizeView = (TextView) view.findViewById(R.id.jobSize);

		appBarLayout.setElevation(getResources().getDimension(R.dimen.default_elevation));

		if (toolbar != null)
			toolbar.setElevation(getResources().getDimension(R.dimen.default_elevation));
		if (printButton != null)
			printButton.setElevation(getResources().getDimension(R.dimen.default_elevation));

		// Without a document there is nothing to print. The early return leaves the option views
		// unbound, and the dialog's OK button finishes the activity through FILENAMENULL_DIALOG.
		if (printUri == null) {

			Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.error_title,
					R.string.supported_type_descripition, R.string.ok, FILENAMENULL_DIALOG,
					R.id.printPageFragment);
			return;
		}
		message = "onCreate - Print Uri = " + printUri.toString();

		IPrintLogger.debug(LOG_TAG, message);

		// After recreation the printer, options, server and account come from the bundle. The
		// progress dialog is looked up under the same tag used in showPrintProgress, so later
		// progress callbacks reach the dialog that is already showing.
		if (savedInstanceState != null) {
			printerOption = savedInstanceState.getParcelable(BUNDLE_KEY_PRINT_OPTION);
			printerItem = savedInstanceState.getParcelable(BUNDLE_KEY_PRINTER_ITEM);
			printServer = savedInstanceState.getParcelable(BUNDLE_KEY_PRINT_SERVER_ITEM);
			iPrintAccount = savedInstanceState.getParcelable(BUNDLE_KEY_ACCOUNT_ITEM);
			progressDialogFragment = (ProgressDialogFragment) getBaseFragmentActivity()
					.getSupportFragmentManager().findFragmentByTag("progress_dialog");
		} else {
			// On a fresh start the last printer and options used in a successful print are
			// restored, along with the server record for that printer's server id.
			LastUsedSettings lastUsedSettings = new LastUsedSettings();
			printerItem = lastUsedSettings.getLastUsedPrinter(getActivity());
			printerOption = lastUsedSettings.getLastUsedPrinterOption(getActivity());
			if (printerItem != null) {
				printServer = PrintServer.getServerInfoById(getActivity(), printerItem.getServerId());
			}

			// No stored options yet, so the PrinterOptions defaults are used.
			if (printerOption == null) {
				printerOption = new PrinterOptions();
			}
		}

		mimeType = intent.getType();

		// If Wildcard mimetype, access with Uri
		if (mimeType != null && mimeType.contains("*")) {
			mimeType = null;
		}

		// The order matters here. updateFileNameAndSizeView fills mimeType, jobSize and the job
		// name view, and it needs printerOption and jobNameView to be set already. verifyMimeType
		// then checks the type that was found, and initializePrintOptionViews later uses it to
		// hide the page range for images.
		updateFileNameAndSizeView();
		verifyMimeType();

		LinearLayout copiesViewLayout = (LinearLayout) view.findViewById(R.id.copiesViewLayout);
		pageRangeViewlayout = (LinearLayout) view.findViewById(R.id.pageRangeViewLayout);
		LinearLayout paperSizeViewLayout = (LinearLayout) view.findViewById(R.id.paperSizeViewLayout);
		LinearLayout orientationViewLayout = (LinearLayout) view.findViewById(R.id.orientationViewLayout);

		copiesView = (TextView) view.findViewById(R.id.copiesView);
		pageRangeView = (TextView) view.findViewById(R.id.pageRangeView);
		paperSizeView = (TextView) view.findViewById(R.id.paperSizeView);
		orientationView = (TextView) view.findViewById(R.id.orientationView);
		colorView = (SwitchCompat) view.findViewById(R.id.colorSwitch);
		duplexView = (SwitchCompat) view.findViewById(R.id.duplexSwitch);

		// Every row and the print button report to onClick, which dispatches on the view id.
		copiesViewLayout.setOnClickListener(this);
		pageRangeViewlayout.setOnClickListener(this);
		paperSizeViewLayout.setOnClickListener(this);
		orientationViewLayout.setOnClickListener(this);
		// The switches are registered before initializePrintOptionViews sets their state, so
		// setting them also writes the same values back through onCheckedChanged.
		colorView.setOnCheckedChangeListener(this);
		duplexView.setOnCheckedChangeListener(this);
		if (printButton != null)
			printButton.setOnClickListener(this);

		LinearLayout printerNameLayout = (LinearLayout) view.findViewById(R.id.printerNameLayout);
		printerNameView = (TextView) view.findViewById(R.id.printerNameView);
		printerNameLayout.setOnClickListener(this);


		// Without a restored printer, the printer row keeps its layout text until one is chosen.
		if (printerItem != null) {
			setPrinterName();
		}

		initializePrintOptionViews();
	}


	@Override
	public void onResume() {

		super.onResume();

		// Loads the stored credentials for the printer's server only when none are held. Because
		// onActivityResult clears the account, this also runs after the user picks a printer on
		// another server.
		if (printerItem != null && iPrintAccount == null) {
			iPrintAccount = Utils.getCredentials(getActivity(), printerItem.getServerId());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		// Options, printer, server and account are kept across recreation; the document URI and
		// MIME type are read from the intent again.
		bundle.putParcelable(BUNDLE_KEY_PRINTER_ITEM, printerItem);
		bundle.putParcelable(BUNDLE_KEY_PRINT_OPTION, printerOption);
		bundle.putParcelable(BUNDLE_KEY_PRINT_SERVER_ITEM, printServer);
		bundle.putParcelable(BUNDLE_KEY_ACCOUNT_ITEM, iPrintAccount);

		super.onSaveInstanceState(bundle);
	}

	

	/**
	 * Fills jobSize, mimeType and the job name and size views for the URI. A file URI uses the
	 * file's length and its path. A content URI asks the provider for display name and size, and
	 * falls back to the last path segment and an opened stream when the query returns no row.
	 */
	private void updateFileNameAndSizeView() {

		String message = "updateFileNameAndSizeView called";
		IPrintLogger.debug(LOG_TAG, message);
		String fileName = null;

		// Only the "file" and "content" schemes are handled. Any other scheme leaves the name
		// empty and the size 0, which leads to the error dialog below.
		String scheme = printUri.getScheme();
		if (scheme.equals("file")) {

			message = "onCreateView - Print is a file type";
			IPrintLogger.debug(LOG_TAG, message);
			File file = new File(printUri.getPath());
			jobSize = file.length();
			fileName = printUri.getLastPathSegment();
			// The extension is taken from the URI string and lowercased before the MimeTypeMap
			// lookup, so "REPORT.PDF" is looked up as "pdf".
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(printUri.toString());

			if (mimeType == null) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
			}
			message = "onCreateView - Printfile mimetype = " + mimeType;
			IPrintLogger.debug(LOG_TAG, message);

		} else if (scheme.equals("content")) {

			IPrintLogger.debug(LOG_TAG, "onCreateView - Printfile is a scheme content");
			String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
			ContentResolver cr = getActivity().getContentResolver();
			Cursor cursor = null;
			try {
				cursor = cr.query(printUri, projection, null, null, null);
				// A row from the provider gives the size and, when that column is present, the
				// display name. getColumnIndexOrThrow throws if the SIZE column is missing.
				if (cursor != null && cursor.getCount() != 0) {
					cursor.moveToFirst();
					jobSize = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
					int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (index >= 0) {
						fileName = cursor.getString(index);
					}
					if (mimeType == null) {
						// The provider's own type is used only when the intent gave no usable
						// type.
						mimeType = getActivity().getContentResolver().getType(printUri);
					}

				} else {

					// No row was returned, so the name comes from the URI path, the type from the
					// name's extension, and the size from available() on a stream that is opened
					// and then closed again.
					fileName = printUri.getLastPathSegment();
					String fileExtension = ExtensionsUtil.getExtension(fileName);
					if (mimeType == null) {
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					}

					InputStream inputStream = null;
					try {
						inputStream = getActivity().getContentResolver().openInputStream(printUri);
						if (inputStream != null)
							jobSize = inputStream.available();
					} catch (IOException e) {

						IPrintLogger.debug(LOG_TAG,
								"IOException - failed to open input stream on content uri =" + printUri.toString(),
								e);
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								IPrintLogger.debug(LOG_TAG, "Failed to close input stream", e);
							}
						}
					}
				}

			} finally {

				// The cursor is closed on every path, including when getColumnIndexOrThrow throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (mimeType == null || mimeType.equals("*/*")) {
			if (!TextUtils.isEmpty(fileName)) {
				mimeType = MimeTypeUtils.getMimeTypeFromFileExtension(ExtensionsUtil.getExtension(fileName));
			}
		}

		// With a known type and size but no name, a name is made up from the type; for example
		// "application/pdf" gives "Unknown.pdf".
		if (TextUtils.isEmpty(fileName) && mimeType != null && jobSize > 0) {
			IPrintLogger.debug(LOG_TAG, "onCreateView - Cannot extract the filename. Hence default to UNKNOWN");
			fileName = "Unknown." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}

		// A job can go ahead only with both a name and a positive size; otherwise the FILENAMENULL
		// dialog is shown and its OK button closes the page.
		if (!TextUtils.isEmpty(fileName) && jobSize > 0) {
			jobNameView.setText(fileName);
			// Update Job size
			message = getResources().getString(R.string.sizeLabel) + " "
					+ Utils.getFileSizeString(getActivity(), jobSize);
			jobSizeView.setText(message);

			// Calculate max progress once for progress
			maxProgressSize = jobSize + (long) (0.1f * jobSize);

			// The name and type are recorded in the options now; submitPrintJob sets them again
			// from the job name view before sending.
			printerOption.setFileName(fileName);
			printerOption.setMimeType(mimeType);
		} else {
			IPrintLogger.debug(LOG_TAG, "File name null or File length is 0");
			Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.error_title,
					R.string.supported_type_descripition, R.string.ok, FILENAMENULL_DIALOG,
					R.id.printPageFragment);
		}
	}

	/**
	 * A null MIME type or one that MimeTypeUtils does not support opens the unsupported-format
	 * dialog, whose OK button finishes the activity. Its result is not returned, so the views
	 * below are still set up.
	 */
	private void verifyMimeType() {
		String message;
		if (mimeType != null && MimeTypeUtils.isMimeTypeSupportedForPrinting(mimeType)) {

			message = "Mimetype " + mimeType + " is supported in iPrint";
			IPrintLogger.debug(LOG_TAG, message);
		} else {

			message = "Mimetype " + mimeType + " is not supported in iPrint";
			IPrintLogger.debug(LOG_TAG, message);
			Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.format_not_supported,
					R.string.supported_type_descripition, R.string.ok, UNSUPPORTED_FILE_FOR_PRINTING_DIALOG,
					R.id.printPageFragment);
		}
	}

	/**
	 * Initializes print option values fetched initially from settings or
	 * selected printer.
	 */
	private void initializePrintOptionViews() {
		// Copies the stored options into the views. The orientation and page size strings are
		// stored by enum constant name.
		colorView.setChecked(printerOption.isColor());
		duplexView.setChecked(printerOption.isDuplex());

		// The enum's ordinal indexes the string array, so the array entries must follow the enum
		// declaration order. valueOf throws if the stored string names no constant.
		int orientationIndex = Constants.orientation.valueOf(printerOption.getOrientation()).ordinal();
		String orientation = getResources().getStringArray(R.array.orientation_options)[orientationIndex];
		orientationView.setText(orientation);

		int pageSizeIndex = Constants.pageSize.valueOf(printerOption.getPageSize()).ordinal();
		String pageSize = getResources().getStringArray(R.array.pagesize_options)[pageSizeIndex];
		paperSizeView.setText(pageSize);

		// For any type containing "image", such as "image/png", the page range row is hidden
		// because it does not apply to a single picture.
		if (mimeType != null && mimeType.contains("image")) {

			pageRangeViewlayout.setVisibility(View.GONE);

		} else {

			// A start and end page of 0 both mean the whole document, shown as "All".
			if (printerOption.getStartPage() == 0 && printerOption.getEndPage() == 0) {
				pageRangeView.setText(R.string.all);
			} else {
				pageRangeView.setText(printerOption.getStartPage() + " - " + printerOption.getEndPage());
			}
		}

		copiesView.setText(String.format(Locale.getDefault(), "%d", printerOption.getCopies()));
	}


	/**
	 * Shows the display name, or the plain name when the display name is empty. A secure printer
	 * gets a walk-up or lock icon; any other printer gets no icon. setError(null) clears the
	 * "select printer" error left by submitPrintJob.
	 */
	private void setPrinterName() {
		if (printerItem != null) {

			printerNameView.setText(TextUtils.isEmpty(printerItem.getDisplayName()) ? printerItem.getName()
					: printerItem.getDisplayName());

			Drawable icon = null;
			if (printerItem.IsSecure()) {
				int resId = printerItem.isWalkupEnabled() ? R.drawable.ic_walkup_printer : R.drawable.ic_secure;
				icon = ResourcesCompat.getDrawable(getResources(), resId, null);
			}
			printerNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
			printerNameView.setError(null);

		} else {
			printerNameView.setText(R.string.select_printer);
		}
	}

	@Override
	public void onClick(View view) {

		// Each option row opens its own dialog; the dialog results come back through the listener
		// callbacks below.
		switch (view.getId()) {

		case R.id.copiesViewLayout:
			showCopiesDialog();
			break;
		case R.id.fab_print:
			submitPrintJob();
			break;
		case R.id.orientationViewLayout:
			showListDialog(ORIENTATION_DIALOG);
			break;
		case R.id.pageRangeViewLayout:
			showPageRangeDialog();
			break;
		case R.id.paperSizeViewLayout:
			showListDialog(PAPERSIZE_DIALOG);
			break;
		case R.id.printerNameLayout:
			getPrinter();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Switch changes go straight into printerOption with no further checks.
		switch (buttonView.getId()) {
		case R.id.duplexSwitch:
			printerOption.setDuplex(isChecked);
			break;
		case R.id.colorSwitch:
			printerOption.setColor(isChecked);
			break;
		}
	}

	/**
	 * The item that starts out checked is the current option's enum ordinal. One anonymous
	 * listener serves both dialog kinds and tells them apart by the reference id passed to
	 * newInstance.
	 */
	private void showListDialog(int id) {

		int checkedItem = 0;
		int arrayResId = 0;

		if (id == ORIENTATION_DIALOG) {
			checkedItem = Constants.orientation.valueOf(printerOption.getOrientation()).ordinal();
			arrayResId = R.array.orientation_options;
		} else if (id == PAPERSIZE_DIALOG) {
			checkedItem = Constants.pageSize.valueOf(printerOption.getPageSize()).ordinal();
			arrayResId = R.array.pagesize_options;
		}

		ListDialogFragment fragment = ListDialogFragment.newInstance(id, arrayResId, checkedItem);
		fragment.setOnSelectedOptionListener(new ListDialogFragment.OnSelectedOptionListener() {
			@Override
			public void onClick(ListDialogFragment fragment, int dialogReferenceId, int selectedOptionIndex) {
				// The chosen index is used twice: as an index into the string array for the label,
				// and through Constants' get to store the value, so both lists must share the same
				// order.
				if (dialogReferenceId == ORIENTATION_DIALOG) {
					String option = getResources().getStringArray(R.array.orientation_options)[selectedOptionIndex];
					orientationView.setText(option);
					printerOption.setOrientation(Constants.orientation.get(selectedOptionIndex).getOrientation());
				}
				else if (dialogReferenceId == PAPERSIZE_DIALOG) {
					String option = getResources().getStringArray(R.array.pagesize_options)[selectedOptionIndex];
					paperSizeView.setText(option);
					printerOption.setPageSize(Constants.pageSize.get(selectedOptionIndex).getPageSize());
				}
			}
		});
		fragment.setCancelable(true);
		fragment.show(getBaseFragmentActivity().getSupportFragmentManager(), "alert_dialog");
	}

	private void showCopiesDialog() {

		// The dialog reports back through onNumberSelected; its range is COPIES_MIN to COPIES_MAX
		// and it starts at the current copy count.
		NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(R.id.printPageFragment, R.string.copies, COPIES_MIN, COPIES_MAX, printerOption.getCopies());
		fragment.show(getBaseFragmentActivity().getSupportFragmentManager(), "number_picker_dialog");
	}

	@Override
	public void onNumberSelected(NumberPickerDialogFragment dialogFragment, int value) {
		copiesView.setText(String.format(Locale.getDefault(), "%d", value));
		printerOption.setCopies(value);
	}

	private void showPageRangeDialog() {

		// Opens with the current range; the choice returns in onPageRangeSelected, where 0 and 0
		// stand for all pages.
		PageRangeDialogFragment fragment = PageRangeDialogFragment.newInstance(R.id.printPageFragment, printerOption.getStartPage(), printerOption.getEndPage());
		fragment.show(getBaseFragmentActivity().getSupportFragmentManager(), "page_range_dialog");
	}

	@Override
	public void onPageRangeSelected(PageRangeDialogFragment dialogFragment, int pageFrom, int pageTo) {

		if (pageFrom == 0 && pageTo == 0) {
			pageRangeView.setText(R.string.all);
		} else {
			pageRangeView.setText(pageFrom + " - " + pageTo);
		}

		// The range is stored exactly as chosen.
		printerOption.setStartPage(pageFrom);
		printerOption.setEndPage(pageTo);
	}

	private void getPrinter() {
		String message = "Get printer called";
		IPrintLogger.debug(LOG_TAG, message);
		Intent intent = new Intent(getActivity(), PrintersActivity.class);
		// The chosen printer comes back in onActivityResult under PRINTER_SELECT_REQUEST_CODE.
		startActivityForResult(intent, Constants.PRINTER_SELECT_REQUEST_CODE);
	}

	/**
	 * Submits print job using the job name shown in the job name view
	 */
	private void submitPrintJob() {

		// Printing needs a printer; without one, an error is shown on the printer name instead of
		// sending.
		if (printerItem != null) {

			IPrintLogger.debug(LOG_TAG, "submitPrintJob() - PrintButton clicked");
			// The job name shown on screen becomes the file name sent with the job.
			printerOption.setFileName(jobNameView.getText().toString());
			printerOption.setMimeType(mimeType);
			// With no network, only a short snackbar is shown and nothing is inserted or sent.
			if (!Utils.isNetworkAvailable(getActivity())) {
				Utils.displaySnackBar(containerView, R.string.error_internet_failed, BaseTransientBottomBar.LENGTH_SHORT);
			} else
				routePrintRequest(Constants.PrintProtocol.IPP);

		} else {
			printerNameView.setError(getString(R.string.select_printer));
		}
	}
	
	/**
	 * Method to submit print job based on given protocol
	 * 
	 * @param protocol protocol used to submit the job
	 */
	 public void routePrintRequest(Constants.PrintProtocol protocol) {

		// IPP shows the progress dialog and inserts a job row before sending. Email does neither
		// and clears printJob, so later failure paths have no row to delete.
		String message = "routePrintRequest called ";
		IPrintLogger.debug(LOG_TAG, message);

		if (protocol == Constants.PrintProtocol.IPP) {

			showPrintProgress();
			printJob = addJobEntryToDB();

		} else {

			printJob = null; // For EMAIL
		}

		// The manager gets the current account, which may be null; a login failure then opens the
		// credential dialog through showRelevantErrorAction.
		PrintJobManager manager = new PrintJobManager(getActivity(),
				printerItem, printerOption, printJob, protocol, printUri,
				iPrintAccount, jobSize);

		message = "Print request submitted with options color =" + printerOption.isColor() + " duplex = "
				+ printerOption.isDuplex() + " Orientation = " + printerOption.getOrientation() + " pageSize = "
				+ printerOption.getPageSize() + "copies = " + printerOption.getCopies() + " Pagerange start = "
				+ printerOption.getStartPage() + " and pagerange end = " + printerOption.getEndPage();

		IPrintLogger.debug(LOG_TAG, message);

		manager.submit(new PrintProgressCallback(getBaseFragmentActivity().getCallbackHandlerFragment(), protocol));
	}

	/**
	 * The dialog starts indeterminate until the first bytes are reported, and it cannot be
	 * dismissed by back or an outside touch. Its cancel button reaches onButtonClick. The
	 * "progress_dialog" tag is how onViewCreated finds it again after recreation.
	 */
	private void showPrintProgress() {

		progressDialogFragment = ProgressDialogFragment.newInstance(R.string.print_submission_progress_title,
				null, R.string.cancel);
		progressDialogFragment.setProgressDialogButtonListener(this);
		progressDialogFragment.setCancelable(false);
		progressDialogFragment.setIndeterminate(true);
		progressDialogFragment.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogFragment.show(getActivity().getSupportFragmentManager(), "progress_dialog");
	}

	/**
	 * Method to dismiss progress when success
	 * 
	 * @param result result of the submission
	 * @param protocol protocol used to submit the job
	 */
	public void onProgressDialogSuccess(Integer result, Constants.PrintProtocol protocol) {

		// Fills the bar to its maximum before dismissing, then drops the reference so later
		// progress calls do nothing.
		String message = "onProgressDialogSuccess called";
		IPrintLogger.debug(LOG_TAG, message);

		if (progressDialogFragment != null) {

			ProgressDialog progressDialog = progressDialogFragment.getDialog();

			if (progressDialog != null) {
				progressDialog.setMax((int) maxProgressSize);
				progressDialog.setProgress((int) maxProgressSize);
			}

			progressDialogFragment.dismiss();
			progressDialogFragment = null;

		}
		// Only a successful print updates the last used printer and options, which a fresh start
		// restores.
		new LastUsedSettings().setPrinterAndOption(getActivity(), printerItem, printerOption);

		if (protocol == Constants.PrintProtocol.IPP) {

			// An account without a server id, below 1, is tied to the printer's server and saved
			// with the user's save-password choice. The host's credential dialog is then reset.
			if (iPrintAccount != null && iPrintAccount.getServerid() < 1) {

				iPrintAccount.setServerid(printerItem.getServerId());
				Utils.saveCredentials(getActivity(), iPrintAccount, savePassword);
				getBaseFragmentActivity().resetCredentialDialogFragment();
			}

			// A walk-up job waits at the printer, so the user is told that before the activity
			// closes; otherwise the page closes at once.
			IPrintService.syncJobStatus(getActivity());
			// This is to display the alert dialog for walkup print option
			if (printerItem.isWalkupEnabled()) {
				Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.walkup_job_success_title,
						R.string.walkup_job_success, R.string.ok, WALKUP_JOB_SUCCESS_DIALOG,
						R.id.printPageFragment);
			} else {
				getActivity().finish();
			}
		} else {
			// Email submissions close the page right away, without a job status sync or saved
			// credentials.
			getActivity().finish();
		}
	}

	/**
	 * Method called when failed to complete request
	 * 
	 * @param protocol
	 * @param errorCode
	 * @param exception
	 */
	public void onProgressDialogError(Constants.PrintProtocol protocol, int errorCode, Throwable exception) {
		// The dialog is dismissed but the field keeps its reference; the error code then decides
		// which follow-up dialog to show.
		IPrintLogger.debug(LOG_TAG, "onProgressDialogError called", exception);

		if (progressDialogFragment != null) {
			progressDialogFragment.dismiss();
		}

		showRelevantErrorAction(errorCode, exception, protocol);
	}

	/**
	 * Method to update the progress on the progress dialog as per bytes being sent
	 * 
	 * @param bytesSent number of bytes sent
	 */
	public void onProgressDialogProgressing(Long bytesSent) {

		// The first report switches the bar to determinate. Bytes sent are measured against the
		// padded maximum, so the bar does not reach its end until the success callback fills it.
		IPrintLogger.debug(LOG_TAG, "onProgressDialogProgressing called");

		if (progressDialogFragment != null) {
			ProgressDialog progressDialog = progressDialogFragment.getDialog();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setIndeterminate(false);
				progressDialog.setMax((int) maxProgressSize);
				progressDialog.setProgress(bytesSent.intValue());
			}
		}

	}

	/**
	 * Code to show Alert Dialog depending on Error code
	 */
	private void showRelevantErrorAction(int errorCode, Throwable exception, Constants.PrintProtocol protocol) {

		// The job row is deleted first, so a failed submission does not stay in the job list
		// whatever the error code is.
		if (printJob != null) {

			DatabaseHelper.removePrintJobItem(getActivity(), printJob);
		}

		IPrintLogger.error(LOG_TAG, "showRelevantErrorAction called with errorcode = " + errorCode, exception);

		switch (errorCode) {

		case Constants.PRINT_FAILED_FILE_NOT_FOUND:

			Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
					R.string.file_not_found, R.string.ok, FILENOTFOUND_DIALOG, R.id.printPageFragment);
			break;

		case Constants.PRINT_FAILED_UNAUTHORIZED_USER:

			Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
					R.string.unauthorized_user, R.string.ok, UNAUTHORIZED_DIALOG, R.id.printPageFragment);
			break;

		case Constants.PRINTER_NOT_ACCEPTING_JOBS:

			// This overload takes a ready-made message string, here with the printer name in it.
			Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
					getString(R.string.printer_not_accepting, printerItem.getName()), -1, R.string.ok, -1,
					PRINTER_NOT_ACCEPTING_DIALOG, R.id.printPageFragment);
			break;

		case Constants.SERVER_NOT_REACHABLE_ERROR:

			// An email retry is offered only for a non-secure printer that has email enabled and a
			// non-empty address. Answering Yes reaches onPositiveClick with EMAIL_PRINT_DIALOG,
			// which sends the job again by email.
			if (!printerItem.IsSecure() && printerItem.isEmailEnabled() && !printerItem.geteMail().equals("")) {
				Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
						getString(R.string.error_connect_failed_email, printerItem.getIppServer()), -1, R.string.yes, R.string.no,
						EMAIL_PRINT_DIALOG, R.id.printPageFragment);

			} else {
				Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
						R.string.error_connect_failed, R.string.ok, SERVER_UNAVAILABLE_DIALOG, R.id.printPageFragment);

			}
			break;

		case Constants.UNKNOWN_HOST_ERROR:

			// Here the email offer also requires the failed attempt to be IPP, so a failing email
			// attempt is not offered email again.
			if (protocol.equals(Constants.PrintProtocol.IPP) && !printerItem.IsSecure() && printerItem.isEmailEnabled()
					&& !printerItem.geteMail().equals("")) {

				Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
						getString(R.string.unknown_host_detail_email, printerItem.getIppServer()), -1, R.string.yes, R.string.no,
						EMAIL_PRINT_DIALOG, R.id.printPageFragment);

			} else {

				Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
						getString(R.string.unknown_host_detail_with_server, printerItem.getIppServer()), -1, R.string.ok,
						-1, UNKNOWN_HOST_DIALOG, R.id.printPageFragment);
			}
			break;

		case Constants.LOGIN_FAILURE_ERROR:

			// Asks for credentials; the OK handler with ID 2000 retries over IPP. As for a
			// certificate, the printer's IPP server is named when no server record is held.
			Utils.displayCredentialsDialog(getBaseFragmentActivity(), R.id.printPageFragment,
					printServer == null ? printerItem.getIppServer() : printServer.getServer(), iPrintAccount);
			break;

		case Constants.SSL_CERT_ACCEPT_ERROR:

			// The certificate dialog is shown only when the cause is an
			// IPrintCertificateException; any other cause shows nothing.
			if (exception != null && exception.getCause() != null
			&& exception.getCause() instanceof IPrintCertificateException) {

				IPrintLogger.debug(LOG_TAG, "Certificate untrusted");
				// The server record's address is named when it is held, and the printer's IPP
				// server otherwise.
				String server = printServer == null ? printerItem.getIppServer() : printServer.getServer();
				IPrintCertificateException cce2 = (IPrintCertificateException) exception.getCause();
				getBaseFragmentActivity().showInvalidCertDialog(R.id.printPageFragment, cce2, server);
			}

			break;

		case Constants.PRINT_FAILED_UNKNOWN_ERROR:
			// Under the same conditions as the unknown-host case, an email retry is offered;
			// otherwise a plain failure message is shown.
			if (protocol.equals(Constants.PrintProtocol.IPP) && !printerItem.IsSecure() && printerItem.isEmailEnabled()
					&& !printerItem.geteMail().equals("")) {
				Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
						getString(R.string.direct_print_failed), -1, R.string.yes, R.string.no,
						EMAIL_PRINT_DIALOG, R.id.printPageFragment);
			} else {
				Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.job_submission_failed_title,
						R.string.print_failed_message, R.string.ok, PRINT_FAILED_DIALOG, R.id.printPageFragment);
			}
			break;

		// Any other error code shows no dialog; the job row has already been deleted above.
		default:
			break;

		}

	}

	@Override
	public void onPositiveClick(AlertDialogFragment dialogFragment, int id) {

		switch (id) {

		case WALKUP_JOB_SUCCESS_DIALOG:
			getActivity().finish();
			break;

		case FILENAMENULL_DIALOG:

		case FILENOTFOUND_DIALOG:

		// The file-name, file-not-found and unsupported-format dialogs all end the page, after
		// deleting any job row.
		case UNSUPPORTED_FILE_FOR_PRINTING_DIALOG: {

			if (printJob != null) {
				DatabaseHelper.removePrintJobItem(getActivity(), printJob);
			}
			getActivity().finish();
			break;
		}

		case EMAIL_PRINT_DIALOG:

			if (printJob != null) {

				DatabaseHelper.removePrintJobItem(getActivity(), printJob);
			}
			// The IPP row is deleted before the email attempt, because email submissions keep no
			// row.
			routePrintRequest(Constants.PrintProtocol.EMAIL);
			break;

		// Invalid certificate dialog
		case IPrintBaseFragmentActivity.CERTIFICATE_DIALOG:
			// The accepted certificate is saved for the held server record only. The IPP attempt
			// is repeated only when credentials are held.
			if (printServer != null) {
				Bundle bundle = dialogFragment.getArguments();
				IPrintCertificateException cce = (IPrintCertificateException) bundle
						.getSerializable("cert_exception");
				Utils.saveCertificate(getActivity(), cce, printServer.getServer());

				String message = "onPositiveClick Certificate accepted for server " + printServer.getServer();
				IPrintLogger.debug(LOG_TAG, message);
			}

			if (iPrintAccount != null) {
				routePrintRequest(Constants.PrintProtocol.IPP);
			}
			break;
		default:
			break;

		}
	}

	@Override
	public void onNegativeClick(AlertDialogFragment dialogFragment, int id) {

		switch (id) {

		// Invalid certificate dialog
		case IPrintBaseFragmentActivity.CERTIFICATE_DIALOG: {
			// Declining the certificate is reported as a generic IPP print failure, which may also
			// offer the email fallback.
			showRelevantErrorAction(Constants.PRINT_FAILED_UNKNOWN_ERROR, null, Constants.PrintProtocol.IPP);
			if (printJob != null) {
				DatabaseHelper.removePrintJobItem(getActivity(), printJob);
			}

		}
		default:
			break;
		}

	}

	@Override
	public void onPositiveClickListener(CredentialDialogFragment dialogFragment, int id) {

		// Invalid credentials dialog
		if (id == IPrintBaseFragmentActivity.GET_CREDENTIALS_DIALOG) {

			if (dialogFragment != null) {

				iPrintAccount = new IPrintAccount(dialogFragment.getUserName(), IPrintAccount.encryptPassword(
						getActivity(), dialogFragment.getPassword()));
				savePassword = dialogFragment.isSavePassword();
				String message = "onPositiveCLickListener - getting username " + iPrintAccount.getUser()
						+ " from invalid creds dialog";
				IPrintLogger.debug(LOG_TAG, message);
				routePrintRequest(Constants.PrintProtocol.IPP);
				dialogFragment.dismiss();
			}

		}
	}

	@Override
	public void onNegativeClickListener(CredentialDialogFragment dialogFragment, int id) {

		// Cancelling the login drops the attempt: the host's credential dialog is reset and any
		// job row is deleted.
		if (dialogFragment != null) {

			dialogFragment.dismiss();
			getBaseFragmentActivity().resetCredentialDialogFragment();

			if (printJob != null) {

				DatabaseHelper.removePrintJobItem(getActivity(), printJob);
			}
		}
	}

	@Override
	public void onButtonClick(ProgressDialogFragment dialogFragment) {

		// The cancel button only sends a local broadcast with this action; the progress dialog
		// stays until a success or error callback arrives.
		Intent intent = new Intent();
		intent.setAction("com.novell.iprint.android.broadcast.action_cancel_print");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		if (localBroadcastManager != null) {
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code, or a cancelled selection, leaves the current printer unchanged.
		if (requestCode == Constants.PRINTER_SELECT_REQUEST_CODE && (resultCode == Activity.RESULT_OK)) {

			// The selected printer comes back as a parcelable extra under "selected_printer_item";
			// a missing extra changes nothing.
			PrinterItem selectedItem = data.getParcelableExtra("selected_printer_item");

			if (selectedItem != null) {

				printerItem = selectedItem;
				printServer = PrintServer.getServerInfoById(getActivity(), printerItem.getServerId());
				// The account held was for the previous printer's server; onResume loads the one
				// stored for this printer's server.
				iPrintAccount = null;

				String message = "Result: getPrinter() - Selected printer = " + printerItem.getName();
				IPrintLogger.debug(LOG_TAG, message);

				// Posted to the main thread so the printer name and option views update after the
				// result has been handled. Only the server's defaults for duplex, color, page size
				// and orientation replace the options, when its record is found; copies and page
				// range are kept.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						setPrinterName();
						if (printServer != null) {
							printerOption.setDuplex(printServer.isDuplex());
							printerOption.setColor(printServer.isColor());
							printerOption.setPageSize(printServer.getPageSize());
							printerOption.setOrientation(printServer.getOrientation());
						}
						initializePrintOptionViews();
					}
				});
			}
		}

	}

	/**
	 * Method to add job entry to the database
	 * 
	 * @return job item
	 */
	private PrintJob addJobEntryToDB() {

		// Builds a row in the PROCESSING state for the job list, with the printer id, type, size,
		// shown job name and the submit time in milliseconds.
		PrintJob printJob = new PrintJob();
		printJob.setPrinterId(printerItem.getPrinterId());
		printJob.setAndroidNativePrintJob(true);
		printJob.setJobMimeType(mimeType);
		Date date = new Date();
		printJob.setJobSubmittedTime(date.getTime());
		printJob.setPrintFileSize(jobSize);
		printJob.setAndroidNativePrintJob(false);
		printJob.setJobName(jobNameView.getText().toString());
		printJob.setJobState(IPPJobState.PROCESSING);

		long jobId = DatabaseHelper.insertOrUpdatePrintJobItem(getActivity(), printJob);

		String message = "Added new job to DB id=" + jobId;
		IPrintLogger.debug(LOG_TAG, message);
		// The id returned by the insert is kept on the object so that the failure paths can delete
		// this exact row later.
		printJob.setId((int) jobId);

		return printJob;
	}
}
