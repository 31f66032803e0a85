/*
 * Gives the settings screen its own activity: it inflates the layout holding SettingsFragment,
 * paints the action bar with the gradient drawable and offers an Up button. Up simply finishes the
 * activity, so the back stack returns to the screen that opened settings.
 */
package com.novell.iprint.android.ui.page.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

/**
 * Hosts SettingsFragment, whose id R.id.settingsFragment the dialogs use to find their listener.
 */
public class SettingsActivity extends IPrintBaseFragmentActivity {

    private static final String LOG_TAG = SettingsActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IPrintLogger.debug(LOG_TAG, "Called SettingsActivity");
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.gradient_background,
                                               this.getTheme()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled by finishing; any other item goes to the base class and the fragment's
        // menu handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
