/*
 * Scans a QR code from the camera preview and passes its text to the add-device screen. onCreate
 * creates a SurfaceView whose holder callbacks drive the camera. surfaceCreated opens the camera
 * and starts the preview with this activity as frame callback, and surfaceDestroyed detaches the
 * callback and releases the camera. onPreviewFrame tries zxing on each frame. The first success
 * unhooks the callback, calls AddDeviceActivity._this.UpdateQRCode if that screen is still set,
 * and finishes.
 */
package tw.com.synerix.uguard;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torsavio.cloud.Tools;

/**
 * QR code scanner (started by AddDeviceActivity once CAMERA is granted): shows the camera preview,
 * decodes each preview frame (NV21) with zxing, hands the first text found to
 * AddDeviceActivity._this.UpdateQRCode and finishes.
 */
public class qr_codeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera _Camera = null;
	private final QRCodeReader _Reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			SurfaceView preview = new SurfaceView(this);
			setContentView(preview);
			preview.getHolder().addCallback(this);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() with no argument opens the first back-facing camera. This runs here
			// and not in onCreate because the preview display needs the holder's surface to exist.
			_Camera = Camera.open();
			_Camera.setPreviewDisplay(holder);
			_Camera.setPreviewCallback(this);
			_Camera.startPreview();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (_Camera != null) {
			// The callback is removed before stopPreview and release, so no frame reaches
			// onPreviewFrame after the camera is released.
			_Camera.setPreviewCallback(null);
			_Camera.stopPreview();
			_Camera.release();
			_Camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Only luminance is read. In NV21 the first width×height bytes are the Y plane, which
			// is all the QR reader needs. The crop covers the whole frame, with no horizontal
			// flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			Result result = _Reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Tools.Log_2.Print(2, "QR code : " + result.getText());
			// Unhooked at once, because finish() is asynchronous and later frames could otherwise
			// report the code again.
			camera.setPreviewCallback(null);
			if (AddDeviceActivity._this != null) {
				AddDeviceActivity._this.UpdateQRCode(result.getText());
			}
			finish();
		} catch (Exception e) {
			// No code in this frame (zxing's NotFoundException and the like): wait for the next one.
		}
	}
}
