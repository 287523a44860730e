/*
 * Runs the native effect through AdvancedHDR under Robolectric on a 96 x 64 JPEG, loading the IP3
 * library before each test. apply works on a new mutable copy, so every case starts from the same
 * photo. difference sums the absolute red, green and blue differences over all pixels to measure
 * how far a result moved. The tests pin down the size check, what zero contrast and zero colouring
 * do, and that clipping limits the change to dark areas.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedHDRTest {
	Bitmap photo;

	@Before
	public void load() throws Exception {
		System.loadLibrary("IP3");
		photo = BitmapFactory.decodeFile(TestImages.jpeg("photo.jpg", 96, 64).getPath()).copy(Bitmap.Config.ARGB_8888, true);
	}

	Bitmap apply(float divNumber, float histClipping, float contrast, float postColorizingFactor) {
		Bitmap bitmap = photo.copy(Bitmap.Config.ARGB_8888, true);
		AdvancedHDR hdr = new AdvancedHDR();
		assertEquals(1, hdr.init(bitmap.getWidth(), bitmap.getHeight(), 1));
		hdr.setDivNumber(divNumber);
		hdr.setHistClipping(histClipping);
		hdr.setContrast(contrast);
		hdr.setPostColorizingFactor(postColorizingFactor);
		hdr.applyFakeHdr(bitmap);
		hdr.release();
		return bitmap;
	}

	static long difference(Bitmap a, Bitmap b) {
		int[] pa = TestImages.pixels(a);
		int[] pb = TestImages.pixels(b);
		long sum = 0;
		for (int i = 0; i < pa.length; i++) {
			sum += Math.abs(Color.red(pa[i]) - Color.red(pb[i])) + Math.abs(Color.green(pa[i]) - Color.green(pb[i]))
					+ Math.abs(Color.blue(pa[i]) - Color.blue(pb[i]));
		}
		return sum;
	}

	@Test
	public void initNeedsASize() {
		assertEquals(0, new AdvancedHDR().init(0, 64, 1));
	}

	@Test
	public void contrastAndColouringRules() {
		// Zero contrast must leave every pixel exactly as it was. Full contrast with zero
		// colouring must give grey pixels, with equal red, green and blue.
		assertArrayEquals(TestImages.pixels(photo), TestImages.pixels(apply(0.5f, 0.5f, 0f, 0.5f)));
		for (int c : TestImages.pixels(apply(0.5f, 0.5f, 1f, 0f))) {
			assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
		}
	}

	@Test
	public void darkTilesBrightenAndClippingLimitsTheChange() {
		Bitmap strong = apply(0.25f, 0f, 1f, 0.5f);
		assertTrue(TestImages.darkMean(strong) > TestImages.darkMean(photo) + 20);
		// At the same division and contrast, full clipping must change the image by less than a
		// quarter as much as no clipping.
		assertTrue(difference(photo, apply(0.25f, 1f, 1f, 0.5f)) * 4 < difference(photo, strong));
	}
}
