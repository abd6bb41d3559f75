package com.hg.gunsandglory2.scenes;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.savegame.UserProfile;

/**
 * First scene: loads the current profile, then hands over to the Bluestacks scene or the main
 * menu.
 */
public class SplashScene extends CCScene {

	@Override
	public void onEnter() {
		super.onEnter();
		scheduleUpdate();
	}

	@Override
	public void update(float dt) {
		unscheduleUpdate();
		UserProfile.loadCurrentProfile(UserProfile.DEFAULT_PROFILE_NAME);
		if (Main.bluestacksScreenEnabled) {
			CCDirector.sharedDirector().replaceScene(new BluestacksScene());
		} else {
			CCDirector.sharedDirector().replaceScene(CCScene.node(MainMenu.class));
		}
	}
}
