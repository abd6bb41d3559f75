// Stand-in for the 2-D engine: one touch, in view coordinates.
package com.hg.android.cocos2d.support;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;

public class UITouch {

	private final CGPoint location = new CGPoint();

	public UITouch(float x, float y) {
		location.x = x;
		location.y = y;
	}

	public CGPoint locationInView() {
		CGPoint p = new CGPoint();
		p.set(location);
		return p;
	}
}
