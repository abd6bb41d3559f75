package com.hg.framework.manager;

/** Why an ad request failed */
public enum AdError {
	/** no ad to show */
	NO_FILL
}
