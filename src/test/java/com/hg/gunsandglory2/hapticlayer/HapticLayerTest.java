/*
 * Checks that HapticLayer keeps one current effect. A player plays only when no effect is current
 * or when its priority is higher than the current one, and a player that is refused keeps handle
 * 0. Stop, stopAll, pause and resume act on that current effect. The device state is read by
 * calling HapticLayer's private native queries through reflection.
 */
package com.hg.gunsandglory2.hapticlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.config.GameConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Robolectric, so that the natives load in the one class loader that the library examples use too */
@RunWith(RobolectricTestRunner.class)
public class HapticLayerTest {

	@Before
	public void stopTheLastEffect() {
		// Each test starts with stopAll, so an effect left from a previous test cannot block a
		// lower priority.
		assertTrue("vibration as the game sets it", GameConfig.ControlsConfig.CAN_ENABLE_VIBRA);
		HapticLayer.sharedInstance().stopAll();
	}

	/** The device's state of an effect, which HapticLayer keeps to its natives */
	private static boolean is(String nativeState, HapticLayerPlayer player) throws Exception {
		return is(nativeState, player.getEffectHandle());
	}

	/**
	 * Calls the private method with the given name, with the effect handle, on the shared
	 * instance.
	 */
	private static boolean is(String nativeState, int handle) throws Exception {
		final Method method = HapticLayer.class.getDeclaredMethod(nativeState, int.class);
		method.setAccessible(true);
		return (Boolean) method.invoke(HapticLayer.sharedInstance(), handle);
	}

	private static HapticLayerPlayer played(int priority) {
		// The same effect and strength every time; only the priority varies.
		final HapticLayerPlayer player = HapticLayerPlayer.createWithEffectId(7, priority, 0.2f);
		player.play();
		return player;
	}

	@Test
	public void onlyAHigherPriorityReplacesThePlayingEffect() throws Exception {
		final HapticLayerPlayer current = played(2);
		assertNotEquals(0, current.getEffectHandle());
		assertTrue(is("jniIsPlaying", current));

		// Handle 0 means the player was refused.
		assertEquals("lower priority is ignored", 0, played(1).getEffectHandle());
		assertEquals("equal priority is ignored", 0, played(2).getEffectHandle());
		assertTrue(is("jniIsPlaying", current));

		final HapticLayerPlayer higher = played(3);
		assertTrue(is("jniIsPlaying", higher));
		assertFalse("the replaced effect stops", is("jniIsPlaying", current));
	}

	@Test
	public void stopAndStopAllEndTheCurrentEffect() throws Exception {
		final HapticLayerPlayer current = played(3);
		// Stopping a player that is not the current one leaves the current one playing, so
		// priority 2 is still refused under 3.
		played(1).stop();
		assertEquals("stopping another player leaves the current one", 0, played(2).getEffectHandle());

		current.stop();
		assertFalse(is("jniIsPlaying", current));
		final HapticLayerPlayer next = played(1);
		assertTrue("after a stop any priority plays", is("jniIsPlaying", next));

		// Kept, since stopAll sets the player's handle back to 0.
		final int handle = next.getEffectHandle();
		HapticLayer.sharedInstance().stopAll();
		assertEquals("stopAll forgets the handle", 0, next.getEffectHandle());
		assertFalse(is("jniIsPlaying", handle));
		assertTrue(is("jniIsPlaying", played(1)));
	}

	@Test
	public void pauseAndResumeActOnTheCurrentEffect() throws Exception {
		final HapticLayerPlayer current = played(2);

		// The paused and playing states are read through the same handle.
		HapticLayer.sharedInstance().pause();
		assertTrue(is("jniIsPaused", current));

		HapticLayer.sharedInstance().resume();
		assertTrue(is("jniIsPlaying", current));
	}
}
