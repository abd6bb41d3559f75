// Stand-in for the Fyber offer-wall SDK: starting it; no offer wall and no notices exist here.
package com.fyber;

import android.app.Activity;

public class Fyber {

	public static final String RELEASE_VERSION_STRING = "stand-in";

	public static Fyber with(String applicationId, Activity activity) {
		return new Fyber();
	}

	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public Fyber withUserId(String userId) {
		return this;
	}

	public Settings start() {
		return new Settings();
	}

	/** There is no offer wall to close and no reward to notify of, so these settings govern nothing. */
	public static class Settings {

		public void notifyUserOnCompletion(boolean notify) {
		}

		public void notifyUserOnReward(boolean notify) {
		}

		public void closeOfferWallOnRedirect(boolean close) {
		}
	}
}
