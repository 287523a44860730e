// Stand-in for the device's camera: a Robolectric shadow of android.hardware.Camera, named in
// robolectric.properties, on top of Robolectric's own ShadowCamera. It has a back camera (id 0,
// orientation 90) and a front one (id 1, orientation 270), focus modes auto and
// continuous-picture, flash modes off and torch, zoom up to 30 and one focus and one metering
// area; autoFocus succeeds through the main looper, and takePicture hands the JPEG callback a
// real JPEG, of the current picture size, of a scene that it draws.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	protected static int getNumberOfCameras() {
		return 2;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = cameraId == 0 ? 90 : 270;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("max-zoom") == null) {
			parameters.set("focus-mode-values", "auto,continuous-picture");
			parameters.set("flash-mode-values", "off,torch");
			parameters.set("flash-mode", "off");
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", "30");
			parameters.set("zoom", "0");
			parameters.set("max-num-focus-areas", "1");
			parameters.set("max-num-metering-areas", "1");
		}
		return parameters;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		new Handler(Looper.getMainLooper()).post(() -> {
			// a cancelAutoFocus in between drops the answer
			if (hasRequestedAutoFocus()) {
				invokeAutoFocusCallback(true, camera);
			}
		});
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scene);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, size.width, 0, 0xff101010, 0xfff0f0f0, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, size.width, size.height, paint);
		paint.setShader(null);
		paint.setColor(0xffc03030);
		canvas.drawCircle(size.width / 4f, size.height / 2f, size.height / 6f, paint);
		paint.setColor(0xff3060c0);
		canvas.drawRect(size.width / 2f, size.height / 4f, size.width * 0.7f, size.height * 0.6f, paint);
		paint.setColor(0xff30a040);
		canvas.drawCircle(size.width * 0.85f, size.height * 0.7f, size.height / 8f, paint);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
		scene.recycle();
		byte[] data = out.toByteArray();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(data, camera);
			}
		});
	}
}
