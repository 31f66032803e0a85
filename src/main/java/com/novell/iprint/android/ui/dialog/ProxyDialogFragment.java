/*
 * Shows a dialog for editing the proxy address that ProxyManager reports as enabled, and saves or
 * clears it when the user presses OK. An empty field clears the stored address and turns off the
 * enabled and user-disabled flags. Non-empty text must pass Utils.isValidProxyURL; the trimmed
 * text is then stored and the enabled and user-configured flags are set. The fragment whose id was
 * passed to newInstance is looked up in the host activity and, if found, is told through
 * OnProxyDialogListener. OK and Cancel come from the inflated layout, not the AlertDialog's own
 * buttons, so each handler must dismiss the dialog itself.
 */
package com.novell.iprint.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.persistence.ProxyManager;

public class ProxyDialogFragment extends DialogFragment {
    private static final String LOG_TAG = ProxyDialogFragment.class.getName();
    /**
     * Key under which newInstance stores the target fragment id; onCreateDialog reads it back from
     * the same arguments bundle.
     */
    private static final String FRAG_ID = "frag_id";

    /**
     * One per fragment instance; it both fills the field and receives every write from the OK
     * handler.
     */
    ProxyManager proxyManager = new ProxyManager();

    /**
     * The id goes into the arguments bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static ProxyDialogFragment newInstance(int fragId) {
        ProxyDialogFragment f = new ProxyDialogFragment();

        Bundle args = new Bundle();
        args.putInt(FRAG_ID, fragId);
        f.setArguments(args);

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Getting the arguments this way requires the fragment to have been built through
        // newInstance.
        int fragId = getArguments().getInt(FRAG_ID);
        String proxyAddress = proxyManager.getEnabledProxyAddress(getContext());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_proxy, null);
        IPrintLogger.debug(LOG_TAG, "Creating Proxy dialog fragment");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_iPrintAlertDialogStyle);
        builder.setView(view);
        builder.setTitle(R.string.proxy_string);

        final EditText proxyAddressText = view.findViewById(R.id.proxyAddress);

        // findFragmentById returns null when no fragment has this id, and the null checks below
        // allow for that. A fragment that does not implement the interface makes this cast throw.
        final OnProxyDialogListener listener =
                (OnProxyDialogListener)getActivity().getSupportFragmentManager().findFragmentById(fragId);

        // A null address is shown as an empty field, which the OK handler treats as "no proxy".
        if(proxyAddress != null)
            proxyAddressText.setText(proxyAddress);
        else
            proxyAddressText.setText("");

        Button okButton = view.findViewById(R.id.proxy_ok);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // An empty field means the proxy is removed: the address is set to null and both
                // flags are set to false.
                if(proxyAddressText.getText().length() == 0) {
                    proxyManager.setProxyAddress(getContext(), null);

                    proxyManager.setProxyEnabled(getContext(), false);
                    proxyManager.setProxyUserDisabled(getContext(), false);
                    alertDialog.dismiss();
                }
                else {
                    // Validation runs on the untrimmed text, but the trimmed text is what gets
                    // stored. On invalid input the error is shown, the dialog stays open and the
                    // listener is not told.
                    if (!Utils.isValidProxyURL(proxyAddressText.getText().toString())) {
                        proxyAddressText.setError(getString(R.string.proxy_error_message));
                        return;
                    } else {
                        proxyManager.setProxyAddress(getContext(), proxyAddressText.getText().toString().trim());

                        proxyManager.setProxyEnabled(getContext(), true);

                        proxyManager.setProxyUserConfigured(getContext(), true);

                        alertDialog.dismiss();
                    }
                }

                // Runs after every OK press that cleared or stored the address. It passes the raw
                // field text, not the trimmed value.
                if (listener != null) {
                    listener.onProxyEntered(proxyAddressText.getText().toString(), getContext());
                }
            }
        });

        Button cancelButton = view.findViewById(R.id.proxy_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Cancel tells the listener only when isProxyEnabled reports false. It passes
                // whatever text is in the field, even though that text was never saved.
                if(listener != null && ! proxyManager.isProxyEnabled(getContext())) {
                    listener.onProxyEntered(proxyAddressText.getText().toString(), getContext());
                }
            }
        });

        return alertDialog;
    }

    /**
     * Implemented by the fragment named by the id given to newInstance; value is the field's text
     * at the moment of the press.
     */
    public interface OnProxyDialogListener {
        void onProxyEntered(String value, Context context);
    }
}
