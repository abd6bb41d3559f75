// Stand-in for the 2-D engine: hands the activity's touches to the targeted delegates.
package com.hg.android.cocos2d;

import android.view.MotionEvent;

import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.support.UITouch;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Only targeted delegates get touches here, in priority order with the lower number first. Unlike
 * cocos2d, there are no standard delegates. A delegate added with the same priority as one already
 * present goes after it, where cocos2d puts it before.
 */
public class CCTouchDispatcher {

	private static final CCTouchDispatcher sharedDispatcher = new CCTouchDispatcher();

	private static class Handler {
		CCTargetedTouchDelegate delegate;
		int priority;
		boolean swallows;
		/** ids of the pointers this delegate claimed */
		final HashSet<Integer> claimed = new HashSet<Integer>();
	}

	/** sorted by priority, lower number first */
	private final ArrayList<Handler> handlers = new ArrayList<Handler>();

	public static CCTouchDispatcher sharedDispatcher() {
		return sharedDispatcher;
	}

	public void addTargetedDelegate(CCTargetedTouchDelegate delegate, int priority, boolean swallows) {
		Handler h = new Handler();
		h.delegate = delegate;
		h.priority = priority;
		h.swallows = swallows;
		int i = 0;
		while (i < handlers.size() && handlers.get(i).priority <= priority) {
			i++;
		}
		handlers.add(i, h);
	}

	public void removeDelegate(CCTargetedTouchDelegate delegate) {
		for (int i = handlers.size() - 1; i >= 0; i--) {
			if (handlers.get(i).delegate == delegate) {
				handlers.remove(i);
			}
		}
	}

	/** @return true when a delegate took the touch */
	public static boolean handleActivityEvent(MotionEvent me) {
		boolean handled = false;
		switch (me.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				handled = sharedDispatcher.began(me, me.getActionIndex());
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < me.getPointerCount(); i++) {
					handled |= sharedDispatcher.dispatch(me, i, MotionEvent.ACTION_MOVE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				handled = sharedDispatcher.dispatch(me, me.getActionIndex(), MotionEvent.ACTION_UP);
				break;
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < me.getPointerCount(); i++) {
					handled |= sharedDispatcher.dispatch(me, i, MotionEvent.ACTION_CANCEL);
				}
				break;
		}
		return handled;
	}

	private boolean began(MotionEvent me, int index) {
		UITouch touch = new UITouch(me.getX(index), me.getY(index));
		boolean handled = false;
		for (Handler h : new ArrayList<Handler>(handlers)) {
			if (h.delegate.ccTouchBegan(touch)) {
				h.claimed.add(me.getPointerId(index));
				handled = true;
				if (h.swallows) {
					break;
				}
			}
		}
		return handled;
	}

	private boolean dispatch(MotionEvent me, int index, int action) {
		UITouch touch = new UITouch(me.getX(index), me.getY(index));
		Integer id = me.getPointerId(index);
		boolean handled = false;
		for (Handler h : new ArrayList<Handler>(handlers)) {
			if (!h.claimed.contains(id)) {
				continue;
			}
			handled = true;
			if (action == MotionEvent.ACTION_MOVE) {
				h.delegate.ccTouchMoved(touch);
			} else {
				h.claimed.remove(id);
				if (action == MotionEvent.ACTION_UP) {
					h.delegate.ccTouchEnded(touch);
				} else {
					h.delegate.ccTouchCancelled(touch);
				}
			}
		}
		return handled;
	}
}
