/*
 * Runs the app's home screen: it puts every use behind licence acceptance, starts onboarding when
 * the stored app version differs from the running one, applies managed configuration, and shows
 * either a jobs fragment or an add-server prompt depending on how many print servers exist.
 * onResume drives the flow: onboarding comes first, then, until accepted() has set
 * licenseAccepted, EULAManager.verifyEULA, whose accepted() or declined() callbacks continue it.
 * Gallery, document and camera choices, from the floating menu or from launcher shortcuts, each
 * end in a URI handed to the print page. The request codes route results back through
 * onActivityResult. mCurrentPhotoPath carries the camera file from createImageFile to
 * handleCameraPhoto. welcomeLaunched, shortcutCalled and configureMDM survive recreation through
 * the saved instance state.
 */
package com.novell.iprint.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.eula.EULAListener;
import com.novell.iprint.android.eula.EULAManager;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.ManagedConfigurationHandler;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.page.help.HelpPageActivity;
import com.novell.iprint.android.ui.page.jobs.JobHistoryFragment;
import com.novell.iprint.android.ui.page.jobs.WalkupJobsFragment;
import com.novell.iprint.android.ui.page.onboarding.OnBoardingActivity;
import com.novell.iprint.android.ui.page.print.PrintPageActivity;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;
import com.novell.iprint.android.ui.page.serverconfig.AddServerActivity;
import com.novell.iprint.android.ui.page.settings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves as the listener for drawer items, EULA outcomes and all button clicks;
 * onClick tells the buttons apart by view id.
 */
public class IPrintHomeActivity extends IPrintBaseFragmentActivity implements NavigationView.OnNavigationItemSelectedListener, EULAListener, View.OnClickListener {

    /**
     * onActivityResult routes on these request codes and passes any other code to the superclass,
     * so each must differ from the others.
     */
    private static final int SELECT_PICTURE = 1001;
    private static final int SELECT_CAMERA = 1002;
    private static final int SELECT_DOC = 1003;
    /**
     * Used both by the floating-menu camera button and by the camera shortcut, so either way a
     * grant lands in the same branch of onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1024;
    /**
     * Matched with contains rather than equals; each of the four shortcut actions below begins
     * with this string, so any of them passes the check in accepted().
     */
    private static final String CHECK_SHORTCUT = "android.intent.action.IPRINT_SHORTCUT";
    private static final String CAMERA_VIEW_SHORTCUT = "android.intent.action.IPRINT_SHORTCUT_CAMERA_VIEW";
    private static final String GALLERY_VIEW_SHORTCUT = "android.intent.action.IPRINT_SHORTCUT_GALLERY_VIEW";
    private static final String DOCUMENT_VIEW_SHORTCUT = "android.intent.action.IPRINT_SHORTCUT_DOCUMENT_VIEW";
    private static final String WALKUP_VIEW_SHORTCUT = "android.intent.action.IPRINT_SHORTCUT_WALKUP_VIEW";
    /**
     * Bundle key for shortcutCalled, so a shortcut action already handled is not run again when
     * the activity is recreated with the same intent.
     */
    private static final String SHORTCUT_CALLED_STRING = "shortcutCalled";

    private static final String LOG_TAG = IPrintHomeActivity.class.getName();

    private DrawerLayout drawer;
    private FloatingActionMenu fabMenu;
    private Button addServerButton;
    private TextView serverDescView;
    private NavigationView navigationView;
    /**
     * Not written to the saved state and set only by accepted(), so a recreated activity runs the
     * EULA check again on its first onResume.
     */
    private boolean licenseAccepted;
    private CoordinatorLayout container;
    /**
     * Absolute path of the file the camera app writes into; set by createImageFile, kept across
     * recreation by the saved state, and cleared by handleCameraPhoto.
     */
    private String mCurrentPhotoPath;
    /**
     * Set when onboarding is posted so the onResume that follows its return does not launch it a
     * second time; reset by any onResume that gets past the version check.
     */
    private boolean welcomeLaunched = Boolean.FALSE;
    /**
     * When true, accepted() starts the managed-configuration activity instead of showing the home
     * page, then clears the flag so that this happens once.
     */
    private boolean configureMDM = Boolean.FALSE;
    private boolean shortcutCalled = Boolean.FALSE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Sets the window background to the primary dark colour before the views below are looked
        // up.
        getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        container = findViewById(R.id.container_main);
        serverDescView =  findViewById(R.id.server_addition_desc_view);
        FrameLayout frameLayout = findViewById(R.id.frame_interceptor);

        fabMenu = findViewById(R.id.fab_menu);
        final FloatingActionButton fab_gallery = findViewById(R.id.fab_menu_gallery);
        final FloatingActionButton fab_camera = findViewById(R.id.fab_menu_camera);
        final FloatingActionButton fab_docs = findViewById(R.id.fab_menu_docs);
        if(fab_gallery != null) {
            fab_gallery.setOnClickListener(this);
        }

        if(fab_camera != null) {
            fab_camera.setOnClickListener(this);
        }
        if(fab_docs != null) {
            fab_docs.setOnClickListener(this);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(getResources().getString(R.string.app_name));

        drawer = findViewById(R.id.drawer_layout);

        if (drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        navigationView = findViewById(R.id.nav_view);
        if(navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // Pass the window insets through unchanged
            navigationView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    return insets;
                }
            });
        }

        addServerButton = findViewById(R.id.add_server_button);
        if(addServerButton != null) {
            addServerButton.setOnClickListener(this);
        }

        // fabMenu is used without a null check here and in several handlers below, so the layout
        // must contain fab_menu.
        fabMenu.setIconAnimated(false);
        if(frameLayout != null) {
            // While the floating menu is open, a touch on the interceptor closes it and returns
            // true, so the touch never reaches the views beneath. When the menu is closed it
            // returns false and touches pass through.
            frameLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (fabMenu.isOpened()) {
                        fabMenu.close(true);
                        return true;
                    }
                    return false;
                }
            });
        }

        // Saved state takes priority over the launch intent. After recreation, configureMDM keeps
        // its last value, even one already cleared by accepted(), rather than being set again from
        // the extra.
        if(savedInstanceState != null) {
            welcomeLaunched = savedInstanceState.getBoolean("welcomeLaunched");
            shortcutCalled = savedInstanceState.getBoolean(SHORTCUT_CALLED_STRING);
            configureMDM = savedInstanceState.getBoolean("configureMDM");
        } else {
            if(getIntent().hasExtra("extra.ApplyMDMConfig")) {
                configureMDM = getIntent().getBooleanExtra("extra.ApplyMDMConfig", false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then the floating menu, and only when both are closed
        // leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (fabMenu.isOpened()) {
            fabMenu.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Class<? extends Fragment> clazz = null;

        Intent intent = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        switch (id) {
            case R.id.nav_walkup_jobs:
                clazz = WalkupJobsFragment.class;
                break;
            case R.id.nav_job_history:
                clazz = JobHistoryFragment.class;
                break;
            case R.id.nav_printers:
                intent = new Intent(this, PrintersActivity.class);
                break;
            case R.id.nav_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.nav_help:
                intent = new Intent(this, HelpPageActivity.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        if(clazz != null) {
            long totalServers = PrintServer.getServerCount(IPrintHomeActivity.this);

            // With no server the method returns false before closing the drawer, so the drawer
            // stays open and the toast asks the user to connect first.
            if(totalServers <= 0) {
                Toast.makeText(this, R.string.connect_to_iprint, Toast.LENGTH_SHORT).show();
                return false;
            }

            openFragment(clazz);
            // Stores the fragment class name, which openFragment also uses as the fragment tag, so
            // resumeActivityPage can find the fragment by that tag or rebuild it from the name.
            sharedPreferences.edit().putString("pref_current_home_page", clazz.getName()).apply();

        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Compares the version recorded in shared settings with the running app's version; any
        // difference sends the user to onboarding before anything else.
        String versionInAppString = Utils.readSharedSetting(this, "prefs_app_version", "");
        String activeVersionString = IPrintContext.getInstance().getAppVersion(this);
        if(!versionInAppString.equals(activeVersionString)) {
            // The first resume with a mismatch posts onboarding 50 ms later and returns, skipping
            // the EULA check. When onboarding returns and the versions still differ, the flag is
            // already true, so execution falls through and the flag is reset.
            if(!welcomeLaunched){
                welcomeLaunched = Boolean.TRUE;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(IPrintHomeActivity.this, OnBoardingActivity.class));
                    }
                }, 50);
                return;
            }
        }
        welcomeLaunched = Boolean.FALSE;
        if(licenseAccepted) {
            // Managed configuration is pulled and applied on each resume after acceptance, before
            // the page is rebuilt; a null or empty bundle is skipped.
            Bundle config = pullManagedConfiguration();
            if (config != null && config.size() > 0) {
                new ManagedConfigurationHandler(this).managedConfigurationChanged(config);
            }
            resumeActivityPage();
        } else {
            // Passes this activity as the EULAListener whose accepted() or declined() continues
            // the flow.
            EULAManager.verifyEULA(IPrintHomeActivity.this, this);
        }
    }

    /**
     * Reads the app restrictions bundle from RestrictionsManager; onResume treats null or empty as
     * nothing to apply.
     */
    public Bundle pullManagedConfiguration() {
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        return restrictionsManager.getApplicationRestrictions();
    }

    @Override
    public void accepted() {
        IPrintLogger.debug(LOG_TAG, "accepted() called");
        Intent intent = getIntent();

        // Was the app launched in order to respond to the EULA check?
        if (intent != null && intent.hasExtra("extra.EULA") && intent.getBooleanExtra("extra.EULA", false)) {
            configureMDM = IPrintContext.getInstance().getMDMConfig() != null;
            if(configureMDM){
                IPrintLogger.debug(LOG_TAG, "Starting MDM Configuration after accepting EULA");
                Utils.launchMDMActivity(IPrintHomeActivity.this);
            } else {
                // No MDM Configuration, just return back to the calling activity.
                setResult(RESULT_OK);
                finish();
            }
            return;
        }

        // A shortcut action runs once per activity instance, guarded by shortcutCalled. It runs
        // before licenseAccepted is set, and the home page is still resumed afterwards.
        if(intent != null && intent.getAction() != null && intent.getAction().contains(CHECK_SHORTCUT) && !shortcutCalled) {
            IPrintLogger.debug(LOG_TAG, "Shortcut action called : "+intent.getAction());
            shortcutCalled = Boolean.TRUE;
            shortcutActionManager(intent.getAction());
        }


        licenseAccepted = true;
        // configureMDM is cleared right after the launch, so the next accept or resume shows the
        // home page instead of starting configuration again.
        if(configureMDM){
            IPrintLogger.debug(LOG_TAG, "Starting MDM Configuration");
            Utils.launchMDMActivity(IPrintHomeActivity.this);
            configureMDM = Boolean.FALSE;
        } else {
            IPrintLogger.debug(LOG_TAG, "Resuming activity page");
            resumeActivityPage();
        }
    }

    @Override
    public void declined() {
        // EULA declined... app cannot continue
        IPrintLogger.debug(LOG_TAG, "Declined - Moving task to back");
        // Moves the task to the background and then finishes with RESULT_CANCELED, so a caller
        // that started this activity for the EULA check sees the refusal.
        moveTaskToBack(false);

        setResult(RESULT_CANCELED);

        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_menu_gallery :
                // Picks an image from external media through a chooser; the result comes back
                // under SELECT_PICTURE and its URI goes to the print page.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Create intent to Open Image applications like Gallery, Google Photos
                Intent  chooser = Intent.createChooser(galleryIntent, getResources().getString(R.string.select_image));
                // Start the Intent
                startActivityForResult(chooser, SELECT_PICTURE);
                break;
            case R.id.fab_menu_camera :
                // Without camera permission this only requests it. onRequestPermissionsResult then
                // calls showCamera on a grant or shows a snackbar on a denial.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    IPrintLogger.debug(LOG_TAG, "Requesting Camera permission");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSION_REQUEST_CAMERA);
                    // PERMISSION_REQUEST_CAMERA is an app-defined int constant. The callback method gets the
                    // result of the request.
                } else {
                    showCamera();
                }
                break;
            case R.id.fab_menu_docs :
                Intent intentDoc = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentDoc.addCategory(Intent.CATEGORY_OPENABLE);
                intentDoc.setType("*/*");
                Intent intentSelectDoc = Intent.createChooser(intentDoc, getResources().getString(R.string.select_document));
                startActivityForResult(intentSelectDoc, SELECT_DOC);
                break;
            case R.id.add_server_button :
                startActivity(new Intent(IPrintHomeActivity.this, AddServerActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the floating menu that was left open when the picker or camera was launched.
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
        }
        // Check which request we're responding to
        if (requestCode == SELECT_PICTURE || requestCode == SELECT_DOC) {
            // Let's read picked image data - its URI
            if (resultCode == RESULT_OK && data != null) {
                Uri mImageUri = data.getData();
                if(mImageUri != null) {
                    IPrintLogger.debug(LOG_TAG, "onActivityResult Uri - " + mImageUri.toString());
                    showPrintPage(mImageUri);
                }
            }
        } else if(requestCode == SELECT_CAMERA) {
            // The camera result carries no data here, because the photo was written to the
            // EXTRA_OUTPUT file whose path is in mCurrentPhotoPath.
            if (resultCode == RESULT_OK) {
                handleCameraPhoto();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCamera();
                } else {
                    // permission denied
                    if (fabMenu.isOpened()) {
                        fabMenu.close(true);
                    }
                    // On a denial the menu is closed and the snackbar is shown in the coordinator
                    // container.
                    Utils.displaySnackBar(container, R.string.camera_access_denied, Snackbar.LENGTH_LONG);
                }
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("welcomeLaunched", welcomeLaunched);
        outState.putBoolean(SHORTCUT_CALLED_STRING, shortcutCalled);
        outState.putBoolean("configureMDM", configureMDM);
        // The photo path is saved only while a capture is pending; handleCameraPhoto clears it
        // once a capture has been processed.
        if (mCurrentPhotoPath != null) {
            outState.putString("camera_image", mCurrentPhotoPath);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the photo path is restored here; the three flags are read back in onCreate. Parsing
        // the path as a Uri and calling toString returns the saved string.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("camera_image")) {
                mCurrentPhotoPath = Uri.parse(savedInstanceState.getString("camera_image")).toString();
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Chooses the home content from the server count. With no server it removes any jobs fragment
     * and shows the add-server prompt. With servers it reopens the stored home page, or opens the
     * drawer when there is none.
     */
    private void resumeActivityPage() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        long totalServers = PrintServer.getServerCount(IPrintHomeActivity.this);
        // No server added
        if(totalServers <= 0) {
            // Fragments are matched by their tag, the class name that openFragment sets. The last
            // jobs fragment found is the one removed, and its drawer item is unchecked.
            List<Fragment> fragmentList = fragmentManager.getFragments();
            Fragment currentVisibleFragment = null;

            if (fragmentList != null && !fragmentList.isEmpty()) {
                for (Fragment fragment: fragmentList) {
                    //check for null, sometimes there seems to be null items in
                    //this list
                    if (fragment == null) {
                        continue;
                    }
                    String fragmentTag = fragment.getTag();
                    if (WalkupJobsFragment.class.getName().equals(fragmentTag)) {
                        // The code treats menu item 0 as walk-up jobs and item 1 as job history,
                        // here and in the check calls below; reordering the drawer menu requires
                        // changing these indices.
                        navigationView.getMenu().getItem(0).setChecked(false);
                        currentVisibleFragment = fragment;
                    } else if (JobHistoryFragment.class.getName().equals(fragmentTag)) {
                        navigationView.getMenu().getItem(1).setChecked(false);
                        currentVisibleFragment = fragment;
                    }
                }
            }
            if(currentVisibleFragment != null) {
                // Remove the jobs fragment that is shown
                fragmentManager.beginTransaction().remove(currentVisibleFragment).commit();
                if(getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.app_name);
                }
            }
            // Enabled as well as made visible, so the add-server button works whenever no server
            // exists.
            addServerButton.setVisibility(View.VISIBLE);
            addServerButton.setEnabled(true);
            serverDescView.setVisibility(View.VISIBLE);
        } else {
            addServerButton.setVisibility(View.GONE);
            serverDescView.setVisibility(View.GONE);

            String anchorPageSelected = PreferenceManager.getDefaultSharedPreferences(IPrintHomeActivity.this).getString("pref_current_home_page", null);
            if(anchorPageSelected != null) {
                try {
                    // Anchor page tab for the user is set and now its time recreate fragment if it doesn't exists
                    if(fragmentManager.findFragmentByTag(anchorPageSelected) == null) {
                        Class<?> aClass = Class.forName(anchorPageSelected);
                        // The unchecked cast holds because both places that store this preference
                        // store a Fragment subclass name.
                        openFragment((Class<? extends Fragment>) aClass);
                        if(anchorPageSelected.equals(WalkupJobsFragment.class.getName())) {
                            navigationView.getMenu().getItem(0).setChecked(true);
                        } else if(anchorPageSelected.equals(JobHistoryFragment.class.getName())){
                            navigationView.getMenu().getItem(1).setChecked(true);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // Unable to found the anchor page. Just open NavigationDrawer
                    IPrintLogger.debug(LOG_TAG, "Unable to find class name "+anchorPageSelected+" to open in Home page");
                    // A stored name that no longer resolves to a class falls back to the drawer,
                    // the same as having no stored page.
                    drawer.openDrawer(GravityCompat.START);
                }
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Private helper to create file object to receive captured photo
     *
     * @return Valid jpg file
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for handling the captured photo
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Fire an intent to start the capture image activity
     */
    private void showCamera() {
        // Create intent to take a picture and return control to the calling application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create temporary File object to receive the full-sized image
        try {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                IPrintLogger.debug(LOG_TAG, "showCamera() - Error occurred while creating the File");
            }
            // When the file cannot be created, only a log line is written and no camera activity
            // starts.
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this, "com.example.android.IPrintHomeActivity", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, SELECT_CAMERA);
            }
        } catch (ActivityNotFoundException e) {
            IPrintLogger.info(LOG_TAG, "Camera activity failed to load");
        }
    }

    /**
     * Decodes the captured photo and re-encodes it as a quality-100 JPEG in the cache directory,
     * then opens the print page with a file URI for that copy.
     */
    private void handleCameraPhoto() {
        if (mCurrentPhotoPath != null) {
            Bitmap bitmapImage = BitmapFactory.decodeFile(mCurrentPhotoPath);
            Uri mImageUri = null;
            if(bitmapImage != null) {
                FileOutputStream out = null;
                try {
                    // The copy's name has minute resolution, so two captures in the same minute
                    // share a name; an existing file with that name is deleted before the new one
                    // is written.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date().getTime());
                    String imageFileName = "my_camera_image_" + timeStamp + ".jpg";
                    File file = new File(getCacheDir(), imageFileName);
                    if(file.exists() && !file.delete()) {
                        IPrintLogger.debug(LOG_TAG, "Failed to delete the camera image file - "+file.getAbsolutePath());
                    }
                    out = new FileOutputStream(file);
                    bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    mImageUri = Uri.fromFile(file);
                } catch (IOException e) {
                    IPrintLogger.debug(LOG_TAG, "Failed to convert bitmap to image file", e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If decoding returned null or writing failed, mImageUri stays null and no print page
            // opens.
            if(mImageUri != null) {
                IPrintLogger.debug(LOG_TAG, "onActivityResult Uri - " + mImageUri.toString());
                showPrintPage(mImageUri);
            }
            // Cleared after every attempt, successful or not, so a later result cannot reuse an
            // old capture path.
            mCurrentPhotoPath = null;
        }
    }

    /**
     * The chosen file's URI travels to PrintPageActivity as the intent data.
     */
    private void showPrintPage(@NonNull Uri fileUri) {
        Intent intent = new Intent(this, PrintPageActivity.class);
        intent.setData(fileUri);
        startActivity(intent);
    }

    /**
     * Builds the fragment by reflection, which needs a public no-argument constructor. It replaces
     * the content of containerViewId with the class name as tag, which resumeActivityPage's
     * lookups rely on. A failure is logged and nothing replaces the current content.
     */
    private void openFragment(Class<? extends Fragment> clazz) {
        try {
            Fragment fragment = clazz.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.containerViewId, fragment, clazz.getName()).commit();
        } catch (IllegalAccessException e) {
            IPrintLogger.debug(LOG_TAG, "openFragment() - Failed to initialize the fragment "+clazz.getName(), e);
        } catch (InstantiationException e) {
            IPrintLogger.debug(LOG_TAG, "openFragment() - Instantiation exception. Failed to initialize the fragment "+clazz.getName(), e);
        }
    }

    /**
     * Repeats the floating-menu actions for launcher shortcuts. The walk-up shortcut follows the
     * drawer rules: it needs at least one server and records walk-up jobs as the home page. Any
     * other action does nothing.
     */
    private void shortcutActionManager(String action) {
        switch (action) {
            case CAMERA_VIEW_SHORTCUT:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Requesting required permissions
                    IPrintLogger.debug(LOG_TAG, "Requesting Camera permission in app shortcut");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSION_REQUEST_CAMERA);
                } else {
                    showCamera();
                }
                break;
            case GALLERY_VIEW_SHORTCUT:
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Create intent to Open Image applications like Gallery, Google Photos
                Intent  chooser = Intent.createChooser(galleryIntent, getResources().getString(R.string.select_image));
                // Start the Intent
                startActivityForResult(chooser, SELECT_PICTURE);
                break;
            case DOCUMENT_VIEW_SHORTCUT:
                Intent intentDoc = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentDoc.addCategory(Intent.CATEGORY_OPENABLE);
                intentDoc.setType("*/*");
                Intent intentSelectDoc = Intent.createChooser(intentDoc, getResources().getString(R.string.select_document));
                startActivityForResult(intentSelectDoc, SELECT_DOC);
                break;
            case WALKUP_VIEW_SHORTCUT:
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IPrintHomeActivity.this);
                long totalServers = PrintServer.getServerCount(IPrintHomeActivity.this);

                // Without a server it shows the toast and returns, so no fragment opens and the
                // stored home page is left unchanged.
                if(totalServers <= 0) {
                    Toast.makeText(IPrintHomeActivity.this, R.string.connect_to_iprint, Toast.LENGTH_SHORT).show();
                    return;
                }
                openFragment(WalkupJobsFragment.class);
                sharedPreferences.edit().putString("pref_current_home_page", WalkupJobsFragment.class.getName()).apply();
                break;
            default:
                break;
        }
    }
}
