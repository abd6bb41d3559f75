// Stand-in for the 2-D engine: the root node of what the director shows.
package com.hg.android.cocos2d;

public class CCScene extends CCNode {
}
