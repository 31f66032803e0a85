/*
 * Lets the user add a print server by entering its address, a user name and a password, then
 * checks the host and loads its printers before saving the account. onCreate either leaves at once
 * when the MDM config is locked, sends the user through the EULA screen, or calls loadPage to
 * build the form. A submit from the button or the keyboard copies the fields into the shared url,
 * userName, password and savePassword fields and calls doConfigure, which asks
 * IPrintService.checkHost. HostResolverCallbackImpl then reports an error or calls
 * getPrintersFromServer, whose ConfigureFinishedCallback ends in onConfigureSucceeded,
 * onConfigureFailed or a certificate dialog. Both callbacks reach the live activity through the
 * callback handler fragment, not through a stored reference.
 */
package com.novell.iprint.android.ui.page.serverconfig;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.callback.HostResolverCallback;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.eula.EULAManager;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.HostResolverUtility.HostResolverStatusEnum;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.trustmanager.exception.IPrintCertificateException;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.callback.handler.CallbackHandlerFragment;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;
import com.novell.iprint.android.ui.dialog.ProgressDialogFragment;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;
import com.novell.iprint.android.ui.page.scanner.ScannerActivity;

import java.net.HttpURLConnection;

/**
 * This class allows the user to add a print server
 */
public class AddServerActivity extends IPrintBaseFragmentActivity implements
  View.OnClickListener, TextWatcher, AlertDialogFragment.AlertDialogListener,
  TextView.OnEditorActionListener {

  /**
   * Intent extra key for a fixed server address; when present, loadPage fills the address field
   * from it, locks the field and leaves out the QR scan touch handler.
   */
  public static final String EXTRA_SERVER = "addserver.extra.server";

  private static final String LOG_TAG = AddServerActivity.class.getName();

  private TextInputLayout serverAddrTextLayout;

  private TextInputEditText serverAddrText;

  private TextInputLayout userNameTextLayout;

  private TextInputEditText userNameText;

  private TextInputLayout passwordTextLayout;

  private TextInputEditText passwordText;

  private Button addServerBtn;

  private CheckBox savePasswordCB;

  /**
   * Address last submitted or passed in; HostResolverCallbackImpl reads it to build the server
   * address, and getPrintersFromServer overwrites it with that address.
   */
  private String url = "";

  /**
   * Set from the form on each submit, or replaced by the MDM default user during the one MDM
   * retry.
   */
  private String userName;

  /**
   * Plain-text password from the form; encrypted only when passed to IPrintAccount, and set to
   * null after a successful add.
   */
  private String password;

  /**
   * When false, the account goes into the database without its password, though the in-memory
   * credentials still carry it.
   */
  private boolean savePassword = true;

  /**
   * Fragment tag that lets the activity find the connecting dialog again, both to avoid showing a
   * second one and to dismiss it.
   */
  private static final String CONNECTING_DF = "CONNECTING_DF";

  /**
   * Allows the retry with MDM default credentials at most once per activity instance after an
   * unauthorized result.
   */
  private boolean triedWithMDMCredentials = false;

  /**
   * Called when the activity is starting
   * @param sIS saved instance state
   */
  @Override
  protected void onCreate(Bundle sIS) {
    super.onCreate(sIS);

    IPrintLogger.debug(LOG_TAG, "OnCreate called");

    /*
     * Get MDM config. If MDM configuration is locked by MDM admin, then don't
     * add server. Get out from the calling activity.
     */
    MDMConfig mdmConfig = IPrintContext.getInstance().getMDMConfig();
    // A server pushed by MDM with a locked config means nothing may be added; finish and return
    // before any layout is set.
    if ((mdmConfig != null) && (mdmConfig.isServerReceivedFromMDM())
      && (mdmConfig.getSecurityPolicy().isConfigLocked())) {
      IPrintLogger.debug(LOG_TAG,
        "Cannot add server. MDM config locked.");
      finish();
      return;
    }

    // Without an accepted EULA, the home activity is opened for result under request code 8;
    // onActivityResult then loads the page on RESULT_OK or finishes on RESULT_CANCELED.
    if (!EULAManager.isEULAAccepted(this)) {
      IPrintLogger.debug(LOG_TAG, "EULA not accepted");
      Intent intent = new Intent(this, IPrintHomeActivity.class);
      intent.putExtra("extra.EULA", true);
      // When the activity is recreated with saved state while the EULA is still pending, it
      // finishes instead of opening the EULA screen again.
      if (sIS != null) {
        finish();
        return;
      }
      startActivityForResult(intent, 8);
    } else {
      loadPage();
    }

    // Reaching here with saved state means loadPage has run, since the only other branch with a
    // non-null bundle already returned, so the view fields are set.
    if (sIS != null) {
      url = sIS.getString("url", "");
      userName =
        sIS.getString("username", "");
      password =
        sIS.getString("password", "");
      savePassword =
        sIS.getBoolean("savepassword", true);
      serverAddrText.setText(url);
      userNameText.setText(userName);
      passwordText.setText(password);
      savePasswordCB.setChecked(savePassword);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Keeps the user name field's error text hidden after resume, as in showCredentialError, where
    // only the password field carries the message.
    if ((userNameTextLayout != null) &&
      (userNameTextLayout.isErrorEnabled())) {
      userNameTextLayout.getChildAt(1).setVisibility(View.GONE);
    }
    // If any field shows an error, a connecting dialog left over from the failed attempt is
    // dismissed.
    if ((serverAddrTextLayout != null) &&
      (serverAddrTextLayout.isErrorEnabled()) ||
      (passwordTextLayout != null)
        && (passwordTextLayout.isErrorEnabled())) {
      if (isConnectingDialogShowing())
        closeConnectingDialog();
    }
  }

  /**
   * Loads Add Server page
   */
  private void loadPage() {
    // Every view field is assigned here; most other methods assume loadPage has run.
    setContentView(R.layout.activity_add_server);

    serverAddrTextLayout =
      findViewById(R.id.server_edit_text_layout);
    userNameTextLayout =
      findViewById(R.id.username_edit_text_layout);
    passwordTextLayout =
      findViewById(R.id.password_edit_text_layout);

    serverAddrText =
      findViewById(R.id.server_edit_text);
    userNameText =
      findViewById(R.id.username_edit_text);
    passwordText =
      findViewById(R.id.password_edit_text);

    savePasswordCB =
      findViewById(R.id.savePasswordCB);

    addServerBtn =
      findViewById(R.id.add_server_button);

    TextView infoTextView =
      findViewById(R.id.infoTextView);

    if (addServerBtn != null) {
      addServerBtn.setOnClickListener(this);
    }

    // All three fields share afterTextChanged, so an edit to any of them re-checks whether the add
    // button may be used.
    serverAddrText.addTextChangedListener(this);

    userNameText.addTextChangedListener(this);

    passwordText.addTextChangedListener(this);


    Intent intent = getIntent();
    if (intent == null) {
      return;
    }

    // A fixed address also removes the compound drawables, so no scan icon is shown and the field
    // cannot be edited.
    if (intent.hasExtra(EXTRA_SERVER)) {
      this.url = getIntent().getStringExtra(EXTRA_SERVER);
      serverAddrText.setText(url);
      serverAddrText.setCompoundDrawablesWithIntrinsicBounds(null, null,
        null, null);
      serverAddrText.setEnabled(false);
    } else {
      // Opens the QR scanner when a tap ends over the right-hand compound drawable; for example,
      // with getRight() 600 and an icon 48 wide, an ACTION_UP at x 552 or more starts
      // ScannerActivity.
      serverAddrText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() >= (serverAddrText.getRight()
              - serverAddrText.getCompoundDrawables()[2].
              getBounds().width())) {
              Intent intent = new Intent(v.getContext(), ScannerActivity.class);
              startActivityForResult(intent, Constants.QR_SCAN_REQUEST_CODE);
              // Returning true consumes the tap, so the field does not handle it as a normal
              // touch.
              return true;
            }
          }
          return false;
        }
      });
    }

    ActionBar actionBar = getSupportActionBar();
    Drawable drawable = getResources().getDrawable (R.drawable.gradient_background, getTheme());
    actionBar.setBackgroundDrawable(drawable);

    if (actionBar != null) {
      // getCallingActivity is non-null only when this activity was started for result. Launch by
      // ACTION_MAIN or from PrintersActivity shows the "add printers" title and the info text; any
      // other launch shows "add server".
      ComponentName componentName = this.getCallingActivity();
      if (!(Intent.ACTION_MAIN.equals(intent.getAction())) &&
        (null == componentName ||
          !componentName.getClassName().equals(PrintersActivity.class.getCanonicalName()))) {
        actionBar.setTitle
          (getResources().getString(R.string.add_server));
      } else {
        actionBar.setTitle
          (getResources().getString(R.string.add_printers));
        /* Display info text */
        if (infoTextView != null) {
          infoTextView.setVisibility(View.VISIBLE);
        }
      }
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Pressing the keyboard action on the password field submits the form through onEditorAction.
    passwordText.setOnEditorActionListener(this);

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    //Nothing to do
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    //Nothing to do
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // The button is enabled only when all three fields are non-empty; a field holding only spaces
    // still counts as filled.
    if (serverAddrText.getText().length() != 0 && userNameText.getText().length() != 0
      && passwordText.getText().length() != 0) {
      addServerBtn.setEnabled(true);
    } else {
      addServerBtn.setEnabled(false);
    }
  }


  /**
   * Updates the printer items cache from the given server
   *
   * @param url      server URL
   * @param userName userName
   * @param password password
   */
  private void getPrintersFromServer(String url, String userName,
    String password) {
    // Stores the address so that a later MDM retry in showConfigureError targets the same server.
    this.url = url;
    if (!isConnectingDialogShowing()) {
      showProgressDialog();
    }

    // The password is encrypted before it goes into the account. The result comes back to
    // ConfigureFinishedCallback through the handler fragment.
    IPrintService.updatePrinterItemsCache
      (this, Utils.getAddress(this.url),
        new IPrintAccount(userName,
          IPrintAccount.encryptPassword(this, password)),
        new ConfigureFinishedCallback(getCallbackHandlerFragment()));
  }


  /**
   * Checks whether a certificate or error dialog is being displayed
   *
   * @return true if displayed, false otherwise
   */
  private boolean isErrorDialogDisplayed() {
    boolean isDisplayed = false;
    FragmentManager fm = getSupportFragmentManager();
    // Either dialog tag present and not being removed counts as displayed; onError uses this to
    // avoid stacking a second certificate dialog.
    AlertDialogFragment certDialog = (AlertDialogFragment)
      fm.findFragmentByTag("cert_dialog_tag");
    AlertDialogFragment errDialog = (AlertDialogFragment)
      fm.findFragmentByTag("alert_dialog");
    if ((errDialog != null && !errDialog.isRemoving()) ||
      (certDialog != null && !certDialog.isRemoving())) {
      isDisplayed = true;
    }
    return isDisplayed;
  }

  private void doConfigure(String url) {

    IPrintLogger.debug(LOG_TAG, "doConfigure called");

    // Clears errors from the previous attempt before the new validation sets any.
    resetEditTextErrorView();
    if (!Utils.isValidServerURL(url)) {
      IPrintLogger.debug(LOG_TAG, "doConfigure - Invalid ip/hostname ("
        + url + ") provided");
      setErrorMsg(serverAddrTextLayout, getString(R.string.invalid_server_description));
      return;
    }

    // The button stays disabled while the request runs; closeConnectingDialog, onConfigureFailed
    // and the dialog handlers enable it again.
    addServerBtn.setEnabled(false);
    if (!isConnectingDialogShowing()) {
      showProgressDialog();
    }

    // The host check runs first; only a HOST_NOT_FOUND result moves on to fetching printers.
    IPrintService.checkHost(this, url,
      new HostResolverCallbackImpl(getCallbackHandlerFragment()));
  }

  private void onConfigureSucceeded() {
    IPrintLogger.debug(LOG_TAG, "onConfiguredSucceeded - Configured the "
      + "server successfully");

    addServerBtn.setEnabled(true);
    PrintServer printServer = null;

    // Both values come from the last submit or the MDM retry; if either is null, no account is
    // stored and only the result and finish steps run.
    if (userName != null && password != null) {

      // The saved server record is looked up by the address in the text field; a server id of -1
      // or less means no usable record, so no account is linked.
      printServer = PrintServer.getServerInfo(AddServerActivity.this,
        Utils.getAddress(serverAddrText.getText().toString()));

      if (printServer != null && printServer.getServerId() > -1) {
        IPrintAccount printAccount = new
          IPrintAccount(userName,
          IPrintAccount.encryptPassword(this, password),
          printServer.getServerId());

        // In-memory credentials are set before the password is removed, so the current session can
        // use it even when saving is off.
        IPrintAccount.setCredentialsInMemory(printAccount);

        if (!savePassword) {
          IPrintLogger.debug(LOG_TAG, "onConfiguredSucceeded - "
            + "Skipping password save for user - " + userName);
          // This runs only after the in-memory step and before the database write, so it affects
          // the stored row.
          printAccount.setPassword(null);
        }

        IPrintLogger.debug(LOG_TAG, "onConfiguredSucceeded - "
          + "Adding account user - " + userName + " to DB");
        DatabaseHelper.insertOrUpdateUsers(this, printAccount);
      }

      // The plain-text password is dropped once it is no longer needed, which also keeps it out of
      // the saved instance state.
      password = null;
    }

    closeConnectingDialog();

    // Return the added server address to the calling activity
    if (printServer != null && getCallingActivity() != null) {
      Intent intent = new Intent();
      intent.putExtra("iprintserveraddress_",
        printServer.getServer());
      setResult(Constants.CONFIGURE_SUCCEEDED, intent);
    }

    finish();
  }

  private void onConfigureFailed(int status) {
    addServerBtn.setEnabled(true);
    showConfigureError(status);
  }

  private void showConfigureError(int status) {
    IPrintLogger.debug(LOG_TAG, "showConfigureError called");
    try {
      // A 401 is always treated as bad credentials; a 500 is treated the same way only when
      // userName or password is null.
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED
        || (status == HttpURLConnection.HTTP_INTERNAL_ERROR
        && (userName == null || password == null))) {
        IPrintLogger.debug(LOG_TAG, "showConfigureError - "
          + "Unauthorized");
        showCredentialError();
        MDMConfig mdmConfig =
          IPrintContext.getInstance().getMDMConfig();
        // When MDM supplies both a default user and a default password and they have not been
        // tried, they replace the current ones and the request is sent again. The early return
        // keeps the connecting dialog open for that retry.
        if (mdmConfig != null &&
            !triedWithMDMCredentials &&
            mdmConfig.isDefaultUserReceivedFromMDM() &&
            mdmConfig.isDefaultPasswordReceivedFromMDM()) {
          userName = mdmConfig.getDefaultuser();
          password = mdmConfig.getDefaultpassword();
          triedWithMDMCredentials = true;
          IPrintService.updatePrinterItemsCache
          (this, Utils.getAddress(url),
            new IPrintAccount(userName,
              IPrintAccount.encryptPassword(this, password)),
            new ConfigureFinishedCallback(getCallbackHandlerFragment()));
          return;
        }
        closeConnectingDialog();

        // Otherwise the field shows the MDM default user, editable only when the config is not
        // locked, or else the name the user typed.
        if (mdmConfig != null &&
          mdmConfig.isDefaultUserReceivedFromMDM()) {
          userNameText.setText(mdmConfig.getDefaultuser());
          userNameText.
            setEnabled(!mdmConfig.getSecurityPolicy().
              isConfigLocked());
        } else {
          userNameText.setText(userName);
        }
      } else {
        closeConnectingDialog();
        // Other failures show a network alert when the device is offline, and a connection error
        // under the address field when it is online.
        if (!Utils.isNetworkAvailable(this)) {
          IPrintLogger.debug(LOG_TAG, "showConfigureError - Internet not "
            + "available");
          Utils.displayAlertDialog(this, R.string.error_title,
            getResources().getString(R.string.error_internet_failed),
            R.string.ok);
        } else {
          IPrintLogger.debug(LOG_TAG, "showConfigureError - Connection "
            + "failed");
          setErrorMsg(serverAddrTextLayout, getResources().getString(R.string.error_connect_failed));
        }
      }
    } catch (IllegalStateException e) {
      // Any IllegalStateException raised while showing errors is logged and swallowed, so the
      // error path cannot end the activity.
      IPrintLogger.debug(LOG_TAG, "Caught illegal state exception while "
        + "displaying errors. Reject it", e);
    }
  }

  private void showCredentialError() {
    userNameTextLayout.setErrorEnabled(true);
    passwordTextLayout.setErrorEnabled(true);
    // Each error is cleared before it is set. The single space puts the user name field into its
    // error state with a blank message, and its error view at child index 1 is then hidden.
    userNameTextLayout.setError(null);
    passwordTextLayout.setError(null);
    userNameTextLayout.setError(" ");
    // Hide the user name error text, only the password field shows the message
    if (userNameTextLayout.getChildAt(1) != null) {
      userNameTextLayout.getChildAt(1).setVisibility(View.GONE);
    }
    passwordTextLayout.setError(getString(R.string.invalid_credentials_title));
    userNameTextLayout.clearFocus();
    passwordTextLayout.clearFocus();
    serverAddrTextLayout.clearFocus();
  }

  private void resetEditTextErrorView() {
    serverAddrTextLayout.setErrorEnabled(false);
    userNameTextLayout.setErrorEnabled(false);
    passwordTextLayout.setErrorEnabled(false);
  }

  /**
   * Turns on the layout's error state and replaces any previous message with the new one.
   */
  private void setErrorMsg(TextInputLayout editLayout, CharSequence cs) {
    editLayout.setErrorEnabled(true);
    editLayout.setError(null);
    editLayout.setError(cs);
  }

  /**
   * Show progress dialog
   */
  private void showProgressDialog() {
    // A non-cancelable dialog keeps the user from dismissing it while a request is running; the -1
    // arguments are passed as given.
    final ProgressDialogFragment progressDialogFragment =
      ProgressDialogFragment.newInstance(
        -1,
        getResources().getString(R.string.connecting),
        -1);
    progressDialogFragment.setCancelable(false);
    IPrintLogger.debug(LOG_TAG, "showProgressDialog - Displaying connect "
      + "progress dialog");
    progressDialogFragment.show(getSupportFragmentManager(), CONNECTING_DF);
  }


  /**
   * Checks whether connection progress dialog is showing
   *
   * @return true if exist, false if not exist
   */
  private boolean isConnectingDialogShowing() {
    boolean isShowing = false;
    FragmentManager fm = getSupportFragmentManager();
    ProgressDialogFragment progressDialogFragment =
      (ProgressDialogFragment) fm.findFragmentByTag(CONNECTING_DF);
    // A dialog that is being removed counts as not showing, so callers may show a new one.
    if (progressDialogFragment != null &&
      !progressDialogFragment.isRemoving()) {
      isShowing = true;
    }

    return isShowing;
  }

  /**
   * Close the connecting dialog
   */
  private void closeConnectingDialog() {

    try {

      FragmentManager fm = getSupportFragmentManager();

      ProgressDialogFragment progressDialogFragment =
        (ProgressDialogFragment) fm.findFragmentByTag(CONNECTING_DF);

      if (progressDialogFragment != null && !progressDialogFragment.isRemoving()) {
        progressDialogFragment.dismiss();
      }

      // The button is enabled every time this runs, even when no dialog was found to dismiss.
      addServerBtn.setEnabled(true);
    } catch (IllegalStateException e) {
      IPrintLogger.debug(LOG_TAG, "Caught illegal state exception while "
        + "displaying errors. Reject it", e);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    // The view is null when loadPage never ran because the EULA is pending, so the address is
    // saved only when the form exists.
    if (serverAddrText != null) {
      outstate.putString("url",
        serverAddrText.getText().toString());
    }

    outstate.putString("username",
      userName);
    outstate.putString("password",
      password);
    outstate.putBoolean("savepassword",
      savePassword);
  }

  @Override
  public void onClick(View v) {
    // Copies all four form values into the shared fields before doConfigure; the callbacks read
    // these later.
    if (v.getId() == R.id.add_server_button) {
      userName = userNameText.getText().toString();
      password = passwordText.getText().toString();
      savePassword = savePasswordCB.isChecked();
      url = serverAddrText.getText().toString();
      Utils.hideKeyboard(getCurrentFocus());
      doConfigure(url);
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Masking with IME_MASK_ACTION compares only the action bits; a Go action runs the same steps
    // as the add button.
    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO) {
      IPrintLogger.debug(LOG_TAG, "IME Action Go button clicked");
      Utils.hideKeyboard(getCurrentFocus());
      userName = userNameText.getText().toString();
      password = passwordText.getText().toString();
      savePassword = savePasswordCB.isChecked();
      url = serverAddrText.getText().toString();
      doConfigure(url);
      return true;
    }
    return false;
  }

  /**
   * Handles the home button while in this activity
   *
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPositiveClick(AlertDialogFragment dialogFragment, int dialogId) {
    // An accepted certificate is saved for the typed address, and printer fetching is retried with
    // the current credentials, skipping the host check.
    if (dialogId == CERTIFICATE_DIALOG) {
      String url = serverAddrText.getText().toString();
      Bundle args = dialogFragment.getArguments();
      IPrintCertificateException certEx = (IPrintCertificateException)
        args.getSerializable("cert_exception");
      IPrintLogger.debug(LOG_TAG, "onPositiveClick - Certificate accepted for "
        + "server " + url);

      Utils.saveCertificate(this, certEx, url);

      if (certEx != null) {
        getPrintersFromServer(url, userName, password);
      }
    } else {
      // A positive click on any other dialog only enables the add button again.
      addServerBtn.setEnabled(true);
    }
  }

  @Override
  public void onNegativeClick(AlertDialogFragment dialogFragment, int dialogId) {
    if (dialogId == CERTIFICATE_DIALOG) {
      IPrintLogger.debug(LOG_TAG, "onNegativeClick - Certificate rejected");
      addServerBtn.setEnabled(true);
    }
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    if (requestCode == Constants.QR_SCAN_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        // Only the host part of the scanned URI goes into the address field, so any scheme, port
        // or path is dropped; focus then moves to the user name.
        Uri uri = Uri.parse(data.getStringExtra("scanner.result"));
        serverAddrText.setText(uri.getHost());
        userNameTextLayout.requestFocus();
      }
    } else if (requestCode == 8) {
      if (resultCode == RESULT_CANCELED) {
        IPrintLogger.debug(LOG_TAG, "onActivityResult" +
          " - EULA declined");
        finish();
      } else if (resultCode == RESULT_OK) {
        IPrintLogger.debug(LOG_TAG, "onActivityResult" +
          " - EULA accepted");
        loadPage();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Handles the result of updating the printer items from the server
   */
  private static class ConfigureFinishedCallback extends
    AsyncCallback<Integer> {

    /**
     * constructor
     * @param callbackHandlerFragment callbackHandlerFragment
     */
    ConfigureFinishedCallback(CallbackHandlerFragment callbackHandlerFragment) {
      super(callbackHandlerFragment);
    }

    @Override
    public void onSuccess(Integer data) {
      // The activity is fetched from the handler fragment when the result arrives, so it reaches
      // the current instance; the result is dropped when there is none or it is finishing.
      AddServerActivity addServerInstance = (AddServerActivity)
        getCallbackHandlerFragment().getActivity();
      if (addServerInstance != null && !addServerInstance.isFinishing()) {
        addServerInstance.onConfigureSucceeded();
      }
    }

    @Override
    public void onProgress(Long progress) {

    }

    @Override
    public void onError(int code, Throwable th) {
      AddServerActivity addServerInstance = (AddServerActivity)
        getCallbackHandlerFragment().getActivity();
      if (addServerInstance != null && !addServerInstance.isFinishing()) {
        // An error whose cause is an IPrintCertificateException opens the certificate dialog; any
        // other error, including a null throwable, goes to onConfigureFailed with its code.
        if (th == null || th.getCause() == null ||
          !(th.getCause() instanceof IPrintCertificateException)) {
          addServerInstance.onConfigureFailed(code);
        } else {
          addServerInstance.closeConnectingDialog();
          // The certificate dialog opens only when no certificate or alert dialog is already up;
          // the user's choice is handled in onPositiveClick and onNegativeClick.
          if (!addServerInstance.isErrorDialogDisplayed()) {
            addServerInstance.showInvalidCertDialog((IPrintCertificateException) th.getCause(),
              addServerInstance.serverAddrText.getText().toString());
          }
        }
      }
    }
  }

  /**
   * Handles the result of resolving the entered host
   */
  private static class HostResolverCallbackImpl extends HostResolverCallback {

    /**
     * Constructor
     * @param callbackHandlerFragment callbackHandlerFragment
     */
    HostResolverCallbackImpl(CallbackHandlerFragment callbackHandlerFragment) {
      super(callbackHandlerFragment);
    }

    @Override
    public void onHostResolverCompleted(int resultCode, Bundle optParams) {

      AddServerActivity activity = (AddServerActivity)
        getCallbackHandlerFragment().getActivity();

      if (activity != null && !activity.isFinishing()) {

        // The address is rebuilt from the activity's url field, which holds the value captured at
        // submit.
        String serverUrl = Utils.getAddress(activity.url);

        // HOST_FOUND means the server is already configured and is reported as an error.
        // HOST_NOT_FOUND keeps the dialog open and fetches printers. HOST_RESOLVE_FAILED reports
        // an unknown host.
        if (resultCode == HostResolverStatusEnum.HOST_FOUND) {
          activity.closeConnectingDialog();
          IPrintLogger.debug(LOG_TAG,
            "onHostResolverCompleted - Server (" +
              serverUrl + ") "
              + "configured already");
          
          activity.setErrorMsg(activity.serverAddrTextLayout, activity.getString(R.string.server_already_configured));
        } else if (resultCode == HostResolverStatusEnum.HOST_NOT_FOUND) {
          IPrintLogger.debug(LOG_TAG, "onHostResolverCompleted - Host "
            + "not found. Try Updating printer items");
          activity.getPrintersFromServer(serverUrl,
            activity.userName, activity.password);
        } else if (resultCode == HostResolverStatusEnum.HOST_RESOLVE_FAILED) {
          IPrintLogger.debug(LOG_TAG,
            "onHostResolverCompleted - Other error"
              + "(Resolve failed");
          activity.closeConnectingDialog();
          activity.setErrorMsg(activity.serverAddrTextLayout, activity.getString(R.string.unknown_host_detail));
        }
      }
    }
  }
}
