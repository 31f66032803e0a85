/*
 * Hosts the printer list and, when its layout includes one, a detail pane. onCreate picks one of
 * three layouts from the intent extras, and onStart wires the add-server button if the layout has
 * one. List selections arrive through onPrinterListFragmentInteraction. It either refreshes the
 * PrinterInformationFragment in the layout or opens PrinterInformationActivity.
 */
package com.novell.iprint.android.ui.page.printers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.page.serverconfig.AddServerActivity;

public class PrintersActivity extends IPrintBaseFragmentActivity implements PrintersListFragment.OnPrinterListFragmentInteractionListener, View.OnClickListener {
    public static final String EXTRA_WALKUPJOB = "activity.printers.extra.walkup.job";
    private static final String LOG_TAG = PrintersActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The "receiver" extra is checked first, so an intent with both extras gets the selection
        // layout.
        if (intent.hasExtra("receiver")) {
            setContentView(R.layout.activity_printers_selection);
        } else if (intent.hasExtra(EXTRA_WALKUPJOB)) {
            setContentView(R.layout.activity_compatible_printers_selection);
        } else {
            setContentView(R.layout.activity_printers);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FloatingActionButton fabAddServer = findViewById(R.id.fab_add_server);
        MDMConfig mdmConfig = IPrintContext.getInstance().getMDMConfig();
        boolean isServerFromMDM = mdmConfig != null && mdmConfig.isServerReceivedFromMDM();
        // Not every layout has the add-server button, hence the null check. The button is hidden
        // when the server list came from MDM and the policy locks the configuration.
        // isServerFromMDM is true only when mdmConfig is non-null, so the policy call never runs
        // on a null config.
        if (fabAddServer != null) {
            if (isServerFromMDM && mdmConfig.getSecurityPolicy().isConfigLocked()) {
                //Config is locked. Do not show add button.
                fabAddServer.setVisibility(View.GONE);
            }
            fabAddServer.setOnClickListener(this);
        }
    }

    @Override
    public void onPrinterListFragmentInteraction(int printerItemId) {
        // Ids of 0 or below, such as the -1 "no selection" value, are ignored.
        if (printerItemId > 0) {
            PrinterInformationFragment printerInformationFragment = (PrinterInformationFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
            // isInLayout is true only when the fragment was declared in this activity's layout,
            // which is the case when a detail pane is present.
            if (printerInformationFragment != null && printerInformationFragment.isInLayout()) {
                printerInformationFragment.updateViewWithPrinterItem(printerItemId);
            } else {
                //display item on new activity
                IPrintLogger.debug(LOG_TAG, "Opening information activity for printer item id" + printerItemId);
                Intent intent = new Intent(this, PrinterInformationActivity.class);
                // PrinterInformationFragment reads this same key in onViewCreated.
                intent.putExtra("selected_printer_id", printerItemId);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_add_server) {
            // The request code identifies this result when AddServerActivity returns.
            startActivityForResult(new Intent(this, AddServerActivity.class), Constants.ADD_SERVER_REQUEST_CODE);
        }
    }
}
