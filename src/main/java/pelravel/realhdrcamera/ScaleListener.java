package pelravel.realhdrcamera;

/**
 * Callback for the slider, carrying its new value and the item that it sets.
 */
public interface ScaleListener {
	public void onScale(float value, int item);

}
