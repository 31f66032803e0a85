/*
 * Lists the stored print jobs, newest submitted first, and lets the user cancel one from its row.
 * A cursor loader over PrintJobProvider.JOBS_URI is restarted on every resume, and its cursor
 * feeds JobHistoryCursorAdapter; an empty result shows a message instead. A row's delete button
 * stores the job in printJob and calls cancelJob, which sends the request through IPrintService
 * with a ResultReceiver. The receiver marks the job canceled, asks for credentials, or marks a
 * still-active job unknown. When credentials are needed, onPositiveClickListener builds a new
 * account and calls cancelJob again. The printJob, account and savePassword fields carry state
 * between these steps, and printJob also survives recreation through the saved bundle.
 */
package com.novell.iprint.android.ui.page.jobs;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.db.PrintJobProvider;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ipp.enums.IPPJobState;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.dialog.CredentialDialogFragment;

/**
 * @description <ul> This fragment lists the job history in iPrint Android.
 *              </ul>
 */

public class JobHistoryFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, JobHistoryCursorAdapter.JobHistoryManagementCallback,
        CredentialDialogFragment.CredentialDialogListener {

    private static final String                LOG_TAG          = JobHistoryFragment.class
                                                                        .getName();
    private TextView                           errorView;
    private JobHistoryCursorAdapter            adapter;
    private LoaderManager                      loaderManager;
    /**
     * Credentials for the next cancel request. They are loaded from storage for the job's server
     * when null, or replaced by what the dialog returns. They are set back to null after a
     * finished, failed or declined cancel, so the next cancel reads storage again.
     */
    private IPrintAccount                      account;
    /**
     * The job whose cancel is running or waiting for credentials. It is written to the instance
     * state so a credential retry after recreation still knows the job.
     */
    private PrintJob                           printJob;
    /**
     * Passed to Utils.saveCredentials when a newly bound account is saved. It keeps its default of
     * true unless the dialog has set it.
     */
    private boolean                            savePassword     = true;
    private final static String                BUNDLE_PRINTJOB_KEY = "jobhistory.bundle.printjob.key";
    /**
     * Sort clause handed to the CursorLoader, so the list runs from the newest submitted job to
     * the oldest.
     */
    private static final String                orderBy          = " job_submitted_time DESC";
 
   
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cleanup and status sync run only on a fresh creation; after recreation only the
        // pending job is restored.
        if (savedInstanceState == null) {
            // Remove older Jobs & sync job status
            DatabaseHelper.removeOlderJobs(getActivity());
            IPrintService.syncJobStatus(getActivity()
                    .getApplicationContext());
        } else {
            // Get the print job details.
            printJob = savedInstanceState
                    .getParcelable(BUNDLE_PRINTJOB_KEY);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        IPrintLogger.debug(LOG_TAG, "onCreate called");
        View rootView = inflater.inflate(R.layout.fragment_job_history,
                container, false);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
    	RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.jobHistoryRecylerView);
        // The fragment passes itself as the callback, so row button clicks arrive in
        // onButtonClicked.
        adapter = new JobHistoryCursorAdapter(getActivity(), this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        errorView = (TextView) view.findViewById(R.id.errorView);

        // Showing +(Add) button.
        FloatingActionMenu floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_menu);
        // The menu belongs to the host activity's layout and may not be there, so it is shown only
        // when found.
        if(floatingActionMenu != null) {
            floatingActionMenu.showMenuButton(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getBaseFragmentActivity().getSupportActionBar();
        // The host must be an IPrintBaseFragmentActivity, because getBaseFragmentActivity casts to
        // it; the action bar itself may be null.
        if(actionBar != null) actionBar.setTitle(R.string.job_history);
    }

    @Override
    public void onResume() {
    	  super.onResume();
          // Reloading on every resume makes the list show database changes made while the fragment
          // was paused, such as a cancel written by the receiver.
          RefreshLoaders();

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the user's print job information
        super.onSaveInstanceState(outState);
            // When no cancel is pending, printJob is null, and onCreate then restores null.
            outState.putParcelable(BUNDLE_PRINTJOB_KEY, printJob);
    }
    
    
    /**
     * Re-start any existing loader. Initialize new if not exists.
     */
    private void RefreshLoaders() {
        if(loaderManager == null)
            loaderManager = getLoaderManager();

        // Id 0 is the only loader used here. An existing loader is restarted so it queries again;
        // otherwise initLoader creates one through onCreateLoader.
        Loader<Cursor> loader = loaderManager.getLoader(0);
        if (loader != null) {
            loaderManager.restartLoader(0, null, this);
        } else {
            loaderManager.destroyLoader(0);
            loaderManager.initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        IPrintLogger.debug(LOG_TAG, "onCreateLoader called for fetching jobs");
        // Null projection, selection and arguments ask for every column of every job row, sorted
        // by orderBy.
        return new CursorLoader(getActivity(), PrintJobProvider.JOBS_URI, null, null, null, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor is swapped in too, so the adapter lets go of the previous one,
        // which the loader closes. The empty-jobs message is shown then.
        if (cursor != null && cursor.getCount() > 0) {
            // The message is hidden again once jobs exist, for example after an empty first load.
            if (errorView.isShown()) errorView.setVisibility(View.GONE);
                adapter.swapCursor(cursor);
        } else {
            errorView.setText(R.string.empty_jobs);
            errorView.setVisibility(View.VISIBLE);
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the old cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onButtonClicked(View view, PrintJob printJob) {
        // Only the delete button starts an action; clicks with any other view id are ignored.
        switch (view.getId()) {
            case R.id.deleteButton: {
                this.printJob = printJob;
                cancelJob();
                break;
            }
            default: break;
        }

    }
    
    /**
    *
    * @return
    *         This returns the base activity
    */
   private IPrintBaseFragmentActivity getBaseFragmentActivity() {
       return (IPrintBaseFragmentActivity) getActivity();
   }

    private void cancelJob() {
        // Guards a retry from the credential dialog when no job was stored.
        if(printJob == null)  {
            IPrintLogger.debug(LOG_TAG, "Empty print job");
            return;
        }

        PrinterItem printer = PrinterItem.getPrinterItemById(getActivity(),printJob.getPrinterId());
        // The printer is found by the job's printer id, and then its server; that server id
        // selects the stored credentials.
        PrintServer printServer = PrintServer.getServerInfoById(getActivity(), printer.getServerId());

        // Saved user account information
        if(account == null)
            account = IPrintAccount.getCredentials(getActivity(), printServer.getServerId());

        // The result is for this job, even when another job's delete is tapped meanwhile.
        final PrintJob job = printJob;
        // The Handler binds to the thread that calls cancelJob, so onReceiveResult runs on that
        // thread and may touch views.
        final ResultReceiver cancelResultReceiver = new ResultReceiver(new Handler()) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == IPrintService.STATUS_FINISHED) {
                    // The job is marked canceled only when the service sends result data with the
                    // finished code.
                    if(resultData != null) {
                        //Stored credentials against server ID
                        if(account != null && account.getServerid() == -1) {
                            account.setServerid( printServer.getServerId());
                            Utils.saveCredentials(getActivity(), account, savePassword);
                        }

                        // After cancelling the print job we need to set PrintJob item to cancelled
                        job.setJobState(IPPJobState.CANCELED);
                        DatabaseHelper.insertOrUpdatePrintJobItem(getActivity(), job);
                    }

                    //Dismissing credential dialog fragments
                    account = null;
                    // Clearing the account here means the next cancel, for any job, starts again
                    // from stored credentials.
                    getBaseFragmentActivity().resetCredentialDialogFragment();

                } else if (resultCode == IPrintService.STATUS_AUTH_REQUIRED) {

                    IPrintBaseFragmentActivity iPrintBaseFragmentActivity = getBaseFragmentActivity();
                    // The result can arrive after the activity has gone or while it finishes; no
                    // dialog is shown then.
                    if (iPrintBaseFragmentActivity != null && !(iPrintBaseFragmentActivity.isFinishing())) {
                        JobHistoryFragment jobHistoryFragment = (JobHistoryFragment) iPrintBaseFragmentActivity
                                .getSupportFragmentManager().findFragmentByTag(JobHistoryFragment.class.getName());

                        // The dialog appears only while the fragment found under its class-name
                        // tag is on screen.
                        if (jobHistoryFragment != null && jobHistoryFragment.isVisible()) {
                            // The account typed there retries the cancel of this job, even when
                            // another job's delete was tapped meanwhile.
                            printJob = job;
                            // Show the credential dialog
                            Utils.displayCredentialsDialog(getBaseFragmentActivity(), JobHistoryFragment.class.getName(), printServer.getServer(), account);
                        }
                    }
                } else if (resultCode == IPrintService.STATUS_ERROR) {
                    // Dropping the account makes the next attempt read stored credentials again,
                    // rather than reuse ones that just failed.
                    account = null;
                    // The state is read again from the database, not from the in-memory job. Only
                    // a job still pending, held, processing or stopped becomes UNKNOWN; finished
                    // states stay as they are.
                    int jobState = PrintJob.getPrintJobById(getActivity(), job.getId()).getJobState();
                    switch (jobState) {
                        case IPPJobState.PENDING:
                        case IPPJobState.PENDING_HELD:
                        case IPPJobState.PROCESSING:
                        case IPPJobState.PROCESSING_STOPPED:
                            job.setJobState(IPPJobState.UNKNOWN);
                            DatabaseHelper.insertOrUpdatePrintJobItem(getActivity(), job);
                            break;
                    }
                }
            }
        };
        // At this point the printJob field and job are the same object, so the request and its
        // result concern one job.
        IPrintService.cancelPrintJob(getActivity(), account, printJob.getId(), cancelResultReceiver);
    }

    /**
     * Callback when #OK button is clicked on login dialog.
     *
     * @param newFragment
     *            Requestor dialog
     * @param requestCode
     *            Request code of the dialog
     */
    @Override
    public void onPositiveClickListener(CredentialDialogFragment newFragment, int requestCode) {
        IPrintLogger.debug(LOG_TAG, "onPositiveClickListener called");
        // Other request codes are ignored, and that dialog is left open.
        if (newFragment != null && requestCode == IPrintBaseFragmentActivity.GET_CREDENTIALS_DIALOG) {
            String enteredUser = newFragment.getUserName();
            String enteredPassword = newFragment.getPassword();
            savePassword = newFragment.isSavePassword();
            // The password is encrypted before it is kept in the account. Because account is now
            // non-null, cancelJob skips the stored lookup.
            account = new IPrintAccount(enteredUser, IPrintAccount.encryptPassword(getActivity(), enteredPassword));
            newFragment.dismiss();
            // Retries the cancel for printJob, the job set by the receiver when it asked for
            // credentials.
            cancelJob();
            if(newFragment.getView() != null)
                ((ViewGroup) newFragment.getView().getParent()).removeView(newFragment.getView());
        }
    }

    /**
     * Callback when #Cancel button is clicked on login dialog.
     *
     * @param newFragment
     *            Requestor dialog
     * @param requestCode
     *            Request code of the dialog
     */
    @Override
    public void onNegativeClickListener(CredentialDialogFragment newFragment, int requestCode) {
        // The dialog is dismissed for any request code, but state is reset only for the
        // credentials request.
        newFragment.dismiss();
        IPrintLogger.debug(LOG_TAG, "onNegativeClickListener called");
        if (requestCode == IPrintBaseFragmentActivity.GET_CREDENTIALS_DIALOG) {
            getBaseFragmentActivity().resetCredentialDialogFragment();
            // Declining abandons the cancel; the job keeps its state, and stored credentials are
            // read on the next attempt.
            account = null;
            if(newFragment.getView() != null)
                ((ViewGroup) newFragment.getView().getParent()).removeView(newFragment.getView());
        }
    }


}
