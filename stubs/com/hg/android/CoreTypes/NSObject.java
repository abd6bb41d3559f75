// Stand-in for the 2-D engine: the common base type of its objects.
package com.hg.android.CoreTypes;

public class NSObject {
}
