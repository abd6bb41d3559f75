// Stand-in for the 2-D engine: an action that is done as soon as it starts.
package com.hg.android.cocos2d;

public class CCActionInstant extends CCAction {
}
