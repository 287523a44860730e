/*
 * Builds and measures test photos. jpeg fills a width-by-height bitmap with a gradient and writes
 * it as a quality-95 JPEG to the app's external cache. pixels reads a bitmap, or a decoded file,
 * into a row-major ARGB array. darkMean gives the mean luminance of the left quarter, which the
 * service tests compare before and after processing.
 */
package pelravel.realhdrcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Photos for the tests: a dark-to-bright gradient from left to right, with some colour. */
public class TestImages {
	public static File jpeg(String name, int width, int height) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Integer math: v runs from 20 at x = 0 towards 220; with width 400, x = 100 gives
				// 20 + 20000 / 400 = 70.
				int v = 20 + 200 * x / width;
				// Green adds y % 32, a ramp repeating every 32 rows, so rows differ; red stays at
				// v and blue at half of it.
				bitmap.setPixel(x, y, Color.rgb(v, v * 3 / 4 + y % 32, v / 2));
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	public static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	public static int[] pixels(File file) {
		return pixels(BitmapFactory.decodeFile(file.getPath()));
	}

	/** The mean luminance of the left quarter, the darkest part. */
	public static double darkMean(Bitmap bitmap) {
		double sum = 0;
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			// Only columns below width / 4 count; a bitmap narrower than 4 pixels leaves count at
			// 0 and the result is NaN.
			for (int x = 0; x < bitmap.getWidth() / 4; x++) {
				int c = bitmap.getPixel(x, y);
				// The weights are the Rec. 601 luma coefficients.
				sum += 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
				count++;
			}
		}
		return sum / count;
	}
}
