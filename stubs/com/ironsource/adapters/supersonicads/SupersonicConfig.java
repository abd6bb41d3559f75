// Stand-in for the IronSource offer-wall SDK: its configuration.
package com.ironsource.adapters.supersonicads;

import java.util.Map;

/**
 * Credits always reach the app's listener and there is no offer wall to take parameters, so these
 * settings govern nothing.
 */
public class SupersonicConfig
{
    private static final SupersonicConfig sConfig = new SupersonicConfig();

    public static SupersonicConfig getConfigObj()
    {
        return sConfig;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks)
    {
    }

    public void setOfferwallCustomParams(Map<String, String> params)
    {
    }
}
