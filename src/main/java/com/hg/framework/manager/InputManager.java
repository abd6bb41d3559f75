package com.hg.framework.manager;

/** Input devices beside the touch screen; this game uses none */
public class InputManager {

	private static int sCallbackIndex = -1;

	public static void configure(int callbackIndex) {
		sCallbackIndex = callbackIndex;
	}
}
