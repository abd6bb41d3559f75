// Stand-in for the 2-D engine: scene transitions.
package com.hg.android.cocos2d;

import com.hg.android.cocos2d.CCTypes.ccColor3B;

public class CCTransition {

	/** Runs for its duration (fading through the colour; nothing is drawn), then the new scene runs. */
	public static class CCTransitionFade extends CCScene {
		private CCScene inScene;
		private float duration;
		private float elapsed;

		public static <T extends CCTransitionFade> T transitionWithDuration(Class<T> clazz, float duration, CCScene scene, ccColor3B color) {
			T transition = node(clazz);
			CCTransitionFade fade = transition;
			fade.inScene = scene;
			fade.duration = duration;
			fade.scheduleUpdate();
			return transition;
		}

		@Override
		public void update(float dt) {
			elapsed += dt;
			if (elapsed >= duration) {
				unscheduleUpdate();
				CCDirector.sharedDirector().replaceScene(inScene);
			}
		}
	}
}
