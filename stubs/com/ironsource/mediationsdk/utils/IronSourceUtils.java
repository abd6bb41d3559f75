// Stand-in for the IronSource offer-wall SDK: its version.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils
{
    public static String getSDKVersion()
    {
        return "stand-in";
    }
}
