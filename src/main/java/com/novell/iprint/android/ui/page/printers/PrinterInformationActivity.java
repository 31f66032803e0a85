/*
 * Sets up the phone screen for a single printer: it inflates the layout that holds the detail
 * fragment, paints the action bar with the gradient drawable and shows an Up button. Pressing Up
 * simply finishes the activity, which returns to the screen that started it rather than recreating
 * a parent screen.
 */
package com.novell.iprint.android.ui.page.printers;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

/**
 * Shows one printer on phones. The printer id comes in the "selected_printer_id" int extra, which
 * PrinterInformationFragment reads; the fragment also sets the action bar title.
 */
public class PrinterInformationActivity extends IPrintBaseFragmentActivity {

    private static final String LOG_TAG = PrinterInformationActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IPrintLogger.debug(LOG_TAG, "Called PrinterInformationActivity");
        setContentView(R.layout.activity_printer_information);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar; styling is then skipped.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.gradient_background,
                                               this.getTheme()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; all others go to the base activity and its
        // fragments.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
