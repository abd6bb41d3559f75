// Stand-in for the 2-D engine: drives the director's frames from the main looper; no GL drawing.
package com.hg.android.cocos2d.support;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.hg.android.cocos2d.CCDirector;

import java.util.ArrayList;

public class GLRenderer {

	public final IApplication app;
	/** the surface size, the director's winSize */
	public final Rect bounds;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Runnable> events = new ArrayList<Runnable>();
	private boolean launched;
	private boolean running;
	private long lastFrame;

	private final Runnable start = new Runnable() {
		public void run() {
			if (launched) {
				app.onContextLost(null);
			} else {
				launched = true;
				app.applicationDidFinishLaunching();
			}
			lastFrame = SystemClock.uptimeMillis();
			frame.run();
		}
	};

	private final Runnable frame = new Runnable() {
		public void run() {
			long now = SystemClock.uptimeMillis();
			float dt = (now - lastFrame) / 1000f;
			lastFrame = now;

			ArrayList<Runnable> queued;
			synchronized (events) {
				queued = new ArrayList<Runnable>(events);
				events.clear();
			}
			for (Runnable event : queued) {
				event.run();
			}

			CCDirector director = CCDirector.sharedDirector();
			if (director.openGLView() == GLRenderer.this) {
				director.drawScene(dt);
			}
			if (running) {
				handler.postDelayed(this, Math.max(1, Math.round(director.animationInterval() * 1000)));
			}
		}
	};

	public GLRenderer(IApplication app, Rect bounds, GLSurfaceView view) {
		this.app = app;
		this.bounds = bounds;
	}

	/** Runs the event on the main looper before the next frame. */
	public void queueEvent(Runnable event) {
		synchronized (events) {
			events.add(event);
		}
	}

	/** The view is attached: the first time the app is launched, later the context is reported lost. */
	void surfaceCreated() {
		if (!running) {
			running = true;
			handler.post(start);
		}
	}

	void surfaceDestroyed() {
		running = false;
		handler.removeCallbacks(start);
		handler.removeCallbacks(frame);
	}
}
