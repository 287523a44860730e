/*
 * Turns a Camera.Parameters object into plain flags, the zoom limit and the preview size list.
 * readCapabilities only ever sets flags to true, so an object reused across cameras keeps earlier
 * results.
 */
package pelravel.realhdrcamera;

import android.hardware.Camera;

import java.util.List;

class CameraCapabilities {
	public boolean available = false;
	public boolean supportsTorch = false;
	public boolean supportsAutoFocus = false;
	public boolean supportsFocusAreas = false;
	public boolean supportsMeteringAreas = false;
	public boolean supportsContinuousFocus = false;
	public boolean supportsSmoothZoom = false;
	public boolean supportsZoom = false;
	public int maxZoom = 0;

	List<Camera.Size> previewSizes;

	/**
	 * Null parameters leave every field at its default.
	 */
	public void readCapabilities(Camera.Parameters parameters) {
		if (parameters != null) {
			previewSizes = parameters.getSupportedPreviewSizes();

			List<String> flashModes = parameters.getSupportedFlashModes();
			if (flashModes != null) {
				// Torch support is read from the flash mode list; a null list leaves it false.
				for (int i = 0; i < flashModes.size(); i++) {
					if (flashModes.get(i).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
						supportsTorch = true;
					}
				}
			}

			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null) {
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					supportsAutoFocus = true;
				}
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					supportsContinuousFocus = true;
				}
			} else {
				supportsAutoFocus = true; // assume there is auto focus if no focus modes
			}

			if (parameters.getMaxNumFocusAreas() > 0)
				supportsFocusAreas = true;
			if (parameters.getMaxNumMeteringAreas() > 0)
				supportsMeteringAreas = true;
			// maxZoom is read and smooth zoom checked only when zoom is supported; otherwise both
			// stay at their defaults.
			if (parameters.isZoomSupported()) {
				supportsZoom = true;
				maxZoom = parameters.getMaxZoom();
			}
			if (supportsZoom) {
				if (parameters.isSmoothZoomSupported()) {
					supportsSmoothZoom = true;
				}
			}
		}
	}
}
