package com.novell.iprint.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

/**
 * This class is the fragment for Credentials dialog
 */
public class CredentialDialogFragment extends DialogFragment {
    private static final String LOG_TAG = CredentialDialogFragment.class.getName();

    private EditText etUsername = null;
    private EditText etPassword = null;
    private CheckBox cbSavePassword = null;

    /**
     * Set to true by the positive button and cleared by the negative button or a cancel. When
     * true, the dialog's title becomes the invalid-credentials text when it is shown. The value is
     * kept across recreation.
     */
    private boolean previouslyAttempted = false;

    /**
     * member to hold state of user EditText
     */
    private boolean userEnabled = true;
    /**
     * member to hold state of password EditText
     */
    private boolean passwordEnabled = true;
    /**
     * Taken from the "dialog_id" argument, or 2000 if it is missing. It is handed back to the
     * listener so the caller can tell its dialogs apart.
     */
    private int dialogId;
    private static final String BUNDLE_KEY_PREVIOUSLY_ATTEMPTED = "com.novell.iprint.android.ui.dialog.bundle_key.PREVIOUSLY_ATTEMPTED";
    private static final String BUNDLE_KEY_USER_ENABLED = "com.novell.iprint.android.ui.dialog.bundle_key.USER_ENABLED";
    private static final String BUNDLE_KEY_PASSWORD_ENABLED = "com.novell.iprint.android.ui.dialog.bundle_key.PASSWORD_ENABLED";

    /**
     * This is the interface that the parent activity must implement so as to get callback when a button is clicked.
     */
    public interface CredentialDialogListener {
        /**
         * Both callbacks go to a listener that is looked up on each event. onNegativeClickListener
         * also runs on cancel and on the back key, not only on the negative button.
         */
        void onPositiveClickListener(CredentialDialogFragment fragment, int dialogId);

        void onNegativeClickListener(CredentialDialogFragment fragment, int dialogId);
    }

    /**
     * This creates a new instance of the CredentialDialogFragment
     * @return The CredentialDialogFragment
     */
    public static CredentialDialogFragment newInstance(int fragId, int icon, int title, String message, int positiveBtnId, int negativeBtnId, String server, int dialogId) {
        // A fragId above 0 makes that fragment the listener. Otherwise, since this overload stores
        // no tag, the activity is the listener.
        CredentialDialogFragment f = new CredentialDialogFragment();

        Bundle args = new Bundle();
        args.putInt("frag_id", fragId);
        args.putInt("title", title);
        args.putInt("icon", icon);
        args.putString("message", message);
        args.putString("server", server);
        args.putInt("positive_button", positiveBtnId);
        args.putInt("negative_button", negativeBtnId);
        args.putInt("dialog_id", dialogId);
        f.setArguments(args);
        return f;
    }

    /**
     * This creates a new instance of the CredentialDialogFragment using Fragment tag instead of fragment id
     * @param fragTag the tag of the fragment
     * @param icon the id of the icon to be displayed in the title bar of the dialog
     * @param title the resource id of the title of the dialog
     * @param positiveBtnId the text id of the positive button
     * @param negativeBtnId the text id of the negative button
     * @param server the server name
     * @return The CredentialDialogFragment
     */
    public static CredentialDialogFragment newInstance(String fragTag, int icon, int title, String message, int positiveBtnId, int negativeBtnId, String server, int dialogId) {
        // Only a tag is stored. "frag_id" is absent, so it reads as 0 and the fragment with this
        // tag becomes the listener. A null tag falls back to the activity.
        CredentialDialogFragment f = new CredentialDialogFragment();

        Bundle args = new Bundle();
        args.putString("frag_tag", fragTag);
        args.putInt("title", title);
        args.putInt("icon", icon);
        args.putString("message", message);
        args.putString("server", server);
        args.putInt("positive_button", positiveBtnId);
        args.putInt("negative_button", negativeBtnId);
        args.putInt("dialog_id", dialogId);
        f.setArguments(args);
        return f;
    }

    /**
     * This method gets the user name in the EditText in the dialog fragment
     * @return The Username in the EditText in the CredentialDialogFragment
     */
    public String getUserName() {
        // Returns null until the dialog has been shown, because etUsername is only set in onShow.
        // The value is trimmed, unlike the password.
        String user = null;
        if (etUsername != null)
            user = etUsername.getText().toString().trim();
        return user;
    }

    /**
     * This method sets the user name in the EditText in the dialog fragment
     * @param userName The username in the EditText in the CredentialDialogFragment
     * @param enable True if EditText should be enabled. False otherwise.
     */
    public void setUserName(String userName, boolean enable) {
        // Needs an existing dialog, because getDialog() is null before onCreateDialog. An empty
        // name always leaves the field editable, so enable only counts when a name is given.
        EditText userE = this.getDialog().findViewById(R.id.loginName);
        if (userE != null) {
            userE.setText(userName);
            if (enable)
                userE.setSelection(userE.getText().length());

            if (TextUtils.isEmpty(userName)) {
                userE.setEnabled(true);
            } else {
                userE.setEnabled(enable);
            }
        }
    }

    /**
     * This method gets the password in the EditText in the dialog fragment
     * @return The password in the EditText in the CredentialDialogFragment
     */
    public String getPassword() {
        // Returns null until the dialog has been shown. Leading and trailing spaces are kept.
        String pass = null;
        if (etPassword != null)
            pass = etPassword.getText().toString();
        return pass;
    }

    /**
     * This method sets the password in the password EditText in the dialog fragment
     * @param password The password in the EditText in the CredentialDialogFragment
     * @param enable True if EditText should be enabled. False otherwise
     */
    public void setPassword(String password, boolean enable) {
        EditText passwordE = this.getDialog().findViewById(R.id.password);
        if (passwordE != null) {
            passwordE.setText(password);
            // An empty password always leaves the field editable. A non-empty password with enable
            // false also disables the save checkbox, and nothing here enables it again.
            if (TextUtils.isEmpty(password)) {
                passwordE.setEnabled(true);
            } else {
                passwordE.setEnabled(enable);
                if (!enable) {
                    CheckBox cB = this.getDialog().findViewById(R.id.savePasswordCB);
                    cB.setEnabled(enable);
                }
            }
        }
    }

    /**
     * The user has given permission to save the password
     * @return True if user has given permission to save password, False otherwise
     */
    public boolean isSavePassword() {
        // False until the dialog has been shown and cbSavePassword is set.
        boolean rt = false;
        if (cbSavePassword != null)
            rt = cbSavePassword.isChecked();

        return rt;
    }

    /**
     * This method sets the checked state of the save password check box in the dialog fragment
     * @param save True if the password should be set as checked. False otherwise.
     */
    public void setSavePassword(boolean save) {
        // Needs an existing dialog, because getDialog() is null before onCreateDialog.
        CheckBox cB = this.getDialog().findViewById(R.id.savePasswordCB);
        if (cB != null)
            cB.setChecked(save);
    }

    /**
     * Gets the Dialog ID which created the AlertDialog
     * @return DialogID
     */
    public int getDialogId() {
        return dialogId;
    }

    /**
     * This method should create the AlertDialogue and returns the AlertDialog object.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int fragId = args.getInt("frag_id");
        final String fragTag = args.getString("frag_tag", null);
        final int title = args.getInt("title");
        final String message = args.getString("message");
        final String server = args.getString("server");
        final int positiveBtnId = args.getInt("positive_button");
        final int negativeBtnId = args.getInt("negative_button");
        final int icon = args.getInt("icon");
        // Reset to the defaults first, so that values saved in a bundle override them only when
        // the dialog is being recreated.
        userEnabled = true;
        passwordEnabled = true;
        dialogId = args.getInt("dialog_id", IPrintBaseFragmentActivity.GET_CREDENTIALS_DIALOG);
        if (savedInstanceState != null) {
            previouslyAttempted = savedInstanceState.getBoolean(BUNDLE_KEY_PREVIOUSLY_ATTEMPTED, false);
            userEnabled = savedInstanceState.getBoolean(BUNDLE_KEY_USER_ENABLED, true);
            passwordEnabled = savedInstanceState.getBoolean(BUNDLE_KEY_PASSWORD_ENABLED, true);
        }

        IPrintLogger.debug(LOG_TAG, "Creating Credential dialog fragment");

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_iPrintAlertDialogStyle);
        builder.setMessage(message)
                .setPositiveButton(positiveBtnId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Set before the listener is called, so the title reports invalid
                        // credentials if this dialog is shown again, including after recreation.
                        previouslyAttempted = true;
                        CredentialDialogListener listener;
                        // The listener is chosen in this order: a positive fragId, then a non-null
                        // fragTag, then the activity. The target must implement
                        // CredentialDialogListener or the cast fails.
                        if (fragId > 0) {
                            // Use the fragment ID to find the fragment
                            listener = (CredentialDialogListener) getActivity().getSupportFragmentManager()
                                    .findFragmentById(fragId);
                        } else if (fragTag != null) {
                            // Use the fragment tag to find the fragment
                            listener = (CredentialDialogListener) getActivity().getSupportFragmentManager()
                                    .findFragmentByTag(fragTag);
                        } else {
                            // Use the Activity as for the listener.
                            listener = (CredentialDialogListener) getActivity();
                        }
                        listener.onPositiveClickListener(CredentialDialogFragment.this, dialogId);
                    }
                });
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_login, null);
        builder.setView(dialogView);
        // The negative button is added only for an id above 0. Cancel and back still report a
        // negative click without it.
        if (negativeBtnId > 0) {
            builder.setNegativeButton(negativeBtnId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cleared so the next time the dialog is shown it carries the normal title.
                    previouslyAttempted = false;

                    CredentialDialogListener listener;
                    if (fragId > 0) {
                        // Use the fragment ID to find the fragment
                        listener = (CredentialDialogListener) getActivity().getSupportFragmentManager()
                                .findFragmentById(fragId);
                    } else if (fragTag != null) {
                        // Use the fragment tag to find the fragment
                        listener = (CredentialDialogListener) getActivity().getSupportFragmentManager()
                                .findFragmentByTag(fragTag);
                    } else {
                        // Use the Activity as for the listener.
                        listener = (CredentialDialogListener) getActivity();
                    }
                    listener.onNegativeClickListener(CredentialDialogFragment.this, dialogId);
                }
            });
        }

        if (title > 0) {
            // The title resource is a format string with the server as its single argument. For
            // example, "Log in to %s" with server "srv1" gives "Log in to srv1".
            builder.setTitle(String.format(getResources().getString(title), server));
        }
        if (icon > 0) {
            builder.setIcon(icon);
        }
        Dialog dialog = builder.create();

        // Add an OnCancelListener
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel is reported to the listener as a negative click.
                commonCancelListener(fragTag, fragId, dialogId);
            }
        });

        // The views and buttons are looked up here because AlertDialog's positive button exists
        // only once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // get the Dialog by casting the DialogInterface
                final Dialog credentialDialog = (Dialog) dialogInterface;

                if (credentialDialog == null) {
                    IPrintLogger.error(LOG_TAG, "CredentialDialog onShow - Error in showing dialog");
                    return;
                }

                // set dialog position
                credentialDialog.getWindow().setGravity(Gravity.CENTER);

                // find the user EditText
                etUsername = credentialDialog.findViewById(R.id.loginName);

                // find the password EditText
                etPassword = credentialDialog.findViewById(R.id.password);

                // find check box
                cbSavePassword = credentialDialog.findViewById(R.id.savePasswordCB);

                // disable OK button if not both username and password is entered
                if ((etUsername.getText().length() == 0)
                        || (etPassword.getText().length() == 0)) {
                    ((AlertDialog) credentialDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }

                // One watcher serves both fields. OK is enabled only while both are non-empty,
                // untrimmed, so a username of only spaces still enables it while getUserName
                // returns "".
                TextWatcher etListener = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (TextUtils.isEmpty(etUsername.getText().toString())
                                || TextUtils.isEmpty(etPassword.getText().toString())) {
                            ((AlertDialog) credentialDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            ((AlertDialog) credentialDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                };
                etUsername.addTextChangedListener(etListener);
                etPassword.addTextChangedListener(etListener);

                // Forces the soft keyboard to stay visible whenever the username field gains
                // focus.
                etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            credentialDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                // Replaces the title set by the builder, using the same server argument as the
                // format.
                if (previouslyAttempted) {
                    credentialDialog.setTitle(String.format(getResources().getString(R.string.invalid_credentials), server));
                }

                // Enabled states are reapplied only on recreation; they were captured from the
                // views in onSaveInstanceState.
                if (savedInstanceState != null) {
                    // replicate saved state
                    etUsername.setEnabled(userEnabled);
                    etPassword.setEnabled(passwordEnabled);
                }
            }
        });

        // Returning false leaves the key event unconsumed, so the dialog's own back handling still
        // runs.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    commonCancelListener(fragTag, fragId, dialogId);
                }
                return false;
            }
        });
        // A touch outside does not close the dialog. It closes through the buttons, the back key
        // or a cancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Method which is common to be called in multiple cancel listeners
     * @param fragTag the tag of the fragment
     * @param fragId the fragment ID
     * @param dialogId the dialog ID passed to the listener
     */
    private void commonCancelListener(String fragTag, int fragId, int dialogId) {
        // Resolves the listener in the same order as the button handlers, then reports a negative
        // click.
        previouslyAttempted = false;
        CredentialDialogListener listener;

        if (fragId > 0) {
            // Use the fragment ID to find the fragment
            listener = (CredentialDialogListener) getActivity().getSupportFragmentManager()
                    .findFragmentById(fragId);
        } else if (fragTag != null) {
            // Use the fragment tag to find the fragment
            listener = (CredentialDialogListener) getActivity().getSupportFragmentManager()
                    .findFragmentByTag(fragTag);
        } else {
            // Use the Activity as for the listener.
            listener = (CredentialDialogListener) getActivity();
        }
        listener.onNegativeClickListener(CredentialDialogFragment.this, dialogId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current enabled state of the views, so changes made by setUserName and
        // setPassword survive recreation. Before onShow has looked the views up, the values held
        // since onCreateDialog are stored.
        super.onSaveInstanceState(outState);

        // internal fields
        outState.putBoolean(BUNDLE_KEY_PREVIOUSLY_ATTEMPTED, previouslyAttempted);
        //external EditText
        outState.putBoolean(BUNDLE_KEY_USER_ENABLED, etUsername != null ? etUsername.isEnabled() : userEnabled);
        //external EditText
        outState.putBoolean(BUNDLE_KEY_PASSWORD_ENABLED, etPassword != null ? etPassword.isEnabled() : passwordEnabled);
    }
}
