/*
 * Shows a splash screen in stages, advancing one stage per frame from update. It loads a sprite
 * sheet, builds a MainMenu, then adds the background, the Google Play button and a "please wait"
 * countdown label, and finally counts ten seconds down before fading to a newly created MainMenu.
 * The touch callbacks share mTouchState and mTouchStart: a press on the button scales it up,
 * moving too far cancels, and release opens a resource URL in a browser. Touch delivery is
 * registered in onEnter and removed in onExit.
 */
package com.hg.gunsandglory2.scenes;

import android.content.Intent;
import android.graphics.Paint.Align;
import android.net.Uri;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols.CCLabelProtocol;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.GameConfig;

/**
 * Bluestacks splash scene with a countdown and a Google Play button, followed by the main menu.
 * 
 */

public class BluestacksScene extends CCScene implements CCTargetedTouchDelegate{

	private final static int SPLASH_COUNTDOWN_TIME = 10;
	/**
	 * Squared distance, compared against dx*dx + dy*dy so no square root is needed; it equals a 30
	 * unit radius.
	 */
	private final static float TOUCH_TAP_LIMIT = 30f * 30f;
	/**
	 * Used twice: the shown number is computed from mTime minus this value, and the label text
	 * change is delayed by the same amount.
	 */
	private final static float COUNTDOWN_SCALE_DURATION = 0.05f;
	
	final static float GOOGLE_BUTTON_OFFSET_Y = 82f;
	
	private final static float NUMBER_TO_TEXT_DISTANCE = 7.5f;
	
	// stages:
	private final static int STAGE_NONE					= -1;
	private final static int STAGE_LOAD_GFX 			= 0;
	private final static int STAGE_PREPARE_MENU_SCENE	= 1;
	private final static int STAGE_DISPLAY_SPLASH_BLUESTACKS	= 2;
	private final static int STAGE_COUNTDOWN			= 3;
	private final static int STAGE_FINISH				= 4;
	
	// touch states:
	private final static int TOUCH_UNDEFINED = -1;
	
	// touch down ons:
	private final static int TOUCH_PRESSED 		= 0;
	
	/**
	 * Holds one of the STAGE_ constants; update advances it by at most one stage per frame.
	 */
	int mProgress;
	
	CCSprite mBackground = null;
	CCSprite mButtonGoogle = null;
	
	private float mTime;
	/**
	 * Starts at the countdown length so the label first shows 10.
	 */
	private int mDisplayedNumber = SPLASH_COUNTDOWN_TIME;
	private CCNode mLabelNode = null;
	private LabelTTF mNumberLabel = null;
	
	private MainMenu mMenuScene = null;
	private int mTouchState;
	private CGPoint mTouchStart;
	
	
	float scale = 1.f;
	
	public BluestacksScene() {
		this.init();
	}

	@Override
	public void init() {
		super.init();
		
		mTouchStart = new CGPoint();
		mTouchState = TOUCH_UNDEFINED;
		
		mProgress = STAGE_NONE;
		// Only the countdown stage subtracts frame time, so the loading stages do not use up the
		// ten seconds.
		mTime = SPLASH_COUNTDOWN_TIME;
		scheduleUpdate();
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		// The true flag makes the dispatcher swallow touches that ccTouchBegan claims by returning
		// true.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 0, true);
	}
	
	@Override 
	public void onExit() {
		super.onExit();
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
	}
	
	@Override
	public void cleanup() {
		unscheduleUpdate();
		super.cleanup();
	}
	
	private void setupBackground() {
		mBackground = CCSprite.spriteWithSpriteFrameName("GunsAndGlory2_withoutButtons.png");
		// Bottom-center anchor puts the background's bottom edge on the screen bottom, centered
		// horizontally.
		mBackground.setAnchorPoint(0.5f, 0.f);
		mBackground.setPosition((CCDirector.sharedDirector().winSize().width * 0.5f), 0.f);
		addChild(mBackground);
	}
	
	private void setupButtons() {
		mButtonGoogle = CCSprite.spriteWithSpriteFrameName("GunsAndGlory2_x374_y110_GoogleButton.png");
		mButtonGoogle.setAnchorPoint(0.5f, 0.5f);
		// The button is a child of the background, so these coordinates are in the background's
		// space: centered and 82 units above its bottom.
		float x = mBackground.contentSize().width * 0.5f;
		float y = GOOGLE_BUTTON_OFFSET_Y;
		mButtonGoogle.setPosition(x, y);
		mBackground.addChild(mButtonGoogle);
	}

	@Override
	public void update(float dt) {
		
		CCSpriteFrameCache sharedCache = null;
		// Each case does one step and moves on, spreading loading work over several frames;
		// STAGE_FINISH has no case, so nothing runs after the switch away.
		switch (mProgress) {
			case STAGE_NONE:
				mProgress = STAGE_LOAD_GFX;
				break;
			case STAGE_LOAD_GFX:
				sharedCache = CCSpriteFrameCache.sharedSpriteFrameCache();
				sharedCache.addSpriteFramesWithFile("screens/bluestacks.plist","screens/bluestacks.png");
				mProgress = STAGE_PREPARE_MENU_SCENE;
				break;
			case STAGE_PREPARE_MENU_SCENE:
				mMenuScene = new MainMenu();
				mMenuScene.init();
				mProgress = STAGE_DISPLAY_SPLASH_BLUESTACKS;
				break;
			case STAGE_DISPLAY_SPLASH_BLUESTACKS:
				setupBackground();
				setupButtons();
				prepareTexts();
				CCDirector.sharedDirector().openGLView().app.setLoaderVisibility(false);
				mProgress = STAGE_COUNTDOWN;
				break;
			case STAGE_COUNTDOWN:
				mTime -= dt;
				// For example, mTime 9.04 gives ceil(8.99) = 9, so the number changes 0.05 s
				// before the whole second. The delayed text update then shows it right on the
				// second. At the end, n is clamped to 0.
				int n = (int)Math.ceil(mTime - COUNTDOWN_SCALE_DURATION);
				if(n < 0) n = 0;
				updateCountdown(n);
				// Once time runs out the stage moves to STAGE_FINISH, so the scene replacement is
				// requested only once.
				if(mTime <= 0.f) {
					mProgress = STAGE_FINISH;
					// switch to regular menu scene
					CCDirector.sharedDirector().replaceScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 2.f,MainMenu.node(MainMenu.class),new ccColor3B(255,255,255)));
					mDisplayedNumber = 0;
				}
		}
	}

	private void prepareTexts () {
		ccColor3B textColor = new ccColor3B(245,205,9);
		ccColor3B strokeColor = new ccColor3B(0,0,0);
		mLabelNode = CCNode.node(CCNode.class);
		String str = ResHandler.getString(R.string.T_PLEASE_WAIT);
		// Wrap width is the background width.
		LabelTTF tLabel = LabelTTF.labelWithString(str, mBackground.contentSize().width , Align.CENTER, GameConfig.HudConfig.genericFont, 26, strokeColor);
		tLabel.setColor(textColor);
		tLabel.setAnchorPoint(0.f, 0.5f);
		tLabel.setPosition(0.f , tLabel.contentSize().height * 0.5f);
		mLabelNode.addChild(tLabel);
		mNumberLabel = LabelTTF.labelWithString(Integer.toString(mDisplayedNumber), mBackground.contentSize().width , Align.CENTER, GameConfig.HudConfig.genericFont, 26, strokeColor);
		mNumberLabel.setColor(textColor);
		mNumberLabel.setAnchorPoint(0.f, 0.5f);
		// The number sits right of the text with a 7.5 unit gap.
		mNumberLabel.setPosition(tLabel.position.x + tLabel.contentSize().width + NUMBER_TO_TEXT_DISTANCE, tLabel.contentSize().height * 0.5f);
		mLabelNode.addChild(mNumberLabel);
		// The node's size spans text, gap and number, so its center anchor centers the pair as a
		// whole.
		mLabelNode.setContentSize(tLabel.contentSize().width + NUMBER_TO_TEXT_DISTANCE + mNumberLabel.contentSize().width, tLabel.contentSize().height);
		mLabelNode.setAnchorPoint(0.5f, 0.5f);
		// With a center anchor at half its height, the node's bottom rests on the background's
		// bottom edge.
		mLabelNode.setPosition(mBackground.contentSize().width * 0.5f , mLabelNode.contentSize().height * 0.5f);
		// Z order 99 draws the label above the button, which uses the default z order.
		mBackground.addChild(mLabelNode,99);
	}
	private void updateCountdown(int n) {
		// If the texts were not built yet, they are built now with n as the first number shown.
		if(mLabelNode == null) {
			mDisplayedNumber = n;
			prepareTexts();
		}
		else if(n != mDisplayedNumber || !mLabelNode.visible()) {
			mLabelNode.setVisible(true);
			if(n != mDisplayedNumber) {
				// change countdown number
				mDisplayedNumber = n;
				// update the label text after a short delay
				final CCDelayTime delay = CCDelayTime.actionWithDuration(CCDelayTime.class, COUNTDOWN_SCALE_DURATION);
				// Reads mDisplayedNumber when it runs, not when created, so the label shows the
				// latest value after the delay.
				final CCActionInstant updateString = new CCActionInstant() {
					// display the actual number
					@Override
					public void startWithTarget(NSObject aTarget) {
						if(aTarget instanceof CCLabelProtocol) {
							((CCLabelProtocol)aTarget).setString(Integer.toString(mDisplayedNumber));
						}
					}
				};
					
				CCSequence seq = CCSequence.actions(delay, updateString);
				mNumberLabel.runAction(seq);
			}
		}
	}

	@Override
	public boolean ccTouchBegan(UITouch touch) {
		boolean handled = false;
		// Only one press is tracked at a time; further touches while pressed are not claimed.
		if (mTouchState == TOUCH_UNDEFINED) {
			CGPoint location = touch.locationInView();
			CGPoint gpos = CCDirector.sharedDirector().convertToGL(location);
			mTouchStart.set(gpos);
			
			// Returning false leaves the touch unclaimed, so its move and end events do not come
			// here.
			if (mButtonGoogle != null && onPress(mButtonGoogle, gpos)) {
				mTouchState = TOUCH_PRESSED;
				startScaleUp(mButtonGoogle);
				handled = true;
			}
			else {
				mTouchState = TOUCH_UNDEFINED;
			}
		}
		return handled;
	}
	
	@Override
	public void ccTouchMoved(UITouch touch) {
		if (mTouchState != TOUCH_UNDEFINED) {
			CGPoint location = touch.locationInView();
			CGPoint gpos = CCDirector.sharedDirector().convertToGL(location);
			
			float dx = gpos.x - mTouchStart.x;
			float dy = gpos.y - mTouchStart.y;
			// For example, a move of (20, 25) gives 400 + 625 = 1025 > 900, which cancels the
			// press.
			if (dx * dx + dy * dy > TOUCH_TAP_LIMIT) {
				startScaleDown(mButtonGoogle);
				mTouchState = TOUCH_UNDEFINED;
			}
		}
	}

	@Override
	public void ccTouchEnded(UITouch touch) {
		if (mTouchState != TOUCH_UNDEFINED) {
			// Reached only if movement has not already cancelled the press.
			String url = Main.instance.getResources().getString(R.string.url_bluestacks_googleplay);
			if(url != null) {
				startScaleDown(mButtonGoogle);
				
				// open link in browser:
				Main.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Reset on every release so the next touch can start a press.
			mTouchState = TOUCH_UNDEFINED;
		}
	}
	
	@Override
	public void ccTouchCancelled(UITouch touch) {
		// A cancelled press releases the button without opening the link.
		if (mTouchState != TOUCH_UNDEFINED) {
			startScaleDown(mButtonGoogle);
			mTouchState = TOUCH_UNDEFINED;
		}
	}	
	
	
	private boolean onPress (CCSprite button, CGPoint point) {
		boolean onButton = false;
		// Node space puts the button's bottom-left at the origin and accounts for its scale, so
		// the hit test is a plain range check against the content size.
		CGPoint ppos = button.convertToNodeSpace(point);
		float width = button.contentSize().width;
		float height = button.contentSize().height;
		if (0.f <= ppos.x && ppos.x <= width) {
			if (0.f <= ppos.y && ppos.y <= height) {
				onButton = true;
			}
		}
		return onButton;
	}
	private void startScaleUp(CCSprite button) {
		CCScaleTo scaleup = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.1f, 1.1f);
		// Stops any scale still running so the two scale actions never act on the button together.
		button.stopAllActions();
		button.runAction(scaleup);	
	}
	private void startScaleDown(CCSprite button) {
		CCScaleTo scaledown = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.1f, 1);
		button.stopAllActions();
		button.runAction(scaledown);	
	}

}
