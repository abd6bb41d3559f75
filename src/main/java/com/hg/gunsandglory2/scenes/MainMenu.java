package com.hg.gunsandglory2.scenes;

import com.hg.android.cocos2d.CCScene;

/**
 * The game's main menu.
 */
public class MainMenu extends CCScene {
}
