package pelravel.realhdrcamera;

/**
 * Plain holder for one capture's values; configure overwrites every field.
 */
class CaptureSettings {
	int frameCount;
	int frameIndex;
	float evStep;
	int iso;
	int shutterSpeed;

	boolean hdrEnabled = false;
	boolean flashEnabled = false;

	void configure(int i, int j, float f, int iso, int shutterSpeed, boolean isHdrEnabled, boolean isFlashEnabled) {
		frameCount = i;
		frameIndex = j;
		evStep = f;
		this.iso = iso;
		this.shutterSpeed = shutterSpeed;
		hdrEnabled = isHdrEnabled;
		flashEnabled = isFlashEnabled;
	}
	
	boolean isHdrEnabled() {
		return hdrEnabled;
	}
	
	boolean isFlashEnabled() {
		return flashEnabled;
	}
}
