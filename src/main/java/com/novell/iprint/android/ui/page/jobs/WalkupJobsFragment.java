/*
 * Shows the user's walkup print jobs gathered from every configured print server, and lets the
 * user delete a job after a timed undo or release it to a printer chosen in another screen. Two
 * chains of asynchronous calls walk the server array one index at a time. One is a
 * release-permission check that runs in onCreate and whenever checkIfWalkupJobsCanBeReleased is
 * called. The other is a job fetch that each timer tick posts to the main thread. Each fetch
 * response merges that server's jobs into walkupJobsList and the adapter, advances the index, and
 * calls the fetch again until it passes the last server. Deletes and releases record their job in
 * fields that the timer checks, so no poll starts while one of them is pending.
 */
package com.novell.iprint.android.ui.page.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.model.AssignedPrinter;
import com.novell.iprint.android.service.model.JobActionDto;
import com.novell.iprint.android.service.model.JobActionEnum;
import com.novell.iprint.android.service.model.OperationStatus;
import com.novell.iprint.android.service.model.WalkupConfiguration;
import com.novell.iprint.android.service.model.WalkupJob;
import com.novell.iprint.android.service.rest.WalkupService;
import com.novell.iprint.android.service.rest.WalkupServiceFactory;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;
import com.novell.iprint.android.ui.dialog.CredentialDialogFragment;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;

import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives credential dialog results, job button taps from WalkupJobsAdapter and alert dialog
 * clicks; the two alert callbacks at the end do nothing.
 */
public class WalkupJobsFragment extends Fragment implements
        CredentialDialogFragment.CredentialDialogListener,
        WalkupJobsAdapter.WalkUpJobManagementCallback,
        AlertDialogFragment.AlertDialogListener {

    /**
     * The job list and the jobs being deleted are saved and restored across recreation under these
     * keys.
     */
    private static final String BUNDLE_KEY_WALKUP_JOBS = "bundle.key.walkupjobs.list";
    /**
     * Despite the singular name, this key stores the whole walkupJobsToDelete list; onCreate
     * appends it to the restored job list.
     */
    private static final String BUNDLE_KEY_WALKUP_JOB = "bundle.key.walkupjob";

    /**
     * Request code for the PrintersActivity launch; onActivityResult reads the chosen printer only
     * for this code.
     */
    private static final int GET_COMPATIBLE_PRINTER = 2000;

    /**
     * Request codes for credential prompts: 3001 resumes or skips the job fetch at the prompt's
     * server, and 3002 retries or drops the pending release. The release-check chain also prompts
     * with 3001.
     */
    private static final int GET_CREDS_FOR_WALKUP_ID = 3001;
    private static final int GET_CREDS_FOR_PRINT_WALKUP_ID = 3002;

    /**
     * Polling period in milliseconds (30 s); the timer's first tick comes 1 s after it is
     * scheduled.
     */
    private static final int WALKUP_JOBS_SYNC_INTERVAL_TIME = 30000;
    /**
     * Milliseconds the undo snackbar waits before the delete request is posted.
     */
    private static final int UNDO_TIME_OUT = 5000;

    /**
     * REST client created once in onCreate and shared by both chains, deletes and releases.
     */
    private WalkupService service;
    private TextView errorView;
    private WalkupJobsAdapter adapter;
    private ProgressBar loadingProgressBar;
    /**
     * Non-null only while polling is scheduled; onPause cancels it and sets it to null, so
     * onResume, or the end of the release check, schedules a fresh one.
     */
    private Timer timer;
    /**
     * Mirror of the adapter's contents: each add, remove or replace here is paired with the same
     * adapter call so the two stay in step. Saved in onSaveInstanceState.
     */
    private ArrayList<WalkupJob> walkupJobsList;
    /**
     * Jobs being deleted, each from the tap that hides it until its delete's result. While any is
     * listed, polling is skipped and fetched copies of them are not added back.
     */
    private ArrayList<WalkupJob> walkupJobsToDelete = new ArrayList<>();
    /**
     * Job whose release is pending, from the button tap until the outcome; while it is set, timer
     * ticks skip polling. A 401 keeps it so the credential retry can reuse it; the other outcomes,
     * and a cancel, clear it.
     */
    private WalkupJob walkupJobToRelease;
    private CoordinatorLayout coordinatorLayout;
    private CoordinatorLayout containerMain;
    private Context context;
    /**
     * Written on the main thread and read on the timer's thread, hence volatile. It is true from
     * the first fetch of a pass until resetGetWalkupJobsSyncUp or onPause clears it.
     */
    private volatile boolean isGetWalkupJobsInProgress = false;
    /**
     * Main-looper handler. Timer ticks and dialog results post through it, so chain state and
     * views are touched on the UI thread.
     */
    private Handler uiHandler;
    /**
     * Loaded once in onCreate. Both chains index into it and stop at its length, and a null array
     * makes each chain end at once.
     */
    private PrintServer[] printServers = null;
    /**
     * Cursor into printServers of the job-fetch chain. The chain sets it back to 0 when it
     * finishes, and onPause does the same.
     */
    private int currentServerIndex = 0;
    /**
     * Cursor into printServers of the release-check chain, which may run alongside the fetch
     * chain. It goes back to 0 when the check finishes.
     */
    private int releaseCheckServerIndex = 0;
    /**
     * One release configuration per server that answered 200 or 404.
     * checkIfWalkupJobsCanBeReleased clears it, and the check chain hands it to the adapter when
     * it ends.
     */
    private ArrayList<WalkupConfiguration> walkupReleaseAllowedList;
    /**
     * Printer returned by PrintersActivity; its name becomes the release destination and appears
     * in the release error alerts.
     */
    private AssignedPrinter selectedCompatiblePrinter;
    /**
     * Save-password choice from the last credential dialog, applied when a newly entered account
     * is saved after a successful call.
     */
    private boolean savePassword;

    private static final String LOG_TAG = WalkupJobsFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // A retained instance keeps the timer, the indexes and the pending job across
        // configuration changes; onCreate then runs again only for a new instance, which the
        // restore below covers.
        setRetainInstance(true);

        adapter = new WalkupJobsAdapter(getActivity(), this);
        service = WalkupServiceFactory.createNewInstance();

        // The application context outlives the host activity; the delete path and its callback use
        // it for lookups, credentials and toasts.
        context = getActivity().getApplicationContext();
        // Looked up in the host activity; snackbars on the delete path are shown on it.
        coordinatorLayout = getActivity().findViewById(R.id.container_main);

        uiHandler = new Handler(Looper.getMainLooper());
        walkupReleaseAllowedList = new ArrayList<>();
        printServers = PrintServer.getAllServers(getActivity());

        // Starts the release check at index 0. At its end it schedules polling only if no timer
        // exists yet; onResume normally schedules one first.
        canReleaseWalkupJobs();

        // On recreation, restore the list and refill the adapter from it. Jobs that were hidden
        // for deletion have no pending delete in this instance, so they are listed again, as Undo
        // lists them.
        if (savedInstance != null) {
            walkupJobsList = savedInstance.getParcelableArrayList(BUNDLE_KEY_WALKUP_JOBS);
            walkupJobsList.addAll(savedInstance.getParcelableArrayList(BUNDLE_KEY_WALKUP_JOB));
            if (walkupJobsList != null && !walkupJobsList.isEmpty()) {
                adapter.addAll(walkupJobsList);
            }
        } else {
            walkupJobsList = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walkup_jobs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle onSavedBundle) {

        // Found from the root view because the container belongs to the activity's layout; the
        // undo snackbar is anchored here.
        containerMain = view.getRootView().findViewById(R.id.container_main);
        RecyclerView recyclerView = view.findViewById(R.id.walkupJobsRecylerView);
        loadingProgressBar = view.findViewById(R.id.loading);
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(
                ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                PorterDuff.Mode.MULTIPLY);
        errorView = view.findViewById(R.id.errorView);

        // Each poll replaces rows through updateItem; disabling change animations below keeps
        // those rows from cross-fading on every pass.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);

        // The floating menu belongs to the activity and may be absent, hence the null check.
        FloatingActionMenu menu = getActivity().findViewById(R.id.fab_menu);
        if (menu != null) {
            menu.showMenuButton(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        ActionBar actionBar = getBaseFragmentActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.walkup_jobs);
        }
    }

    @Override
    public void onResume() {
        // Removes listed jobs whose server is not in printServers before polling resumes.
        checkAnyWalkupjobsToBeRemoved();

        // Jobs restored or kept from before are shown at once instead of behind the spinner.
        if (!walkupJobsList.isEmpty()) {
            loadingProgressBar.setVisibility(View.GONE);
        }
        // The timer is null after onPause, so each resume restarts polling with a 1 s first tick.
        if (timer == null) {
            startTimerForFetchingWalkupJobs();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Clears the fetch chain so the first tick after the next resume starts a pass from the
        // first server.
        isGetWalkupJobsInProgress = false;
        currentServerIndex = 0;

        // An open credential dialog is dismissed because the fetch it was waiting for has just
        // been reset.
        if (getBaseFragmentActivity().getCredentialADF() != null) {
            getBaseFragmentActivity().getCredentialADF().dismiss();
            getBaseFragmentActivity().resetCredentialDialogFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Both lists are parcelled; onCreate merges the jobs being deleted back into the job list.
        outState.putParcelableArrayList(BUNDLE_KEY_WALKUP_JOBS, walkupJobsList);
        outState.putParcelableArrayList(BUNDLE_KEY_WALKUP_JOB, walkupJobsToDelete);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted view updates null-check these fields, so nulling them makes such updates skip
        // their work after the view is gone.
        loadingProgressBar = null;
        errorView = null;
    }

    /**
     * Posts to the main thread because callers include network callbacks. It hides the spinner and
     * shows the given message in place of the list.
     */
    private void displayErrorView(final int stringResId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (loadingProgressBar != null) {
                    loadingProgressBar.setVisibility(View.GONE);
                }

                if (errorView != null) {
                    errorView.setText(stringResId);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides the spinner and the error message, for example once jobs are listed; it is posted for
     * the same reason, and the visibility checks avoid redundant calls.
     */
    private void hideErrorView() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
                    loadingProgressBar.setVisibility(View.GONE);
                }

                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * TimerTask runs on the timer's own thread and only posts the fetch to the main thread. A tick
     * is skipped while a fetch pass, a delete or a release is pending. Example: a tick at 31 s
     * while an undo is waiting does nothing, and the next try comes at 61 s.
     */
    private void startTimerForFetchingWalkupJobs() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isGetWalkupJobsInProgress && walkupJobsToDelete.isEmpty() && walkupJobToRelease == null) {
                    IPrintLogger.debug(LOG_TAG, "Syncup walkup jobs called");
                    uiHandler.post(walkupJobRunnable);
                }
            }
        }, 1000, WALKUP_JOBS_SYNC_INTERVAL_TIME);
    }

    /**
     * Collects the names of the configured servers, then drops each listed job whose server is not
     * among them from both the list and the adapter. It does nothing when either holds no jobs.
     */
    private void checkAnyWalkupjobsToBeRemoved() {
        if (!walkupJobsList.isEmpty()) {
            if (adapter.getItemCount() > 0) {
                List<String> servers = new ArrayList<>();
                if (printServers != null) {
                    for (PrintServer printServer : printServers) {
                        servers.add(printServer.getServer());
                    }
                }

                // Iterator.remove allows removal during traversal without a
                // ConcurrentModificationException.
                for (Iterator<WalkupJob> iterator = walkupJobsList.iterator(); iterator.hasNext(); ) {
                    WalkupJob walkupJob = iterator.next();
                    String server = walkupJob.getServer();
                    if (!servers.contains(server)) {
                        iterator.remove();
                        adapter.remove(walkupJob);
                    }
                }
            }
        }
    }

    /**
     * Public entry that reruns the release check from its current index. It clears the old results
     * first so the adapter receives only this pass's results, and it does nothing when there are
     * no servers.
     */
    public void checkIfWalkupJobsCanBeReleased() {
        if (printServers != null) {
            walkupReleaseAllowedList.clear();
            uiHandler.post(canReleaseWalkupJobsRunnable);
        }
    }

    /**
     * Shared runnable that timer ticks and a cancelled fetch prompt post; each run continues the
     * fetch at currentServerIndex.
     */
    private Runnable walkupJobRunnable = new Runnable() {
        @Override
        public void run() {
            getWalkupJobs();
        }
    };

    private void getWalkupJobs() {
        getWalkupJobs(null);
    }

    /**
     * Fetches one server's jobs; the response callback then increments the index and calls this
     * again until the index passes the end, where the pass resets and shows either the empty
     * message or the list. An account given here, from the dialog, is used for this server only;
     * the next server reads its own stored credentials. Example: with three servers, indexes 0, 1
     * and 2 are fetched in turn, and index 3 ends the pass.
     */
    private void getWalkupJobs(IPrintAccount iPrintAccount) {
        if (printServers != null && currentServerIndex < printServers.length) {
            // Set before the early returns below, so the timer starts no second pass while this
            // one waits.
            isGetWalkupJobsInProgress = true;

            IPrintLogger.debug(LOG_TAG, "Fetching walkup jobs called for server " + printServers[currentServerIndex].getServer());

            Context context = getActivity();

            if (context == null) {
                return;
            }

            final PrintServer printServer = printServers[currentServerIndex];

            final IPrintAccount account;
            if (iPrintAccount == null) {
                account = IPrintAccount.getCredentials(context, printServer.getServerId());
            } else {
                account = iPrintAccount;
            }

            // With no network, the chain stops here and is reset, so a later tick starts it again.
            // The error view is used only when nothing is listed; otherwise a snackbar is shown.
            if (!Utils.isNetworkAvailable(context)) {
                // The error view replaces an empty list; when jobs are shown, a snackbar is used
                // instead so they stay visible.
                if (adapter.getItemCount() == 0) {
                    displayErrorView(R.string.error_internet_failed);
                } else {
                    Utils.displaySnackBar((CoordinatorLayout) getActivity().findViewById(R.id.container_main),
                            R.string.error_internet_failed, Snackbar.LENGTH_LONG);
                }
                resetGetWalkupJobsSyncUp();

                return;
            }

            // An incomplete account prompts the user instead of sending a request. The pass waits
            // at this index until the dialog resumes it with the entered account or skips this
            // server.
            if (Utils.isImproperAccountInfo(account)) {
                promptCredentials(printServer.getServer(), account, GET_CREDS_FOR_WALKUP_ID);
                return;
            }

            Callback callback = new Callback<ArrayList<WalkupJob>>() {
                @Override
                public void onResponse(Call<ArrayList<WalkupJob>> call,
                                       Response<ArrayList<WalkupJob>> response) {

                    if (response.code() == HttpURLConnection.HTTP_OK) {

                        ArrayList<WalkupJob> body = response.body();
                        // A server id of -1 marks an account not yet tied to a server. Once it
                        // works, it gets this server's id and is saved with the user's
                        // save-password choice.
                        if (account.getServerid() == -1) {
                            account.setServerid(Long.valueOf(printServer.
                                    getServerId()).intValue());
                            Utils.saveCredentials(context, account, savePassword);
                            getBaseFragmentActivity().resetCredentialDialogFragment();
                        }

                        String server = printServer.getServer();

                        // Each fetched job is tagged with its server, then merged. New jobs are
                        // appended unless they are being deleted, and known ones replace their old
                        // entry. Matching uses WalkupJob.equals through contains and indexOf.
                        for (WalkupJob retrivedWalkupJob : body) {
                            retrivedWalkupJob.setServer(server);

                            if (!walkupJobsList.contains(retrivedWalkupJob)) {
                                if (!walkupJobsToDelete.contains(retrivedWalkupJob)) {                 // Don't add the walkup job which is to be edited i.e. to be deleted or to be released
                                    walkupJobsList.add(retrivedWalkupJob);
                                    adapter.add(retrivedWalkupJob);
                                }

                            } else {
                                // Replacing at the same index keeps the list order and the
                                // adapter's row in step.
                                int indexOf = walkupJobsList.indexOf(retrivedWalkupJob);
                                WalkupJob existingWalkupJob = walkupJobsList.get(indexOf);
                                adapter.updateItem(existingWalkupJob, retrivedWalkupJob);
                                walkupJobsList.set(indexOf, retrivedWalkupJob);
                            }
                        }

                        // Remove jobs from this particular server which it no longer returns
                        if (walkupJobsList.size() > 0) {

                            // Only this server's jobs are compared with the response, so jobs from
                            // other servers stay until their own turn. Example: the list holds A
                            // from s1 and B from s2, and s1 returns nothing; A is removed and B is
                            // kept.
                            for (Iterator<WalkupJob> iterator = walkupJobsList.iterator(); iterator.hasNext(); ) {

                                WalkupJob existingWalkupJob = iterator.next();

                                if (existingWalkupJob.getServer().equals(server) && !body.contains(existingWalkupJob)) {
                                    iterator.remove();
                                    adapter.remove(existingWalkupJob);
                                }
                            }
                        }

                        if (adapter.getItemCount() != 0) {
                            hideErrorView();
                        }

                        // The next request is made inside this callback, so servers are queried
                        // one at a time in array order.
                        ++currentServerIndex;
                        getWalkupJobs();

                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // The index is not advanced, so credentials entered in the dialog retry
                        // this same server.
                        promptCredentials(printServer.getServer(), account, GET_CREDS_FOR_WALKUP_ID);
                    } else {
                        // Any other status is reported and the server is skipped.
                        IPrintLogger.debug(LOG_TAG, "onresponse - Failed to fetch walkup jobs for server " + printServer.getServer());
                        Utils.displayToast(WalkupJobsFragment.this.getActivity(),
                                WalkupJobsFragment.this.getString(R.string.server_connection_failed,
                                        printServer.getServer()));
                        ++currentServerIndex;
                        getWalkupJobs();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<WalkupJob>> call, Throwable t) {

                    // A detached fragment returns without advancing the index.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }

                    if (printServer != null) {
                        IPrintLogger.debug(LOG_TAG, "onfailure - Failed to fetch walkup jobs for server " + printServer.getServer());
                        Utils.displayToast(getActivity(), getString(R.string.server_connection_failed,
                                printServer.getServer()));
                        ++currentServerIndex;
                        getWalkupJobs();
                    }
                }
            };

            // The call is asynchronous; only its callback continues the chain.
            service.getWalkupJobs(getActivity(), printServer.getServer(), account, callback);

        } else {
            // Reached past the last server or with no servers: the pass ends and the timer may
            // start another.
            IPrintLogger.debug(LOG_TAG, "Done Fetching walkup jobs");
            resetGetWalkupJobsSyncUp();
            if (adapter.getItemCount() == 0) {
                displayErrorView(R.string.empty_walkup_jobs);
            } else {
                hideErrorView();
            }
        }
    }

    private Runnable canReleaseWalkupJobsRunnable = new Runnable() {
        @Override
        public void run() {
            canReleaseWalkupJobs();
        }
    };

    private void canReleaseWalkupJobs() {
        canReleaseWalkupJobs(null);
    }

    /**
     * Walks the servers one at a time like the fetch, asking each whether release is restricted.
     * Each response or failure advances the index, a 401 included, so this chain never waits for
     * the dialog. At the end it hands the collected results to the adapter and ensures polling is
     * scheduled.
     */
    private void canReleaseWalkupJobs(IPrintAccount iPrintAccount) {
        if (printServers != null && releaseCheckServerIndex < printServers.length) {

            IPrintLogger.debug(LOG_TAG, "Can Release walkup jobs called for server " + printServers[releaseCheckServerIndex].getServer());

            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            final PrintServer printServer = printServers[releaseCheckServerIndex];

            final IPrintAccount account;
            if (iPrintAccount == null) {
                account = IPrintAccount.getCredentials(activity, printServer.getServerId());
            } else {
                account = iPrintAccount;
            }

            Callback callback = new Callback<WalkupConfiguration>() {
                @Override
                public void onResponse(Call<WalkupConfiguration> call,
                                       Response<WalkupConfiguration> response) {

                    if (response.code() == HttpURLConnection.HTTP_OK) {

                        WalkupConfiguration walkupConfiguration = response.body();
                        // Tagged with its server, as fetched jobs are, so each result can be told
                        // apart by server.
                        walkupConfiguration.setServer(printServer.getServer());
                        IPrintLogger.debug(LOG_TAG, "onresponse - release walkup job restricted for " + printServer.getServer() + " - " + walkupConfiguration.getrestrictedRelease());
                        walkupReleaseAllowedList.add(walkupConfiguration);

                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // The prompt uses the fetch request code, so credentials entered there
                        // resume the job fetch at this server, not this chain.
                        promptCredentials(printServer.getServer(), account, GET_CREDS_FOR_WALKUP_ID);
                    } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        IPrintLogger.debug(LOG_TAG, "onresponse - Failed because can release walkup job method not found for server" + printServer.getServer());

                        // Without the check on the server, release is treated as unrestricted
                        WalkupConfiguration walkupConfiguration = new WalkupConfiguration();
                        walkupConfiguration.setServer(printServer.getServer());
                        walkupConfiguration.setrestrictedRelease(false);
                        walkupReleaseAllowedList.add(walkupConfiguration);
                        IPrintLogger.debug(LOG_TAG, "onresponse - release walkup job restricted for  " + printServer.getServer() + " - " + walkupConfiguration.getrestrictedRelease());

                    } else {
                        // Other statuses add no entry for this server.
                        IPrintLogger.debug(LOG_TAG, "onresponse - Failed to check if walkup jobs can be released for server " + printServer.getServer());
                    }

                    // Advanced for every status, so a failing server never stalls the check.
                    ++releaseCheckServerIndex;
                    canReleaseWalkupJobs();
                }

                @Override
                public void onFailure(Call<WalkupConfiguration> call, Throwable t) {

                    IPrintLogger.debug(LOG_TAG, "onfailure - Failed to check if walkup jobs can be released for server " + printServer.getServer());

                    ++releaseCheckServerIndex;
                    canReleaseWalkupJobs();
                }
            };

            service.canReleaseWalkupJob(getActivity(), printServer.getServer(), account, callback);

        } else {
            IPrintLogger.debug(LOG_TAG, "Done Checking release condition for walkup jobs");
            // Reset the index before handing the results to the adapter and starting polling.
            resetcanReleaseWalkupJobsSyncUp();
            adapter.updateJobUI(walkupReleaseAllowedList);
            if (timer == null) {
                startTimerForFetchingWalkupJobs();
            }
        }
    }

    /**
     * Rewinds the check so a later checkIfWalkupJobsCanBeReleased starts from the first server.
     */
    private void resetcanReleaseWalkupJobsSyncUp() {
        releaseCheckServerIndex = 0;
    }

    /**
     * Ends a fetch pass: the next tick starts from the first server, and the timer no longer
     * skips.
     */
    private void resetGetWalkupJobsSyncUp() {
        currentServerIndex = 0;
        isGetWalkupJobsInProgress = false;
    }

    /**
     * Callback method for credential dialog positive listener button click
     */
    @Override
    public void onPositiveClickListener(final CredentialDialogFragment fragment, final int requestCode) {
        // Builds an account from the dialog input with its password encrypted, then continues the
        // request that asked for it on the main thread.
        IPrintLogger.debug(LOG_TAG, "onPositiveClickListener called");

        if (fragment != null) {
            fragment.dismiss();
            String userName = fragment.getUserName();
            String password = fragment.getPassword();
            savePassword = fragment.isSavePassword();
            final IPrintAccount iPrintAccount = new IPrintAccount(userName,
                    IPrintAccount.encryptPassword(getActivity(), password));
            // The prompt's server name travels in the dialog's arguments under "server".
            if (requestCode == GET_CREDS_FOR_WALKUP_ID) {
                final String server = fragment.getArguments().getString("server");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The account is for the prompt's server. A fetch not waiting at that
                        // server asks again when it gets there.
                        if (printServers != null && currentServerIndex < printServers.length
                                && printServers[currentServerIndex].getServer().equals(server)) {
                            getWalkupJobs(iPrintAccount);
                        }
                    }
                });
            } else if (requestCode == GET_CREDS_FOR_PRINT_WALKUP_ID) {
                // Retries the release with the new account; the job and the printer were kept when
                // the 401 arrived.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseWalkupJob(iPrintAccount);
                    }
                });
            }
        }
    }

    /**
     * A cancelled fetch prompt skips the server that asked and continues the pass. A cancelled
     * release prompt drops the pending job and printer, which lets polling resume.
     */
    @Override
    public void onNegativeClickListener(final CredentialDialogFragment fragment, final int requestCode) {

        fragment.dismiss();
        IPrintLogger.debug(LOG_TAG, "onNegativeClickListener called");

        getBaseFragmentActivity().resetCredentialDialogFragment();

        switch (requestCode) {

            case GET_CREDS_FOR_WALKUP_ID:

                ++currentServerIndex;
                uiHandler.post(walkupJobRunnable);
                break;

            case GET_CREDS_FOR_PRINT_WALKUP_ID:
                walkupJobToRelease = null;
                selectedCompatiblePrinter = null;
                break;
        }
    }

    /**
     * The host activity is cast to the app's base activity; this returns null once the fragment is
     * detached.
     */
    private IPrintBaseFragmentActivity getBaseFragmentActivity() {
        return (IPrintBaseFragmentActivity) getActivity();
    }

    /**
     * Display credential dialog to accept credentials
     */
    private void promptCredentials(final String server, final IPrintAccount iPrintAccount,
                                   final int requestCode) {
        // Looks for a credential dialog that is already showing under the shared tag.
        if (getBaseFragmentActivity() != null) {
            CredentialDialogFragment credentialADF = (CredentialDialogFragment)
                    getBaseFragmentActivity().getSupportFragmentManager().findFragmentByTag(
                            "get_credentials_dialog_tag");

            // An existing dialog is kept for fetch prompts, so 401s from both chains share one
            // dialog. For a release prompt, the tracked dialog is reset and a new one is opened.
            if (credentialADF != null && requestCode != GET_CREDS_FOR_WALKUP_ID) {
                getBaseFragmentActivity().resetCredentialDialogFragment();
                credentialADF = null;
            }

            // Prompts only while resumed; a prompt that arrives while paused shows nothing.
            if (isResumed() && credentialADF == null) {
                Utils.displayCredentialsDialog(getBaseFragmentActivity(),
                        getTag(), requestCode, server, iPrintAccount);
            }
        }
    }

    /**
     * Remembers the job, which pauses polling, and asks PrintersActivity for a compatible printer,
     * passing the job as an extra. The choice returns through onActivityResult.
     */
    @Override
    public void releaseWalkUpJobButtonClicked(WalkupJob walkupJobToRelease) {
        this.walkupJobToRelease = walkupJobToRelease;
        Intent intent = new Intent(getActivity(), PrintersActivity.class);
        intent.putExtra("activity.printers.extra.walkup.job", this.walkupJobToRelease);
        startActivityForResult(intent, GET_COMPATIBLE_PRINTER);
    }

    /**
     * Hides the job behind an undo snackbar for UNDO_TIME_OUT, then posts the delete. Without a
     * network connection it only shows a message and nothing is hidden.
     */
    @Override
    public void deleteWalkUpJobButtonClicked(WalkupJob walkupJob) {
        IPrintLogger.debug(LOG_TAG, "Delete job called for " + walkupJob.getName());
        if (!Utils.isNetworkAvailable(getActivity())) {
            if (adapter.getItemCount() == 0) {
                displayErrorView(R.string.error_internet_failed);
            } else {
                Utils.displaySnackBar((CoordinatorLayout) getActivity().findViewById(R.id.container_main),
                        R.string.error_internet_failed, Snackbar.LENGTH_LONG);
            }
        } else {
            long expiryTime = Long.parseLong(walkupJob.getExpiryTime());
            // Integer division: an expiry time of 59 gives 0 and the job is left alone, while 125
            // gives 2 and the delete proceeds.
            long minutes = expiryTime / 60;

            // Check if minutes is not 0 (i.e. if whether it will expire in next minute), then only
            // hide the job and wait for UNDO_TIMEOUT before actually deleting
            if (minutes != 0) {
                Snackbar snackbar = Snackbar.make(containerMain, R.string.job_wiil_be_deleted, Snackbar.LENGTH_INDEFINITE);

                // Created on the main thread, so the delayed delete runs there too.
                Handler handler = new Handler();
                Runnable pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        snackbar.dismiss();
                        uiHandler.post(new DeleteWalkupJobRunnable(walkupJob));
                    }
                };

                // Undo cancels the delayed delete, puts the job back in the list and the adapter,
                // and takes it out of the pending set, which lets polling resume.
                snackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IPrintLogger.debug(LOG_TAG, "Undo clicked for " + walkupJob.getName());
                        WalkupJobsFragment.this.walkupJobsList.add(walkupJob);
                        WalkupJobsFragment.this.adapter.add(walkupJob);
                        WalkupJobsFragment.this.walkupJobsToDelete.remove(walkupJob);
                        handler.removeCallbacks(pendingRunnable);

                        // Hides any error message, such as the empty-list text, now that a job is
                        // listed again.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
                                    WalkupJobsFragment.this.errorView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
                snackbar.setActionTextColor(ResourcesCompat.getColor(getActivity().getResources(), R.color.undo_color, null));
                // The delete is scheduled before the job is removed from view. The runnable holds
                // its own reference to the job. While hidden, it is one of the jobs being deleted,
                // so polls neither run nor bring it back.
                handler.postDelayed(pendingRunnable, UNDO_TIME_OUT);
                walkupJobsToDelete.add(walkupJob);
                walkupJobsList.remove(walkupJob);
                adapter.remove(walkupJob);
                snackbar.show();
            }
        }
    }

    /**
     * Holds the job captured at the tap, so the delete targets it whatever the list holds later.
     */
    private class DeleteWalkupJobRunnable implements Runnable {

        private WalkupJob walkupJob;

        DeleteWalkupJobRunnable(WalkupJob walkupJob) {
            this.walkupJob = walkupJob;
        }

        @Override
        public void run() {
            // A null account makes deleteWalkupJob read the stored credentials for the job's
            // server.
            deleteWalkupJob(walkupJob, null);
        }
    }

    /**
     * The job stays in walkupJobsToDelete, which pauses polling, until the callback, or no
     * network, takes it out. Uses the server stored on the job, not the chain index.
     */
    private void deleteWalkupJob(WalkupJob job, IPrintAccount iPrintAccount) {

        IPrintLogger.debug(LOG_TAG, "Deleting walkup job called for " + job.getName());
        // The server comes from the job's own tag, set when it was fetched.
        PrintServer printServer = PrintServer.getServerInfo(context, job.getServer());

        final IPrintAccount account;
        if (iPrintAccount == null) {
            account = IPrintAccount.getCredentials(context, printServer.getServerId());
        } else {
            account = iPrintAccount;
        }

        // With no network, the job is put back and taken out of walkupJobsToDelete, which lets
        // polling resume.
        if (!Utils.isNetworkAvailable(context)) {
            walkupJobsList.add(job);
            adapter.add(job);
            walkupJobsToDelete.remove(job);
            if (adapter.getItemCount() == 0) {
                displayErrorView(R.string.error_internet_failed);
            } else {
                Utils.displaySnackBar(coordinatorLayout, R.string.error_internet_failed, Snackbar.LENGTH_LONG);
            }

            return;
        }

        // The callback keeps the job and the account, so it can restore the job or save the
        // account.
        DeleteWalkupJobCallback deleteWalkupJobCallback = new DeleteWalkupJobCallback<>(job, account);
        service.deleteWalkupJob(context, printServer.getServer(), account, job, deleteWalkupJobCallback);
    }

    /**
     * Every outcome other than a 200 puts the job back into the list and adapter, because it was
     * removed when hidden. Every outcome takes the job out of walkupJobsToDelete, which lets
     * polling resume.
     */
    private class DeleteWalkupJobCallback<T> implements Callback<T> {

        private WalkupJob job;
        private IPrintAccount iPrintAccount;

        DeleteWalkupJobCallback(WalkupJob walkupJob, IPrintAccount iPrintAccount) {
            job = walkupJob;
            this.iPrintAccount = iPrintAccount;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> operationStatusResponse) {

            if (operationStatusResponse.code() == HttpURLConnection.HTTP_OK) {
                IPrintLogger.debug(LOG_TAG, "Deleted walkup job " + job.getName() + " successfully");

                // The same one-time save as in the fetch, for an account not yet tied to a server.
                if (iPrintAccount.getServerid() == -1) {
                    iPrintAccount.setServerid(Long.valueOf(PrintServer.getServerInfo(getActivity(), job.getServer()).getServerId()).intValue());
                    Utils.saveCredentials(getActivity(), iPrintAccount, savePassword);
                    getBaseFragmentActivity().resetCredentialDialogFragment();
                }

                // Removal is guarded by contains; the job normally left the list when it was
                // hidden.
                removeWalkupJob(job);
                if (adapter.getItemCount() == 0) {
                    displayErrorView(R.string.empty_walkup_jobs);
                }
                // Removed last, after the list and the empty message are settled, so the next tick
                // sees a finished delete.
                walkupJobsToDelete.remove(job);
            } else if (operationStatusResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                IPrintLogger.debug(LOG_TAG, "Incorrect credentials");
                // A 401 only reports; it does not prompt for new credentials, and the job is shown
                // again.
                Utils.displayToast(context, context.getString(R.string.delete_walkup_failed_invalid_creds));
                hideErrorView();
                walkupJobsList.add(job);
                adapter.add(job);
                walkupJobsToDelete.remove(job);
            } else {
                IPrintLogger.debug(LOG_TAG, "onResponse - Failed to delete walkup job - " + job.getName() + " with response error code " + operationStatusResponse.code());
                Utils.displayToast(context, context.getString(R.string.delete_walkup_failed));
                hideErrorView();
                walkupJobsList.add(job);
                adapter.add(job);
                walkupJobsToDelete.remove(job);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            IPrintLogger.debug(LOG_TAG, "Connection failed. Failed to delete walkup job - " + job.getName());
            Utils.displayToast(getActivity(),
                    context.getString(R.string.server_connection_failed, job.getServer()));
            hideErrorView();
            walkupJobsList.add(job);
            adapter.add(job);
            walkupJobsToDelete.remove(job);
        }
    }

    /**
     * Sends a print action for walkupJobToRelease to the selected printer through the job's
     * server. Called from onActivityResult with a null account for stored credentials, or from the
     * dialog with the entered one. It does nothing when no job is pending.
     */
    private void releaseWalkupJob(IPrintAccount iPrintAccount) {
        if (walkupJobToRelease != null) {
            IPrintLogger.debug(LOG_TAG, "Releasing walkup job called for " + walkupJobToRelease.getName()
                    + " to printer " + selectedCompatiblePrinter.getName());

            PrintServer printServer = PrintServer.getServerInfo(getActivity(), walkupJobToRelease.getServer());

            final IPrintAccount account;
            if (iPrintAccount == null) {
                account = IPrintAccount.getCredentials(getActivity(), printServer.getServerId());
            } else {
                account = iPrintAccount;
            }

            JobActionDto jobActionDto = getJobActionDto(walkupJobToRelease);

            if (!Utils.isNetworkAvailable(getActivity())) {
                if (adapter.getItemCount() == 0) {
                    displayErrorView(R.string.error_internet_failed);
                } else {
                    Utils.displaySnackBar((CoordinatorLayout) getActivity().findViewById(R.id.container_main),
                            R.string.error_internet_failed, Snackbar.LENGTH_LONG);
                }
                // Without a network connection, the pending job and printer are dropped so polling
                // can resume.
                walkupJobToRelease = null;
                selectedCompatiblePrinter = null;

                return;
            }

            Callback callback = new Callback<OperationStatus>() {
                @Override
                public void onResponse(Call<OperationStatus> call,
                                       Response<OperationStatus> operationStatusResponse) {
                    IPrintLogger.debug(LOG_TAG, "onResponse called");
                    processReleaseJobResponse(account, operationStatusResponse);
                }

                @Override
                public void onFailure(Call<OperationStatus> call, Throwable t) {
                    IPrintLogger.debug(LOG_TAG, "onFailure called");
                    IPrintLogger.debug(LOG_TAG, "Failed to release walkup job - " + walkupJobToRelease.getName());
                    showWalkupReleaseGenericError();
                    walkupJobToRelease = null;
                    selectedCompatiblePrinter = null;
                }
            };
            service.releaseWalkupJob(getActivity(), printServer.getServer(), account, jobActionDto, callback);
        }
    }

    /**
     * Handles the release result. The job leaves the list only on server code 5700, or on 5702
     * after a 500. Codes 2001 and 5703 only show an alert. A 401 keeps the job and the printer so
     * the credential retry can reuse them.
     */
    private void processReleaseJobResponse(IPrintAccount iPrintAccount,
                                           Response<OperationStatus> operationStatusResponse) {
        // HTTP 200 still carries a server code in its body, which decides whether the job left.
        if (operationStatusResponse.code() == HttpURLConnection.HTTP_OK) {
            IPrintLogger.debug(LOG_TAG, "Released walkup job " + walkupJobToRelease.getName() + " successfully");

            if (iPrintAccount.getServerid() == -1) {
                iPrintAccount.setServerid(Long.valueOf(PrintServer.getServerInfo(getActivity(), walkupJobToRelease.getServer()).
                        getServerId()).intValue());
                Utils.saveCredentials(getActivity(), iPrintAccount, savePassword);
                getBaseFragmentActivity().resetCredentialDialogFragment();
            }

            OperationStatus operationStatus = operationStatusResponse.body();
            // A null body clears the pending job but shows nothing and keeps the job listed.
            if (operationStatus != null) {
                int serverCode = operationStatus.getServerCode();

                // 5700 means the walkup job was released; remove the job only then
                if (serverCode == Constants.REST.REST_JOB_OPERATION_SUCCESS) {
                    removeWalkupJob(walkupJobToRelease);
                } else {
                    showWalkupReleaseGenericError();
                }
            }

            walkupJobToRelease = null;
            selectedCompatiblePrinter = null;

        } else if (operationStatusResponse.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {

            // A 500 carries its OperationStatus in the error body, parsed here with Gson. Only the
            // pending job is cleared in this branch; the printer stays set.
            if (operationStatusResponse.errorBody() != null) {
                Gson gson = new Gson();
                Reader reader = operationStatusResponse.errorBody().charStream();
                OperationStatus operationStatus = gson.fromJson(reader, OperationStatus.class);

                if (operationStatus != null) {

                    int serverCode = operationStatus.getServerCode();

                    if (serverCode == Constants.REST.REST_PRINTER_RELEASE_ACCESS_DENIED) {
                        Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.walkup_job_release_failed_title,
                                context.getString(R.string.walkup_job_access_denied,
                                        selectedCompatiblePrinter.getName()),
                                R.string.ok, WalkupJobsFragment.class.getName());
                        walkupJobToRelease = null;
                    } else if (serverCode == Constants.REST.REST_JOB_MOVE_OPR_FAILED_TO_DEST_PRINTER) {
                        Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.walkup_job_release_failed_title,
                                context.getString(R.string.walkup_job_printer_down,
                                        selectedCompatiblePrinter.getName()),
                                R.string.ok, WalkupJobsFragment.class.getName());
                        walkupJobToRelease = null;
                    } else if (serverCode == Constants.REST.REST_JOB_NOT_FOUND) {
                        Utils.displayToast(getActivity(),
                                getString(R.string.walkup_job_not_found, walkupJobToRelease.getName()));
                        removeWalkupJob(walkupJobToRelease);
                        walkupJobToRelease = null;
                    } else {
                        showWalkupReleaseGenericError();
                        walkupJobToRelease = null;
                    }
                }
            }

        } else if (operationStatusResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Keeps the job and the printer for the retry that the dialog's positive button
            // starts.
            promptCredentials(walkupJobToRelease.getServer(), iPrintAccount, GET_CREDS_FOR_PRINT_WALKUP_ID);
        } else {
            IPrintLogger.debug(LOG_TAG, "Failed to release walkup job - " + walkupJobToRelease.getName());
            showWalkupReleaseGenericError();
            walkupJobToRelease = null;
        }

        // After any outcome, an empty list shows the empty-jobs message.
        if (adapter.getItemCount() == 0) {
            displayErrorView(R.string.empty_walkup_jobs);
        }
    }

    /**
     * Generic release failure alert, shown from several outcomes.
     */
    private void showWalkupReleaseGenericError() {
        Utils.displayAlertDialog(getBaseFragmentActivity(), R.string.walkup_job_release_failed_title,
                context.getString(R.string.release_walkup_failed_message),
                R.string.ok, WalkupJobsFragment.class.getName());
    }

    /**
     * Builds the release request: the destination printer's name, the PRINT action and the job
     * itself as payload. It requires selectedCompatiblePrinter to be set.
     */
    private JobActionDto getJobActionDto(WalkupJob walkupJob) {

        JobActionDto jobActionDto = new JobActionDto();
        jobActionDto.setDestPrinter(selectedCompatiblePrinter.getName());
        jobActionDto.setJobAction(JobActionEnum.PRINT);
        jobActionDto.setJobDto(walkupJob);

        return jobActionDto;
    }

    /**
     * Removes the job only if it is listed, keeping the list and the adapter in step.
     */
    private void removeWalkupJob(WalkupJob walkupJob) {
        if (walkupJobsList.contains(walkupJob)) {
            walkupJobsList.remove(walkupJob);
            adapter.remove(walkupJob);
        }
    }

    /**
     * A returned printer is stored and the release is sent with stored credentials; a cancelled
     * pick clears the pending job so polling resumes. A finishing activity ignores the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_COMPATIBLE_PRINTER) {
            if (resultCode == Activity.RESULT_OK) {
                AssignedPrinter selectedCompatiblePrinter = data.
                        getParcelableExtra("selected_compatible_printer_item");
                if (selectedCompatiblePrinter != null && !getActivity().isFinishing()) {
                    this.selectedCompatiblePrinter = selectedCompatiblePrinter;
                    releaseWalkupJob(null);
                }
            } else {
                walkupJobToRelease = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNegativeClick(AlertDialogFragment alertDialog, int fragmentId) {
        // nothing to do
    }

    @Override
    public void onPositiveClick(AlertDialogFragment alertDialog, int fragmentId) {
        // nothing to do
    }

}
