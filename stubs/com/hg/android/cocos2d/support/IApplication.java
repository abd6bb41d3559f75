// Stand-in for the 2-D engine: what the renderer asks of the application.
package com.hg.android.cocos2d.support;

import javax.microedition.khronos.opengles.GL10;

public interface IApplication {

	/** The surface is up for the first time. */
	void applicationDidFinishLaunching();

	void setLoaderVisibility(boolean visible);

	/** The surface came up again after it was lost: textures must be reloaded. */
	void onContextLost(GL10 gl);
}
