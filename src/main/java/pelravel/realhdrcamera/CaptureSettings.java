/*
 * Keeps an offset, a scale with its center point and two mode flags. Values are stored as given,
 * with no range checks, and are read directly or through the flag getters.
 */
package pelravel.realhdrcamera;

/**
 * Plain holder for one gesture's values; configure overwrites every field.
 */
class CaptureSettings {
	int offsetX;
	int offsetY;
	float scale;
	int centerX;
	int centerY;

	boolean translation = false;
	boolean pinch = false;

	void configure(int offsetX, int offsetY, float scale, int centerX, int centerY, boolean isTranslation, boolean isPinch) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scale = scale;
		this.centerX = centerX;
		this.centerY = centerY;
		translation = isTranslation;
		pinch = isPinch;
	}
	
	boolean isTranslation() {
		return translation;
	}
	
	boolean isPinch() {
		return pinch;
	}
}
