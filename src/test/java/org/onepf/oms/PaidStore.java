package org.onepf.oms;

/** Switches the store stand-in to paid, for tests only. */
public final class PaidStore {

	public static void setPaid(boolean paid) {
		OpenIabHelper.sPaid = paid;
	}

	public static void reset() {
		OpenIabHelper.sPaid = false;
		OpenIabHelper.sOwned.clear();
	}
}
