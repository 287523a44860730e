/*
 * Checks two editor rules under Robolectric. First, that BitmapHelper.loadScaledBitmap returns a
 * mutable bitmap turned by the given degrees. When the photo is large, the result must also be
 * reduced to at most two million pixels with even sides. A missing file must give null. Second,
 * that ScrollbarControl clamps a set position to its track and reports a drag only after release,
 * through the main looper.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {
	@Test
	public void photosOverTwoMegapixelsAreReducedForTheEditor() throws Exception {
		File small = TestImages.jpeg("small.jpg", 160, 120);
		Bitmap full = BitmapHelper.loadScaledBitmap(small.getPath(), 0);
		assertEquals(160, full.getWidth());
		assertTrue(full.isMutable());
		Bitmap turned = BitmapHelper.loadScaledBitmap(small.getPath(), 90);
		assertEquals(120, turned.getWidth());
		assertEquals(160, turned.getHeight());

		// 1801 by 1201 is 2,163,001 pixels, just over the limit, so the width must shrink, the
		// area must drop to at most 2,000,000 and both sides must come out even.
		Bitmap reduced = BitmapHelper.loadScaledBitmap(TestImages.jpeg("large.jpg", 1801, 1201).getPath(), 0);
		assertTrue(reduced.getWidth() < 1801 && reduced.getWidth() * reduced.getHeight() <= 2000000);
		assertEquals(0, reduced.getWidth() % 2);
		assertEquals(0, reduced.getHeight() % 2);
		assertTrue(reduced.isMutable());

		File huge = new File(small.getParent(), "huge.jpg");
		// An 8192 by 5200 photo, 42,598,400 pixels, checks that a very large source still loads
		// and is turned by 90; only its shape is asserted.
		Bitmap pixels = Bitmap.createBitmap(8192, 5200, Bitmap.Config.ARGB_8888);
		pixels.eraseColor(0xff808080);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(huge)) {
			pixels.compress(Bitmap.CompressFormat.JPEG, 50, out);
		}
		pixels.recycle();
		Bitmap hugeTurned = BitmapHelper.loadScaledBitmap(huge.getPath(), 90);
		assertTrue(hugeTurned.getHeight() > hugeTurned.getWidth());

		assertNull(BitmapHelper.loadScaledBitmap(new File(small.getParent(), "missing.jpg").getPath(), 0));
	}

	@Test
	public void sliderClampsToItsTrackAndReportsOnRelease() {
		ScrollbarControl slider = new ScrollbarControl(RuntimeEnvironment.getApplication());
		slider.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		slider.layout(0, 0, 400, 60);
		slider.draw(new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)));
		float[] reported = new float[2];
		slider.setListener((value, item) -> {
			reported[0] = value;
			reported[1] = item;
		});
		// 2 lies beyond the track, so the private position field, read by reflection, must hold 1.
		slider.setPosition(2f, 3);
		assertEquals(1f, (float) org.robolectric.util.ReflectionHelpers.getField(slider, "position"), 0);

		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 30, 0));
		// Dragging to x = -50, left of the track, must clamp the value to 0.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -50, 30, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, 30, 0));
		// The item slot still holds its initial 0, so the listener has not run yet; idling the
		// main looper for 10 ms then delivers value 0 with the item 3 given to setPosition.
		assertEquals(0, reported[1], 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		assertEquals(0f, reported[0], 0);
		assertEquals(3, reported[1], 0);
	}
}
