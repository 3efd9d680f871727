/*
 * Shows the back camera's preview and decodes one preview frame at a time with ZXing until a QR
 * code is read. The camera is opened in onResume and released in onPause, and the surface arrives
 * through SurfaceHolder callbacks. startPreview runs from whichever of the two comes last. Each
 * frame arms the next one-shot callback only when no code was found, so decoding stops at the
 * first result. handleResult then either posts the invitation and finishes or shows the text, and
 * the restart button re-arms decoding.
 */
package com.dratavia.album.zbar;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 扫描邀请二维码. A decoded invitation posts EVENTBUS_SCAN_QR_CODE with "vcode" and "relation" and
 * closes the screen; any other text is shown with a button to scan again.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera mCamera;
    private SurfaceHolder mHolder;
    private TextView capture_scan_result;
    private Button capture_restart_scan;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_capture;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        ((TextView) findViewById(R.id.title_tv)).setText("扫一扫");
        findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
        capture_scan_result = queryViewById(R.id.capture_scan_result);
        capture_restart_scan = queryViewById(R.id.capture_restart_scan, true);
        SurfaceView preview = queryViewById(R.id.capture_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void doInitData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            mCamera = Camera.open();
            // Turns the preview upright for portrait display; frames passed to onPreviewFrame keep
            // the sensor's orientation.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the device lists it; otherwise the default mode
            // stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Opening fails when there is no camera or it is in use; the screen then shows a toast
            // and no preview.
            showToast("无法打开相机");
            return;
        }
        // The surface may already exist when the screen resumes; otherwise surfaceCreated starts
        // the preview later.
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Clears the pending one-shot callback before stopping, so no frame reaches
            // onPreviewFrame after release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder keeps onResume from starting a preview on a destroyed surface.
        mHolder = null;
    }

    private void startPreview() {
        // Needs both the camera and the holder; each caller supplies one, and the other is checked
        // here or by the caller.
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            // Only the next frame is delivered, so decoding runs at the pace that onPreviewFrame
            // re-arms it.
            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reads the preview size from the camera for each frame, since the data array is laid out
        // for that size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decodeFrame(data, size.width, size.height);
        if (text == null) {
            // No code in this frame, so ask for the next one.
            camera.setOneShotPreviewCallback(this);
        } else {
            handleResult(text);
        }
    }

    /**
     * Decodes a QR code from the luminance plane of a preview frame (NV21); null when none is found.
     */
    public static String decodeFrame(byte[] data, int width, int height) {
        // The first width×height bytes of an NV21 frame are the luminance plane, which is all the
        // reader uses. The crop covers the whole frame and no mirroring is applied.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            // The reader signals a frame without a readable code by throwing, so any failure
            // counts as nothing found.
            return null;
        }
    }

    /**
     * The invitation text is the app.html link of ShareTools.getQRCodeShareUrl, carrying "code" and
     * "relationship" in its query.
     */
    private void handleResult(String text) {
        Uri uri = Uri.parse(text);
        // Opaque URIs throw on query lookups, so only hierarchical ones are searched. Plain text
        // parses as a relative URI without a query and also gives no code.
        String code = uri.isHierarchical() ? uri.getQueryParameter("code") : null;
        if (StringHelper.isEmpty(code)) {
            // Unrecognised content shows the raw text; decoding stays stopped until the restart
            // button re-arms it.
            capture_scan_result.setText("无法识别的二维码:\n" + text);
            capture_scan_result.setVisibility(View.VISIBLE);
            capture_restart_scan.setVisibility(View.VISIBLE);
            return;
        }
        String relation = uri.getQueryParameter("relationship");
        Bundle bundle = new Bundle();
        bundle.putString("vcode", code);
        // A missing relationship is sent as an empty string, not null.
        bundle.putString("relation", relation == null ? "" : relation);
        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_SCAN_QR_CODE, bundle));
        // Finishing ends decoding for good; onPause then releases the camera.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.capture_restart_scan:
                capture_scan_result.setVisibility(View.GONE);
                capture_restart_scan.setVisibility(View.GONE);
                if (mCamera != null) {
                    // Re-arms one frame. With the camera closed, the button only hides the result.
                    mCamera.setOneShotPreviewCallback(this);
                }
                break;
        }
    }
}
