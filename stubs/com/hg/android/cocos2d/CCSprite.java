// Stand-in for the 2-D engine: a node showing an image (nothing is drawn); anchored at its centre.
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;

public class CCSprite extends CCNode {

	public CCSprite() {
		setAnchorPoint(0.5f, 0.5f);
	}

	/** A sprite the size of the named frame of a sheet loaded into the CCSpriteFrameCache. */
	public static CCSprite spriteWithSpriteFrameName(String frameName) {
		CGSize size = CCSpriteFrameCache.sharedSpriteFrameCache().frameSize(frameName);
		if (size == null) {
			throw new IllegalArgumentException("no sprite frame " + frameName);
		}
		CCSprite sprite = new CCSprite();
		sprite.setContentSize(size.width, size.height);
		return sprite;
	}
}
