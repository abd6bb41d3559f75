// Stand-in for the 2-D engine: an action that runs on a node over a duration.
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

public class CCAction extends NSObject {

	protected NSObject target;
	protected float duration;
	protected float elapsed;

	/** Called when the action starts running on the target. */
	public void startWithTarget(NSObject aTarget) {
		target = aTarget;
		elapsed = 0;
	}

	public boolean isDone() {
		return elapsed >= duration;
	}

	public void step(float dt) {
		elapsed += dt;
		update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
	}

	/** @param t progress from 0 to 1 */
	public void update(float t) {
	}
}
