// Stand-in for the camera QR scanner view (no camera here): decodes the frames a run hands it with ZXing and passes the result to the handler.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ZXingScannerView extends FrameLayout {

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	private ResultHandler resultHandler;
	private boolean previewing;

	public ZXingScannerView(Context context) {
		super(context);
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public void startCamera() {
		previewing = true;
	}

	public void stopCamera() {
		previewing = false;
	}

	public void stopCameraPreview() {
		previewing = false;
	}

	public void resumeCameraPreview(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
		previewing = true;
	}

	/**
	 * A camera frame: decoded while the preview runs. A frame with a code pauses the preview until
	 * resumeCameraPreview, like the real scanner; a frame without one is skipped.
	 */
	public void onPreviewFrame(Bitmap frame) {
		if (!previewing || resultHandler == null) {
			return;
		}
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		Result result;
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
		} catch (NotFoundException e) {
			return;
		}
		previewing = false;
		resultHandler.handleResult(result);
	}
}
