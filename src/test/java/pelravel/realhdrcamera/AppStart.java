package pelravel.realhdrcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: `mvn -B test -Dtest=AppStart`. It does the
 * host's part (the camera feature, the preview surface), draws the window into
 * target/app-start.png and prints whether the camera is previewing. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** Starts the launcher on a device with a camera. */
	static MyCameraActivity startCamera() {
		// Set before the activity is built, so the feature is there when the launcher starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// setup runs create, start and resume, so onResume has already made cameraView.
		MyCameraActivity activity = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
		giveSurface(activity.cameraView);
		return activity;
	}

	/** Hands the view a surface as the system would; Robolectric's own holder has none. */
	static void giveSurface(HdrCameraView view) {
		Surface surface = new Surface();
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		view.surfaceCreated(holder);
		// Format 0 and the view's current size, as the system would report after creation.
		view.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
	}

	/** Draws the window, as a frame on the screen would, and returns it. */
	static Bitmap drawWindow(Activity activity) {
		View window = activity.getWindow().getDecorView();
		// createBitmap refuses a zero size, so the window must already have been laid out.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		return screen;
	}

	@Test
	public void start() throws Exception {
		MyCameraActivity activity = startCamera();
		// Resolved against the working directory. Under mvn that is the project root, so the file
		// lands in target.
		File file = new File("target/app-start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			drawWindow(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Read by field name, so renaming the field breaks this only when the test runs.
		CameraController camera = ReflectionHelpers.getField(activity.cameraView, "cameraManager");
		System.out.println("Screen drawn to " + file);
		System.out.println("Camera previewing: " + camera.previewing);
	}
}
