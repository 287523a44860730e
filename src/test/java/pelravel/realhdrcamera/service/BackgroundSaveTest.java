/*
 * Drives RHDRApplyAndSaveIPFilters through ProcessRequest the way the editor does, under
 * Robolectric. Before each test the service is created and its binder is registered, so binding
 * from the application reaches this instance. process starts a request and spins the main looper
 * until the registry's register callback fires. The tests then check the saved JPEG's size,
 * brightening, EXIF orientation and GPS tags, and whether the source is deleted. They also cover
 * the byte copy for an undecodable source, unbinding on release and a request's round trip through
 * a Parcel.
 */
package pelravel.realhdrcamera.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelravel.realhdrcamera.HdrParams;
import pelravel.realhdrcamera.ServiceListenerRegistry;
import pelravel.realhdrcamera.TestImages;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSaveTest {
	Application application = RuntimeEnvironment.getApplication();

	@Before
	public void bindService() {
		RHDRApplyAndSaveIPFilters service = Robolectric.buildService(RHDRApplyAndSaveIPFilters.class).create().get();
		// Maps the service's component to the binder from onBind, so a bindService from the
		// application receives that binder.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, RHDRApplyAndSaveIPFilters.class), service.onBind(new Intent()));
	}

	static ProcessRequest request(File source, File output) {
		ProcessRequest request = new ProcessRequest();
		request.addPaths(new String[] { source.getPath() });
		request.setOutputFile(output.getPath());
		HdrParams params = new HdrParams();
		// These four values become contrast, divNumber, postColorizingFactor and histClipping, as
		// the parcel test reads them back in that order.
		params.setParams(1f, 0.5f, 0.5f, 0.2f);
		request.params.add(params);
		return request;
	}

	/** Starts the request as the editor does, and waits until the service reports it done. */
	void process(ProcessRequest request) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The finished request arrives through register, which counts the latch down; unregister
		// is not needed for waiting.
		request.startProcessing(application, new ServiceListenerRegistry() {
			@Override
			public void register(ProcessRequest finished) {
				done.countDown();
			}

			@Override
			public void unregister(ProcessRequest started) {
			}
		});
		// Up to 600 rounds of 50 ms, about 30 seconds; each round idles the main looper so posted
		// callbacks run, since the test thread is that looper.
		for (int i = 0; i < 600 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, done.getCount());
	}

	@Test
	public void queuedRequestIsSavedAtFullSizeWithTheEffect() throws Exception {
		// The name decides the source's fate: FromCameraA.jpg must be deleted after saving, while
		// kept.jpg must remain.
		for (String name : new String[] { "FromCameraA.jpg", "kept.jpg" }) {
			File source = TestImages.jpeg(name, 400, 300);
			ExifInterface exif = new ExifInterface(source.getPath());
			// Orientation 90 is written into the source only as a tag; the output stays 400 by
			// 300, so the pixels are not turned but the tag is carried over.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
			exif.saveAttributes();
			Bitmap before = BitmapFactory.decodeFile(source.getPath());
			File output = new File(application.getCacheDir(), "out_" + name);
			ProcessRequest request = request(source, output);
			request.gpsTags.addAll(Arrays.asList("48/1,51/1,0/1", "N", "2/1,21/1,0/1", "E"));

			process(request);

			Bitmap written = BitmapFactory.decodeFile(output.getPath());
			assertEquals(400, written.getWidth());
			assertEquals(300, written.getHeight());
			// The effect must lift the mean luminance of the darkest quarter by more than 10
			// levels.
			assertTrue(TestImages.darkMean(written) > TestImages.darkMean(before) + 10);
			ExifInterface saved = new ExifInterface(output.getPath());
			assertEquals(ExifInterface.ORIENTATION_ROTATE_90, saved.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
			assertEquals("N", saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			assertEquals(!name.contains("FromCameraA"), source.exists());
		}

		// a request released before the service connects still unbinds
		ProcessRequest released = request(new File("a.jpg"), new File("b.jpg"));
		// The registry is null and both files are absent; only the count of unbound connections
		// after release is checked.
		released.startProcessing(application, null);
		released.release();
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
	}

	@Test
	public void undecodableSourceIsCopiedToTheOutput() throws Exception {
		File source = new File(application.getCacheDir(), "broken.jpg");
		byte[] bytes = "not a picture".getBytes();
		Files.write(source.toPath(), bytes);
		File output = new File(application.getCacheDir(), "out.jpg");

		process(request(source, output));

		// When decoding fails, the output must hold the source's bytes unchanged.
		assertArrayEquals(bytes, Files.readAllBytes(output.toPath()));

		// when the output cannot be written, the camera's photo is kept
		source = TestImages.jpeg("FromCameraA.jpg", 40, 30);
		// The output path lies under a regular file, so its directory cannot exist and the write
		// fails.
		process(request(source, new File(source, "unwritable.jpg")));
		assertTrue(source.exists());
	}

	@Test
	public void requestKeepsItsValuesThroughAParcel() {
		ProcessRequest request = request(new File("/photos/a.jpg"), new File("/photos/out.jpg"));
		request.gpsTags.add("48/1,51/1,0/1");
		request.jpegQuality = 90;
		Parcel parcel = Parcel.obtain();
		request.writeToParcel(parcel, 0);
		// The read position must be rewound to 0, or CREATOR would start reading past the written
		// data.
		parcel.setDataPosition(0);

		ProcessRequest copy = ProcessRequest.CREATOR.createFromParcel(parcel);
		assertEquals(request.paths, copy.paths);
		assertEquals(request.pathValues, copy.pathValues);
		assertEquals("/photos/out.jpg", copy.outputFile);
		assertEquals(request.gpsTags, copy.gpsTags);
		assertEquals(90, copy.jpegQuality);
		HdrParams params = copy.params.get(0);
		assertEquals(1f, params.contrast, 0);
		assertEquals(0.5f, params.divNumber, 0);
		assertEquals(0.5f, params.postColorizingFactor, 0);
		assertEquals(0.2f, params.histClipping, 0);
	}
}
