/*
 * Drives the barcode scanner module end to end under Robolectric. A host call makes the main
 * activity start BarcodeScanner for a result. openScanner builds that activity from the sent
 * intent, frame feeds it a fake preview picture, and returnToApp hands its result back so the
 * module answers the waiting call id. openScanner sets started and scanner, which every later
 * helper reads, so it must run after the send and before frame, camera() or returnToApp.
 */
package com.jalsavik.iwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallelix.xcahost.module.barcodescanner.BarcodeScanner;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class BarcodeScannerTest extends AppHarness {

	/**
	 * The host's start request; returnToApp passes its intent back unchanged as the request being
	 * answered.
	 */
	private IntentForResult started;
	private BarcodeScanner scanner;

	@Before
	public void setUp() {
		start(null);
		// Every test starts with a camera present; only the supportScanner test turns it off.
		camera(true);
	}

	private void camera(boolean present) {
		shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, present);
	}

	/** Starts the scanner from the intent the app sent and lets its preview surface come up. */
	private void openScanner() {
		// Takes the oldest pending start-for-result off the shadow's queue, which is null when
		// nothing was started; the request code proves the scanner module sent it.
		started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(XCBarcodeScannerHandler.REQUEST_CODE, started.requestCode);
		scanner = Robolectric.buildActivity(BarcodeScanner.class, started.intent).setup().get();
		// Robolectric creates no real surface, so surfaceCreated is called by hand. The scanner
		// acts on it: in the failed-camera test it is already finishing right after this step.
		SurfaceView preview = (SurfaceView) ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
	}

	private Camera camera() {
		// Reads the private mCamera field by reflection, so renaming that field breaks these
		// tests.
		return ReflectionHelpers.getField(scanner, "mCamera");
	}

	/** A preview frame (NV21: its luminance first) showing a QR code of text. */
	private void frame(String text) throws Exception {
		Camera.Size size = camera().getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 is width*height luminance bytes followed by half as many chroma bytes, so 640x480
		// gives 307200 + 153600 = 460800. The chroma is left at zero, and each luminance byte is 0
		// for a dark module or 255 for a light one, with the code scaled to the whole preview.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera()).invokePreviewCallback(nv21);
	}

	private void returnToApp() {
		// Replays the scanner's result code and intent into the host activity as if the scanner
		// had returned; without this step the module never answers.
		shadowOf(host.activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void supportScannerTellsWhetherThereIsACamera() throws Exception {
		assertEquals("{\"value\":true}", call("BARCODESCANNER", "supportScanner", "{}"));
		camera(false);
		assertEquals("{\"value\":false}", call("BARCODESCANNER", "supportScanner", "{}"));
		// Without a camera, showScanner answers an error and starts no activity.
		assertEquals("{\"error\":\"no camera\"}", call("BARCODESCANNER", "showScanner", "{}"));
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
	}

	@Test
	public void aDecodedCodeClosesTheScannerAndReachesThePage() throws Exception {
		int id = send("BARCODESCANNER", "showScanner", "{}");
		openScanner();
		frame("hello-123");
		// With default options, the first decoded frame finishes the scanner.
		assertTrue(scanner.isFinishing());
		returnToApp();
		assertEquals("{\"value\":\"hello-123\"}", host.reply(id, 1000));
	}

	@Test
	public void withoutAutoCloseTheCodeShowsAndOkReturnsItAfterARescan() throws Exception {
		int id = send("BARCODESCANNER", "showScanner", "{\"autoClose\":false,\"text\":{\"ok\":\"Take\",\"scan\":\"Again\",\"cancel\":\"Stop\"}}");
		openScanner();
		Button scan = (Button) scanner.findViewById(R.id.barcode_btn_scan);
		assertEquals("Again", scan.getText().toString());
		assertEquals("Stop", ((Button) scanner.findViewById(R.id.barcode_btn_cancel)).getText().toString());
		frame("first");
		EditText result = (EditText) scanner.findViewById(R.id.barcode_result);
		assertEquals("first", result.getText().toString());
		assertFalse(scanner.isFinishing());
		// With autoClose false, the text is shown, the scanner stays open and the preview stops
		// until scan is clicked.
		assertFalse(shadowOf(camera()).isPreviewing());
		scan.performClick();
		assertTrue(shadowOf(camera()).isPreviewing());
		frame("second");
		Button ok = (Button) scanner.findViewById(R.id.barcode_btn_ok);
		assertEquals("Take", ok.getText().toString());
		ok.performClick();
		returnToApp();
		assertEquals("{\"value\":\"second\"}", host.reply(id, 1000));
	}

	@Test
	public void cancelAndBackAbortForEveryWaitingCall() throws Exception {
		int first = send("BARCODESCANNER", "showScanner", "{\"autoClose\":false}");
		// A call made while another waits starts no second scanner, and one cancel answers both
		// calls.
		int second = send("BARCODESCANNER", "showScanner", "{}");
		openScanner();
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
		scanner.findViewById(R.id.barcode_btn_cancel).performClick();
		returnToApp();
		assertEquals("{\"error\":\"aborted\"}", host.reply(first, 1000));
		assertEquals("{\"error\":\"aborted\"}", host.reply(second, 1000));

		int third = send("BARCODESCANNER", "showScanner", "{}");
		openScanner();
		scanner.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		returnToApp();
		assertEquals("{\"error\":\"aborted\"}", host.reply(third, 1000));
	}

	/** A camera that another app holds: Camera.open() fails as it does on a device. */
	@Implements(Camera.class)
	public static class ShadowHeldCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowHeldCamera.class)
	public void aCameraThatWontOpenEndsTheScanAsAborted() throws Exception {
		int id = send("BARCODESCANNER", "showScanner", "{}");
		openScanner();
		assertTrue(scanner.isFinishing());
		returnToApp();
		assertEquals("{\"error\":\"aborted\"}", host.reply(id, 1000));
	}
}
