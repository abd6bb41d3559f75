// Stand-in for the Fyber offer-wall SDK: the kind of ad a requester asked for.
package com.fyber.ads;

public enum AdFormat {
	OFFER_WALL
}
