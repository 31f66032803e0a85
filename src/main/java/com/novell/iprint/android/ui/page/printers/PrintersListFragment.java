/*
 * Shows printers in one of two modes chosen from the launching intent. In the normal mode, a
 * cursor loader lists printers cached in the content provider, and a swipe refresh syncs that
 * cache from the enabled print servers. In walk-up mode, a REST call fetches the printers
 * compatible with a walk-up job and filters them in memory. In the normal mode, a full refresh
 * takes servers one at a time through currentServerIndex, syncPrintersFromServer and
 * PrintersUpdateHandler, whose success or failure callbacks move on to the next server or ask for
 * credentials or a certificate decision. Dialog answers come back through the listener methods,
 * which retry the same server or skip it. When started for a result, a tapped or QR-scanned
 * printer is returned to the caller and the activity finishes.
 */
package com.novell.iprint.android.ui.page.printers;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.callback.HostResolverCallback;
import com.novell.iprint.android.db.PrinterItemProvider;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.HostResolverUtility;
import com.novell.iprint.android.helpers.HostResolverUtility.HostResolverStatusEnum;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.model.AssignedPrinter;
import com.novell.iprint.android.service.model.Printer2;
import com.novell.iprint.android.service.model.WalkupJob;
import com.novell.iprint.android.service.rest.RESTService;
import com.novell.iprint.android.service.rest.RESTServiceFactory;
import com.novell.iprint.android.service.trustmanager.exception.IPrintCertificateException;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.callback.handler.CallbackHandlerFragment;
import com.novell.iprint.android.ui.decorator.SimpleDividerItemDecoration;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;
import com.novell.iprint.android.ui.dialog.CredentialDialogFragment;
import com.novell.iprint.android.ui.page.scanner.ScannerActivity;
import com.novell.iprint.android.ui.page.serverconfig.AddServerActivity;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnPrinterListFragmentInteractionListener}
 * interface.
 */
public class PrintersListFragment
	extends Fragment
	implements SwipeRefreshLayout.OnRefreshListener
	, LoaderManager.LoaderCallbacks<Cursor>
	, CredentialDialogFragment.CredentialDialogListener
	, AlertDialogFragment.AlertDialogListener
	, PrinterListCursorAdapter.OnItemClickListener
	, TextWatcher
	, WalkupCompatiblePrintersAdapter.OnItemClickListener
	, AdapterView.OnItemSelectedListener
{

	/**
	 * Save the state of the selected printer item when the device configuration changes
	 */
	private static final String SELECTED_PRINTER_ITEM_ID_KEY = "bundle.key.selected_printer_item_id";
	/**
	 * Keys under which onSaveInstanceState stores the fields that onCreate and onViewCreated read
	 * back after a configuration change; the compatible printers list is written only while the
	 * walk-up adapter is in use.
	 */
	private static final String BUNDLE_QR_SCANNED_PRINTER_NAME_KEY = "bundle.key.qr_scanned_printer_name";
	private static final String BUNDLE_PRINT_SERVER_KEY = "bundle.key.print_server";
	private static final String BUNDLE_IPRINT_ACCOUNT_KEY = "bundle.key.iprint_account_index";
	private static final String BUNDLE_CURRENT_SERVER_INDEX_KEY = "bundle.key.current_server_index";
	private static final String SEARCH_FILTER_STRING = "bundle.key.search_filter_string";
	private static final String PARCEL_WALKUP_COMP_PRINTERS_KEY = "bundle.key.parcel_walkup_compatible_printers";
	private static final String LOG_TAG = "com.novell.iprint.android.ui.page.printers.PrintersListFragment";
	/**
	 * Static, so every instance of this fragment shares it; onResume sets it from the enabled
	 * server list, and onRefresh, syncupPrintersList and onPrepareOptionsMenu read it to decide
	 * whether there is anything to sync or search.
	 */
	private static short totalEnabledServers = 0;
	/**
	 * Set by setTwoPane; when true, onLoadFinished and onItemSelected keep a detail selection
	 * alive and report it to the listener.
	 */
	public static boolean twoPane = false;

	/**
	 * Index into printServers of the server being synced during an all-servers refresh; -1 means
	 * no walk is in progress, and because syncupPrintersList pre-increments, -1 makes the next
	 * walk start at index 0.
	 */
	private int currentServerIndex = -1;
	/**
	 * Printer name taken from the last path segment of a scanned QR code; it is kept so the
	 * ADD_SERVER result can look the printer up once its server has been added.
	 */
	private String qrCodeScannedPrinterName;
	private OnPrinterListFragmentInteractionListener mListener;
	/**
	 * Holds a WalkupCompatiblePrintersAdapter in walk-up mode and a PrinterListCursorAdapter
	 * otherwise; both typed getters cast without checking, so each may only be used in its own
	 * mode.
	 */
	private RecyclerView.Adapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Enabled servers as read in onResume; the spinner entries and the all-servers sync walk both
	 * follow this order.
	 */
	private PrintServer[] printServers;
	/**
	 * Server of the current request; the credential and certificate callbacks read it to retry, so
	 * it must stay set until the dialog is answered.
	 */
	private PrintServer printServer;
	private AppCompatSpinner spinner;
	private MenuItem mSearchMenuItem;

	/**
	 * Database id of the highlighted printer, -1 when none; in two-pane mode onLoadFinished
	 * replaces -1 with the first row.
	 */
	private int selectedPrinterItemId = -1;
	private ProgressBar loadingProgressBar;
	private TextView errorTextView;
	private RecyclerView recyclerView;
	private EditText searchEditTextView;
	/**
	 * Obtained lazily on the first ShowPrintersListView call.
	 */
	private LoaderManager lMgr;
	/**
	 * Current search text, null rather than empty; it drives the SQL LIKE filter in the cursor
	 * mode and the in-memory filter in walk-up mode.
	 */
	private String listCursorFilter;
	/**
	 * Count of all configured servers, disabled ones included, so onResume can tell "none
	 * configured" from "all disabled".
	 */
	private int serversCount = 0;
	/**
	 * True when the activity was started for a result; taps then return a printer to the caller
	 * instead of opening details, and the loader switches to recently used printers.
	 */
	private boolean calledForPrinterSelection = false;

	/**
	 * Credentials for the request in flight; null makes the sync paths load the credentials saved
	 * for that server.
	 */
	private IPrintAccount account;

	private WalkupJob walkupJob;
	/**
	 * Server name picked in the spinner; null means all servers, which makes refreshes and dialog
	 * cancels walk the whole list.
	 */
	private String spinnerSelectedServer;
	private boolean isCompatiblePrintersListPage = false;
	/**
	 * Full sorted compatible list; the adapter always receives copies or filtered lists, so
	 * searching never shrinks this master copy.
	 */
	private ArrayList<AssignedPrinter> compatiblePrintersList;
	/**
	 * Written by MatchHostTaskRunner on its worker thread and read in onActivityResult after the
	 * task's get() returns.
	 */
	private Boolean isHostMatched = false;

	/**
	 * Choice from the credential dialog, passed on when saveCredentials stores the account.
	 */
	private boolean savePassword = true;

	private RESTService service;

	public PrintersListFragment() {
		// One REST service per fragment, used only for the walk-up compatible printers request.
		service = RESTServiceFactory.createNewInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The walk-up job extra decides the mode for the fragment's lifetime, which also fixes the
		// adapter type used by every later method.
		Intent intent = getActivity().getIntent();

		if (intent.hasExtra("activity.printers.extra.walkup.job")) {
			walkupJob = intent.getParcelableExtra("activity.printers.extra.walkup.job");
			isCompatiblePrintersListPage = true;
			adapter = new WalkupCompatiblePrintersAdapter(getActivity(), this);
			// On a fresh start the fetch is posted rather than run directly; after a configuration
			// change the saved list is shown again, and a fetch is made only if none was saved.
			if (null == savedInstanceState) {
				postFetchPrintersForWalkup();
			} else {
				compatiblePrintersList = savedInstanceState.getParcelableArrayList(PARCEL_WALKUP_COMP_PRINTERS_KEY);
				if (null != compatiblePrintersList) {
					getWalkupCompatiblePrinterListAdapter().setData(new ArrayList<>(compatiblePrintersList));
				} else {
					postFetchPrintersForWalkup();
				}
			}
		} else {
			adapter = new PrinterListCursorAdapter(getActivity());
			getCursorAdapter().setOnItemClickListener(this);
		}

		// Restored here so the first onCreateLoader and onPrepareOptionsMenu already see the
		// search text that was typed before recreation.
		if (savedInstanceState != null) {
			listCursorFilter = savedInstanceState.getString(SEARCH_FILTER_STRING);
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_printers_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefreshLayout = view.findViewById(R.id.swipeRefreshContainer);
		errorTextView = view.findViewById(R.id.emptyView);
		loadingProgressBar = view.findViewById(R.id.loading);
		// Tints the indeterminate spinner with the primary color by multiplying its pixels.
		loadingProgressBar.getIndeterminateDrawable()
				.setColorFilter(ResourcesCompat.getColor(getResources(),
						R.color.colorPrimary, null), PorterDuff.Mode.MULTIPLY);
		LinearLayout qrCodeScannerLayout = view.findViewById(R.id.qrcodeScannerLayout);

		recyclerView = view.findViewById(R.id.printerListRecylerView);
		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		// The adapter chosen in onCreate is attached here, so the walk-up data set in onCreate
		// appears once the view exists.
		recyclerView.setAdapter(adapter);
		// The scanner button may be absent from the layout, so it is wired only when found; the
		// scan result returns to onActivityResult under QR_SCAN_REQUEST_CODE.
		Button scanningButton = view.findViewById(R.id.qrcodeScannerButton);
		if (null != scanningButton) {
			scanningButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Launch Scanner activity
					Intent intent = new Intent(getActivity(), ScannerActivity.class);
					startActivityForResult(intent, Constants.QR_SCAN_REQUEST_CODE);
				}
			});
		}
		// Setup refresh listener which triggers new data loading
		swipeRefreshLayout.setOnRefreshListener(this);

		// Configure the refreshing colors
		swipeRefreshLayout.setColorSchemeColors(ResourcesCompat.getColor(getActivity().getResources(),
				R.color.colorPrimary, null));

		// Restores the selection, server, walk index and account so that an interrupted server
		// walk or pending dialog can continue after recreation.
		if (savedInstanceState != null) {
			qrCodeScannedPrinterName = savedInstanceState.getString(BUNDLE_QR_SCANNED_PRINTER_NAME_KEY);
			selectedPrinterItemId = savedInstanceState.getInt(SELECTED_PRINTER_ITEM_ID_KEY);
			printServer = savedInstanceState.getParcelable(BUNDLE_PRINT_SERVER_KEY);
			currentServerIndex = savedInstanceState.getInt(BUNDLE_CURRENT_SERVER_INDEX_KEY, -1);
			account = savedInstanceState.getParcelable(BUNDLE_IPRINT_ACCOUNT_KEY);
			if (adapter instanceof PrinterListCursorAdapter) {
				getCursorAdapter().setSelectedPrinterItemId(selectedPrinterItemId);
			}
		} else {
			// A fresh walk-up page with no data yet shows the progress bar until the posted fetch
			// answers.
			if (isCompatiblePrintersListPage
					&& loadingProgressBar != null
					&& adapter.getItemCount() == 0) {
				loadingProgressBar.setVisibility(View.VISIBLE);
			}
		}

		// Auto-refresh happens only on a fresh start when not launched for a result; posting
		// defers onRefresh past the current lifecycle pass, and onRefresh reads the server fields
		// that onResume fills in.
		if (getActivity().getCallingActivity() == null && savedInstanceState == null) {
			// Normal application functionality should auto refresh the printers list.
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			});
		}

		// A calling activity means this screen picks a printer, which also reveals the QR scanner
		// row.
		if (getActivity().getCallingActivity() != null) {
			calledForPrinterSelection = true;
			qrCodeScannerLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {

		// Walk-up mode has no server list, so all of the following spinner and title setup is
		// skipped there.
		if (!isCompatiblePrintersListPage) {
			printServers = PrintServer.getEnabledServers(getActivity());

			totalEnabledServers = (printServers != null ? (short) printServers.length : 0);
			IPrintLogger.debug(LOG_TAG, "Total enabled servers available = " + totalEnabledServers);

			// Counts every configured server, not only enabled ones, for choosing the error text
			// below.
			serversCount = (int) PrintServer.getServerCount(getActivity());

			String title = "";
			ActionBar actionBar = getBaseFragmentActiviy().getSupportActionBar();

			// Example: three configured servers with two enabled shows the spinner with two names;
			// two configured with none enabled shows servers_disabled_error; none configured shows
			// no_servers_configured_error.
			if (totalEnabledServers > 0) {
				if (totalEnabledServers > 1) {
					// Show the spinner widget on the toolbar
					spinner.setVisibility(View.VISIBLE);

					// The spinner entries are rebuilt on every resume, so servers enabled or
					// disabled elsewhere in the app appear here on return.
					if (spinner.getAdapter() instanceof PrintersSpinnerAdapter) {
						PrintersSpinnerAdapter adapter = (PrintersSpinnerAdapter) spinner.getAdapter();
						adapter.clear();
						for (PrintServer server : printServers) {
							adapter.add(server.getServer());
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					title = getString(R.string.printers);
					spinner.setVisibility(View.GONE);
				}
				// Starts or restarts the cursor loader, so the list reflects the current filter
				// and spinner choice.
				ShowPrintersListView();
			} else { //  We are here since there are no enabled servers
				title = getString(R.string.printers);
				spinner.setVisibility(View.GONE);
				if (serversCount == 0) {
					setErrorView(R.string.no_servers_configured_error);
				} else {
					setErrorView(R.string.servers_disabled_error);
				}
			}

			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismiss any pending progress bars and error messages when navigating backward from print settings
		if (isCompatiblePrintersListPage && (compatiblePrintersList == null || compatiblePrintersList.isEmpty())) {
			CredentialDialogFragment fragmentCredentialDialog = (CredentialDialogFragment) getBaseFragmentActiviy()
					.getSupportFragmentManager().findFragmentByTag("get_credentials_dialog_tag");
			if (null != fragmentCredentialDialog) {
				fragmentCredentialDialog.dismiss();
				// The activity is also told to forget its credential dialog, so a later request
				// can open a new one.
				getBaseFragmentActiviy().resetCredentialDialogFragment();
			}

			AlertDialogFragment fragmentCertDialog = (AlertDialogFragment) getBaseFragmentActiviy()
					.getSupportFragmentManager().findFragmentByTag("cert_dialog_tag");
			if (fragmentCertDialog != null && fragmentCertDialog.isVisible()) {
				fragmentCertDialog.dismiss();
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; onItemClicked and onLoadFinished call it
		// without a null check.
		if (context instanceof OnPrinterListFragmentInteractionListener) {
			mListener = (OnPrinterListFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnPrinterListFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		// The spinner lives in the activity's toolbar and must be found here, before onResume
		// fills or hides it.
		spinner = toolbar.findViewById(R.id.spinner);
		AppCompatActivity activityCompat = (AppCompatActivity) getActivity();
		activityCompat.setSupportActionBar(toolbar);

		ActionBar actionBar = activityCompat.getSupportActionBar();
		if (actionBar != null) {
			if (isCompatiblePrintersListPage) {
				String walkupUrl = walkupJob.getUri();
				try {
					walkupUrl = URLDecoder.decode(walkupUrl, "utf-8");
				} catch (UnsupportedEncodingException ex) {
					IPrintLogger.debug(LOG_TAG, "onActivityCreated - Failed to decode URI");
				}
				// The title is the decoded URI's last path segment up to its last '-', so a path
				// ending in "/Lobby-X2" shows "Lobby".
				String printerName = walkupUrl.substring(walkupUrl.lastIndexOf('/') + 1, walkupUrl.lastIndexOf('-'));
				spinner.setVisibility(View.GONE);
				actionBar.setTitle(printerName);
			} else {
				actionBar.setTitle("");
				// If there is only one server only the title needs to be displayed
				// Else a list of servers needs to be displayed.
				PrintersSpinnerAdapter adapter = new PrintersSpinnerAdapter(getActivity());
				adapter.setDropDownViewResource(R.layout.spinner_item_values_printers);
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(this);
			}

			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		searchEditTextView = toolbar.findViewById(R.id.searchEditText);
		searchEditTextView.addTextChangedListener(this);
		searchEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masks the IME action bits; Done only hides the keyboard and consumes the event,
				// while other actions fall through to default handling.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
					case EditorInfo.IME_ACTION_DONE:
						if (searchEditTextView.isShown()) {
							IPrintLogger.debug(LOG_TAG, "onEditorAction - IME Down key pressed. Disabling Search Field");
							Utils.hideKeyboard(v);
						}
						return true;
				}
				return false;
			}
		});

		// Must follow the toolbar setup, since twoPane is read once the loader delivers data.
		setTwoPane();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_PRINTER_ITEM_ID_KEY, selectedPrinterItemId);
		outState.putString(BUNDLE_QR_SCANNED_PRINTER_NAME_KEY, qrCodeScannedPrinterName);
		outState.putParcelable(BUNDLE_PRINT_SERVER_KEY, printServer);
		outState.putInt(BUNDLE_CURRENT_SERVER_INDEX_KEY, currentServerIndex);
		outState.putParcelable(BUNDLE_IPRINT_ACCOUNT_KEY, account);
		outState.putString(SEARCH_FILTER_STRING, listCursorFilter);

		// Only walk-up mode has a compatible list worth saving; the cursor list is reloaded from
		// the provider.
		if (adapter instanceof WalkupCompatiblePrintersAdapter) {
			outState.putParcelableArrayList(PARCEL_WALKUP_COMP_PRINTERS_KEY, compatiblePrintersList);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_printers_page, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		mSearchMenuItem = menu.findItem(R.id.action_search);

		// Hide the search option if there are no servers or no enabled servers
		if ((0 == serversCount) || (0 == totalEnabledServers)) {
			mSearchMenuItem.setVisible(false);
		} else {
			// Display an open search box based on restored app state
			if (!TextUtils.isEmpty(listCursorFilter)) {
				mSearchMenuItem.setVisible(false);
				searchEditTextView.setVisibility(View.VISIBLE);
				searchEditTextView.setText(listCursorFilter);
				// Hide the spinner widget from the toolbar
				spinner.setVisibility(View.GONE);

				ShowPrintersListView();
			}
		}

		// The walk-up branch runs after the server checks and can turn the search item back on
		// whenever the compatible list has entries.
		if (isCompatiblePrintersListPage) {
			if (getWalkupCompatiblePrinterListAdapter().getItemCount() > 0) {
				mSearchMenuItem.setVisible(true);
			}
			// Display an open search box based on restored app state
			if (!TextUtils.isEmpty(listCursorFilter)) {
				mSearchMenuItem.setVisible(false);
				searchEditTextView.setVisibility(View.VISIBLE);
				searchEditTextView.setText(listCursorFilter);
				// Hide the spinner widget from the toolbar
				spinner.setVisibility(View.GONE);

				showCompatiblePrintersFromSearch();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// If the search box is open and user hits the home icon,
				// close the search box
				if (searchEditTextView.getVisibility() == View.VISIBLE) {
					// Clear search results and close the search box
					listCursorFilter = null;
					mSearchMenuItem.setVisible(true);
					searchEditTextView.setText(null);
					searchEditTextView.setVisibility(View.GONE);
					Utils.hideKeyboard(searchEditTextView);
					if (isCompatiblePrintersListPage) {
						resetCompatiblePrintersListView();
					} else {
						// Show the spinner widget when closing the search box
						if (printServers.length > 1) {
							spinner.setVisibility(View.VISIBLE);
						}
						ShowPrintersListView();
					}
				} else {
					// Finish this activity
					getActivity().finish();
				}
				return true;
			case R.id.action_search:
				// Hide the search item and open up an edit text
				// view so that text can be entered by user to filter the list
				mSearchMenuItem.setVisible(false);
				// Hide the spinner widget from the toolbar
				spinner.setVisibility(View.GONE);

				searchEditTextView.setText(null);
				searchEditTextView.setVisibility(View.VISIBLE);
				searchEditTextView.requestFocus();

				// Delay showing the keyboard
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// Simulate a tap on the search field to bring up the keyboard
						searchEditTextView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_DOWN, 0, 0, 0));
						searchEditTextView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 0, 0, 0));
					}
				}, 200);

				// The search item stays hidden while the search field is open; closing via home
				// shows it again.
				item.setVisible(false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRefresh() {
		IPrintLogger.debug(LOG_TAG, "onRefresh called");

		// Turned on at once; each path below either stops it itself or leaves it running until a
		// sync callback or dialog stops it.
		swipeRefreshLayout.setRefreshing(true);

		if (isCompatiblePrintersListPage) {
			// A visible progress bar means a walk-up fetch is already in flight, so a second
			// request is not started.
			if (null != loadingProgressBar
					&& loadingProgressBar.getVisibility() == View.VISIBLE) {
				IPrintLogger.debug(LOG_TAG, "Refresh compatible printers list in progress. So skipping it");
				swipeRefreshLayout.setRefreshing(false);
				return;
			}
			fetchCompatiblePrintersForWalkupPrinter(null);
			return;
		} else if (totalEnabledServers > 0 && !getActivity().isFinishing()) {
			if (Utils.isNetworkAvailable(getActivity())) {
				// No spinner choice walks all enabled servers from the first; a chosen server
				// syncs only that server.
				if (TextUtils.isEmpty(spinnerSelectedServer)) {
					syncupPrintersList();
				} else {
					// Update the printers list only from the selected server
					printServer = PrintServer.getServerInfo(getActivity(), spinnerSelectedServer);
					syncPrintersFromServer(printServer, null);
				}
				// Returns with the refresh indicator still running; the sync callbacks stop it
				// when the work ends.
				return;
			} else {
				// No network connection available
				Utils.displaySnackBar(getActivity().findViewById(R.id.container),
						R.string.error_internet_failed, Snackbar.LENGTH_LONG);
			}
		}

		// Nothing to refresh, stop the swipe refresh
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onItemClicked(Cursor item, int position) {

		// An empty or null cursor is ignored.
		if (null != item && item.getCount() > 0) {

			// In selection mode the tapped row is copied into a PrinterItem and returned to the
			// caller, which ends this activity.
			if (calledForPrinterSelection) {
				Intent intent = new Intent();
				PrinterItem selecedPrinterItem = new PrinterItem(item);
				intent.putExtra("selected_printer_item", selecedPrinterItem);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				return;
			}

			// Remembered so the highlight survives recreation and two-pane mode reuses it.
			selectedPrinterItemId = PrinterItem.getPrinterItemIdFromCursor(item);
			mListener.onPrinterListFragmentInteraction(selectedPrinterItemId);
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Empty text becomes null so that clearing the field matches the "no filter" state; for
		// example, typing "ab" after "a" reloads, while clearing an already empty field does
		// nothing.
		String newFilter = !TextUtils.isEmpty(editable.toString()) ?
				editable.toString() : null;
		// Don't do anything if the filter is empty
		if (listCursorFilter == null && newFilter == null) {
			return;
		}
		// Don't do anything if the new filter is the same as current filter
		if (listCursorFilter != null && listCursorFilter.equals(newFilter)) {
			return;
		}
		listCursorFilter = newFilter;
		// Apply the new filter
		if (isCompatiblePrintersListPage) {
			showCompatiblePrintersFromSearch();
		} else {
			ShowPrintersListView();
		}
	}

	@Override
	public void onNegativeClickListener(CredentialDialogFragment dialog, int id) {
		dialog.dismiss();
		IPrintLogger.debug(LOG_TAG, "onNegativeClickListener called");

		// Only the credentials dialog is handled; cancelling drops the account so the next server
		// is not tried with it.
		if (IPrintBaseFragmentActivity.GET_CREDENTIALS_DIALOG == id) {
			getBaseFragmentActiviy().resetCredentialDialogFragment();
			account = null;
			if (isCompatiblePrintersListPage) {
				setErrorView(R.string.empty_compatible_printers);
				hideProgressBar();
			} else {
				// In an all-servers walk, printServer is cleared and the walk moves on from
				// currentServerIndex, so a declined server is skipped rather than retried.
				if (TextUtils.isEmpty(spinnerSelectedServer)) {
					// Reset current printer server to null to look from the first server
					printServer = null;

					// Cancel current credentials dialog and look for the next server
					// in the list to get printers
					syncupPrintersList();
				} else {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	}

	@Override
	public void onPositiveClickListener(CredentialDialogFragment dialog, int id) {
		IPrintLogger.debug(LOG_TAG, "onPositiveClickListener called");
		// get user input from the dialog's fields
		if (null != dialog) {
			if (IPrintBaseFragmentActivity.GET_CREDENTIALS_DIALOG == id) {
				String name = dialog.getUserName();
				String password = dialog.getPassword();
				// The password is encrypted before it is kept in the account, and the save choice
				// is recorded for saveCredentials after a successful request.
				savePassword = dialog.isSavePassword();
				account = new IPrintAccount(name, IPrintAccount.encryptPassword(getActivity(), password));

				dialog.dismiss();

				// Retries the same request with the typed account: the walk-up fetch, or the sync
				// of the server that asked.
				if (isCompatiblePrintersListPage) {
					fetchCompatiblePrintersForWalkupPrinter(account);
				} else {
					// Get the printer items from the server
					syncPrintersFromServer(printServer, account);
				}
			}
		}
	}

	@Override
	public void onNegativeClick(AlertDialogFragment alertDialog, int id) {
		IPrintLogger.debug(LOG_TAG, "onNegativeClick called");

		// Declining a server certificate acts like cancelling credentials: the account is dropped
		// and the walk skips to the next server.
		if (id == IPrintBaseFragmentActivity.CERTIFICATE_DIALOG) {
			// Canceled certificate accept, reset the account
			account = null;
			IPrintLogger.debug(LOG_TAG, "onNegativeClick - Canceled the certificate acceptance");
			// Stop swipe refresh
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			if (isCompatiblePrintersListPage) {
				setErrorView(R.string.empty_compatible_printers);
				hideProgressBar();
			} else {
				if (TextUtils.isEmpty(spinnerSelectedServer)) {
					// Reset current printer server to null to look from the first server
					printServer = null;

					// Cancel current certificate dialog and look for the next server
					// in the list to get printers
					syncupPrintersList();
				} else {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	}

	@Override
	public void onPositiveClick(AlertDialogFragment alertDialog, int id) {
		if (id == IPrintBaseFragmentActivity.CERTIFICATE_DIALOG) {
			FragmentActivity activity = getActivity();
			Bundle bundle = alertDialog.getArguments();
			// The rejected certificate travels in the dialog's arguments; when present, the first
			// certificate of its chain is stored as trusted for printServer's host.
			IPrintCertificateException e = (IPrintCertificateException) bundle.getSerializable("cert_exception");
			if (e != null) {
				X509Certificate[] certPath = e.getCertPath();
				String msg = "Adding certificate for server " + printServer.getServer() +
						" to sandbox";
				// User chose to accept server certificate
				IPrintLogger.debug(LOG_TAG, msg);
				IPrintContext.getInstance().saveTrustedCertificate(activity, printServer.getServer(), certPath[0]);
			}

			// After trusting the certificate, the same request is retried; the walk-up fetch
			// reloads saved credentials because null is passed.
			if (isCompatiblePrintersListPage) {
				fetchCompatiblePrintersForWalkupPrinter(null);
			} else {
				syncPrintersFromServer(printServer, account);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter holds no reference to data the loader is releasing.
		getCursorAdapter().swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> data, Cursor cursor) {

		if (cursor != null && cursor.getCount() > 0) {

			hideErrorView();
			// Display the search option only when we have one or more printers
			if (mSearchMenuItem != null && !searchEditTextView.isShown()) {
				mSearchMenuItem.setVisible(true);
			}
			getCursorAdapter().swapCursor(cursor);

			// In two-pane mode a printer is always selected: with none chosen, the first row is
			// taken, and the listener is told so the detail pane follows.
			if (twoPane) {
				if (-1 == selectedPrinterItemId) {
					Cursor firstPrinterItem = getCursorAdapter().getItem(0);
					selectedPrinterItemId = PrinterItem.getPrinterItemIdFromCursor(firstPrinterItem);
				}
				getCursorAdapter().setSelectedPrinterItemId(selectedPrinterItemId);
				mListener.onPrinterListFragmentInteraction(selectedPrinterItemId);
			}
		} else {
			// An empty result while searching shows "no match"; an empty list without a search
			// hides the search item and shows "no printers".
			if (searchEditTextView.isShown() && !TextUtils.isEmpty(listCursorFilter)) {
				setErrorView(R.string.empty_search_result);
			} else {

				// Hide the search option since there is no printer to display
				if (mSearchMenuItem != null) {
					mSearchMenuItem.setVisible(false);
				}
				setErrorView(R.string.empty_printers);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = PrinterItemProvider.ALL_PRINTERS_URI;
		// Sorts by display name, falling back to name when the display name is null or empty,
		// ignoring case.
		String sortBy = "COALESCE (NULLIF(displayname,''),name) COLLATE NOCASE ASC";
		Activity activity = getActivity();

		// URI choice: a chosen server with selection mode gives that server's recently used
		// printers; a chosen server alone gives its printers; selection mode alone gives all
		// recently used printers; otherwise all printers. The recently used lists keep the
		// provider's order because sortBy is null.
		if (!TextUtils.isEmpty(spinnerSelectedServer)) {
			PrintServer serverInfo = PrintServer.getServerInfo(getActivity(), spinnerSelectedServer);
			if (calledForPrinterSelection) {
				baseUri = PrinterItemProvider.RECENTLY_USED_PRINTERS_FROM_SERVER_URI;
				sortBy = null;
				baseUri = ContentUris.withAppendedId(baseUri, serverInfo.getServerId());
			} else {
				baseUri = PrinterItemProvider.PRINTERS_IN_SERVER_URI;
				baseUri = ContentUris.withAppendedId(baseUri, serverInfo.getServerId());
			}
		} else {
			if (calledForPrinterSelection) {
				sortBy = null;
				baseUri = PrinterItemProvider.RECENTLY_USED_PRINTERS_URI;
			}
		}

		if (activity != null && !activity.isFinishing()) {
			IPrintLogger.debug(LOG_TAG, "onCreateLoader called");
			if (!TextUtils.isEmpty(listCursorFilter)) {
				/*
				 * add a '%' to find partial matches
				 */
				IPrintLogger.debug(LOG_TAG, "onCreateLoader called searching printer by '" + listCursorFilter + "'");
				// Backslash is escaped first, so the escapes added for '_' and '%' are not
				// doubled. For example, 50%_a\b becomes 50\%\_a\\b, and the pattern becomes
				// %50\%\_a\\b%. The ESCAPE '\' clause then matches them literally. The escaped
				// text is kept apart, so listCursorFilter stays as typed for the next restart.
				String escapedFilter = listCursorFilter.replaceAll("\\\\", "\\\\\\\\");
				escapedFilter = escapedFilter.replaceAll("_", "\\\\_");
				escapedFilter = escapedFilter.replaceAll("%", "\\\\%");
				String filter = "%" + escapedFilter + "%";
				// One copy of the pattern for each of the four LIKE placeholders below.
				String[] filterArgs = {filter, filter, filter, filter};
				String selection = "name LIKE ?  ESCAPE '\\' OR location LIKE ?  ESCAPE '\\' OR description LIKE ?  ESCAPE '\\' OR displayname LIKE ?  ESCAPE '\\' ";
				return new CursorLoader(getActivity(), baseUri,
						null, selection, filterArgs, sortBy);
			} else {
				IPrintLogger.debug(LOG_TAG, "onCreateLoader called searching all printers");
				return new CursorLoader(getActivity(), baseUri,
						null, null, null, sortBy);
			}
		}

		// A finishing or detached activity gets no loader.
		return null;
	}

	private void ShowPrintersListView() {
		if (lMgr == null) {
			lMgr = getLoaderManager();
		}

		// An existing loader is restarted so the new filter and server are queried; otherwise it
		// is created through initLoader.
		Loader<Cursor> loader = lMgr.getLoader(0);

		if (loader != null) {
			lMgr.restartLoader(0, null, this);
		} else {
			lMgr.destroyLoader(0);
			lMgr.initLoader(0, null, this);
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnPrinterListFragmentInteractionListener {
		void onPrinterListFragmentInteraction(int selectedPrinterItemId);
	}

	private void setErrorView(int resId) {
		// INVISIBLE keeps the list's layout space while the message is shown in its place.
		recyclerView.setVisibility(View.INVISIBLE);
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(resId);
	}

	private void hideErrorView() {
		recyclerView.setVisibility(View.VISIBLE);
		errorTextView.setVisibility(View.GONE);
	}

	private void setTwoPane() {
		// Two-pane only when the detail fragment is declared in the activity's layout, not merely
		// added at run time.
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.detailFragment);
		twoPane = fragment != null && fragment.isInLayout();
		IPrintLogger.debug(LOG_TAG, "Screen twopane = " + twoPane);
	}

	/**
	 * Resolves the scanned host and the walk-up server host off the main thread. The result is
	 * passed back through isHostMatched, not the task's return value. Its error dialogs are posted
	 * to the main thread.
	 */
	private class MatchHostTaskRunner extends AsyncTask<URI, Void, Void> {
		@Override
		protected Void doInBackground(URI... uris) {
			// The boolean is passed back through the field because onActivityResult waits on get()
			// and then reads it.
			isHostMatched = MatchHost(uris[0]);
			return null;
		}

		/**
		 * Dialogs must be shown on the main thread, so the worker posts them through this handler.
		 */
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		private final Runnable showNotInCompatibleListRunnable = new Runnable() {
			@Override
			public void run() {
				showPrinterNotInCompatibleListErrorDialog();
			}
		};

		/**
		 * Resolves both the scanned host and printServer's host; true only when both are found and
		 * their matched servers are equal ignoring case. A mismatch or an unknown scanned host
		 * posts the not-in-list dialog, a failed resolution posts the invalid QR dialog, and any
		 * other combination returns false with no dialog.
		 */
		private boolean MatchHost(URI hostname) {
			Boolean result = false;
			HostResolverUtility qrCodeHostResolverUtility = new HostResolverUtility();
			HostResolverUtility printerHostResolverUtility = new HostResolverUtility();
			int qrCodeResolverResult = qrCodeHostResolverUtility.checkHost(getContext(), hostname.getHost());
			int printerResolverResult = printerHostResolverUtility.checkHost(getContext(), printServer.getServer());

			// 101: internal host found, 102: host not found, 103: host unknown
			if (qrCodeResolverResult == HostResolverStatusEnum.HOST_FOUND
					&& printerResolverResult == HostResolverStatusEnum.HOST_FOUND) {
				if (qrCodeHostResolverUtility.getMatchedServer().equalsIgnoreCase(printerHostResolverUtility.getMatchedServer())) {
					result = true;
				} else {
					mainHandler.post(showNotInCompatibleListRunnable);
				}
			} else if (qrCodeResolverResult == HostResolverStatusEnum.HOST_NOT_FOUND) {
				mainHandler.post(showNotInCompatibleListRunnable);
			} else if (qrCodeResolverResult == HostResolverStatusEnum.HOST_RESOLVE_FAILED) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showInvalidQRCodeErrorDialog();
					}
				});
			}
			return result;
		}
	}

	/**
	 * Static, so it keeps no reference to a fragment; each callback finds the current list
	 * fragment through the callback handler's activity, which still works after the fragment is
	 * recreated.
	 */
	private static class PrintersUpdateHandler extends AsyncCallback<Integer> {
		private String url;

		PrintersUpdateHandler(CallbackHandlerFragment fragment, String url) {
			super(fragment);
			// The server name, used in the error message, the credentials dialog and the
			// certificate dialog.
			this.url = url;
		}

		@Override
		public void onProgress(Long progress) {
			// Progress is ignored; the refresh indicator already shows activity.
			return;
		}

		@Override
		public void onSuccess(Integer numRows) {
			// The result is dropped when the activity is gone or finishing, or when no list
			// fragment is attached.
			if (getCallbackHandlerFragment().getActivity() != null) {
				PrintersListFragment fragment = (PrintersListFragment) getCallbackHandlerFragment().getActivity()
						.getSupportFragmentManager().findFragmentById(R.id.masterFragment);
				if (null != fragment
						&& !fragment.getActivity().isFinishing()) {
					fragment.printerUpdateProgressSuccess(numRows);
				}
			}
		}

		@Override
		public void onError(int httpErrCode, Throwable e) {
			IPrintBaseFragmentActivity activity = (IPrintBaseFragmentActivity) getCallbackHandlerFragment().getActivity();
			if (activity != null &&
					!activity.isFinishing()) {
				PrintersListFragment fragment = (PrintersListFragment) activity.getSupportFragmentManager()
						.findFragmentById(R.id.masterFragment);
				if (null != fragment
						&& !fragment.getActivity().isFinishing()) {
					// A certificate problem wrapped as the cause opens the activity's certificate
					// dialog, whose answer returns to onPositiveClick or onNegativeClick; other
					// errors go to printersUpdateProgressFailure.
					if (null != e && null != e.getCause() && e.getCause() instanceof IPrintCertificateException) {
						activity.showInvalidCertDialog(R.id.masterFragment, (IPrintCertificateException) e.getCause(), url);
					} else {
						fragment.printersUpdateProgressFailure(httpErrCode, e, url);
					}
				}
			}
		}
	}

	private void syncupPrintersList() {

		// Each "server" in the list would have to be tried. Look for the next server
		if (++currentServerIndex < totalEnabledServers) {
			IPrintLogger.debug(LOG_TAG, "Updating printers from server "
					+ printServers[currentServerIndex].getServer());
			printServer = printServers[currentServerIndex];

			// For the current server start querying for printers if the username/password is available.
			// If it is not available then a credentials dialog would be displayed to prompt the user
			// for the username/password based on the http status code returned by the server.
			syncPrintersFromServer(printServer, null);
		} else {
			// Stop the currently started swipe refresh
			IPrintLogger.debug(LOG_TAG, "No servers available to refresh the printers list");
			// reset
			currentServerIndex = -1;
			// Clearing the server and account at the end keeps a later single request from reusing
			// the last walk's values.
			printServer = null;
			account = null;
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Asynchronous operation to synchronize the list of IPrint printers on the device.
	 *
	 * @param server  Server on which printers need to be searched
	 * @param account IPrint account details if already available
	 */
	private void syncPrintersFromServer(PrintServer server, IPrintAccount account) {
		// Ensures the indicator is on when a dialog retry starts the request rather than
		// onRefresh.
		swipeRefreshLayout.setRefreshing(true);
		IPrintBaseFragmentActivity fragmentActivity = (IPrintBaseFragmentActivity) getActivity();
		IPrintLogger.debug(LOG_TAG, "Updating printers from server " + server.getServer());

		// No account given means the credentials saved for this server's id are used; if the
		// server answers as unauthorized, printersUpdateProgressFailure asks the user.
		if (null == account) { // Get the saved username/password for the server if available
			this.account = Utils.getCredentials(getActivity(), server.getServerId());
		} else {
			this.account = account;
		}

		// Refreshes the cached printers of this server; the result comes back through
		// PrintersUpdateHandler to printerUpdateProgressSuccess or printersUpdateProgressFailure.
		IPrintService.updatePrinterItemsCache(getContext(), server.getServer(), this.account,
				new PrintersUpdateHandler(fragmentActivity.getCallbackHandlerFragment(), server.getServer()));
	}

	private void printerUpdateProgressSuccess(Integer numRows) {
		IPrintLogger.debug(LOG_TAG, "SearchPrintersProgressSuccess called");

		// Must run before printServer is cleared below, because saveCredentials ties the account
		// to printServer's id.
		saveCredentials();

		if (TextUtils.isEmpty(spinnerSelectedServer)) {// Look for the next server in the list
			printServer = null;
			syncupPrintersList();
		} else {// Stop the swipe refresh
			swipeRefreshLayout.setRefreshing(false);
		}

		// Reloads the list after every server, so printers appear as each server finishes.
		ShowPrintersListView();
	}

	private void printersUpdateProgressFailure(int status, Throwable throwable, String url) {
		IPrintLogger.debug(LOG_TAG, "SearchPrintersProgressFailure called");
		// Failures are ignored unless the fragment is visible and in the layout.
		if (!(isVisible() && isInLayout()
		)) {
			return;
		}

		// A 401, or a 500 when no account was sent, asks for credentials; the dialog answer then
		// retries or skips this server through the listener methods.
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED
				|| (null == account
				&& status == HttpURLConnection.HTTP_INTERNAL_ERROR)
				) {
			IPrintLogger.debug(LOG_TAG, "printersUpdateProgressFailure - Unauthorized");

			// Display the authentication dialog
			if (getBaseFragmentActiviy() != null) {
				Utils.displayCredentialsDialog(getBaseFragmentActiviy(),
						R.id.masterFragment, url, account);
			}
		} else {
			// Display an error message on the snackbar
			String message = String.format(
					getString(R.string.server_connection_failed), url);
			// Any other failure is reported on the snackbar, and the walk moves on to the next
			// server or ends for a single chosen server.
			Snackbar.make(getActivity().findViewById(R.id.container),
					message, Snackbar.LENGTH_LONG).show();
			// Reset the account
			account = null;

			if (TextUtils.isEmpty(spinnerSelectedServer)) {
				printServer = null;
				syncupPrintersList();
			} else {
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Constants.QR_SCAN_REQUEST_CODE:
				// Result of the QR code scanner
				if (resultCode == Activity.RESULT_OK) {
					// The scanner returns a URI string; its host must pass the server URL check
					// before any lookup is made.
					String qrCodeUriString = data.getStringExtra("scanner.result");
					URI qrCodeUri = URI.create(qrCodeUriString);
					if (!Utils.isValidServerURL(qrCodeUri.getHost())) {
						showInvalidQRCodeErrorDialog();
						return;
					} else {
						if (isCompatiblePrintersListPage) {
							// The walk-up job and its server are reloaded from the intent if they
							// were lost, since MatchHost reads printServer.
							if (printServer == null || walkupJob == null) {
								walkupJob = getActivity().getIntent().getParcelableExtra("activity.printers.extra.walkup.job");
								printServer = PrintServer.getServerInfo(getActivity(),
										walkupJob.getServer());
							}

							MatchHostTaskRunner matchHost = new MatchHostTaskRunner();
							try {
								// Waits for the host match to finish, so isHostMatched is current
								// when checked below.
								matchHost.execute(qrCodeUri).get();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

							// On a failed match the background task has already posted its dialog,
							// so nothing more is shown here.
							if (isHostMatched) {
								qrCodeScannedPrinterName = getPrinterNameFromUri(qrCodeUri);
								ArrayList<AssignedPrinter> assignedPrinters =
										getWalkupCompatiblePrinterListAdapter().getData();
								// The scanned name is matched, ignoring case, against the
								// adapter's current data; the first hit is returned to the caller,
								// and no hit shows the not-in-list dialog.
								if (null != assignedPrinters && !assignedPrinters.isEmpty()) {
									for (AssignedPrinter printer : assignedPrinters) {
										if (printer.getName().equalsIgnoreCase(qrCodeScannedPrinterName)) {
											sendCompatiblePrinterResult(printer);
											return;
										}
									}
									showPrinterNotInCompatibleListErrorDialog();
								}
							}
							return;
						} else {
							// In the cursor mode the host is resolved asynchronously, and the
							// answer arrives in validateQRCodePrinter through
							// HostResolverCallbackImpl.
							IPrintService.checkHost(getContext(), qrCodeUri.getHost(),
									new HostResolverCallbackImpl(getBaseFragmentActiviy().getCallbackHandlerFragment(), qrCodeUri));
						}
					}
				}
				break;

			case Constants.ADD_SERVER_REQUEST_CODE:
				// User has valid mobile enabled printer with QRCODE
				if (resultCode == 1) {
					String hostserver = data.getStringExtra("iprintserveraddress_");
					PrinterItem selecedPrinterItem = PrinterItem.getPrinterItemByNameAndServer(getActivity(), qrCodeScannedPrinterName, hostserver);
					if (selecedPrinterItem != null) {
						Intent intent = new Intent();
						intent.putExtra("selected_printer_item", selecedPrinterItem);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					} else {
						showPrinterNotMobileEnabledErrorDialog(qrCodeScannedPrinterName);
					}
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void validateQRCodePrinter(int result, Bundle bundle, URI qrCodeUri) {
		// The resolver's bundle must carry both matched_server keys; otherwise the code is treated
		// as invalid.
		if (null == bundle
				|| !bundle.containsKey("matched_server")
				|| !bundle.containsKey("matched_server_id")
				) {
			showInvalidQRCodeErrorDialog();
			return;
		}

		int matchedServerId = bundle.getInt("matched_server_id", -1);
		qrCodeScannedPrinterName = getPrinterNameFromUri(qrCodeUri);
		// 101: internal host found, 102: host not found, 103: host unknown
		if (result == HostResolverStatusEnum.HOST_FOUND) {
			// A host that matches a configured server still needs the printer in the local cache
			// under that server's id; if it is missing, the printer is reported as not mobile
			// enabled.
			PrinterItem selecedPrinterItem = PrinterItem.getPrinterItemByNameAndServer(getActivity(), qrCodeScannedPrinterName, matchedServerId);
			if (selecedPrinterItem == null) {
				showPrinterNotMobileEnabledErrorDialog(qrCodeScannedPrinterName);
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("selected_printer_item", selecedPrinterItem);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else if (result == HostResolverStatusEnum.HOST_NOT_FOUND) {
			IPrintLogger.debug(LOG_TAG, "validateQRCodePrinter - Host not found, Trying to get list from server");
			// An unknown host opens the add-server screen with the host filled in, and its result
			// returns under ADD_SERVER_REQUEST_CODE.
			Intent addServerIntent = new Intent(getActivity(), AddServerActivity.class);
			addServerIntent.putExtra("addserver.extra.server", qrCodeUri.getHost());
			startActivityForResult(addServerIntent, Constants.ADD_SERVER_REQUEST_CODE);
		} else if (result == HostResolverStatusEnum.HOST_RESOLVE_FAILED) {
			IPrintLogger.debug(LOG_TAG, "validateQRCodePrinter - Host Resolve failed ");
			showUnresolvedErrorDialog(qrCodeUri.getHost());
		}
	}

	private void showInvalidQRCodeErrorDialog() {
		IPrintLogger.debug(LOG_TAG, "showInvalidQRCodeErrorDialog called");
		Activity activity = getActivity();
		// Each of these dialog helpers shows nothing once the activity is gone or finishing.
		if ((null != activity) && !activity.isFinishing()) {
			Utils.displayAlertDialog(getBaseFragmentActiviy(),
					R.string.error_title, getResources().
							getString(R.string.invalid_printer_qrcode),
					R.string.ok, R.id.masterFragment);
		}
	}

	private void showUnresolvedErrorDialog(String hostName) {
		IPrintLogger.debug(LOG_TAG, "showUnresolvedErrorDialog called");
		Activity activity = getActivity();
		if ((null != activity) && !activity.isFinishing()) {
			String message = getResources().
					getString(R.string.unknown_host_detail_with_server);
			// The message template takes the host name as its only argument.
			message = String.format(message, hostName);
			Utils.displayAlertDialog(getBaseFragmentActiviy(), R.string.error_title,
					message, R.string.ok,
					R.id.masterFragment);
		}
	}

	private void showPrinterNotMobileEnabledErrorDialog(String printerName) {
		IPrintLogger.debug(LOG_TAG, "showPrinterNotMobileEnabledErrorDialog called");
		Activity activity = getActivity();
		if ((null != activity) && !activity.isFinishing()) {
			String message = getResources().
					getString(R.string.printer_not_mobile_enabled);
			// The message template takes the scanned printer name.
			message = String.format(message, printerName);
			Utils.displayAlertDialog(getBaseFragmentActiviy(), R.string.printer_not_available,
					message, R.string.ok,
					R.id.masterFragment);
		}
	}

	private void showPrinterNotInCompatibleListErrorDialog() {
		IPrintLogger.debug(LOG_TAG, "showPrinterNotInCompatibleListErrorDialog called");
		Activity activity = getActivity();
		if ((null != activity) && !activity.isFinishing()) {
			String message = getString(R.string.printer_not_in_compatible);
			Utils.displayAlertDialog(getBaseFragmentActiviy(), R.string.printer_not_found,
					message, R.string.ok,
					R.id.masterFragment);
		}
	}

	private IPrintBaseFragmentActivity getBaseFragmentActiviy() {
		return (IPrintBaseFragmentActivity) getActivity();
	}

	/**
	 * Casts without checking; calling it in walk-up mode throws ClassCastException.
	 */
	private PrinterListCursorAdapter getCursorAdapter() {
		return (PrinterListCursorAdapter) adapter;
	}

	/**
	 * Casts without checking; calling it in the cursor mode throws ClassCastException.
	 */
	private WalkupCompatiblePrintersAdapter getWalkupCompatiblePrinterListAdapter() {
		return (WalkupCompatiblePrintersAdapter) adapter;
	}

	/**
	 * Carries the scanned URI across the asynchronous host check, then hands the result to
	 * whichever list fragment is current, skipping a finishing activity or a fragment being
	 * removed.
	 */
	static class HostResolverCallbackImpl extends HostResolverCallback {
		private URI printerURI;

		HostResolverCallbackImpl(CallbackHandlerFragment handler, URI printerURI) {
			super(handler);
			this.printerURI = printerURI;
		}

		@Override
		public void onHostResolverCompleted(int result, Bundle data) {
			PrintersActivity activity = (PrintersActivity) getCallbackHandlerFragment().getActivity();
			if (activity != null && !activity.isFinishing()) {
				PrintersListFragment fragment = (PrintersListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.masterFragment);
				if (fragment != null && !fragment.isRemoving()) {
					// parent activity is established at this time
					fragment.validateQRCodePrinter(result, data, printerURI);
				}
			}
		}
	}

	@Override
	public void onItemClicked(AssignedPrinter item) {
		// A tapped compatible printer is returned to the caller at once.
		sendCompatiblePrinterResult(item);
	}

	private Runnable fetchCompatiblePrintersRunnable = new Runnable() {
		@Override
		public void run() {
			IPrintLogger.debug(LOG_TAG, "Handler thread - Fetching Compatible printers.");
			// Null makes the fetch use the credentials saved for the walk-up server.
			fetchCompatiblePrintersForWalkupPrinter(null);
		}
	};

	private void postFetchPrintersForWalkup() {
		// The 200 ms delay on the main looper matters because onCreate runs before onViewCreated
		// assigns loadingProgressBar and swipeRefreshLayout, which the fetch uses.
		new Handler(Looper.getMainLooper()).postDelayed(fetchCompatiblePrintersRunnable, 200);
	}

	private void saveCredentials() {
		IPrintBaseFragmentActivity baseFragmentActiviy = getBaseFragmentActiviy();
		// Only an account whose server id is still -1 is saved, after being tied to printServer's
		// id; the dialog state and the account are then cleared in either case.
		if (account != null && account.getServerid() == -1) {
			if (null != printServer) {
				account.setServerid(printServer.getServerId());
				Utils.saveCredentials(getActivity(), account, savePassword);
			}

			if (null != baseFragmentActiviy) {
				baseFragmentActiviy.resetCredentialDialogFragment();
			}
			//Reset to null
			account = null;
		}
	}

	private void fetchCompatiblePrintersForWalkupPrinter(final IPrintAccount userCredentials) {
		String printerUri = walkupJob.getUri();

		try {
			printerUri = URLDecoder.decode(printerUri, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			IPrintLogger.debug(LOG_TAG, "fetchCompatiblePrintersForWalkupPrinter - Failed to decode uri", ex);
		}

		// The progress bar appears only while no list is shown, so a refresh over an existing list
		// keeps the list visible.
		if (null == compatiblePrintersList
				|| compatiblePrintersList.isEmpty()) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		// The printer name is the decoded URI's last segment up to its last '-', the same as the
		// title in onActivityCreated.
		String walkupPrinterName = printerUri.substring(printerUri.lastIndexOf("/") + 1,
				printerUri.lastIndexOf('-'));
		// The server is always reloaded from the job, so the credential and certificate callbacks
		// retry against it.
		printServer = PrintServer.getServerInfo(getActivity(), walkupJob.getServer());
		if (null != userCredentials) {
			account = userCredentials;
		} else {
			account = IPrintAccount.getCredentials(getActivity(), printServer.getServerId());
		}

		Callback<Printer2> callback = new Callback<Printer2>() {

			@Override
			public void onResponse(Call<Printer2> call, Response<Printer2> response) {
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				// 200 stops the progress bar and saves any credentials typed in the dialog, then
				// builds the list.
				if (response.code() == HttpURLConnection.HTTP_OK) {
					hideProgressBar();
					Printer2 printer = response.body();
					saveCredentials();
					if (null == printer.getAssignedPrintersList()
							|| printer.getAssignedPrintersList().length == 0) {
						setErrorView(R.string.empty_compatible_printers);
					} else {
						IPrintLogger.debug(LOG_TAG, "Retrieved "
								+ printer.getAssignedPrintersList().length + " compatible printers list");
						hideErrorView();

						// Without detailed entries, each name becomes a bare AssignedPrinter with
						// no location; for example, names "B" and "A" become two entries that the
						// sort below orders as "A", "B".
						if (null == printer.getAssignedPrinters()) {
							compatiblePrintersList = new ArrayList<>();
							for (String printerName : printer.getAssignedPrintersList()) {
								AssignedPrinter aPrinter = new AssignedPrinter(printerName, null, false);
								compatiblePrintersList.add(aPrinter);
							}
						} else {
							compatiblePrintersList = new ArrayList<AssignedPrinter>
									(Arrays.asList(printer.getAssignedPrinters()));
						}

						if (!compatiblePrintersList.isEmpty()) {
							if (mSearchMenuItem != null && !searchEditTextView.isShown()) {
								mSearchMenuItem.setVisible(true);
							}

							// Case-sensitive name order, so "Zeta" sorts before "alpha".
							Collections.sort(compatiblePrintersList, new Comparator<AssignedPrinter>() {
								@Override
								public int compare(AssignedPrinter lhs, AssignedPrinter rhs) {
									return lhs.getName().compareTo(rhs.getName());
								}
							});
							getWalkupCompatiblePrinterListAdapter().setData(new ArrayList<>(compatiblePrintersList));
						} else {
							setErrorView(R.string.empty_compatible_printers);
							// Hide the manu options for search
							if (mSearchMenuItem != null) {
								mSearchMenuItem.setVisible(false);
							}
						}
					}
				} else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					IPrintLogger.debug(LOG_TAG, "Fetch walkup compatible printers - Unauthorized");
					// Display the authentication dialog
					if (getBaseFragmentActiviy() != null) {
						Utils.displayCredentialsDialog(getBaseFragmentActiviy(),
								R.id.masterFragment, printServer.getServer(), account);
					}
				} else {
					// Any other status, such as 404 for a queue the server no longer has, ends the
					// fetch with no list.
					hideProgressBar();
					setErrorView(R.string.empty_compatible_printers);
				}
			}

			@Override
			public void onFailure(Call<Printer2> call, Throwable t) {
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				// A certificate problem keeps the progress bar up and opens the certificate
				// dialog, whose acceptance re-runs the fetch; other failures show a network or
				// connection message chosen by current connectivity.
				if (null != t && null != t.getCause() && t.getCause() instanceof IPrintCertificateException) {
					getBaseFragmentActiviy()
							.showInvalidCertDialog(R.id.masterFragment, (IPrintCertificateException) t.getCause(), printServer.getServer());
				} else {
					hideProgressBar();
					if (!Utils.isNetworkAvailable(getActivity())) {
						setErrorView(R.string.error_internet_failed);
					} else {
						setErrorView(R.string.error_connect_failed);
					}
				}
			}
		};

		// Asks the walk-up server for the walk-up printer by name; the answer lands in the
		// callback above on the thread the service delivers to.
		service.getIPrintPrinter(getActivity(), printServer.getServer(), walkupPrinterName, account, callback);
	}

	private void hideProgressBar() {
		if (null != loadingProgressBar
				&& loadingProgressBar.getVisibility() == View.VISIBLE) {
			loadingProgressBar.setVisibility(View.GONE);
		}
		// The swipe indicator is stopped even when the progress bar was already hidden.
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position zero is the title entry; any other position selects a single server
		if (position == 0) {
			spinnerSelectedServer = null;
		} else {
			// A chosen server limits the list to its printers; the code pairs spinner position p
			// with printServers[p - 1].
			spinnerSelectedServer = ((PrintersSpinnerAdapter) parent.getAdapter()).getItem(position);
			// In two-pane mode a selected printer from another server is dropped, so
			// onLoadFinished picks the first row of the new list.
			if (twoPane) {
				PrinterItem selectedPrinterItem = PrinterItem.getPrinterItemById(getActivity(), selectedPrinterItemId);
				// If the selected printer item exists and the currently selected server is not matching the same server
				// as that of existing ones then reset the selected printer item ID
				if (null != selectedPrinterItem
						&& selectedPrinterItem.getServerId() != printServers[position - 1].getServerId()) {
					selectedPrinterItemId = -1;
				}
			}
		}
		//Update the list
		ShowPrintersListView();
	}

	private void sendCompatiblePrinterResult(AssignedPrinter aPrinter) {
		Intent intent = new Intent();
		intent.putExtra("selected_compatible_printer_item", aPrinter);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private static String getPrinterNameFromUri(URI _uri) {
		// Takes the last path segment and URL-decodes it a second time, then trims it; for
		// example, the path "/ipp/Front+Desk " yields "Front Desk".
		String name = _uri.getPath().substring(_uri.getPath().lastIndexOf('/') + 1);
		try {
			name = URLDecoder.decode(name, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			IPrintLogger.debug(LOG_TAG, "failed to decode printer name");
		}
		return name.trim();
	}

	private void showCompatiblePrintersFromSearch() {
		// An empty filter restores the full list instead of filtering.
		if (TextUtils.isEmpty(listCursorFilter)) {
			resetCompatiblePrintersListView();
			return;
		}

		ArrayList<AssignedPrinter> compatibleSearchPrinters = new ArrayList<>();
		String name;
		String location;
		// A printer matches when its name or location contains the filter, ignoring case; for
		// example, "LAB" matches the name "lab-2" or the location "Main Lab". A null location
		// counts as empty.
		for (AssignedPrinter aPrinter : compatiblePrintersList) {
			name = aPrinter.getName().toLowerCase();
			location = TextUtils.isEmpty(aPrinter.getLocation()) ?
					"" : aPrinter.getLocation().toLowerCase();

			if (name.contains(listCursorFilter.toLowerCase()) || location.contains(listCursorFilter.toLowerCase())) {
				compatibleSearchPrinters.add(aPrinter);
			}
		}

		if (!compatibleSearchPrinters.isEmpty()) {
			hideErrorView();
		} else {
			setErrorView(R.string.empty_search_result);
		}

		// The adapter gets the filtered list while compatiblePrintersList stays whole for the next
		// search.
		getWalkupCompatiblePrinterListAdapter().setData(compatibleSearchPrinters);
	}

	private void resetCompatiblePrintersListView() {
		hideErrorView();
		// A copy is passed so that later filtering never changes the master list.
		getWalkupCompatiblePrinterListAdapter().setData(new ArrayList<>(compatiblePrintersList));
	}

	/**
	 * Only afterTextChanged is used; this method, onTextChanged and onNothingSelected are left
	 * empty to satisfy their interfaces.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
