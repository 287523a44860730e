/*
 * Drives MainActionsActivity, the editor, under Robolectric, passing generated JPEGs by path in
 * the "main_fileName" extra. Tests press its icons, slide its scrollbar and hold the original
 * button. They then check RenderImage's parameters and pixels, preferences under "RHDR", files in
 * saveDirectory, toasts and started intents. A large photo is saved through the
 * RHDRApplyAndSaveIPFilters service, bound in process, so the editor shows a scaled bitmap while
 * the written file keeps full size.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pelravel.realhdrcam.R;
import pelravel.realhdrcamera.service.RHDRApplyAndSaveIPFilters;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
	static MainActionsActivity open(File photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActionsActivity.class)
				.putExtra("main_fileName", photo.getPath());
		return Robolectric.buildActivity(MainActionsActivity.class, intent).setup().get();
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File[] saved(MainActionsActivity editor) {
		File[] files = new File(editor.saveDirectory).listFiles();
		// listFiles gives null when the directory does not exist yet; that counts as no saved
		// files.
		return files == null ? new File[0] : files;
	}

	@Test
	public void openShowsThePhotoWithTheEffect() throws Exception {
		File photo = TestImages.jpeg("photo.jpg", 160, 120);
		MainActionsActivity editor = open(photo);

		RenderImage renderer = editor.renderer;
		assertEquals(160, renderer.bitmap.getWidth());
		// On open the division icon's tag is 2 and division is 0.5. Clipping is the selected item
		// and the slider's position equals its value. The pixels already differ from the source,
		// so the effect has run.
		assertEquals(2, editor.findViewById(R.id.div).getTag());
		assertEquals(0.5f, renderer.getParameter(1), 0);
		assertEquals("on", editor.findViewById(R.id.clip).getTag());
		assertEquals(renderer.getParameter(2), (float) ReflectionHelpers.getField(editor.scrollbar, "position"), 0);
		assertFalse(Arrays.equals(TestImages.pixels(photo), TestImages.pixels(renderer.bitmap)));
		Bitmap screen = AppStart.drawWindow(editor);
		int[] at = new int[2];
		renderer.getLocationInWindow(at);
		// The renderer's centre on screen must not be black, which shows onDraw placed the image.
		assertTrue(screen.getPixel(at[0] + renderer.getWidth() / 2, at[1] + renderer.getHeight() / 2) != Color.BLACK);
	}

	@Test
	public void iconAndSliderSetAParameterAndRedoTheImage() throws Exception {
		MainActionsActivity editor = open(TestImages.jpeg("photo.jpg", 160, 120));
		AppStart.drawWindow(editor);
		int[] before = TestImages.pixels(editor.renderer.bitmap);

		// Selecting colour deselects clipping. Dragging the slider from the middle to 90% of its
		// width sets colour near 0.9 while clipping stays at 0.5, and the image changes.
		editor.findViewById(R.id.color).performClick();
		assertEquals("on", editor.findViewById(R.id.color).getTag());
		assertEquals("off", editor.findViewById(R.id.clip).getTag());
		ScrollbarControl slider = editor.scrollbar;
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f);
		touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() * 0.9f, slider.getHeight() / 2f);
		touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 0.9f, slider.getHeight() / 2f);
		// Advances the main looper by 10 ms so any update posted by the slider runs before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

		float colour = editor.renderer.getParameter(3);
		assertTrue("colour " + colour, colour > 0.85f && colour < 0.95f);
		assertEquals(0.5f, editor.renderer.getParameter(2), 0);
		assertFalse(Arrays.equals(before, TestImages.pixels(editor.renderer.bitmap)));
	}

	@Test
	public void divIconCyclesFourModes() throws Exception {
		MainActionsActivity editor = open(TestImages.jpeg("photo.jpg", 160, 120));
		float[] modes = new float[4];
		// Starting from 0.5, four clicks step division to 0.75, 0, 0.25 and back to 0.5.
		for (int i = 0; i < 4; i++) {
			editor.findViewById(R.id.div).performClick();
			modes[i] = editor.renderer.getParameter(1);
		}
		assertArrayEquals(new float[] { 0.75f, 0f, 0.25f, 0.5f }, modes, 0);
	}

	@Test
	public void holdingOriginalShowsThePhotoWithoutTheEffect() throws Exception {
		File photo = TestImages.jpeg("photo.jpg", 160, 120);
		MainActionsActivity editor = open(photo);
		int[] effect = TestImages.pixels(editor.renderer.bitmap);
		View original = editor.findViewById(R.id.originalImage);

		// While held, the view shows exactly the source pixels. On release the earlier effect
		// pixels return exactly, since the effect is redone from the same original with the same
		// values.
		touch(original, MotionEvent.ACTION_DOWN, 5, 5);
		assertArrayEquals(TestImages.pixels(photo), TestImages.pixels(editor.renderer.bitmap));
		touch(original, MotionEvent.ACTION_UP, 5, 5);
		assertArrayEquals(effect, TestImages.pixels(editor.renderer.bitmap));
	}

	@Test
	public void keptSettingsAreRestoredForTheNextPhoto() throws Exception {
		MainActionsActivity editor = open(TestImages.jpeg("photo.jpg", 160, 120));
		editor.findViewById(R.id.div).performClick();
		// Item 4 of getParameter is contrast, so onScale(0.8f, 4) sets contrast to 0.8. Saving
		// writes all four keys. The next editor starts with division 0.75, its icon tag 3, and
		// contrast 0.8.
		editor.onScale(0.8f, 4);
		editor.findViewById(R.id.savesettinf).performClick();

		SharedPreferences prefs = editor.getSharedPreferences("RHDR", Activity.MODE_PRIVATE);
		assertEquals(0.75f, prefs.getFloat("Divw", -1), 0);
		assertEquals(0.5f, prefs.getFloat("Clipw", -1), 0);
		assertEquals(0.5f, prefs.getFloat("Colorw", -1), 0);
		assertEquals(0.8f, prefs.getFloat("contrastww", -1), 0);
		assertEquals("Current HDR settings are saved", ShadowToast.getTextOfLatestToast());

		MainActionsActivity next = open(TestImages.jpeg("next.jpg", 160, 120));
		assertEquals(0.75f, next.renderer.getParameter(1), 0);
		assertEquals(3, next.findViewById(R.id.div).getTag());
		assertEquals(0.8f, next.renderer.getParameter(4), 0);
	}

	@Test
	public void saveWritesASmallPhotoAtOnce() throws Exception {
		// The name holds FromCameraA, so the editor deletes the source after saving. A 160-wide
		// photo is written at once under a timestamped name, is brighter in dark areas than the
		// source, and the editor finishes.
		File photo = TestImages.jpeg("FromCameraA.jpg", 160, 120);
		double sourceDark = TestImages.darkMean(BitmapFactory.decodeFile(photo.getPath()));
		MainActionsActivity editor = open(photo);

		editor.findViewById(R.id.Saveimage).performClick();

		File[] saved = saved(editor);
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("Ultimate_HDR_Camera_\\d{8}_\\d{6}\\.jpg"));
		Bitmap written = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(160, written.getWidth());
		assertTrue(TestImages.darkMean(written) > sourceDark + 5);
		assertFalse(photo.exists());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void saveHandsALargePhotoToTheBackgroundService() throws Exception {
		// The service is created and its binder registered, so the editor's bind reaches it in the
		// same process.
		RHDRApplyAndSaveIPFilters service = Robolectric.buildService(RHDRApplyAndSaveIPFilters.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), RHDRApplyAndSaveIPFilters.class),
				service.onBind(new Intent()));
		File photo = TestImages.jpeg("large.jpg", 1800, 1200);
		MainActionsActivity editor = open(photo);
		// For the 1800-wide photo the editor shows a reduced bitmap.
		assertTrue(editor.renderer.bitmap.getWidth() < 1800);

		editor.findViewById(R.id.Saveimage).performClick();
		File record = new File(RuntimeEnvironment.getApplication().getDir("TempBitmap", 0), "thunbmailFile.txt");
		// Waits up to 600 rounds of 50 ms, about 30 seconds, for the service's record file, idling
		// the main looper each round so its callbacks run.
		for (int i = 0; i < 600 && !record.exists(); i++) {
			idle();
			Thread.sleep(50);
		}

		File[] saved = saved(editor);
		assertEquals(1, saved.length);
		Bitmap written = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(1800, written.getWidth());
		// The written file keeps the full 1800 width, and its dark areas are brighter than the
		// source's.
		assertTrue(TestImages.darkMean(written) > TestImages.darkMean(BitmapFactory.decodeFile(photo.getPath())));
	}

	@Test
	public void shareSavesACopyAndOffersIt() throws Exception {
		File photo = TestImages.jpeg("photo.jpg", 160, 120);
		MainActionsActivity failing = open(photo);
		// A save directory under a regular file cannot be created, so sharing must start nothing.
		// A working editor saves one Shared_ copy and offers it through a chooser whose send
		// intent streams that file's URI.
		failing.saveDirectory = new File(photo, "unwritable").getPath();
		failing.findViewById(R.id.shareImage).performClick();
		assertNull(shadowOf(failing).getNextStartedActivity());

		MainActionsActivity editor = open(photo);
		editor.findViewById(R.id.shareImage).performClick();

		File[] saved = saved(editor);
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("Ultimate_HDR_Camera_Shared_"));
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aboutOffersAFeedbackMailWithTheDevice() throws Exception {
		MainActionsActivity editor = open(TestImages.jpeg("photo.jpg", 160, 120));
		// About opens a chooser around a send intent that carries a recipients array and the
		// device model in its text.
		editor.findViewById(R.id.aboutus).performClick();

		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model Name:  " + Build.MODEL));
	}

	@Test
	public void exitIconAndBackTwiceDeleteTheCameraFileAndClose() throws Exception {
		File photo = TestImages.jpeg("FromCameraA.jpg", 160, 120);
		MainActionsActivity editor = open(photo);
		// The exit icon deletes the camera file and finishes at once. A single back only shows the
		// toast and keeps the file, and a second back deletes it and finishes.
		editor.findViewById(R.id.exitactv).performClick();
		assertFalse(photo.exists());
		assertTrue(editor.isFinishing());

		photo = TestImages.jpeg("FromCameraA.jpg", 160, 120);
		editor = open(photo);
		editor.onBackPressed();
		assertEquals("Press once again to exit this page", ShadowToast.getTextOfLatestToast());
		assertTrue(photo.exists());
		assertFalse(editor.isFinishing());
		editor.onBackPressed();
		assertFalse(photo.exists());
		assertTrue(editor.isFinishing());
	}
}
