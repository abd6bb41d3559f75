// Stand-in for the 2-D engine: the game's surface; it draws nothing and tells the renderer when it is up.
package com.hg.android.cocos2d.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GLSurfaceView extends View {

	private GLRenderer renderer;

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEventDelegate(GLRenderer renderer) {
		this.renderer = renderer;
		if (isAttachedToWindow()) {
			renderer.surfaceCreated();
		}
	}

	public void queueEvent(Runnable event) {
		renderer.queueEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (renderer != null) {
			renderer.surfaceCreated();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (renderer != null) {
			renderer.surfaceDestroyed();
		}
		super.onDetachedFromWindow();
	}
}
