/*
 * Checks camera pieces that need no preview. They cover the gallery path lookup in
 * MyCameraActivity, what CameraCapabilities reads from Camera.Parameters, and what CameraSettings
 * picks from them. GestureTracker is checked turning pointer lists into a drag or a pinch on
 * CaptureSettings, and BitmapRotator and Homography in their 3x3 matrix work. Gallery is
 * registered under the media authority, so picked content URIs resolve to one fixed path.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
	/** The gallery's media provider: every image is at /sdcard/DCIM/picked.jpg. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The cursor takes whatever columns were requested, which is DATA in getPath's case. A
			// request for more than one column would make addRow throw, since the row has one
			// value.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { "/sdcard/DCIM/picked.jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPickedContentUriOpensItsFilePath() {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// Registering under MediaStore.AUTHORITY routes the content resolver's query for the
		// picked URI to Gallery.
		Robolectric.buildContentProvider(Gallery.class).create(info);
		MyCameraActivity activity = Robolectric.buildActivity(MyCameraActivity.class).create().get();

		activity.onOpenGallery();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The content URI ending in 7 is resolved through the query, so the editor gets the
		// provider's path. A cancelled pick with null data must start nothing; earlier started
		// activities are cleared first so the null check means something.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertEquals("/sdcard/DCIM/picked.jpg", shadowOf(activity).getNextStartedActivity().getStringExtra("main_fileName"));
		activity.onOpenGallery();
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	@Test
	public void capabilitiesAndSettingsFollowTheParameters() {
		// The default parameters of camera 0 here must offer torch, auto and continuous focus,
		// focus areas, and zoom up to 30.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		CameraCapabilities capabilities = new CameraCapabilities();
		capabilities.readCapabilities(parameters);
		assertTrue(capabilities.supportsTorch && capabilities.supportsAutoFocus && capabilities.supportsContinuousFocus);
		assertTrue(capabilities.supportsFocusAreas && capabilities.supportsZoom);
		assertEquals(30, capabilities.maxZoom);

		CameraSettings settings = new CameraSettings(capabilities);
		settings.applyPictureSettings(parameters);
		// The picture settings choose continuous-picture focus, an 800-wide picture and a 640-wide
		// preview. Asking for macro leaves continuous-picture in place.
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(640, settings.findPreviewSize(parameters).width);
		settings.applyFocusMode(parameters, "macro");
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());

		// With focus-mode-values removed, auto focus still counts as supported. With flash values
		// of only "off", torch is refused, applyFlashMode returns false and the mode stays off.
		// From previews 300x100 and 200x100 the 300-wide one is picked, and null parameters give
		// null.
		parameters.remove("focus-mode-values");
		parameters.set("flash-mode-values", "off");
		parameters.set("preview-size-values", "300x100,200x100");
		CameraCapabilities plain = new CameraCapabilities();
		plain.readCapabilities(parameters);
		assertTrue(plain.supportsAutoFocus);
		assertFalse(plain.supportsTorch);
		assertFalse(new CameraSettings(plain).applyFlashMode(parameters, true, plain));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		assertEquals(300, new CameraSettings(plain).findPreviewSize(parameters).width);
		assertNull(new CameraSettings(plain).findPreviewSize(null));
	}

	@Test
	public void gesturesAreDragsPinchesOrNothing() {
		PointerTracker pointers = new PointerTracker();
		GestureTracker gestures = new GestureTracker();
		CaptureSettings settings = new CaptureSettings();

		// One finger moving from (10, 20) to (15, 12) makes a translation of (5, -8).
		MotionEvent one = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
		pointers.trackPointers(one);
		gestures.recordPointers(one, pointers);
		gestures.updatePointers(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 12, 0), pointers);
		gestures.dispatchGesture(settings);
		assertTrue(settings.isTranslation());
		assertEquals(5, settings.offsetX);
		assertEquals(-8, settings.offsetY);

		// the tracked finger is the second in an event once another finger comes down
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Pointer id 1 comes first and id 0 second with x 40. Finger 0's current x must read 40,
		// not the first pointer's 0.
		properties[0].id = 1;
		properties[1].id = 0;
		coords[1].x = 40;
		gestures.updatePointers(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0), pointers);
		assertEquals(40, (int) gestures.currentXs.get(0));

		gestures.reset();
		// Two fingers start at (0,0) and (30,40), 50 apart, and move to (0,0) and (60,80), 100
		// apart. That is a pinch with scale 100 / 50 = 2, centred on (15, 20), the midpoint of the
		// starting points.
		gestures.startXs.add(0);
		gestures.startYs.add(0);
		gestures.startXs.add(30);
		gestures.startYs.add(40);
		gestures.currentXs.add(0);
		gestures.currentYs.add(0);
		gestures.currentXs.add(60);
		gestures.currentYs.add(80);
		gestures.dispatchGesture(settings);
		assertTrue(settings.isPinch());
		assertEquals(2f, settings.scale, 1e-6);
		assertEquals(15, settings.centerX);
		assertEquals(20, settings.centerY);

		gestures.reset();
		// With empty lists the gesture is neither a drag nor a pinch, and scale returns to 1 even
		// though the pinch just set it to 2.
		gestures.dispatchGesture(settings);
		assertFalse(settings.isTranslation() || settings.isPinch());
		assertEquals(1f, settings.scale, 0);
	}

	@Test
	public void rotationMatricesInvertAndTurnAboutTheCentre() {
		float[] inverse = new float[9];
		float[] product = new float[9];
		BitmapRotator rotator = new BitmapRotator();
		// A 400 x 300 bitmap first reports width 400. After applyRotation(0) width and height swap
		// to 300 x 400.
		rotator.setBitmap(android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888));
		assertEquals(400, rotator.getRotatedWidth());
		rotator.applyRotation(0);
		assertEquals(300, rotator.getRotatedWidth());
		assertEquals(400, rotator.getRotatedHeight());
		float[] matrix = rotator.getMatrix();
		// 90 degrees: the top left corner goes to the top right of the 300 x 400 result
		assertEquals(300, matrix[0] * 0 + matrix[1] * 0 + matrix[2], 1e-3);
		assertEquals(0, matrix[3] * 0 + matrix[4] * 0 + matrix[5], 1e-3);
		// The matrix times its inverse must be the 3x3 identity, whose ones sit at indices 0, 4
		// and 8, exactly where i % 4 == 0.
		assertTrue(Homography.invert(inverse, matrix, 3));
		Homography.multiply(product, matrix, inverse, 3);
		for (int i = 0; i < 9; i++) {
			assertEquals(i % 4 == 0 ? 1 : 0, product[i], 1e-5);
		}
		// The second row is twice the first, so the determinant is zero and invert must return
		// false.
		assertFalse(Homography.invert(inverse, new float[] { 1, 2, 0, 2, 4, 0, 0, 0, 1 }, 3));
	}
}
