// Stand-in for the 2-D engine: actions that take time.
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

/**
 * Unlike cocos2d, whose CCSequence splits its progress among its actions by each one's share of
 * the total duration, this one steps each action in turn and gives the time one ran over to the
 * next.
 */
public class CCActionInterval extends CCAction {

	public static <T extends CCActionInterval> T actionWithDuration(Class<T> clazz, float duration) {
		try {
			T action = clazz.getDeclaredConstructor().newInstance();
			action.duration = duration;
			return action;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot create " + clazz.getName(), e);
		}
	}

	public static class CCDelayTime extends CCActionInterval {
	}

	/** Scales the node from its scale at the start to the given one. */
	public static class CCScaleTo extends CCActionInterval {
		private float startScale;
		private float endScale;

		public static <T extends CCScaleTo> T actionWithDuration(Class<T> clazz, float duration, float scale) {
			T action = CCActionInterval.actionWithDuration(clazz, duration);
			((CCScaleTo) action).endScale = scale;
			return action;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startScale = ((CCNode) aTarget).scale();
		}

		@Override
		public void update(float t) {
			((CCNode) target).setScale(startScale + (endScale - startScale) * t);
		}
	}

	/** Runs the actions one after the other; time left over by one goes to the next. */
	public static class CCSequence extends CCActionInterval {
		private CCAction[] actions;
		private int current;

		public static CCSequence actions(CCAction... actions) {
			CCSequence seq = new CCSequence();
			seq.actions = actions;
			for (CCAction action : actions) {
				seq.duration += action.duration;
			}
			return seq;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			current = 0;
			actions[0].startWithTarget(aTarget);
		}

		@Override
		public boolean isDone() {
			return current >= actions.length;
		}

		@Override
		public void step(float dt) {
			while (current < actions.length) {
				CCAction action = actions[current];
				float left = action.elapsed + dt - action.duration;
				action.step(dt);
				if (!action.isDone()) {
					return;
				}
				current++;
				if (current < actions.length) {
					actions[current].startWithTarget(target);
					dt = Math.max(0, left);
				}
			}
		}
	}
}
