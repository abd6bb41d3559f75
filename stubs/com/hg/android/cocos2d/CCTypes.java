// Stand-in for the 2-D engine: its value types.
package com.hg.android.cocos2d;

public class CCTypes {

	public static class ccColor3B {
		public final int r;
		public final int g;
		public final int b;

		public ccColor3B(int r, int g, int b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}
}
