package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCDirector;

/**
 * The game's director.
 */
public class Director extends CCDirector {

	/** Makes a new Director the shared director; called before the first CCDirector.sharedDirector(). */
	public static void setDirectorType() {
		sharedInstance = new Director();
	}
}
