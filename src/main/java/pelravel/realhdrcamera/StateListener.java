package pelravel.realhdrcamera;

/**
 * Callback for start, stop and reset of an activity's state.
 */
public interface StateListener {
	public void onStart2();
	public void onStop2();
	public void onReset();
}
