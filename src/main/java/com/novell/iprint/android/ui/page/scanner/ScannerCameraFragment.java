/*
 * Shows a live camera preview in a SurfaceView, decodes each preview frame for a QR code and hands
 * the first non-empty text to the host activity. onResume opens the camera and onPause releases
 * it, while the surface callbacks attach the preview and rerun initializeCameraPreview when the
 * surface changes. The previewing flag is shared by the frame callback, the autofocus loop and
 * releaseCamera, and once it is false the one-second autofocus re-arm stops. After a result is
 * delivered, the preview stays stopped until showCameraPreview is called.
 */
package com.novell.iprint.android.ui.page.scanner;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.Result;
import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;

import java.io.IOException;
import java.util.List;

public class ScannerCameraFragment extends ScannerFragment implements SurfaceHolder.Callback {

    /**
     * Null while no camera is open; set in setUpCamera and cleared in releaseCamera.
     */
    private Camera mCamera;

    private static final String LOG_TAG = ScannerCameraFragment.class.getName();

    /**
     * Read by the delayed autofocus re-arm, which calls autoFocus again only while this is true.
     */
    private boolean previewing = true;

    private SurfaceHolder surfaceHolder;

    /**
     * Created with no looper argument, so the delayed re-arm runs on the thread that ran
     * onViewCreated.
     */
    private Handler autoFocusHandler;

    /**
     * Set in onAttach and cleared in onDetach; receives the decoded text.
     */
    private OnScannerResultListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanner_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SurfaceView surfaceView = view.findViewById(R.id.surfaceView);

        autoFocusHandler = new Handler();

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that does not implement the listener fails at attach time rather than when the
        // first code is read.
        if (context instanceof OnScannerResultListener) {
            mListener = (OnScannerResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnScannerResultListener");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Opening here and releasing in onPause means the camera is held only while the fragment
        // is resumed.
        setUpCamera();
    }

    @Override
    public void onPause() {
        releaseCamera();

        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // mCamera is null when opening failed in setUpCamera, and then no preview is attached
            // here.
            if (mCamera != null) {

                mCamera.setPreviewDisplay(holder);

                Camera.Parameters parameters = mCamera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();

                // A null list of focus modes counts as no autofocus support.
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    mCamera.autoFocus(autoFocusCB);
                }
            }
        } catch (IOException e) {
            IPrintLogger.error(LOG_TAG, "surfaceCreated - Error setting camera preview: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview on the changed surface with the current screen orientation.
        initializeCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Opens the back camera, falling back to the front camera, and starts the
     * preview. Finishes the activity if no camera can be opened.
     */
    private void setUpCamera() {
        IPrintLogger.debug(LOG_TAG, "Initializing camera");

        // If the back camera returns null, the front camera is tried; an exception from either is
        // logged and leaves mCamera null.
        try {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

            if (mCamera == null) {
                IPrintLogger.debug(LOG_TAG, "Trying front facing camera");
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        } catch (Exception e) {
            IPrintLogger.error(LOG_TAG, "setUpCamera - Failed to get Camera instance", e);
        }

        // With no camera the host activity is closed.
        if (mCamera == null) {
            IPrintLogger.debug(LOG_TAG, "Not able to open camera");

            getActivity().finish();
        }

        initializeCameraPreview();
    }

    /**
     * Release the Camera used by this application.
     */
    private void releaseCamera() {
        IPrintLogger.debug(LOG_TAG, "Releasing camera");

        if (mCamera != null) {
            // Clearing the flag and nulling mCamera both stop a pending autofocus re-arm from
            // calling the released camera.
            previewing = false;
            // No further frames reach the decoder once this is removed.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private void initializeCameraPreview() {
        // Until the surface exists there is nothing to draw on; surfaceChanged calls this again
        // once it does.
        if (surfaceHolder.getSurface() == null){
            return;
        }

        try {
            // The steps below start from a stopped preview; if none was running, the exception is
            // only logged.
            mCamera.stopPreview();
        } catch (Exception e){
            IPrintLogger.debug(LOG_TAG, "ignore: tried to stop a non-existent preview", e);
        }

        try {
            // Portrait rotates the preview 90 degrees to match the screen, landscape uses 0.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                mCamera.setDisplayOrientation(90);
            } else {
                mCamera.setDisplayOrientation(0);
            }

            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            // The preview runs again, so the autofocus loop starts again: stopPreview above
            // dropped any focus under way, and a re-arm still waiting is removed so that one
            // loop runs.
            previewing = true;
            autoFocusHandler.removeCallbacksAndMessages(null);
            List<String> focusModes = mCamera.getParameters().getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mCamera.autoFocus(autoFocusCB);
            }
        } catch (Exception e){
            IPrintLogger.error(LOG_TAG, "Error starting camera preview: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public void showCameraPreview() {
        // Restarts the preview, the frame callback and the autofocus loop after a scan stopped
        // them.
        initializeCameraPreview();
    }

    /**
     * Trigger auto focus
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {

        // Focus success is ignored: the next autoFocus is always scheduled one second later, so
        // focusing repeats until previewing is false or the camera is gone.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (previewing && mCamera != null) {
                        mCamera.autoFocus(autoFocusCB);
                    }
                }
            }, 1000);
        }
    };

    /**
     * Camera will give a byte array of preview.
     */
    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            Result result;
            String resultText;
            Camera.Size previewSize;

            // The raw frame bytes are decoded with the camera's current preview width and height.
            previewSize = camera.getParameters().getPreviewSize();

            if (previewSize != null) {
                result = ScannerUtil.getResultTextFromCameraBytes(bytes, previewSize.width,
                        previewSize.height);

                // Formats other than the one set in ScannerFragment are ignored, and scanning goes
                // on with the next frame.
                if (result != null && result.getBarcodeFormat() == codeFormatToScan) {
                    resultText = result.getText();

                    if (!TextUtils.isEmpty(resultText)) {
                         /* During scanning the camera live perview stops after first successful
                            QR code read by scanner.
                         */
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        // This also stops the autofocus loop. showCameraPreview restarts the
                        // preview and the loop.
                        previewing = false;
                        // The listener's boolean return value is not used here.
                        mListener.scannerResult(resultText);
                    }
                }
            }
        }
    };
}
