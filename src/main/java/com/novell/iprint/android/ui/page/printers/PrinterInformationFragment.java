/*
 * Shows the details of one stored printer and lets the user give it a local display name. The
 * layout depends on the host: inside PrinterInformationActivity the printer id comes from the
 * intent in onViewCreated and the printer name becomes the action bar title, while in other hosts
 * the activity calls updateViewWithPrinterItem each time a printer is chosen.
 * updateViewWithPrinterItem loads the PrinterItem that onEditorAction later edits and saves. Both
 * use setPrinterName, so the header reflects the saved display name.
 */
package com.novell.iprint.android.ui.page.printers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

public class PrinterInformationFragment extends Fragment implements TextView.OnEditorActionListener {

    private final static String LOG_TAG = PrinterInformationFragment.class.getName();
    /**
     * Printer currently shown. It is null until updateViewWithPrinterItem runs and is replaced on
     * every later call.
     */
    private PrinterItem printerItem;
    private TextView printerNameView;
    private LinearLayout printerLocationLayout;
    private TextView printerLocationView;
    private LinearLayout printerDescriptionLayout;
    private TextView printerDescriptionView;
    private TextView printServerView;
    private LinearLayout printServerLayout;
    private TextInputLayout displayNameLayout;
    private TextInputEditText displayNameEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A standalone PrinterInformationActivity gets the single-pane layout; any other host,
        // such as the two-pane printers screen, gets the tablet layout.
        if (getActivity() instanceof PrinterInformationActivity) {
            return inflater.inflate(R.layout.fragment_printer_information, container, false);
        }
        return inflater.inflate(R.layout.fragment_printer_information_tablet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        printerNameView = view.findViewById(R.id.printerNameView);
        printerLocationLayout = view.findViewById(R.id.printerLocationLayout);
        printerLocationView = view.findViewById(R.id.printerLocationView);
        printerDescriptionLayout = view.findViewById(R.id.printerDescriptionLayout);
        printerDescriptionView = view.findViewById(R.id.printerDescriptionView);
        printServerView = view.findViewById(R.id.printServerView);
        printServerLayout = view.findViewById(R.id.printServerLayout);
        displayNameLayout = view.findViewById(R.id.printerDisplayLayout);
        displayNameEditText = view.findViewById(R.id.printerDisplayEditText);
        displayNameEditText.setOnEditorActionListener(this);
        Intent intent = getActivity().getIntent();
        // Only the standalone activity reads the id extra here. In other hosts the fields stay
        // empty until the host calls updateViewWithPrinterItem. The -1 default is never used
        // because hasExtra is checked first.
        if (intent != null && intent.hasExtra("selected_printer_id") &&
                getActivity() instanceof PrinterInformationActivity) {
            updateViewWithPrinterItem(getActivity().getIntent().getIntExtra("selected_printer_id", -1));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so in the standalone activity printerItem is
        // already loaded and its name can become the action bar title.
        if (printerItem != null && getActivity() instanceof PrinterInformationActivity) {
            ActionBar actionBar = ((IPrintBaseFragmentActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(printerItem.getName());
            }
        }
    }

    /**
     * Reloads the printer from storage by id and refreshes every field. It can be called again and
     * again on the same views as the selection changes in two-pane mode.
     */
    public void updateViewWithPrinterItem(int printerItemId) {
        printerItem = PrinterItem.getPrinterItemById(getContext(), printerItemId);
        setPrinterName();
        printServerLayout.setVisibility(View.VISIBLE);
        displayNameLayout.setVisibility(View.VISIBLE);
        // A secure printer gets an icon at the right end of its name: the walk-up icon when
        // walk-up is enabled, otherwise the secure icon. The else branch clears the icon so one
        // left from a previously shown printer does not remain.
        if (printerItem.IsSecure()) {
            int resId = printerItem.isWalkupEnabled() ? R.drawable.ic_walkup_printer : R.drawable.ic_secure;
            printerNameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ResourcesCompat.getDrawable(getResources(), resId, null), null);
        } else {
            printerNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // An empty location or description hides its whole row with GONE rather than showing a
        // blank label.
        if (!TextUtils.isEmpty(printerItem.getLocation())) {
            printerLocationLayout.setVisibility(View.VISIBLE);
            printerLocationView.setText(printerItem.getLocation());
        } else {
            printerLocationLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(printerItem.getDescription())) {
            printerDescriptionLayout.setVisibility(View.VISIBLE);
            printerDescriptionView.setText(printerItem.getDescription());
        } else {
            printerDescriptionLayout.setVisibility(View.GONE);
        }
        // Drops a duplicate-name error left from the previously shown printer before the new name
        // is filled in.
        if (displayNameLayout.isErrorEnabled()) {
            displayNameLayout.clearFocus();
            displayNameLayout.setErrorEnabled(false);
        }
        // Writing an empty string when there is no display name stops the previous printer's name
        // from staying in the field.
        if (!TextUtils.isEmpty(printerItem.getDisplayName())) {
            displayNameEditText.setText(printerItem.getDisplayName());
        } else {
            displayNameEditText.setText("");
        }
        PrintServer printServer = PrintServer.getServerInfoById(getActivity(), printerItem.getServerId());
        printServerView.setText(printServer.getServer());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Masking with IME_MASK_ACTION strips the flag bits, so only the action number is
        // compared. Any other action returns false and gets default handling.
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            IPrintLogger.debug(LOG_TAG, "IME Action Done button clicked");
            Utils.hideKeyboard(getActivity().getCurrentFocus());
            // The text is trimmed, so "  Lab " is compared and saved as "Lab". If the stored
            // display name is already "Lab", nothing is written.
            String displayName = displayNameEditText.getText().toString().trim();
            if (displayName.equals(printerItem.getDisplayName())) {
                //nothing to do
                return true;
            }

            // Validate
            if (!TextUtils.isEmpty(displayName) && PrinterItem.getPrinterItemByDisplayName(getActivity(), displayName) != null) {
                // Reached when a non-empty name that differs from this printer's current one is
                // found by the display-name lookup. The field shows the error and nothing is
                // saved.
                displayNameLayout.setErrorEnabled(true);
                displayNameLayout.setError(null);
                displayNameLayout.setError(getString(R.string.already_exists));
            } else {
                // An empty name skips the duplicate check, so clearing the field always saves and
                // removes the display name.
                printerItem.setDisplayName(displayName);
                //save/update new display name
                DatabaseHelper.insertOrUpdatePrinterItem(getActivity(), printerItem);
                displayNameLayout.setError(null);
                displayNameLayout.setErrorEnabled(false);
                setPrinterName();
                displayNameLayout.clearFocus();
            }
            // Returning true consumes the Done action whether the name was saved or rejected.
            return true;
        }
        return false;
    }

    /**
     * Inside PrintersActivity the header shows the name with the display name appended in
     * parentheses and no space. For example, name HP4050 and display name Lab give "HP4050(Lab)".
     * In any other host only the name is shown.
     */
    private void setPrinterName() {
        if (getActivity() instanceof PrintersActivity) {
            String printerName = printerItem.getName();
            if (!TextUtils.isEmpty(printerItem.getDisplayName())) {
                printerName += ("(" + printerItem.getDisplayName() + ")");
            }
            printerNameView.setText(printerName);
        } else {
            printerNameView.setText(printerItem.getName());
        }
    }
}
