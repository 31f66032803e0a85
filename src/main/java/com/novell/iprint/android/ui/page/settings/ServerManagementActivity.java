/*
 * Hosts the management screen for a single print server, whose address arrives in the
 * "iprintserveraddress_" intent extra and is shown as the action bar title. Leaving through Up or
 * Back returns RESULT_OK with that same address, so the caller knows which server was open.
 * ServerManagementFragment can instead finish the activity with SERVER_MGMT_RESULT_DELETED after a
 * removal.
 */
package com.novell.iprint.android.ui.page.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

public class ServerManagementActivity extends IPrintBaseFragmentActivity {

    private static final String LOG_TAG =
            ServerManagementActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IPrintLogger.debug(LOG_TAG, "Called ServerManagementActivity");
        setContentView(R.layout.activity_server_management);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.gradient_background,
                                           this.getTheme()));
        if (actionBar != null) {

            // The title is null if the caller sent no address extra.
            actionBar.setTitle(getIntent().getStringExtra("iprintserveraddress_"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up builds the same result as Back and sets it before finish(), so the caller
            // receives it.
            String server = getIntent().
                    getStringExtra("iprintserveraddress_");
            Intent intent = new Intent();
            intent.putExtra("iprintserveraddress_", server);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        String server = getIntent().
                getStringExtra("iprintserveraddress_");
        Intent intent = new Intent();
        intent.putExtra("iprintserveraddress_", server);
        // The result is set before the default back handling runs, because that handling finishes
        // the activity.
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

}
