package pelravel.realhdrcamera;

import android.graphics.Bitmap;

/**
 * Contrast-limited local histogram equalisation of luminance. The pixel work is native, in
 * libIP3, which the caller loads; the four values are fractions from 0 to 1.
 */
public class AdvancedHDR {
	/**
	 * Size of the buffer; set only after the buffer exists.
	 */
	private int width = 0;
	private int height = 0;
	private int[] pixels = null;

	private float divNumber = 0.5f;
	private float histClipping = 0.5f;
	private float contrast = 0.5f;
	private float postColorizingFactor = 0.5f;

	/**
	 * Returns 1 when ready for a bitmap of this size, 0 when there is no size or no memory.
	 */
	public int init(int width, int height, int... options) {
		// A zero or negative size returns 0 and keeps any earlier buffer and size.
		if (width <= 0 || height <= 0) {
			return 0;
		}
		try {
			// One packed ARGB int per pixel, reused by every applyFakeHdr call.
			pixels = new int[width * height];
		} catch (OutOfMemoryError error) {
			// Running out of memory drops any earlier buffer too, so applyFakeHdr does nothing
			// until a later init succeeds.
			pixels = null;
			return 0;
		}
		this.width = width;
		this.height = height;
		return 1;
	}

	public void setDivNumber(float value) {
		divNumber = value;
	}

	public void setHistClipping(float value) {
		histClipping = value;
	}

	public void setContrast(float value) {
		contrast = value;
	}

	public void setPostColorizingFactor(float value) {
		postColorizingFactor = value;
	}

	/**
	 * Changes the mutable bitmap in place.
	 */
	public void applyFakeHdr(Bitmap bitmap) {
		if (pixels == null) {
			return;
		}
		// The bitmap must be at least the size given to init, with rows of width pixels. getPixels
		// throws otherwise, and setPixels throws on an immutable bitmap.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		process(pixels, width, height, divNumber, histClipping, contrast, postColorizingFactor);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void release() {
		// After this, applyFakeHdr returns at once until init is called again.
		pixels = null;
	}

	private static native void process(int[] pixels, int width, int height, float divNumber, float histClipping,
			float contrast, float postColorizingFactor);
}
