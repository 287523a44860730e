/*
 * Holds a working matrix that starts as the identity and a crop transform set by setCropRect.
 * computeTransform composes them with the offset matrix given to setCropRect. The static multiply
 * and invert act on row-major float arrays and are also used by BitmapRotator. Until setCropRect
 * accepts a valid rectangle, cropTransform stays all zeros, so computeTransform returns the
 * identity.
 */
package pelravel.realhdrcamera;

import android.graphics.Point;

class Homography {
	private int left = 0;
	private int right = 0;
	private int top = 0;
	private int bottom = 0;
	private Point[] corners = null;
	private float[] identityMatrix = null;
	private float[] scratchMatrix = null;
	public float[] matrix = null;
	private float[] offsetMatrix = null;
	private float[] auxMatrix = null;
	public float[] cropTransform = null;
	
	Homography() {
		corners = new Point[4];
		for (int i = 0; i < 4; i++) {
			corners[i] = new Point();
		}
		
		identityMatrix = new float[9];
		scratchMatrix = new float[9];
		matrix = identityMatrix;
		cropTransform = new float[9];
		
		identityMatrix[0] = 1;
		identityMatrix[1] = 0;
		identityMatrix[2] = 0;
		
		identityMatrix[3] = 0;
		identityMatrix[4] = 1;
		identityMatrix[5] = 0;
		
		identityMatrix[6] = 0;
		identityMatrix[7] = 0;
		identityMatrix[8] = 1;
		
	}

	/**
	 * result is a temporary, so out may be the same array as a or b. Its fixed size of 9 limits
	 * dim to 3 or less.
	 */
	static void multiply(float[] out, float[] a, float[] b, int dim) {
		float[] result = new float[9];

		for (int row = 0; row < dim; ++row) {
			for (int col = 0; col < dim; ++col) {
				result[(row * dim) + col] = 0;
				for (int i = 0; i < dim; ++i) {
					result[(row * dim) + col] += a[(row * dim) + i] * b[(i * dim) + col];
				}
			}
		}

		for (int row = 0; row < dim; ++row) {
			for (int col = 0; col < dim; ++col) {
				out[(row * dim) + col] = result[(row * dim) + col];
			}
		}
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting. out starts as the identity and receives
	 * every row swap and row operation applied to the working copy a, so once a becomes the
	 * identity, out holds the inverse. Returns false for null arrays, for dim outside 2..16 or for
	 * an exactly zero pivot; in the zero-pivot case out is left part-computed.
	 */
	static boolean invert(float[] out, float[] in, int dim) {
		if (in == null || out == null) {
			return false;
		}
		if (dim < 2 || dim > 16) {
			return false;
		}

		float[] a = new float[dim * dim];
		for (int i = 0; i < dim; ++i) {
			for (int j = 0; j < dim; ++j) {
				a[i * dim + j] = in[i * dim + j];
				out[i * dim + j] = (i == j) ? 1 : 0;
			}
		}

		float denominator = 1;
		for (int col = 0, row = 0; col < dim; ++col, row = col) {
			for (int i = col; i < dim; ++i) {
				if (Math.abs(a[i * dim + col]) > Math.abs(a[row * dim + col])) {
					row = i;
				}
			}

			// Only columns from col onward are swapped in a, since earlier columns are already
			// zero in both rows.
			if (row != col) {
				for (int i = 0; i < dim; ++i) {
					float temp = out[col * dim + i];
					out[col * dim + i] = out[row * dim + i];
					out[row * dim + i] = temp;
					if (i >= col) {
						temp = a[col * dim + i];
						a[col * dim + i] = a[row * dim + i];
						a[row * dim + i] = temp;
					}
				}
			}

			// denominator is the running product of the pivots, and only an exact zero is
			// rejected.
			denominator *= a[(col * dim) + col];

			if (denominator == 0) {
				return false;
			}

			float inverseDenominator = 1 / a[(col * dim) + col];
			for (int i = 0; i < dim; ++i) {
				out[col * dim + i] *= inverseDenominator;
				if (i >= col) {
					a[col * dim + i] *= inverseDenominator;
				}
			}

			for (int i = 0; i < dim; ++i) {
				float factor = 1;
				if (i != col) {
					factor = a[(i * dim) + col];
				}
				for (int j = 0; j < dim; ++j) {
					if (i != col) {
						out[i * dim + j] -= out[col * dim + j] * factor;
						a[i * dim + j] -= a[col * dim + j] * factor;
					}
				}
			}
		}

		return true;
	}
	
	void setCropRect(int l, int r, int t, int b,
			int fullSizeWidth, int fullSizeHeight,
			int previewSizeWidth, int previewSizeHeight, float[] offsetMatrix, float[] auxMatrix) {
		// Scale-and-translate transform from the crop rectangle to full-size coordinates.
		if (l < r && t < b) {
			left = l;
			right = r;
			top = t;
			bottom = b;
			
			corners[0].x = left;
			corners[0].y = top;			
			corners[1].x = right;
			corners[1].y = top;			
			corners[2].x = right;
			corners[2].y = bottom;		
			corners[3].x = left;
			corners[3].y = bottom;				
			float ratioX;
			// A left edge of 0 selects the width ratio, otherwise the height ratio, and the same
			// ratio serves both axes. Example: with ratio 4, left 0 and top 100, (0,100) maps to
			// (0,0) and (250,300) maps to (1000,800).
			if ( 0 == left)
			{
			ratioX = (float) fullSizeWidth/ previewSizeWidth;
			}
			else
			{
				ratioX = (float) fullSizeHeight/ previewSizeHeight;
			}
			
			float ratioY = ratioX;
			
			cropTransform[0] = ratioX;
			cropTransform[1] = 0;
			cropTransform[2] = -(ratioX * left);
			cropTransform[3] = 0;
			cropTransform[4] = ratioY;
			cropTransform[5] = -(ratioY * top);
			cropTransform[6] = 0;
			cropTransform[7] = 0;
			cropTransform[8] = 1;
			 
		}
		
		// Both matrices are stored by reference even when the rectangle is rejected, and a
		// rejected rectangle keeps the earlier crop.
		this.offsetMatrix = offsetMatrix;
		this.auxMatrix = auxMatrix;
	}
	float[] computeTransform() {
		float[] a = new float[9];
		float[] finalTransform = new float[9];

		// The transform is matrix * cropTransform^-1 * offsetMatrix.
		
		if (!invert(a, cropTransform, 3)) {
			// Returns the identityMatrix array itself, not a copy.
			finalTransform = identityMatrix;
		} else {
			multiply(a, a, offsetMatrix, 3);
			multiply(finalTransform, matrix, a, 3);
		}

		return finalTransform;
	}
	
}
