package com.hg.gunsandglory2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hg.gunsandglory2.config.GameConfig;

import org.onepf.oms.PaidStore;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** Starts the game the way the start chain does, and ends it again with the static state it set. */
public final class GameRunner {

	public static ActivityController<Main> start() {
		// the extra values download runs at once, so its result is in when the looper runs
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
				new Intent().setClassName("com.hg.gunsandglory2", "com.hg.gunsandglory2.Main")).setup();
		idle(500);
		return controller;
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static void finish(ActivityController<Main> controller) {
		controller.pause().stop().destroy();
		idle(100);
		Main.bluestacksScreenEnabled = false;
		GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU = false;
		PaidStore.reset();
	}
}
