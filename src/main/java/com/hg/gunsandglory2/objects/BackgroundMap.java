package com.hg.gunsandglory2.objects;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;

/**
 * The map the level is played on. The newest map is the current one; its position is kept
 * inside the screen whatever its scale.
 */
public class BackgroundMap extends CCNode {

	/** lets the volume keys zoom the map */
	public static boolean MAP_ENABLE_ZOOM_MODE = false;

	private static BackgroundMap sCurrentMap;

	public BackgroundMap() {
		sCurrentMap = this;
	}

	public static BackgroundMap currentMap() {
		return sCurrentMap;
	}

	/** Moves the map back so that it covers the screen, or centres it where it is smaller. */
	public void updateMapBounds() {
		final float winWidth = CCDirector.sharedDirector().winSize().width;
		final float winHeight = CCDirector.sharedDirector().winSize().height;
		final float width = contentSize().width * scale();
		final float height = contentSize().height * scale();
		setPosition(clamp(position.x, winWidth - width, 0), clamp(position.y, winHeight - height, 0));
	}

	private static float clamp(float value, float min, float max) {
		if (min > max) {
			return (min + max) * 0.5f;
		}
		return Math.max(min, Math.min(max, value));
	}
}
