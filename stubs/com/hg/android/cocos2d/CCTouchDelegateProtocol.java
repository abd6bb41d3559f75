// Stand-in for the 2-D engine: the touch delegate protocol.
package com.hg.android.cocos2d;

import com.hg.android.cocos2d.support.UITouch;

public class CCTouchDelegateProtocol {

	/** Gets moved, ended and cancelled only for the touches it claimed in ccTouchBegan. */
	public interface CCTargetedTouchDelegate {
		boolean ccTouchBegan(UITouch touch);

		void ccTouchMoved(UITouch touch);

		void ccTouchEnded(UITouch touch);

		void ccTouchCancelled(UITouch touch);
	}
}
