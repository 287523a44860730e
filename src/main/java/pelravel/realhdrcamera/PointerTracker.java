/*
 * Collects the distinct pointer ids seen across events, in first-seen order, until reset.
 * GestureTracker reads the i-th id to find the i-th pointer.
 */
package pelravel.realhdrcamera;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

class PointerTracker {
	public ArrayList<Integer> pointerIds = new ArrayList<Integer>();

	void reset() {
		pointerIds.clear();
	}

	void trackPointers(MotionEvent event) {
		int numPointers = event.getPointerCount();
		Log.d("test RenderImage", "AddPointer = " + numPointers);
		for (int i = 0; i < numPointers; ++i) {
			int pointerId = event.getPointerId(i);
			if (!pointerIds.contains(pointerId)) {
				pointerIds.add(pointerId);
				Log.d("test RenderImage", "IDs.add = " + pointerId);
			}
		}
	}
}
