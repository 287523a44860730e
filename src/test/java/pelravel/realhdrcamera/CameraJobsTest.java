/*
 * Drives the launcher's camera view through touch events under Robolectric's camera shadow, with
 * AppStart supplying the camera feature and the preview surface. The controller is read from the
 * view's private cameraManager field. idle advances the main looper's clock so delayed work runs,
 * such as countdown steps and the flip. Each test taps an icon rectangle the view exposes, then
 * checks camera parameters, written files or started activities.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
	MyCameraActivity activity;
	HdrCameraView view;

	@Before
	public void start() {
		activity = AppStart.startCamera();
		view = activity.cameraView;
		AppStart.drawWindow(activity);
	}

	CameraController camera() {
		// Read anew on each call, because switching cameras replaces activity.cameraView and the
		// controller with it.
		return ReflectionHelpers.getField(activity.cameraView, "cameraManager");
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A touch with one finger per pair of coordinates; the finger of pointer index 1 goes down or up. */
	void touch(int action, float... xy) {
		// The numbers pair up as x and y per pointer, so four numbers give two pointers with ids 0
		// and 1; an odd last number is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Pressure and size are 1 and the other fields zero. The event goes to the current
		// activity.cameraView rather than the view field, so it follows a camera switch.
		activity.cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void tap(Rect rect) {
		touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
		touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
	}

	@Test
	public void startShowsThePreviewAndItsPanel() {
		assertTrue(camera().previewing);
		for (Rect icon : new Rect[] { view.captureRect, view.folderRect, view.modeRect, view.flashRect, view.flipRect }) {
			assertTrue(icon.toShortString(), icon.width() > 10 && view.panelRect.contains(icon.centerX(), icon.centerY()));
		}
		Bitmap screen = AppStart.drawWindow(activity);
		int[] location = new int[2];
		view.getLocationInWindow(location);
		int shutter = screen.getPixel(location[0] + view.captureRect.centerX(), location[1] + view.captureRect.centerY());
		assertTrue(Integer.toHexString(shutter), Color.red(shutter) > 180 && Color.green(shutter) < 100);
	}

	@Test
	public void shutterTakesAPictureAndOpensTheEditor() {
		// a failed focus call, then a failed write, leave the shutter working
		Camera.Parameters parameters = camera().getParameters();
		String focusMode = parameters.getFocusMode();
		parameters.remove("focus-mode");
		camera().applyParameters(parameters);
		tap(view.captureRect);
		parameters.setFocusMode(focusMode);
		camera().applyParameters(parameters);
		view.outputPath = new File(activity.outputFile, "missing.jpg").getPath();
		tap(view.captureRect);
		idle(1000);
		assertTrue(camera().previewing);
		view.outputPath = activity.outputFile;

		tap(view.captureRect);
		idle(1000);

		// After a good shot the focus mode reads auto, and the picture is 800 pixels wide, the
		// size the settings pick in CameraRulesTest.
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
		Bitmap picture = BitmapFactory.decodeFile(activity.outputFile);
		assertEquals(800, picture.getWidth());
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActionsActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(activity.outputFile, editor.getStringExtra("main_fileName"));
	}

	@Test
	public void timerModeIconCyclesAndTheShutterCountsDown() {
		int[] modes = new int[3];
		for (int i = 0; i < 3; i++) {
			tap(view.modeRect);
			// Three taps read modes 0, 1 and 2, and one more tap sets a mode in which the shutter
			// counts down from 3.
			modes[i] = view.modeIndex;
		}
		assertEquals("[0, 1, 2]", java.util.Arrays.toString(modes));

		tap(view.modeRect);
		new File(activity.outputFile).delete();
		tap(view.captureRect);
		// One second after the shutter the count reads 2 and no file exists yet; four seconds
		// later the picture has been written.
		assertEquals(3, view.countdownSeconds);
		idle(1000);
		assertEquals(2, view.countdownSeconds);
		assertFalse(new File(activity.outputFile).exists());
		idle(4000);
		assertTrue(new File(activity.outputFile).exists());
	}

	@Test
	public void flashIconTogglesTheTorch() {
		// Each tap flips the flash mode between torch and off.
		tap(view.flashRect);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		tap(view.flashRect);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
	}

	@Test
	public void flipIconSwitchesBackAndFrontCamera() {
		// Idling lets the switch run; camera id 1 must then be open and facing front.
		tap(view.flipRect);
		idle(200);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera().facing);

		// The new view needs its own surface and a drawn window before its flip icon is tapped,
		// and view is refreshed so the test reads the new view's rectangles.
		AppStart.giveSurface(activity.cameraView);
		AppStart.drawWindow(activity);
		view = activity.cameraView;
		tap(view.flipRect);
		idle(200);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, camera().facing);
	}

	@Test
	public void galleryIconPicksAPhotoForTheEditor() throws Exception {
		// Tapping the folder icon starts a pick. A file URI returned with RESULT_OK must reach the
		// editor as the same path.
		tap(view.folderRect);
		idle(200);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File photo = TestImages.jpeg("picked.jpg", 64, 48);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActionsActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(photo.getPath(), editor.getStringExtra("main_fileName"));
	}

	@Test
	public void tapOnThePreviewFocusesAndMetersThere() {
		// A point a quarter of the way into the view on each axis is -500 on both axes of the area
		// range before turning; the turn moves it to about (-500, 500). The metering area shares
		// its centre but is wider, and the focus mode becomes auto.
		float x = view.getWidth() / 4f;
		float y = view.getHeight() / 4f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);

		Camera.Parameters parameters = camera().getParameters();
		Rect focus = parameters.getFocusAreas().get(0).rect;
		Rect metering = parameters.getMeteringAreas().get(0).rect;
		// the preview is turned by 90 degrees, and the camera's areas run from -1000 to 1000
		assertEquals(-500, focus.centerX(), 30);
		assertEquals(500, focus.centerY(), 30);
		assertEquals(focus.centerX(), metering.centerX(), 30);
		assertTrue(metering.width() > focus.width());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
	}

	@Test
	public void spreadingTwoFingersZooms() {
		// The second finger goes down 20 pixels from the first on each axis. A move with no change
		// follows, then the fingers spread to 30 pixels apart on each axis, 1.5 times wider, which
		// must give zoom 15.
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 170, 170);
		touch(MotionEvent.ACTION_MOVE, 150, 150, 170, 170);
		touch(MotionEvent.ACTION_MOVE, 145, 145, 175, 175);

		assertEquals(15, camera().getParameters().getZoom());
	}
}
