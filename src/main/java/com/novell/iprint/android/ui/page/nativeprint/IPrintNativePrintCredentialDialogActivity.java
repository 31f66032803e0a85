/*
 * Hosts the credential dialog fragment in an activity that a tap outside can't close. When another
 * print-job request arrives while it is open, onNewIntent hands that intent to the fragment, which
 * queues it behind the request on show.
 */
package com.novell.iprint.android.ui.page.nativeprint;

import android.content.Intent;
import android.os.Bundle;
import android.print.PrintJobInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

public class IPrintNativePrintCredentialDialogActivity extends IPrintBaseFragmentActivity {

    private static final String LOG_TAG = IPrintNativePrintCredentialDialogActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_print_credential_dialog);
        setFinishOnTouchOutside(false);
    }


    @Override
    protected void onNewIntent(Intent intent) {

        IPrintLogger.debug(LOG_TAG, "On new intent received");

        if (intent != null) {
            PrintJobInfo printJobInfo = intent.getParcelableExtra("com.novell.iprint.android.service.nativeprint.extra.printJobInfo");
            System.out.println("onNewintent - " + printJobInfo.getLabel());
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.NativePrintCredentialDialogFragment);

            // The fragment only gets the intent if it was inflated from the layout, because the
            // cast targets the fragment declared there.
            if (fragment != null && fragment.isInLayout()) {
                ((IPrintNativePrintCredentialDialogFragment) fragment).addNewIntent(intent);
            }
        }

        super.onNewIntent(intent);
    }
}
