/*
 * Keeps each tracked pointer's start and latest position and turns them into one
 * CaptureSettings.configure call. recordPointers clears the lists and takes a snapshot in the
 * order of PointerTracker.pointerIds, and updatePointers moves only the current positions.
 * dispatchGesture then sends a pan for one pointer, a pinch for two and neutral values otherwise.
 */
package pelravel.realhdrcamera;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

class GestureTracker {
	ArrayList<Integer> startXs = new ArrayList<Integer>();
	ArrayList<Integer> startYs = new ArrayList<Integer>();
	ArrayList<Integer> currentXs = new ArrayList<Integer>();
	ArrayList<Integer> currentYs = new ArrayList<Integer>();

	void reset() {
		startXs.clear();
		startYs.clear();
		currentXs.clear();
		currentYs.clear();
	}

	/**
	 * Expects pointerTracker to list at least as many ids as the event has pointers, each present
	 * in the event. Start and current positions begin equal.
	 */
	void recordPointers(MotionEvent event, PointerTracker pointerTracker) {
		reset();
		int n = event.getPointerCount();
		for (int i = 0; i < n; ++i) {
			int index = event.findPointerIndex(pointerTracker.pointerIds.get(i));
			startXs.add((int) event.getX(index));
			startYs.add((int) event.getY(index));
			currentXs.add((int) event.getX(index));
			currentYs.add((int) event.getY(index));
		}
	}
	
	void dispatchGesture(CaptureSettings settings) {
		Log.i("TESTCLICK", "InitailX.size() = " + startXs.size());
		if (startXs.size() == 1) {
			settings.configure(currentXs.get(0) - startXs.get(0), currentYs.get(0) - startYs.get(0), 1f, 0, 0, true, false);
		} else {
			if (startXs.size() == 2) {
				float initialDistance = (float) Math.sqrt((startXs.get(0) - startXs.get(1)) * (startXs.get(0) - startXs.get(1)) + (startYs.get(0) - startYs.get(1)) *
						(startYs.get(0) - startYs.get(1)));
				float currentDistance = (float) Math.sqrt((currentXs.get(0) - currentXs.get(1)) * (currentXs.get(0) - currentXs.get(1)) + (currentYs.get(0) - currentYs.get(1)) *
						(currentYs.get(0) - currentYs.get(1)));
				// Example: start points (0,0) and (30,40) are 50 apart, and current points (0,0)
				// and (60,80) are 100 apart. The scale is therefore 2, and the centre sent is
				// (15,20), the integer midpoint of the start points.
				float scaleFactor = currentDistance / initialDistance;

				settings.configure(0, 0, scaleFactor, (startXs.get(0) + startXs.get(1)) / 2, (startYs.get(0) + startYs.get(1)) / 2, false, true);
			} else {
				settings.configure(0, 0, 1f, 0, 0, false, false);
			}
		}
	}
	
	void updatePointers(MotionEvent event, PointerTracker tracker) {
		for (int i = 0, n = event.getPointerCount(); i < n; ++i) {
			try {
				int index = event.findPointerIndex(tracker.pointerIds.get(i));
				// Only pointers within the recorded lists are updated; later pointers are ignored.
				if (index >= 0 && i < currentXs.size()) {
					currentXs.set(i, (int) event.getX(index));
					currentYs.set(i, (int) event.getY(index));
				}
			} catch (Throwable t) {
				// Stop updating once the tracked ids no longer match the event
				break;
			}
		}
	}
}
