/*
 * Reference-counts one shared Fyber SDK start. Only the first create starts the SDK, with user
 * notifications off and the offer wall closing on redirect; later calls just raise the count. Any
 * create with a different applicationID while an ID is stored throws. dispose lowers the count,
 * and at zero it clears the stored ID so the next create starts the SDK again.
 */
package com.hg.framework;

import com.fyber.Fyber;

/**
 * Interfacing class to create and dispose the Sponsorpay SDK
 * 
 */
class SponsorpayManager {

	/** The applicationID that was recently used to create the SDK */
	private static String sLastApplicationId = null;

	/** The instance count */
	private static int sInstanceCount = 0;

	public static void create(String applicationID, String securityToken, String uniqueInstallID) {
		if(sLastApplicationId != null && !sLastApplicationId.equals(applicationID)) {
			throw new IllegalArgumentException("Tried to initialize the SDK again with applicationID " + applicationID + ". However the SDK "
					+ "was previously initialized with applicationID " + sLastApplicationId + ". Sponsorpay no longer supports multiple identifiers" + " with one application");
		}

		if(sInstanceCount == 0) {
			Fyber.Settings settings = Fyber.with(applicationID, FrameworkWrapper.getActivity()).withSecurityToken(securityToken)
					.withUserId(uniqueInstallID).start();

			settings.notifyUserOnCompletion(false);
			settings.notifyUserOnReward(false);
			settings.closeOfferWallOnRedirect(true);

			sLastApplicationId = applicationID;
		}
		sInstanceCount++;
	}

	public static void dispose() {

		sInstanceCount--;
		if(sInstanceCount <= 0) {
			// Clamps at zero so that an extra dispose cannot push the count negative.
			sInstanceCount = 0;
			sLastApplicationId = null;
		}
	}
}
