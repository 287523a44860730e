/*
 * Chooses and applies camera settings from a CameraCapabilities object: focus mode, the largest
 * picture size with JPEG quality 100, a preview size near 3:4, and torch on or off. The focusMode
 * and flashMode fields remember what was last written to Parameters, and applyFocusMode uses
 * focusMode to skip unchanged requests. These methods only edit the Parameters object, so the
 * caller must still hand it to the camera.
 */
package pelravel.realhdrcamera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

class CameraSettings {
	public String focusMode;
	public String sceneMode;
	public String flashMode;

	private CameraCapabilities capabilities;

	public Camera.Size previewSize;

	public CameraSettings(CameraCapabilities capabilities) {
		this.capabilities = capabilities;

		this.flashMode = "off";
		this.focusMode = "";
		this.flashMode = "";
		this.sceneMode = "none";
	}

	/**
	 * Continuous focus is preferred over auto; with neither, the focus mode is left as it was.
	 */
	public void applyPictureSettings(Camera.Parameters parameters) {
		if (capabilities != null && parameters != null) {
			if (capabilities.supportsContinuousFocus) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
			} else if (capabilities.supportsAutoFocus) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			}

			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			if (sizes != null) {
				int size = sizes.size();
				int bestIndex = -1;
				float nBestArea = 0;
				for (int i = 0; i < size; i++) {
					int nCurrentArea = sizes.get(i).height * sizes.get(i).width;
					// The largest area wins, and the first one on ties: 4000 x 3000 (12,000,000)
					// beats 4160 x 2340 (9,734,400). Quality and format are only set when a size
					// list exists.
					if (nCurrentArea > nBestArea) {
						bestIndex = i;
						nBestArea = nCurrentArea;
					}
				}

				if (bestIndex != -1) {
					parameters.setPictureSize(sizes.get(bestIndex).width, sizes.get(bestIndex).height);
				}

				parameters.setJpegQuality(100);
				parameters.setPictureFormat(ImageFormat.JPEG);
			}
		}
	}

	private int findBestPreviewIndex(List<Camera.Size> sizes) {
		int nSize = sizes.size();
		int bestIndex = -1;
		int nBestArea = 0;
		for (int i = 0; i < nSize; i++) {
			Camera.Size size = sizes.get(i);

			if (size.width == 0 || size.height == 0)
				continue;

			// The short-to-long side ratio must be within 0.05 of 0.75: 1440 x 1080 (0.75)
			// qualifies, 1280 x 720 (0.5625) does not.
			float fRatio = (float)size.height / size.width;
			if (fRatio > 1) {
				fRatio = 1 / fRatio;
			}

			if (size.height * size.width > nBestArea && Math.abs(fRatio - (3.f / 4)) < 0.05) {
				bestIndex = i;
				nBestArea = size.height * size.width;
			}
		}

		// Index 0 is the fallback when no size matches, so the caller may get a size of any shape.
		return bestIndex == -1 ? 0 : bestIndex;
	}

	public void applyPreviewSize(Camera.Parameters parameters, Camera.Size previewSize) {
		if (parameters == null || previewSize == null)
			return;

		try {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		} catch (Exception exc) {
			return;
		}
		// previewSize is only updated when setPreviewSize did not throw.
		this.previewSize = previewSize;
	}

	public void applyFocusMode(Camera.Parameters parameters, String focusMode) {
		// Only requests that differ from the stored mode act, and unsupported or other modes
		// change nothing. Focus areas are cleared before continuous focus is set.
		if (!focusMode.equals(this.focusMode)) {
			if (capabilities.supportsAutoFocus && focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				this.focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			} else if (capabilities.supportsContinuousFocus && focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusAreas(null);
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				this.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
			}
		}
	}

	public boolean applyFlashMode(Camera.Parameters parameters, boolean enableFlash, CameraCapabilities capabilities) {
		if (parameters == null) {
			// Without parameters the current state is reported unchanged; the result is true only
			// while torch mode is set.
			return flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH);
		}

		String newFlashMode;

		if (enableFlash && this.capabilities.supportsTorch) {
			newFlashMode = Camera.Parameters.FLASH_MODE_TORCH;
		} else {
			newFlashMode = Camera.Parameters.FLASH_MODE_OFF;
		}

		flashMode = newFlashMode;
		parameters.setFlashMode(flashMode);
		return flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public Camera.Size findPreviewSize(Camera.Parameters parameters) {
		Camera.Size result = null;

		try {
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			int index = findBestPreviewIndex(sizes);

			// A null or empty size list throws inside the try, so the result is null.
			result = index != -1 ? sizes.get(index) : null;
		} catch (Throwable arg) {
		}

		return result;
	}
}
