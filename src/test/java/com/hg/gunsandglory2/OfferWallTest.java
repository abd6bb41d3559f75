/*
 * Checks how currency earned on the offer walls reaches the user profile. A test records earnings
 * in EarnedCoins or EarnedCredits, starts the manager by closing a wall or requesting an update,
 * and then advances the main looper so the polls, credits and toasts run. Glory coins come through
 * the FYBER module and premium tickets (air drops) through IRONSOURCE. Each test starts the game
 * through GameRunner and compares amounts as changes from the profile as it was loaded at the
 * start.
 */
package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fyber.requesters.EarnedCoins;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.ironsource.mediationsdk.EarnedCredits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

	/**
	 * Module names the VirtualCurrencyManager calls take.
	 */
	private static final String FYBER = "FyberVirtualCurrency";
	private static final String IRONSOURCE = "IronSourceVirtualCurrency";

	private ActivityController<Main> controller;
	private UserProfile profile;

	@Before
	public void startGame() {
		controller = GameRunner.start();
		profile = UserProfile.currentProfile();
	}

	@After
	public void endGame() {
		GameRunner.finish(controller);
	}

	@Test
	public void closedOfferWallsCreditCoinsAndAirDropsWithToasts() {
		final int coins = profile.gloryCoins();
		final int airDrops = profile.airDrops();
		// 2.5 coins are expected to arrive as 3: a fraction rounds up.
		EarnedCoins.add(2.5);
		EarnedCredits.add(4);

		VirtualCurrencyManager.fireOnOfferwallClosed(FYBER);
		VirtualCurrencyManager.fireOnOfferwallClosed(IRONSOURCE);
		// At 1 s only the coins are in; the tickets need the IRONSOURCE module's 5 s, which the
		// 4000 ms below reaches.
		GameRunner.idle(1000);
		assertEquals("a coin fraction rounds up", coins + 3, profile.gloryCoins());
		assertEquals("and is saved", coins + 3, UserProfile.loadCurrentProfile(UserProfile.DEFAULT_PROFILE_NAME).gloryCoins());

		GameRunner.idle(4000);
		assertEquals(airDrops + 4, UserProfile.currentProfile().airDrops());
		assertEquals(airDrops + 4, UserProfile.loadCurrentProfile(UserProfile.DEFAULT_PROFILE_NAME).airDrops());
		// Two toasts per credit: a notice plus the amount.
		assertEquals(4, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("Your free glory coins have arrived!"));
		assertTrue(ShadowToast.showedToast("+3 Glory Coins"));
		assertTrue(ShadowToast.showedToast("Your free premium tickets have arrived!"));
		assertTrue(ShadowToast.showedToast("+4 Premium Tickets"));
	}

	@Test
	public void currencyWaitsForTheNextProfileWhileNoneIsLoaded() throws Exception {
		// Clears the loaded profile by reflection, so credits have no profile to go to and are
		// expected to wait in profileCoinsToAddNext and profileAirDropsToAddNext.
		final Field current = UserProfile.class.getDeclaredField("sCurrentProfile");
		current.setAccessible(true);
		current.set(null, null);
		EarnedCoins.add(3);
		EarnedCredits.add(2);

		VirtualCurrencyManager.requestCurrencyUpdate(FYBER);
		VirtualCurrencyManager.requestCurrencyUpdate(IRONSOURCE);
		GameRunner.idle(5000);

		assertEquals(3, UserProfile.profileCoinsToAddNext);
		assertEquals(2, UserProfile.profileAirDropsToAddNext);
		assertTrue(ShadowToast.showedToast("+3 Glory Coins"));
		assertTrue(ShadowToast.showedToast("+2 Premium Tickets"));
		assertEquals(4, ShadowToast.shownToastCount());
		// Loading the profile adds the waiting amounts to it and sets them back to 0.
		final UserProfile loaded = UserProfile.loadCurrentProfile(UserProfile.DEFAULT_PROFILE_NAME);
		assertEquals(profile.gloryCoins() + 3, loaded.gloryCoins());
		assertEquals(profile.airDrops() + 2, loaded.airDrops());
		assertEquals(0, UserProfile.profileCoinsToAddNext);
	}

	@Test
	public void zeroAndNegativeDeltasCreditNothing() {
		final int coins = profile.gloryCoins();
		final int airDrops = profile.airDrops();
		// Both modules get a zero and a negative delta; none of them may credit anything or show a
		// toast.
		for (String module : new String[] { FYBER, IRONSOURCE }) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(module, 0);
			VirtualCurrencyManager.fireOnCurrencyUpdate(module, -4);
		}
		assertEquals(coins, profile.gloryCoins());
		assertEquals(airDrops, profile.airDrops());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void pollsFollowEachBackendsTableAndARequestStartsItAgain() {
		final IntSupplier coins = () -> UserProfile.currentProfile().gloryCoins();
		final IntSupplier airDrops = () -> UserProfile.currentProfile().airDrops();
		// Poll delays in seconds. FYBER starts at 1 s and repeats every 300 s once its table ends,
		// and a new request starts the table from the beginning again. IRONSOURCE works the same
		// way with 5, 30, 60 and 300.
		assertPolls(FYBER, () -> EarnedCoins.add(1), coins, 1, 10, 30, 60, 120, 300, 300);
		assertPolls(FYBER, () -> EarnedCoins.add(1), coins, 1, 10, 30, 60, 120, 300);
		assertPolls(IRONSOURCE, () -> EarnedCredits.add(1), airDrops, 5, 30, 60, 300, 300);
		assertPolls(IRONSOURCE, () -> EarnedCredits.add(1), airDrops, 5, 30, 60, 300);
	}

	@Test
	public void aDisposedOfferWallPollsNoMore() {
		final int coins = profile.gloryCoins();
		VirtualCurrencyManager.requestCurrencyUpdate(FYBER);
		// Disposed right after the request; 400000 ms runs past every delay in both tables, so any
		// poll would have credited the coin.
		VirtualCurrencyManager.dispose(FYBER);
		EarnedCoins.add(1);
		GameRunner.idle(400000);
		assertEquals(coins, UserProfile.currentProfile().gloryCoins());
		// takes back what no poll took, for the tests that follow
		EarnedCoins.add(-1);
	}

	/** Requests an update, then earns one before each poll and checks that it comes at the delay and not before. */
	private static void assertPolls(String module, Runnable earn, IntSupplier credited, int... delays) {
		// Each delay is measured from the previous poll. For a delay of 10, after 9999 ms nothing
		// has arrived; 1 ms later the single earned coin is in.
		VirtualCurrencyManager.requestCurrencyUpdate(module);
		for (int delay : delays) {
			final int before = credited.getAsInt();
			earn.run();
			GameRunner.idle(delay * 1000L - 1);
			assertEquals(module + " polled before " + delay + " s", before, credited.getAsInt());
			GameRunner.idle(1);
			assertEquals(module + " polled at " + delay + " s", before + 1, credited.getAsInt());
		}
	}
}
