/*
 * The editor's image view. loadBitmap keeps the caller's mutable bitmap as the display target, an
 * immutable ARGB_8888 copy as original, and an AdvancedHDR sized to it. Each setter stores one
 * value and, unless keepOnly is set, calls applyFakeHdr. That method first copies original back
 * over bitmap, then lets the engine process bitmap in place, so runs never stack on each other.
 * onDraw joins the rotator's matrix with a fit-to-view matrix, and recycle frees the engine and
 * both bitmaps.
 */
package pelravel.realhdrcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the photo being edited. It keeps an untouched copy of the photo and redoes the HDR
 * effect on bitmap, in place, from that copy whenever a value changes.
 */
public class RenderImage extends View {
	Bitmap bitmap = null;
	private Bitmap original = null;
	private AdvancedHDR hdr = null;
	private BitmapRotator rotator = new BitmapRotator();

	private float divNumber = 0.5f;
	private float histClipping = 0.5f;
	private float postColorizing = 0.5f;
	private float contrast = 0.5f;

	private Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Matrix drawMatrix = new Matrix();
	private Matrix fitMatrix = new Matrix();
	private RectF bounds = new RectF();
	private RectF viewBounds = new RectF();

	public RenderImage(Context context) {
		super(context);
	}

	public RenderImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RenderImage(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	/**
	 * Returns 1 when the image and its engine are ready, 0 otherwise; bm is left to the caller
	 * then.
	 */
	public int loadBitmap(Bitmap bm, int orientation) {
		AdvancedHDR engine = new AdvancedHDR();
		try {
			original = bm.copy(Bitmap.Config.ARGB_8888, false);
		} catch (Throwable error) {
			original = null;
		}
		// The engine is sized to bm, which the copy-back in restoreOriginal fills from original.
		// On failure only the new copy is recycled; hdr and bitmap keep their earlier values while
		// original is null.
		if (original == null || engine.init(bm.getWidth(), bm.getHeight(), 1) != 1) {
			BitmapHelper.recycleBitmap(original);
			original = null;
			return 0;
		}
		hdr = engine;
		bitmap = bm;
		rotator.setDisplayRotation(orientation);
		rotator.setBitmap(bm);
		invalidate();
		return 1;
	}

	public void setRotation(int degrees) {
		rotator.applyRotation(degrees);
		invalidate();
	}

	/**
	 * With keepOnly true the value is only stored, so a caller can set several values and then run
	 * applyFakeHdr once.
	 */
	public void setDivNumber(float value, boolean keepOnly) {
		divNumber = value;
		if (!keepOnly) {
			applyFakeHdr();
		}
	}

	public void setHistClipping(float value, boolean keepOnly) {
		histClipping = value;
		if (!keepOnly) {
			applyFakeHdr();
		}
	}

	public void setPostColorizing(float value, boolean keepOnly) {
		postColorizing = value;
		if (!keepOnly) {
			applyFakeHdr();
		}
	}

	public void setContrast(float value, boolean keepOnly) {
		contrast = value;
		if (!keepOnly) {
			applyFakeHdr();
		}
	}

	/**
	 * Item 1 is the division, 2 the clipping, 3 the colouring and 4 the contrast; -1 while no
	 * image is loaded.
	 */
	public float getParameter(int item) {
		// Gives -1 only when bitmap is not usable. Any item other than 1, 2 or 3 falls through to
		// contrast, so item 4 and item 0 both return contrast.
		if (!BitmapHelper.isUsable(bitmap)) {
			return -1;
		}
		if (item == 1) {
			return divNumber;
		} else if (item == 2) {
			return histClipping;
		} else if (item == 3) {
			return postColorizing;
		}
		return contrast;
	}

	public void applyFakeHdr() {
		// restoreOriginal runs before the hdr check, so bitmap is reset to the original even when
		// there is no engine.
		if (!restoreOriginal() || hdr == null) {
			return;
		}
		// All four values are pushed on every run, because the engine keeps its own copies from
		// the last call.
		hdr.setDivNumber(divNumber);
		hdr.setHistClipping(histClipping);
		hdr.setPostColorizingFactor(postColorizing);
		hdr.setContrast(contrast);
		hdr.applyFakeHdr(bitmap);
		invalidate();
	}

	public void retrieveOriginal() {
		if (restoreOriginal()) {
			invalidate();
		}
	}

	private boolean restoreOriginal() {
		if (!BitmapHelper.isEditable(bitmap) || !BitmapHelper.isUsable(original)) {
			return false;
		}
		// Drawing with no paint blends over what is already there. Clearing first keeps processed
		// pixels from the previous run from showing through any transparent parts of original.
		bitmap.eraseColor(Color.TRANSPARENT);
		new Canvas(bitmap).drawBitmap(original, 0, 0, null);
		return true;
	}

	public void releaseHdr() {
		if (hdr != null) {
			hdr.release();
		}
		hdr = null;
	}

	public void recycleImage() {
		BitmapHelper.recycleBitmap(bitmap);
		BitmapHelper.recycleBitmap(original);
		bitmap = null;
		original = null;
		rotator.clearBitmap();
	}

	public void recycle() {
		releaseHdr();
		recycleImage();
	}

	/**
	 * Draws bitmap turned by the rotator's matrix, scaled to fit the view and centred.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!BitmapHelper.isUsable(bitmap)) {
			return;
		}
		// The rotator's matrix comes first, the rotated bounds are measured, and the fit is then
		// appended with postConcat. For example, a 400 x 300 image turned 90 degrees has 300 x 400
		// bounds. In a 600 x 600 view it scales by 1.5 to 450 x 600, offset 75 pixels from the
		// left.
		drawMatrix.setValues(rotator.getMatrix());
		bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawMatrix.mapRect(bounds);
		viewBounds.set(0, 0, getWidth(), getHeight());
		fitMatrix.setRectToRect(bounds, viewBounds, Matrix.ScaleToFit.CENTER);
		drawMatrix.postConcat(fitMatrix);
		canvas.drawBitmap(bitmap, drawMatrix, drawPaint);
	}
}
