// Stand-in for the 2-D engine: its build switches.
package com.hg.android.cocos2d;

public class ccConfig {

	public static boolean CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL = true;
}
