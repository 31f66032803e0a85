/*
 * Runs the app's QR scanner from start to finish under Robolectric, with no real camera. setUp
 * registers one back-facing camera, marks the camera feature present and grants the camera
 * permission. The two nested shadows make session callbacks run on the caller's looper and make
 * every ImageReader frame carry a QR code. Each test opens a screen and triggers its scanner, then
 * show feeds frames to the scanner fragment's image callback until the expected reaction appears.
 * scanFrom then hands the scanner's result back to the screen that opened it. show and
 * CameraFrames share the static scene field, so the code set last is the one every reader sees.
 */
package com.novell.iprint.android.ui.page.scanner;

import static com.novell.iprint.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper.PrintServerColumns;
import com.novell.iprint.android.db.PrintServersProvider;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.ui.page.print.PrintPageActivity;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;
import com.novell.iprint.android.ui.page.serverconfig.AddServerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import printserver.PrintServerStandIn;

/** The QR scanner with a camera made of Robolectric's camera shadows and frames holding a zxing QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScannerTest.CameraFrames.class, ScannerTest.Camera.class})
public class ScannerTest {

    // Side of the square frame in pixels. qr encodes at this size, and CameraFrames reports it as
    // width, height and row stride. All three must agree, or the Y plane is read with the wrong
    // layout: 240 × 240 gives the 57600 bytes that qr fills.
    private static final int SIZE = 240;
    private final Application context = RuntimeEnvironment.getApplication();
    // Started fresh in every setUp and stopped in tearDown.
    private PrintServerStandIn server;
    // The record that addServer stores; its id lets the first test rewrite the stored address.
    private PrintServer configured;

    @Before
    public void setUp() throws Exception {
        // The in-memory credentials are cleared first, so an account from an earlier test in the
        // same process cannot carry over.
        IPrintAccount.resetInMemoryCredentials();
        AppTestSupport.pastFirstRun();
        server = AppTestSupport.startServer();
        configured = AppTestSupport.addServer(server);
        // The back camera offers 1024×768 in YUV_420_888, and 1024×768 once more without a format;
        // openScanner reports a preview surface of the same size.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1024, 768)).addOutputSize(new Size(1024, 768)).build());
        // Registered under id "0", so the camera manager lists exactly this one camera.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Every test starts with the camera permission granted; the denial test revokes it before
        // it opens its scanner.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pickerQrButtonReturnsThePrinterOfAConfiguredServer() {
        // A printer code names its server without a port (a server on 443); the stand-in's port is not.
        ContentValues address = new ContentValues();
        // With the port dropped, the stored host is exactly the host that the scanned code names,
        // so the code resolves to this configured server.
        address.put(PrintServerColumns.SERVER, "localhost");
        // The row is addressed by its id through the URI, with no selection, so only this server's
        // address changes.
        context.getContentResolver().update(ContentUris.withAppendedId(PrintServersProvider.PRINT_SERVERS_URI,
                configured.getServerId()), address, null, null);
        PrintersActivity picker = openPicker();

        scanFrom(picker, "ipp://localhost/ipp/Lobby");
        // The picker does not finish inside the scan call, so the test polls instead of asserting
        // at once.
        waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked printer comes back as a parcelable under "selected_printer_item", named after
        // the last path segment of the code.
        PrinterItem printer = shadowOf(picker).getResultIntent().getParcelableExtra("selected_printer_item");
        assertEquals("Lobby", printer.getName());
    }

    // Here the stored address is left as added, with its port, so the code's bare host matches no
    // configured server. The picker then starts AddServerActivity for a result instead of
    // finishing.
    @Test
    public void codeForUnknownServerOffersAddServerWithItsHost() {
        PrintersActivity picker = openPicker();

        scanFrom(picker, "ipp://localhost/ipp/Lobby");
        // peek leaves the entry in place, so the get on the next line still finds the same intent
        // and consumes it.
        waitUntil(() -> shadowOf(picker).peekNextStartedActivityForResult() != null);
        Intent add = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(AddServerActivity.class.getName(), add.getComponent().getClassName());
        // Building the add screen from that very intent checks that the host gets through the
        // intent into the server field.
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class, add).setup().get();
        assertEquals("localhost", ((EditText) activity.findViewById(R.id.server_edit_text)).getText().toString());
    }

    @Test
    public void addServerQrIconFillsTheServerField() {
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.server_edit_text);
        // An ACTION_UP at x = width − 5, y = 5 lands on the field's trailing edge, where the scan
        // icon is tapped. That tap, not a click on the field, starts the scanner that scanFrom
        // then picks up.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 5, 5, 0));

        scanFrom(activity, "ipps://print.example.com/ipp/Front Desk");
        // Only the host of the ipps code reaches the field; the path, with its space, is dropped.
        assertEquals("print.example.com", field.getText().toString());
    }

    @Test
    public void invalidCodeShowsTheErrorAndScanningGoesOn() {
        ScannerActivity scanner = openScanner(new Intent(context, ScannerActivity.class));
        String error = context.getString(R.string.invalid_printer_qrcode);
        // The condition requires the error dialog to still be showing, so the next line can press
        // its positive button.
        show(scanner, "https://www.example.com/", () -> shownDialog(error) != null);
        shownDialog(error).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The same scanner keeps taking frames after the dialog is dismissed. The next valid code
        // ends it with RESULT_OK and the raw code under "scanner.result".
        show(scanner, "ipp://localhost/ipp/Lobby", () -> shadowOf(scanner).getResultCode() == Activity.RESULT_OK);
        assertEquals("ipp://localhost/ipp/Lobby", shadowOf(scanner).getResultIntent().getStringExtra("scanner.result"));
    }

    /** A '%' in the name that starts no escape: the code is refused as invalid instead of ending the scanner. */
    @Test
    public void codeWithABarePercentInThePrinterNameShowsTheError() {
        ScannerActivity scanner = openScanner(new Intent(context, ScannerActivity.class));
        String error = context.getString(R.string.invalid_printer_qrcode);
        show(scanner, "ipp://localhost/ipp/50%off", () -> shownDialog(error) != null);
        // RESULT_CANCELED is the activity's result until setResult is called, so this checks that
        // no result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void deniedCameraPermissionEndsTheScreenWithItsMessage() {
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = openScanner(new Intent(context, ScannerActivity.class));
        // The scanner asked for the permission while it opened. The recorded request gives the
        // request code and permissions for the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        // Robolectric does not answer permission requests by itself, so the callback is invoked
        // directly with a denial.
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(context.getString(R.string.camera_access_denied), ShadowToast.getTextOfLatestToast());
    }

    /** The showing dialog with this message; a dialog of another screen may be the latest one. */
    private static AlertDialog shownDialog(String message) {
        // getShownDialogs keeps every dialog shown so far, dismissed ones too. So only a dialog
        // that is still showing and has this exact message counts. null means none yet, which
        // callers use as their "keep polling" answer.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            // contentEquals compares the CharSequence held by the message view directly, including
            // styled text, without converting it to a String.
            if (dialog instanceof AlertDialog && text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** PrintersActivity as the print page opens it to pick a printer. */
    private PrintersActivity openPicker() {
        ActivityController<PrintersActivity> controller = Robolectric.buildActivity(PrintersActivity.class);
        // The calling activity is set on the shadow before setup, so it is already in place when
        // the activity lifecycle runs.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(context, PrintPageActivity.class));
        PrintersActivity picker = controller.setup().get();
        ((Button) picker.findViewById(R.id.qrcodeScannerButton)).performClick();
        return picker;
    }

    /** Runs the scanner the activity started on a code and hands its result back. */
    private void scanFrom(Activity activity, String code) {
        // This takes and consumes the next intent the activity started for a result, so it must
        // follow the action that launched the scanner.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScannerActivity scanner = openScanner(started);
        show(scanner, code, () -> shadowOf(scanner).getResultCode() == Activity.RESULT_OK);
        // Main-thread work posted for up to 500 ms is run, after which the scanner must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(scanner.isFinishing());
        // The original intent is passed back with the result, so Robolectric can match it to the
        // request code and call the opener's onActivityResult.
        shadowOf(activity).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The scanner with its preview surface up, which sets up and opens the camera. */
    private static ScannerActivity openScanner(Intent intent) {
        // setup runs create, start and resume before the preview surface exists.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        TextureView preview = scanner.findViewById(R.id.textureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The availability callback is invoked directly with 1024×768, the same size the camera
        // offers; this is what sets up and opens the camera.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1024, 768);
        return scanner;
    }

    /** Points the camera at a QR code: frames reach the fragment's image callback until the condition holds. */
    private static void show(ScannerActivity scanner, String code, BooleanSupplier until) {
        // Set before any frame is read. getBuffer reads the field on every frame, so the new code
        // reaches the next frame.
        CameraFrames.scene = qr(code);
        // Because ImageReader is shadowed by CameraFrames, any reader returns the current scene;
        // this one exists only to be passed to the callback.
        ImageReader reader = ImageReader.newInstance(SIZE, SIZE, ImageFormat.YUV_420_888, 2);
        ScannerCamera2Fragment fragment = (ScannerCamera2Fragment) scanner.getSupportFragmentManager()
                .findFragmentByTag("scanner.fragment.tag");
        // Each poll delivers one frame and then checks the condition, so frames keep arriving
        // while decoding or the dialog is still pending.
        waitUntil(() -> {
            fragment.onImageAvailable(reader);
            return until.getAsBoolean();
        });
    }

    // Encodes the text as a SIZE×SIZE matrix and flattens it row by row into a luminance array.
    // Index i maps to x = i % SIZE and y = i / SIZE, so i = 241 is pixel (1, 1). Set modules
    // become 0 (black) and the rest become 255, stored as the byte -1.
    private static byte[] qr(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            byte[] luminance = new byte[SIZE * SIZE];
            for (int i = 0; i < luminance.length; i++) {
                luminance[i] = matrix.get(i % SIZE, i / SIZE) ? 0 : (byte) 255;
            }
            return luminance;
        } catch (Exception e) {
            // A failure to encode fails the test, keeping the cause.
            throw new AssertionError(e);
        }
    }

    /** As on Android, a session created without a handler calls back on the calling thread's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Camera extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // On the test thread, Looper.myLooper() is the main looper, so the session callbacks
            // run whenever the test idles that looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Image readers hand out the frame the camera sees: a YUV image whose Y plane is the scene. */
    @Implements(ImageReader.class)
    public static class CameraFrames extends ShadowImageReader {
        /**
         * Shared by all readers and replaced by show. It must be set before the first frame is
         * read, because getBuffer wraps it directly.
         */
        static byte[] scene;

        @Implementation
        protected Image acquireLatestImage() {
            // Each call returns a new image; close has nothing to release.
            return new Image() {
                @Override public int getFormat() { return ImageFormat.YUV_420_888; }
                @Override public int getWidth() { return SIZE; }
                @Override public int getHeight() { return SIZE; }
                // Timestamps follow the elapsed-realtime clock, so later frames carry later times.
                @Override public long getTimestamp() { return SystemClock.elapsedRealtimeNanos(); }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public void close() { }
                @Override public Plane[] getPlanes() {
                    // Only the Y plane exists, with pixel stride 1 and row stride SIZE. Byte
                    // y*SIZE + x is therefore pixel (x, y), the layout qr writes.
                    return new Plane[] {new Plane() {
                        @Override public int getRowStride() { return SIZE; }
                        @Override public int getPixelStride() { return 1; }
                        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(scene); }
                    }};
                }
            };
        }
    }
}
