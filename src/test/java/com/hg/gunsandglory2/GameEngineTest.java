/*
 * Runs the game's cocos2d engine under Robolectric and checks start-up, touch routing, the
 * Bluestacks countdown scene, pause and focus handling, texture reload after a lost GL context,
 * and the reading of ad-backend weights. Most tests start the game through GameRunner, optionally
 * with the Bluestacks screen, and advance time with GameRunner.idle. Assertions read the shared
 * CCDirector's running scene, or private fields by reflection. Touches go in as MotionEvents to
 * Main.onTouchEvent, and TouchProbe, registered on the shared dispatcher, counts which ones reach
 * the engine. Because director and dispatcher are shared, endGame removes the probe and lets the
 * last scene leave the dispatcher.
 */
package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.BluestacksScene;
import com.hg.gunsandglory2.scenes.MainMenu;
import com.hg.gunsandglory2.scenes.SplashScene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {

	private ActivityController<Main> controller;
	private Main main;
	private final TouchProbe probe = new TouchProbe();

	/** Claims every touch that reaches the engine. */
	private static class TouchProbe implements CCTargetedTouchDelegate {
		/**
		 * Counts ccTouchBegan calls; the other phases do nothing.
		 */
		int began;

		public boolean ccTouchBegan(UITouch touch) {
			began++;
			return true;
		}

		public void ccTouchMoved(UITouch touch) {
		}

		public void ccTouchEnded(UITouch touch) {
		}

		public void ccTouchCancelled(UITouch touch) {
		}
	}

	/** Records each text the label is given to show: LabelTTF measures every new text with its paint. */
	private static class ShownText extends Paint {
		String text;

		ShownText(Paint paint, String text) {
			super(paint);
			this.text = text;
		}

		/**
		 * Remembers the last measured string, which is the label's new text, and returns the real
		 * width so the label's layout is unchanged.
		 */
		@Override
		public float measureText(String string) {
			text = string;
			return super.measureText(string);
		}
	}

	@After
	public void endGame() {
		// The probe is added by only one test; removing it here keeps it off the shared dispatcher
		// for the next test.
		CCTouchDispatcher.sharedDispatcher().removeDelegate(probe);
		if (controller != null) {
			GameRunner.finish(controller);
			// the engine's end: the running scene leaves the shared touch dispatcher
			CCScene scene = CCDirector.sharedDirector().runningScene();
			if (scene != null) {
				scene.onExit();
			}
		}
	}

	private void start(boolean bluestacks) {
		// Static flag, set before start so the launch decides between the Bluestacks scene and the
		// normal start.
		Main.bluestacksScreenEnabled = bluestacks;
		controller = GameRunner.start();
		main = controller.get();
	}

	/** As GameRunner.start, up to the GL view being attached: the engine is not launched yet. */
	private void startBeforeLaunch() {
		// Makes AsyncTasks run on the calling thread instead of being queued.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Stops after resume without visible(), so the GL view is not attached and the engine has
		// not launched.
		controller = Robolectric.buildActivity(Main.class,
				new Intent().setClassName("com.hg.gunsandglory2", "com.hg.gunsandglory2.Main")).create().start().postCreate(null).resume();
		main = controller.get();
	}

	/**
	 * Reads a private field declared on the given class, which also reaches superclass fields such
	 * as CCNode.children.
	 */
	private static Object read(Class<?> type, String name, Object owner) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The number label of the running Bluestacks scene, with a paint that records what it shows. */
	private ShownText countdown() throws Exception {
		Object label = read(BluestacksScene.class, "mNumberLabel", CCDirector.sharedDirector().runningScene());
		Field paint = LabelTTF.class.getDeclaredField("paint");
		paint.setAccessible(true);
		Paint shown = (Paint) paint.get(label);
		// The label's width must equal the measured "10" before the paint is swapped, which shows
		// the countdown starts at 10.
		assertEquals(shown.measureText("10"), ((LabelTTF) label).contentSize().width, 0.001f);
		// The recorder copies the label's paint, so measuring gives the same widths as before.
		ShownText recorder = new ShownText(shown, "10");
		paint.set(label, recorder);
		return recorder;
	}

	private boolean touch(int action, float x, float y) {
		// Down time 0 and no meta state; the event is recycled even if onTouchEvent throws.
		MotionEvent me = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		try {
			return main.onTouchEvent(me);
		} finally {
			me.recycle();
		}
	}

	@Test
	public void startShowsTheSplashThenTheMainMenuAndOnlyThenTakesTouches() {
		startBeforeLaunch();
		// Before visible() the loading view is shown, and touches are refused without reaching the
		// engine.
		View loader = main.findViewById(R.id.Default);
		assertEquals(View.VISIBLE, loader.getVisibility());
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(probe, 0, true);
		assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 10));
		assertEquals("touches wait for the start", 0, probe.began);

		// visible() attaches the GL view; one idle launches the splash and hides the loader.
		controller.visible();
		GameRunner.idle(0);
		assertTrue(CCDirector.sharedDirector().runningScene() instanceof SplashScene);
		assertEquals(View.GONE, loader.getVisibility());
		// 100 ms later the main menu runs and the same touch is now claimed.
		GameRunner.idle(100);
		assertTrue(CCDirector.sharedDirector().runningScene() instanceof MainMenu);
		assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 10));
		assertEquals(1, probe.began);
	}

	@Test
	public void bluestacksSceneCountsDownThenFadesToTheMenu() throws Exception {
		start(true);
		CCScene scene = CCDirector.sharedDirector().runningScene();
		assertTrue(scene instanceof BluestacksScene);
		// The first child of the label node is the "Please wait" text; its width matching the
		// measured string shows it holds that text.
		List<?> labels = (List<?>) read(CCNode.class, "children", read(BluestacksScene.class, "mLabelNode", scene));
		LabelTTF text = (LabelTTF) labels.get(0);
		Paint textPaint = (Paint) read(LabelTTF.class, "paint", text);
		assertEquals(textPaint.measureText("Please wait"), text.contentSize().width, 0.001f);

		ShownText number = countdown();
		// Each second lowers the number by one, from 10 down to 1; the step to 0 starts the fade.
		for (int n = 9; n >= 1; n--) {
			GameRunner.idle(1000);
			assertEquals(Integer.toString(n), number.text);
		}
		GameRunner.idle(1000);
		assertEquals("0", number.text);
		assertTrue(CCDirector.sharedDirector().runningScene() instanceof CCTransition.CCTransitionFade);
		GameRunner.idle(1000);
		assertTrue("the fade takes 2 s", CCDirector.sharedDirector().runningScene() instanceof CCTransition.CCTransitionFade);
		GameRunner.idle(1000);
		// After the 2 s fade the main menu is running.
		assertTrue(CCDirector.sharedDirector().runningScene() instanceof MainMenu);
	}

	@Test
	public void googlePlayButtonOpensTheStoreOnATapNotADrag() {
		start(true);
		// the background sits bottom-centre, the button 82 px up its middle; the view's y runs down
		CGSize win = CCDirector.sharedDirector().winSize();
		float x = win.width / 2f;
		float y = win.height - 82f;
		// 60 px above the button's centre is not claimed.
		assertFalse("off the button", touch(MotionEvent.ACTION_DOWN, x, y - 60));
		assertTrue(touch(MotionEvent.ACTION_DOWN, x, y));
		// A 20 px drag still counts as a tap and opens the store URL on release.
		touch(MotionEvent.ACTION_MOVE, x + 20, y);
		touch(MotionEvent.ACTION_UP, x + 20, y);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(main.getString(R.string.url_bluestacks_googleplay), store.getDataString());

		assertTrue(touch(MotionEvent.ACTION_DOWN, x, y));
		// A 40 px drag counts as a drag, so nothing is started.
		touch(MotionEvent.ACTION_MOVE, x + 40, y);
		touch(MotionEvent.ACTION_UP, x + 40, y);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void directorResumesOnlyWhenResumedAndFocused() throws Exception {
		start(true);
		ShownText number = countdown();

		// Paused but focused: the countdown stays at 10 through 2 s.
		controller.pause();
		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
		GameRunner.idle(2000);
		assertEquals("waits for the resume", "10", number.text);

		controller.windowFocusChanged(false);
		controller.resume();
		GameRunner.idle(2000);
		assertEquals("waits for the focus", "10", number.text);

		// Only when resumed and focused does it continue, reaching 9 after one second.
		controller.windowFocusChanged(true);
		GameRunner.idle(1000);
		assertEquals("9", number.text);
	}

	@Test
	public void lostContextReloadsTheTextures() {
		start(true);
		assertTrue(ShadowLog.getLogsForTag("CCTextureCache").isEmpty());

		View glView = main.findViewById(R.id.GLSurface);
		ViewGroup parent = (ViewGroup) glView.getParent();
		// Removing the GL view and adding it back at index 0 makes the texture cache log exactly
		// one reload line, with a count of at least 1.
		parent.removeView(glView);
		parent.addView(glView, 0);
		GameRunner.idle(100);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CCTextureCache");
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).msg, logs.get(0).msg.matches("reloaded [1-9]\\d* textures"));
	}

	@Test
	public void backendWeightsComeFromTheManagerDictionary() {
		start(false);
		// The weights are static fields, saved here and restored in finally so other tests see the
		// original values.
		int admob = UserProfile.weightInterstitialAdmob;
		int adColony = UserProfile.weightInterstitialAdColony;
		int chartboost = UserProfile.weightInterstitialChartboost;
		try {
			// An integer and a numeric string are both taken; "many" is not a number, so the
			// chartboost weight is kept.
			main.readBackendWeights(plist("<key>interstitial.manager</key><dict><key>AdMob</key><integer>7</integer>"
					+ "<key>chartboost</key><string>many</string><key>adcolony</key><string>12</string></dict>"));
			assertEquals(7, UserProfile.weightInterstitialAdmob);
			assertEquals(12, UserProfile.weightInterstitialAdColony);
			assertEquals("not a number: kept", chartboost, UserProfile.weightInterstitialChartboost);

			// A manager entry that is not a dictionary, and a null plist, change nothing: AdMob
			// stays 7.
			main.readBackendWeights(plist("<key>interstitial.manager</key><integer>3</integer>"));
			main.readBackendWeights(null);
			assertEquals(7, UserProfile.weightInterstitialAdmob);
		} finally {
			UserProfile.weightInterstitialAdmob = admob;
			UserProfile.weightInterstitialAdColony = adColony;
			UserProfile.weightInterstitialChartboost = chartboost;
		}
	}

	/**
	 * Wraps the entries in a plist root dictionary and parses it through NSDictionary with the
	 * activity as context.
	 */
	private NSDictionary plist(String entries) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + entries + "</dict></plist>";
		return NSDictionary.dictionaryWithInputStream(main, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
