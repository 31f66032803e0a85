/*
 * Asks for a user name and password for a print job that waits for credentials, either to submit
 * it to a secure printer or to cancel it. initializeUIDialog reads the job, the request kind and a
 * failed-attempt flag from the activity's current intent, finds the server named in the printer id
 * and fills the form from stored credentials. onClick checks the fields, keeps the account in
 * memory and, if asked, in the database, then calls the native print service to submit or cancel.
 * Later requests passed in through addNewIntent are queued; after each button press the next one
 * is shown, or the activity finishes when none is left.
 */
package com.novell.iprint.android.ui.page.nativeprint;

import android.content.Intent;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.ExtensionsUtil;
import com.novell.iprint.android.helpers.ImageScaler;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.nativeprint.IPrintNativePrintService;

import java.util.LinkedList;

public class IPrintNativePrintCredentialDialogFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = IPrintNativePrintCredentialDialogFragment.class.getName();

    // Widgets
    private TextInputEditText loginNameTextView = null;
    private TextInputEditText password = null;
    private CheckBox savePasswordCB = null;
    private ImageView fileIcon = null;
    private TextView docName = null;
    private TextView jobPrinterName = null;
    private TextView errorMsg = null;
    private RelativeLayout baseLayout = null;

    private static final String BUNDLE_KEY_USERNAME = "com.novell.iprint.android.bundle.key.username";
    private static final String BUNDLE_KEY_PASSWORD = "com.novell.iprint.android.bundle.key.password";
    private static final String BUNDLE_KEY_SAVE_PASSWORD = "com.novell.iprint.android.bundle.key.save_password";
    private static final String BUNDLE_KEY_INTENT = "com.novell.iprint.android.bundle.key.intent";

    private PrintJobInfo printJobInfo = null;
    // 1 = credentials for submitting a job, 2 = credentials for canceling a job
    private int credReqAction;
    /**
     * Credentials for the current job's server; OK fills in this object, or a new one when none
     * was stored.
     */
    private IPrintAccount account = null;
    private PrintServer pServer = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields, the queue of received intents among them,
        // across configuration changes; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_native_print_credential_dialog, container, false);

        loginNameTextView = view.findViewById(R.id.loginName);
        password = view.findViewById(R.id.password);
        savePasswordCB = view.findViewById(R.id.savePasswordCB);
        fileIcon = view.findViewById(R.id.fileIcon);
        docName = view.findViewById(R.id.docNameTitleView);
        jobPrinterName = view.findViewById(R.id.jobPrinterName);
        errorMsg = view.findViewById(R.id.errorMsg);
        baseLayout = view.findViewById(R.id.baseLayout);
        Button okButton = view.findViewById(R.id.okButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // A recreated activity holds its launch intent again, so the request on show, which may be
        // a later queued one, is put back first.
        if (savedInstanceState != null) {
            getActivity().setIntent((Intent) savedInstanceState.getParcelable(BUNDLE_KEY_INTENT));
        }
        initializeUIDialog();

        // This runs after initializeUIDialog, which clears the password, so saved typing wins. The
        // name falls back to the stored account's user, and the save-password box defaults to
        // checked.
        if (savedInstanceState != null) {
            String defaultVal = null;

            if (account != null) {
                defaultVal = account.getUser();
            }
            loginNameTextView.setText(savedInstanceState.getString(BUNDLE_KEY_USERNAME, defaultVal));
            password.setText(savedInstanceState.getString(BUNDLE_KEY_PASSWORD));
            savePasswordCB.setChecked(savedInstanceState.getBoolean(BUNDLE_KEY_SAVE_PASSWORD, true));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These values feed the restore step in onCreateView.
        outState.putString(BUNDLE_KEY_USERNAME, loginNameTextView.getText().toString());
        outState.putString(BUNDLE_KEY_PASSWORD, password.getText().toString());
        outState.putBoolean(BUNDLE_KEY_SAVE_PASSWORD, savePasswordCB.isChecked());
        outState.putParcelable(BUNDLE_KEY_INTENT, getActivity().getIntent());
    }

    private void initializeUIDialog() {

        Intent intent;
        boolean prevCredAttemptFailed = false;

        // The form starts transparent and fades in at the end; on the early return below, it stays
        // transparent while the cancel path runs.
        baseLayout.setAlpha(0f);

        intent = getActivity().getIntent();

        if (intent != null) {

            printJobInfo = intent.getParcelableExtra("com.novell.iprint.android.service.nativeprint.extra.printJobInfo");
            // A missing flag counts as 1, a submit request.
            credReqAction = intent.getIntExtra("com.novell.iprint.android.service.nativeprint.extra.credReqFlag", 1);

            prevCredAttemptFailed = intent.getBooleanExtra("com.novell.iprint.android.service.nativeprint.extra.prevCredAttemptFail", false);

        }

        // Local id has the form "printer (server)". It is split at the last " (" and the closing
        // ")", as NativePrintUtils.getPrinterItem does, since the printer's name may hold
        // parentheses of its own.
        String[] result = printJobInfo.getPrinterId().getLocalId().split(" \\((?=[^(]*$)|\\)$");

        // Splitting "Office (srv1)" gives ["Office", "srv1"]. A length of 2 means the name had
        // that form, and any other shape skips the server lookup and leaves no server, not the
        // one of an earlier job.
        pServer = null;
        if (result.length == 2) {
            pServer = PrintServer.getServerInfo(getActivity(), result[1].trim());
        }

        // Without a known server, such as one removed since the job was queued, there are no
        // stored credentials to look up and none can be sent, so the job is settled as Cancel
        // settles it.
        if (pServer == null) {
            IPrintLogger.debug(LOG_TAG, "initializeUIDialog - Invalid Server details");
            // Going through onClick also moves on to the next queued request or finishes the
            // activity.
            onClick(baseLayout.findViewById(R.id.cancelButton));
            return;
        }

        // The title view is in the activity's window, not in this fragment's layout, so it is
        // looked up through the activity and may be absent.
        TextView titleView = getActivity().findViewById(R.id.title);

        ExtensionsUtil.setDrawable(fileIcon, printJobInfo.getLabel());
        docName.setText(printJobInfo.getLabel());
        jobPrinterName.setText(result[0].trim());

        // Any value other than 2 shows the submit title.
        if (credReqAction == 2) {
            IPrintLogger.debug(LOG_TAG, "initializeUIDialog - Credential prompting for canceling a job");
            getActivity().setTitle(getResources().getString(R.string.cancel_print_job));

        } else {
            IPrintLogger.debug(LOG_TAG, "initializeUIDialog - Credential prompting for printing a job to secure printer");
            getActivity().setTitle(getResources().getString(R.string.submit_print_job));
        }

        if (titleView != null) {
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(ImageScaler.getInstance().getImageDrawable(getActivity(),
                    "npappicon"), null, null, null);

            titleView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.native_print_dialog_padding_5));
            titleView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        }

        // If no account is found, the name field keeps whatever it already held, such as a name
        // from an earlier queued request.
        account = Utils.getCredentials(getActivity(), pServer.getServerId());

        if (account != null) {
            loginNameTextView.setText(account.getUser());
        }

        // The cursor goes to the end of the name, and the password is cleared for every request,
        // so one request never shows another's password.
        loginNameTextView.setSelection(loginNameTextView.getText().length());
        password.setText("");

        // The message appears only when the intent says the previous attempt with credentials
        // failed.
        if (prevCredAttemptFailed) {
            errorMsg.setVisibility(View.VISIBLE);
        } else {
            errorMsg.setVisibility(View.GONE);
        }

        baseLayout.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.okButton:
                IPrintLogger.debug(LOG_TAG, "onClick - Ok Button clicked");

                // An empty name or password marks that field and returns before the queue step, so
                // the same request stays on screen.
                if (loginNameTextView.getText().length() == 0) {
                    loginNameTextView.setError(getResources().getString(R.string.invalid));
                    return;
                }

                if (password.getText().length() == 0) {
                    password.setError(getResources().getString(R.string.invalid));
                    return;
                }

                if (account == null) {
                    account = new IPrintAccount();
                }

                account.setServerid(pServer.getServerId());
                account.setUser(loginNameTextView.getText().toString());
                // The account holds the result of IPrintAccount.encryptPassword, not the text as
                // typed.
                account.setPassword(IPrintAccount.encryptPassword(getActivity().getApplicationContext(), password.getText().toString()));

                // The in-memory copy is set whatever the checkbox says; only the database write
                // depends on it.
                IPrintAccount.setCredentialsInMemory(account);

                if (savePasswordCB.isChecked()) {
                    DatabaseHelper.insertOrUpdateUsers(getActivity(), account);
                }

                // Flag 1 submits and flag 2 cancels with these credentials; any other value sends
                // nothing but still advances the queue.
                if (credReqAction == 1) {
                    IPrintNativePrintService.submitPrintJobWithCreds(getActivity().getApplicationContext(), printJobInfo, account);

                } else if (credReqAction == 2) {
                    IPrintNativePrintService.cancelPrintJobsWaitingForCreds(getActivity().getApplicationContext(), printJobInfo, account);
                }

                break;
            case R.id.cancelButton:
                IPrintLogger.debug(LOG_TAG, "onClick - Cancel Button clicked");
                // Cancel passes no account, so the waiting job is cancelled without credentials.
                IPrintNativePrintService.cancelPrintJobsWaitingForCreds(getActivity().getApplicationContext(), printJobInfo, null);
                break;
            default:
                IPrintLogger.debug(LOG_TAG, "onClick - Invalid Click Id");
                break;
        }

        // The launch intent is never queued, so removing it changes nothing. For example, with
        // launch intent A and queued B and C, a press on A shows B, a press on B removes B and
        // shows C, and a press on C empties the queue and finishes.
        receivedNewIntents.remove(getActivity().getIntent());

        if (receivedNewIntents.size() > 0) {
            // The next request becomes the activity's intent because initializeUIDialog reads its
            // data from there.
            getActivity().setIntent(receivedNewIntents.getFirst());
            initializeUIDialog();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Appends to the end, so requests are shown in the order they arrive.
     */
    public void addNewIntent(Intent pjIntent) {
        receivedNewIntents.add(pjIntent);
    }

    /**
     * Requests received after launch, waiting to be shown; the head is the one on screen once the
     * launch request is done.
     */
    private final LinkedList<Intent> receivedNewIntents = new LinkedList<>();
}
