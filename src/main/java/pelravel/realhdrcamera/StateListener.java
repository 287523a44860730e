package pelravel.realhdrcamera;

/**
 * Callback for the panel: the gallery icon, a saved picture and the flip icon.
 */
public interface StateListener {
	public void onOpenGallery();
	public void onPictureSaved();
	public void onSwitchCamera();
}
