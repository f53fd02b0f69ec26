/*
 * Full-screen camera activity that decodes barcodes from preview frames with ZBar and returns the
 * text as its result under PARAM_RESULT. The AUTOCLOSE and TEXT extras configure it. With
 * autoClose, the first decode finishes the activity, and the result field, OK and Scan buttons are
 * removed. Otherwise the user can edit the text, rescan and confirm. The camera opens in onCreate,
 * is released in onPause and reopened in onResume, and the shared previewing flag gates both the
 * frame scanning and the one-second autofocus loop. Cancel, back and a failed camera open all
 * finish with RESULT_CANCELED.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner extends Activity {

    static {
        // Runs once at class initialization, so the native library is loaded before onCreate
        // builds an ImageScanner.
        System.loadLibrary("iconv");
    }

    private Camera mCamera;
    ImageScanner scanner;

    private boolean autoClose = true;
    /**
     * Button labels read from the TEXT extra, with optional keys cancel, ok and scan.
     */
    private JSONObject text = null;

    private CameraPreview mPreview;
    private EditText resultText;
    private Button cancelBtn;

    private Handler autoFocusHandler;

    /**
     * True while frames are being scanned; it guards the autofocus loop and the Scan button.
     */
    private boolean previewing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BarcodeScanner", "onCreate");
        setContentView(R.layout.activity_barcode_scanner);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Bundle.getBoolean gives false for a missing key, so extras without AUTOCLOSE turn
            // auto-close off.
            autoClose = b.getBoolean(XCBarcodeScannerHandler.PARAM_AUTOCLOSE);
            String text = b.getString(XCBarcodeScannerHandler.PARAM_TEXT);
            if (text != null) {
                try {
                    // On invalid JSON, text stays null and the layout's own labels are kept.
                    this.text = new JSONObject(text);
                } catch (JSONException e) {
                }
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        int xydpi = (int) ((displayMetrics.xdpi + displayMetrics.ydpi) / 2f);
        int dpi = xydpi;
        // The larger of the averaged physical dpi and densityDpi is used, which gives the smaller
        // diagonal. Example: 1080x1920 with xdpi 400, ydpi 402 and densityDpi 480 gives dpi 480,
        // and sqrt(1080²+1920²)/480 ≈ 4.59 inches, so portrait is chosen.
        if (dpi < displayMetrics.densityDpi) {
            dpi = displayMetrics.densityDpi;
        }
        double diagInch = Math.sqrt(w * w + h * h) / dpi;
        Log.d("XCAHost", "screen: " + w + "*" + h + " (" + displayMetrics.densityDpi + "|" + xydpi + " - " + diagInch + ")");

        RelativeLayout container = findViewById(R.id.barcode_container);
        RelativeLayout inner = findViewById(R.id.barcode_inner_view);
        LinearLayout menu = findViewById(R.id.barcode_menu);
        FrameLayout preview = this.findViewById(R.id.cameraPreview);

        // Screens over 6 inches get landscape. The sensor variants are used only above API 8.
        // Example: 2560x1600 gives p8 200 and p3 853, so the content sits in the middle third, 200
        // px from the top and bottom.
        if ( diagInch> 6 ) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            w = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            h = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int p8 = h / 8;
            int p3 = w / 3;
            container.setPadding(p3, p8, p3, p8);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Created on the UI thread and used only to delay the next autofocus request.
        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();
        scanner = new ImageScanner();
        // Symbol 0 applies the setting to all symbologies; the densities make the scanner sample
        // every third line in both directions.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        scanner.setConfig(0, Config.ENABLE, 1);

        if (this.autoClose) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Converts 50dp to pixels (for example 150 px at density 3.0), leaving room under the
            // preview for the button row.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
            layoutParams.setMargins(0, 0, 0, px);
            preview.setLayoutParams(layoutParams);
        }

        this.resultText = this.findViewById(R.id.barcode_result);
        if (this.autoClose) {
            inner.removeView(this.resultText);
        }
        this.cancelBtn = this.findViewById(R.id.barcode_btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
        if (this.autoClose) {
            // Only the cancel button remains in the row once OK and Scan are removed below.
            menu.setWeightSum(1f);
        }
        Button okBtn = this.findViewById(R.id.barcode_btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Returns the field's current text, which the user may have edited or cleared.
                returnIntent.putExtra(XCBarcodeScannerHandler.PARAM_RESULT, resultText.getText().toString());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        if (this.autoClose) {
            menu.removeView(okBtn);
        }
        Button scanBtn = this.findViewById(R.id.barcode_btn_scan);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only after a decode has stopped the preview. It clears the old text and
                // restarts the callback, preview and autofocus loop.
                if (!previewing) {
                    resultText.setText("");
                    mCamera.setPreviewCallback(previewCb);
                    mCamera.startPreview();
                    previewing = true;
                    mCamera.autoFocus(autoFocusCB);
                }
            }
        });
        if (this.autoClose) {
            menu.removeView(scanBtn);
        }

        if (this.text != null) {
            try {
                // Each label is read on its own, so a missing key leaves only that button
                // unchanged.
                String btnText = this.text.getString("cancel");
                this.cancelBtn.setText(btnText);
            } catch (JSONException e) {
            }
            try {
                String btnText = this.text.getString("ok");
                okBtn.setText(btnText);
            } catch (JSONException e) {
            }
            try {
                String btnText = this.text.getString("scan");
                scanBtn.setText(btnText);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BarcodeScanner", "onResume");
        // The camera opened in onCreate is reused on the first resume. After a pause it was
        // released, so it is reopened here.
        restartCamera();
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BarcodeScanner", "onPause");
        FrameLayout preview = findViewById(R.id.cameraPreview);
        // The preview view is removed before the camera is released, and a new one is added on the
        // next resume.
        preview.removeView(mPreview);
        releaseCamera();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                break;

            default:
                break;
        }
        // Returning true consumes every key-up event, not only Back.
        return true;
    }

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // The loop stops by itself once previewing is false, after a decode or after release.
            if (previewing) {
                mCamera.autoFocus(autoFocusCB);
            }
        }
    };

    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Failure to open returns null to the caller, which treats it as a missing camera.
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing the flag first stops a pending doAutoFocus from calling autofocus on a
            // released camera, and clearing the callback stops further frames.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private void restartCamera() {
        // Only a released camera is reopened; if it is still open, nothing is done.
        if (mCamera == null) {
            mCamera = getCameraInstance();
            if (mCamera == null) {
                // The camera is held by another app or not permitted: the scan ends as aborted.
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                return;
            }
            mPreview.setCamera(mCamera);
            mCamera.setPreviewCallback(previewCb);
            mCamera.startPreview();
            previewing = true;
            mCamera.autoFocus(autoFocusCB);
        }
    }

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        @SuppressLint("NewApi")
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is 8-bit grey. ZBar reads the first width×height bytes of the frame, which is
            // the luminance plane, for example 307200 bytes at 640x480.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // Gives the number of symbols found; zero means the next frame is tried.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                // Scanning stops before the results are read, so later frames cannot overwrite the
                // decoded text.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Only the first decoded symbol is used.
                for (Symbol sym : syms) {
                    Log.w("XCHost", "scaned:" + sym.getData());
                    resultText.setText(sym.getData());
                    break;
                }

                // Without autoClose the text waits in the field for the user to press OK or Scan.
                if (autoClose) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(XCBarcodeScannerHandler.PARAM_RESULT, resultText.getText().toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // The next focus request is scheduled one second later, whether or not focusing
            // succeeded.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
}
