/*
 * Shows the print page only after two gates: an accepted EULA, and read access to images or
 * storage. Without acceptance it starts the home activity with extra.EULA for a result. A result
 * of OK runs the permission step, and CANCELED finishes the activity. loadPage requests the
 * permission that fits the platform level and sets the content view only once it is granted. The
 * permission callback reruns loadPage on a grant, or shows a toast and finishes on a denial.
 */
package com.novell.iprint.android.ui.page.print;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.eula.EULAManager;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

public class PrintPageActivity extends IPrintBaseFragmentActivity {

    private static final String LOG_TAG = PrintPageActivity.class.getName();

    /**
     * Matched in onRequestPermissionsResult; any other request code goes to the base class.
     */
    private static final int REQUEST_PERMISSION_FOR_STORAGE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IPrintLogger.debug(LOG_TAG, "OnCreate called");

        if (!EULAManager.isEULAAccepted(this)) {
            IPrintLogger.debug(LOG_TAG, "EULA not accepted");
            Intent intent = new Intent(this, IPrintHomeActivity.class);
            intent.putExtra("extra.EULA", true);
            // On a recreated instance the EULA screen is not started again; the activity finishes
            // instead.
            if (savedInstanceState == null) {
                // Request code 8: EULA screen
                startActivityForResult(intent, 8);
            } else {
                finish();
            }
        } else {
            loadPage();
        }
    }

    private void loadPage() {
        IPrintLogger.debug(LOG_TAG, "onCreateView - Testpage. Checking for storage access");
        // API level TIRAMISU and later check READ_MEDIA_IMAGES. Earlier levels check
        // READ_EXTERNAL_STORAGE.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                && (ContextCompat.checkSelfPermission(PrintPageActivity.this,
                Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(PrintPageActivity.this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    REQUEST_PERMISSION_FOR_STORAGE);
        } else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                && (ContextCompat.checkSelfPermission(PrintPageActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(PrintPageActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_FOR_STORAGE);
        } else {
            setContentView(R.layout.activity_print_page);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_STORAGE:
                // Only one permission is requested, so this loop normally runs once. An empty
                // result array runs it zero times and leaves the activity without content.
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        IPrintLogger.debug(LOG_TAG, "Permission granted for file access");
                        // Calling loadPage again now finds the permission granted, so it sets the
                        // content view.
                        loadPage();
                    } else {
                        IPrintLogger.debug(LOG_TAG, "Permission denied for file access");
                        Toast.makeText(PrintPageActivity.this,
                                getResources().getString(R.string.storage_access_denied), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the EULA request, result codes other than OK and CANCELED are ignored.
        if (requestCode == 8) {
            if (resultCode == RESULT_CANCELED) {
                IPrintLogger.debug(LOG_TAG, "onActivityResult - EULA declined");
                finish();
            } else if (resultCode == RESULT_OK) {
                IPrintLogger.debug(LOG_TAG, "onActivityResult - EULA accepted");
                loadPage();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
