package com.hg.framework.manager;

/** Expansion files; this game ships without them */
public class ExpansionFileManager {

	private static int sCallbackIndex = -1;

	public static void configure(int callbackIndex) {
		sCallbackIndex = callbackIndex;
	}
}
