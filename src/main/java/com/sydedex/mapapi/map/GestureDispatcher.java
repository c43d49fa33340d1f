/*
 * Fans each gesture callback out to the listeners in the order they were added. The copy-on-write
 * list lets listeners be added or removed during a dispatch loop; each loop sees the list as it
 * was when the loop began.
 */
package com.sydedex.mapapi.map;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the MapView's gestures to every listener that a layer added.
 */
class GestureDispatcher implements GestureDetector.OnGestureListener {
	private final CopyOnWriteArrayList<GestureDetector.OnGestureListener> listeners = new CopyOnWriteArrayList<GestureDetector.OnGestureListener>();

	void addGestureListener(GestureDetector.OnGestureListener listener) {
		listeners.add(listener);
	}

	void removeGestureListener(GestureDetector.OnGestureListener listener) {
		listeners.remove(listener);
	}

	public boolean onDown(MotionEvent e) {
		for (GestureDetector.OnGestureListener l : listeners) {
			l.onDown(e);
		}
		// MapView returns this from onTouchEvent for a down event, and the view receives the rest
		// of the gesture only when it is true, so it stays true even with no listeners.
		return true;
	}

	public void onShowPress(MotionEvent e) {
		for (GestureDetector.OnGestureListener l : listeners) {
			l.onShowPress(e);
		}
	}

	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = false;
		for (GestureDetector.OnGestureListener l : listeners) {
			// The non-short-circuit OR lets every listener see the event. The result is true when
			// any listener handled it and false with no listeners.
			handled |= l.onSingleTapUp(e);
		}
		return handled;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		for (GestureDetector.OnGestureListener l : listeners) {
			handled |= l.onScroll(e1, e2, distanceX, distanceY);
		}
		return handled;
	}

	public void onLongPress(MotionEvent e) {
		for (GestureDetector.OnGestureListener l : listeners) {
			l.onLongPress(e);
		}
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = false;
		for (GestureDetector.OnGestureListener l : listeners) {
			handled |= l.onFling(e1, e2, velocityX, velocityY);
		}
		return handled;
	}
}
