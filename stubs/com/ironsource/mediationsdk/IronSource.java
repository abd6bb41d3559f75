// Stand-in for the IronSource offer-wall SDK: no offer wall is available; credits are only those earned here.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

public class IronSource
{
    public enum AD_UNIT
    {
        OFFERWALL
    }

    private static final int ERROR_OFFERWALL_NOT_AVAILABLE = 1;

    /** All credits earned so far; it only grows, and only tests in this package add to it. */
    static int sEarned = 0;

    /** The part of sEarned the listener has taken. */
    private static int sCredited = 0;

    private static OfferwallListener sListener;

    public static void setOfferwallListener(OfferwallListener listener)
    {
        sListener = listener;
    }

    /** One user's credits are kept here, whoever it is. */
    public static void setUserId(String userId)
    {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits)
    {
        answer(new Runnable()
        {
            public void run()
            {
                sListener.onOfferwallAvailable(false);
            }
        });
    }

    public static boolean isOfferwallAvailable()
    {
        return false;
    }

    public static void showOfferwall()
    {
        answer(new Runnable()
        {
            public void run()
            {
                sListener.onOfferwallShowFailed(new IronSourceError(ERROR_OFFERWALL_NOT_AVAILABLE, "No offerwall is available"));
            }
        });
    }

    /** Answers only when credits were earned since the last credits the listener took. */
    public static void getOfferwallCredits()
    {
        answer(new Runnable()
        {
            public void run()
            {
                if (sEarned > sCredited && sListener.onOfferwallAdCredited(sEarned - sCredited, sEarned, false))
                    sCredited = sEarned;
            }
        });
    }

    /** No offer wall runs, so there is nothing to pause or resume. */
    public static void onResume(Activity activity)
    {
    }

    public static void onPause(Activity activity)
    {
    }

    /** Answers come later on the main looper, to the listener set at that time. */
    private static void answer(Runnable delivery)
    {
        new Handler(Looper.getMainLooper()).post(delivery);
    }
}
