package com.fyber.requesters;

/** Earns coins in the Fyber stand-in, for tests only. */
public final class EarnedCoins {

	public static void add(double coins) {
		VirtualCurrencyRequester.sEarned += coins;
	}
}
