package pelravel.realhdrcamera;

/**
 * Callback for a scale gesture, carrying the scale factor and an integer seekbar position.
 */
public interface ScaleListener {
	public void onScale(float scaleFactor, int intSeekbar);

}
