package com.ironsource.mediationsdk;

/** Earns credits in the IronSource stand-in, for tests only. */
public final class EarnedCredits {

	public static void add(int credits) {
		IronSource.sEarned += credits;
	}
}
