// Stand-in for the 2-D engine: the director runs the scenes frame by frame (no drawing).
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.support.GLRenderer;

public class CCDirector extends NSObject {

	public enum ccDirectorProjection {
		kCCDirectorProjection2D
	}

	/** the shared director; a subclass may put its own instance here before the first use */
	protected static CCDirector sharedInstance;

	private GLRenderer openGLView;
	private float animationInterval = 1.0f / 60.0f;
	private CCScene runningScene;
	private CCScene nextScene;
	private boolean paused;

	public static CCDirector sharedDirector() {
		if (sharedInstance == null) {
			sharedInstance = new CCDirector();
		}
		return sharedInstance;
	}

	public void setOpenGLView(GLRenderer view) {
		openGLView = view;
	}

	public GLRenderer openGLView() {
		return openGLView;
	}

	public void setAnimationInterval(float seconds) {
		animationInterval = seconds;
	}

	/** seconds between two frames */
	public float animationInterval() {
		return animationInterval;
	}

	/** Nothing is drawn, so there is no FPS display. */
	public void setDisplayFPS(boolean display) {
	}

	/** Nothing is drawn, so there is no depth test. */
	public void setDepthTest(boolean on) {
	}

	/** Nothing is drawn: the projection is always 2-D. */
	public void setProjection(ccDirectorProjection projection) {
	}

	/** The scene becomes the running one at the next frame. */
	public void runWithScene(CCScene scene) {
		nextScene = scene;
	}

	/** At the next frame the running scene exits and is cleaned up, and the scene enters. */
	public void replaceScene(CCScene scene) {
		nextScene = scene;
	}

	public CCScene runningScene() {
		return runningScene;
	}

	/** A paused director runs no updates and no actions. */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public CGSize winSize() {
		CGSize size = new CGSize();
		size.width = openGLView.bounds.width();
		size.height = openGLView.bounds.height();
		return size;
	}

	/** View coordinates (y down) to GL coordinates (y up). */
	public CGPoint convertToGL(CGPoint uiPoint) {
		CGPoint p = new CGPoint();
		p.x = uiPoint.x;
		p.y = winSize().height - uiPoint.y;
		return p;
	}

	public void reloadTextures() {
		CCTextureCache.sharedTextureCache().reloadAllTextures();
	}

	/** One frame: the running scene's updates and actions, then a pending scene change. */
	public void drawScene(float dt) {
		if (!paused && runningScene != null) {
			runningScene.tick(dt);
		}
		if (nextScene != null) {
			if (runningScene != null) {
				runningScene.onExit();
				runningScene.cleanup();
			}
			runningScene = nextScene;
			nextScene = null;
			runningScene.onEnter();
		}
	}
}
