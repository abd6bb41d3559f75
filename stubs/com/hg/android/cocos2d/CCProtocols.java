// Stand-in for the 2-D engine: its node protocols.
package com.hg.android.cocos2d;

public class CCProtocols {

	public interface CCLabelProtocol {
		void setString(String string);
	}
}
