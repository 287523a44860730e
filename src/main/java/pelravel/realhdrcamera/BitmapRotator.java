/*
 * Builds a 3x3 row-major rotation matrix for the bitmap and its inverse, both computed through
 * Homography. setBitmap records the bitmap's size and applies a rotation of 90. applyRotation
 * subtracts its argument from displayRotation, so setDisplayRotation must be called first to
 * affect the result. getRotatedWidth and getRotatedHeight report the size after rotation.
 */
package pelravel.realhdrcamera;

import android.graphics.Bitmap;

class BitmapRotator {
	Bitmap bitmap = null;
	float[] matrix = new float[9];
	float[] inverseMatrix = new float[9];
	int height = 0;
	int width = 0;
	int rotation;
	int displayRotation = 90;

	private void setIdentity(float[] matrix) {
		matrix[0] = 1;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[3] = 0;
		matrix[4] = 1;
		matrix[5] = 0;
		matrix[6] = 0;
		matrix[7] = 0;
		matrix[8] = 1;
	}

	/**
	 * Example: a 400x300 bitmap at 90 degrees gives tw 300 and th 400. The centre (200,150) maps
	 * to (150,200) and the corner (0,0) maps to (300,0), inside the rotated 300x400 frame. The
	 * halves use integer division, so odd sizes round down.
	 */
	private void buildMatrix(float[] matrix, int degrees) {
		setIdentity(matrix);
		int w = getWidth();
		int h = getHeight();
		int tw = getWidth();
		int th = getHeight();

		// For 90 and 270 degree rotations, we need to flip width and height.
		if (degrees % 180 != 0) {
			int temp = tw;
			tw = th;
			th = temp;
		}

		// Move the center to the origin, rotate, then move to the center of the rotated size.
		double radians = degrees * Math.PI / 180.0;
		float[] translateToOrigin = new float[] {
				1, 0, -(w / 2),
				0, 1, -(h / 2), 
				0, 0, 1
		};
		float[] translateToCentre = new float[] {
				1, 0, (tw / 2),
				0, 1, (th / 2), 
				0, 0, 1
		};
		float[] rotationMatrix = new float[] {
				(float) Math.cos(radians), (float) -Math.sin(radians), 0,
				(float) Math.sin(radians), (float) Math.cos(radians), 0, 
				0, 0, 1
		};
		// multiply copies through a temporary, so its output may alias an input. translateToOrigin
		// acts first, then the rotation, then translateToCentre.
		Homography.multiply(rotationMatrix, rotationMatrix, translateToOrigin, 3);
		Homography.multiply(matrix, translateToCentre, rotationMatrix, 3);
	}

	private int getWidth() {
		return width;
	}

	private int getHeight() {
		return height;
	}

	void clearBitmap()
	{
		bitmap = null;
	}

	void setDisplayRotation(int rotationDegree)
	{
		displayRotation = rotationDegree;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		height = this.bitmap.getHeight();
		width = this.bitmap.getWidth();
		rotation = 90;
		applyRotation(rotation);
	}

	public void applyRotation(int rotation) {
		// With the default displayRotation of 90, the call from setBitmap yields 0. The result may
		// be negative, such as -90.
		this.rotation = displayRotation - rotation;
		buildMatrix(matrix, this.rotation);
		Homography.invert(inverseMatrix, matrix, 3);
	}

	public float[] getMatrix() {
		return matrix;
	}

	public float[] getInverseMatrix() {
		return inverseMatrix;
	}

	/**
	 * A 90 or 270 degree net rotation swaps width and height.
	 */
	public int getRotatedWidth() {
		return rotation % 180 != 0 ? getHeight() : getWidth();
	}

	public int getRotatedHeight() {
		return rotation % 180 != 0 ? getWidth() : getHeight();
	}
}
