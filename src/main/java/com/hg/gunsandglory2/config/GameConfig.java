package com.hg.gunsandglory2.config;

/**
 * Game wide settings.
 */
public class GameConfig {

	public static class ControlsConfig {
		/** vibration switched on in the options */
		public static boolean VIBRA = true;
		/** this build can vibrate */
		public static final boolean CAN_ENABLE_VIBRA = true;
	}

	public static class DebugConfig {
		/** the release build has no debug menu */
		public static boolean DEBUG_HAS_DEBUG_MENU = false;
	}

	public static class HudConfig {
		/** font family of the hud texts */
		public static final String genericFont = "sans-serif";
	}
}
