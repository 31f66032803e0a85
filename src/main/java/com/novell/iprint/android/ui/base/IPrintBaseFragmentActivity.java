package com.novell.iprint.android.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.eula.EULAManager;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.broadcast.IPrintMDMBroadcast;
import com.novell.iprint.android.service.trustmanager.exception.IPrintCertificateException;
import com.novell.iprint.android.ui.callback.handler.CallbackHandlerFragment;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;
import com.novell.iprint.android.ui.dialog.CredentialDialogFragment;

/**
 * Base Fragment Activity, all iPrint Fragment activities should inherit this Activity class.
 *
 */
public abstract class IPrintBaseFragmentActivity
        extends AppCompatActivity {

    private static final String LOG_TAG = IPrintBaseFragmentActivity.class.getName();
    public static final int CERTIFICATE_DIALOG = 1000;
    public static final String CERT_DIALOG_TAG = "cert_dialog_tag";
    public static final String DIALOG_ARGS_CERT_EXCEPTION = "cert_exception";
    public static final int GET_CREDENTIALS_DIALOG = 2000;
    public static final String GET_CREDENTIALS_DIALOG_TAG = "get_credentials_dialog_tag";
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the activity is
     * in the foreground.
     */
    private final IPrintMDMBroadcast iprintBroadcast = new IPrintMDMBroadcast();
    protected CallbackHandlerFragment handlerFrag;
    private CredentialDialogFragment credentialADF = null;
    /**
     * True only between onResume and onPause.
     */
    private boolean mRunning = Boolean.FALSE;

    @Override
    protected void onResume() {
        /*
         * Register for MDM Configuration Broadcast Listener to get the MDM configuration data.
         */
        iprintBroadcast.register(this);

        mRunning = Boolean.TRUE;

        //EULA check
        if (IPrintContext.getInstance().isReceiveBroadcastMessage()
                && EULAManager.isEULAAccepted(this)) {

            Log.d(LOG_TAG, "Processing MDM request configuration...");
            IPrintLogger.debug(LOG_TAG, "Processing MDM request configuration...");
            Utils.sendMDMBroadcast(this);
        }

        Window window = getWindow();
        // Both branches run on every resume, so a change to the capture policy takes effect the
        // next time the activity resumes. FLAG_SECURE blocks screenshots and screen recording of
        // this window.
        if (!IPrintContext.getInstance().isScreenCaptureAllowed()) {
            if (window != null) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                );
            }
        } else {
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        /*
         * Unregister the MDM Configuration Broadcast Listener.
         */
        iprintBroadcast.unregister(this);

        mRunning = Boolean.FALSE;

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is handled entirely here and never reaches super; only result code 2
        // exits the app.
        if (requestCode == Constants.ON_CONFIGURE_REQUEST_CODE) {
            if (resultCode == Constants.CONFIGURE_CANCELED) {
                Utils.exitApp(IPrintBaseFragmentActivity.this);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Synchronized so that two concurrent callers cannot each add a handler fragment.
     */
    public synchronized CallbackHandlerFragment getCallbackHandlerFragment() {

        FragmentManager fm = getSupportFragmentManager();

        // Check to see if we have retained the worker fragment.
        if (handlerFrag == null) {

            // After recreation, a retained fragment is found by its tag and reused instead of a
            // duplicate being added.
            handlerFrag = (CallbackHandlerFragment) fm.findFragmentByTag(getCallbackHandlerTag());

            // If not retained (or first time running), we need to create it.
            if (handlerFrag == null) {
                handlerFrag = new CallbackHandlerFragment();
                // commit() runs later, so findFragmentByTag would not see the new fragment yet;
                // the field holds it in the meantime.
                fm.beginTransaction().add(handlerFrag, getCallbackHandlerTag()).commit();
            }
        }
        return handlerFrag;
    }

    public String getCallbackHandlerTag() {
        // One tag per concrete activity class, for example "x.MainActivity" becomes
        // "x.MainActivityCallbackHandlerTag".
        return this.getClass().getName() + "CallbackHandlerTag";
    }

    /**
     * When an untrusted or invalid certificate has been encountered, this functions in this class
     * may be used to display a generic certificate dialog box.
     *
     * @param e          IPrintCertificateException
     * @param serverName
     */
    public void showInvalidCertDialog(IPrintCertificateException e, String serverName) {
        // A fragment id of -1 with no tag makes the dialog report its clicks to this activity.
        showInvalidCertDialog(-1, null, e, serverName);
    }

    /**
     * Invoked for showing cert dialog for the fragment with the given id.
     *
     * @param fragId
     * @param e
     * @param serverUrl
     */
    public void showInvalidCertDialog(int fragId, IPrintCertificateException e, String serverUrl) {
        // fragId is the id of the fragment that receives the clicks.
        showInvalidCertDialog(fragId, null, e, serverUrl);
    }

    /**
     * Invoked for showing cert dialog for the fragment with the given tag.
     *
     * @param fragTag
     * @param e
     * @param serverUrl
     */
    public void showInvalidCertDialog(String fragTag, IPrintCertificateException e, String serverUrl) {
        // fragTag is the tag of the fragment that receives the clicks.
        showInvalidCertDialog(-1, fragTag, e, serverUrl);
    }

    /**
     * Shows the untrusted certificate dialog; the certificate exception is passed along in the
     * dialog arguments.
     *
     * @param fragId
     * @param fragTag
     * @param e          IPrintCertificateException, the CertificateException wrapper
     * @param serverName Server Name.
     */
    public void showInvalidCertDialog(int fragId, String fragTag,
                                      IPrintCertificateException e, String serverName) {

        IPrintLogger.debug(LOG_TAG, "showInvalidCertDialog - Invalid or Untrusted certificate");

        IPrintLogger.debug(LOG_TAG,
                "showInvalidCertDialog - Displaying dialog to accept server("
                        + serverName + ") certificate");

        AlertDialogFragment alertDialogFrag = null;
        // A non-empty tag takes precedence over the id. The dialog title is always
        // R.string.untrusted_cert, and the -1 values skip the icon and the custom layout.
        if (!TextUtils.isEmpty(fragTag)) {
            alertDialogFrag = AlertDialogFragment.newInstance(fragTag, CERTIFICATE_DIALOG,
                    -1,
                    R.string.untrusted_cert,
                    getString(R.string.could_not_verify_cert, serverName),
                    R.string.str_continue, R.string.cancel, -1);
        } else {
            alertDialogFrag = AlertDialogFragment.newInstance(fragId, CERTIFICATE_DIALOG,
                    -1, R.string.untrusted_cert,
                    getString(R.string.could_not_verify_cert, serverName), R.string.str_continue,
                    R.string.cancel, -1);
        }

        Bundle dialogArgs = alertDialogFrag.getArguments();
        // Stored in the arguments so it survives recreation and the listener can read the rejected
        // chain from the dialog.
        dialogArgs.putSerializable(DIALOG_ARGS_CERT_EXCEPTION, e);

        // Not cancelable, so only Continue or Cancel can close the dialog.
        alertDialogFrag.setCancelable(false);
        alertDialogFrag.show(IPrintBaseFragmentActivity.this.getSupportFragmentManager(),
                CERT_DIALOG_TAG);
    }

    /**
     * Shows the existing credential dialog, if there is one.
     *
     * @param server - Server named in the dialog title.
     */
    public void showCredentialsDialog(String server) {
        showCredentialsDialog(-1, server);
    }

    /**
     * Shows CredentialDialog for the fragment with the given id.
     *
     * @param fragId id of the fragment that receives the clicks
     * @param server Server named in the dialog title.
     */
    public void showCredentialsDialog(int fragId, String server) {
        showCredentialsDialogInternal(null, fragId, GET_CREDENTIALS_DIALOG, server);
    }

    /**
     * Shows CredentialDialog for the fragment with the given tag.
     *
     * @param fragTag
     * @param server
     */
    public void showCredentialsDialog(String fragTag, String server) {
        showCredentialsDialogInternal(fragTag, -1,
                GET_CREDENTIALS_DIALOG, server);
    }

    public void showCredentialsDialog(String fragTag, int dialogId, String server) {
        showCredentialsDialogInternal(fragTag, -1, dialogId,
                server);
    }

    private void showCredentialsDialogInternal(String fragTag, int fragId, int dialogId,
                                               String server) {

        // A cached or already-added dialog is reused as is, and the new dialogId and fragTag are
        // ignored in that case.
        if (credentialADF == null) {

            FragmentManager fm = getSupportFragmentManager();
            credentialADF = (CredentialDialogFragment) fm
                    .findFragmentByTag(GET_CREDENTIALS_DIALOG_TAG);

            if (credentialADF == null) {
                IPrintLogger.debug(LOG_TAG, "showCredentialsDialog - Creating a new "
                        + "CredentialDialogFragment");

                // A positive fragId takes precedence over fragTag.
                if (fragId > 0) {
                    credentialADF = CredentialDialogFragment.newInstance(fragId,
                            -1, R.string.credentials_required, null,
                            R.string.ok, R.string.cancel, server, dialogId);
                } else if (fragTag != null) {
                    credentialADF = CredentialDialogFragment.newInstance(fragTag,
                            -1, R.string.credentials_required, null,
                            R.string.ok, R.string.cancel, server, dialogId);
                }
            }
        } else {
            IPrintLogger.debug(LOG_TAG,
                    "showCredentialsDialog - Using existing credential dialog");
        }

        IPrintLogger.debug(LOG_TAG, "showCredentialsDialog - Prompting "
                + "CredentialDialogFragment");
        // Nothing to show when there is no existing dialog and no fragment to create one for.
        if (credentialADF != null) {
            credentialADF.show(getSupportFragmentManager(), GET_CREDENTIALS_DIALOG_TAG);
        }
    }

    public CredentialDialogFragment getCredentialADF() {
        return credentialADF;
    }

    public void resetCredentialDialogFragment() {
        // Only a visible dialog is dismissed, and its view is then detached from its parent.
        if (null != credentialADF) {
            if (credentialADF.isVisible()) {
                credentialADF.dismiss();
                if (credentialADF.getView() != null) {
                    ((ViewGroup) credentialADF.getView().getParent())
                            .removeView(credentialADF.getView());
                }
            }
        }
        // Always cleared, so the next show looks the dialog up by tag again.
        credentialADF = null;
    }

    /**
     * Sets current username in {@link #credentialADF} UX text field and also disables it if
     * necessary.
     *
     * @param name
     * @param disable
     */
    public void setLoginUserNameEditTextField(String name, boolean disable) {
        // Runs any pending show() transaction first, so the dialog exists before its field is set.
        getSupportFragmentManager().executePendingTransactions();

        CredentialDialogFragment credentialADF = getCredentialADF();
        if (credentialADF != null) {
            credentialADF.setUserName(name, disable);
        }
    }

    /**
     * Sets current password in {@link #credentialADF} UX text field and also disables it if
     * necessary.
     *
     * @param password
     * @param disable
     */
    public void setLoginPasswordEditTextField(String password, boolean disable) {
        // Runs any pending show() transaction first, so the dialog exists before its field is set.
        getSupportFragmentManager().executePendingTransactions();

        CredentialDialogFragment credentialADF = getCredentialADF();
        if (credentialADF != null) {
            credentialADF.setPassword(password, disable);
        }
    }

    public boolean isRunning() {
        return mRunning;
    }
}
