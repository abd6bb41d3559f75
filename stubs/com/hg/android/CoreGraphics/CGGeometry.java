// Stand-in for the 2-D engine: points and sizes.
package com.hg.android.CoreGraphics;

public class CGGeometry {

	public static class CGPoint {
		public float x;
		public float y;

		public void set(CGPoint p) {
			x = p.x;
			y = p.y;
		}
	}

	public static class CGSize {
		public float width;
		public float height;
	}
}
