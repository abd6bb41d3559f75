/*
 * Implements a more-games backend that shows a full-screen dialog with a title and a Play button.
 * Display and dispose are both posted to the activity's UI thread, so mScreen is only read and
 * written there. displayMoreGames does nothing while a screen exists. A click on Play dismisses
 * the dialog, clears mScreen and then notifies MoreGamesManager with this module's identifier.
 */
package com.hg.framework.moregames;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.core.R;
import com.hg.framework.manager.MoreGamesBackend;
import com.hg.framework.manager.MoreGamesManager;

import java.util.HashMap;

/**
 * The more-games screen, shown over the game. Its Play button closes it and reports the click.
 */
public class MoreGamesBackendRichMoreGames implements MoreGamesBackend
{
    /**
     * Key read from backendData with a default of false, so debug logging stays off unless the
     * module data switches it on.
     */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "moregames.debug.logs";

    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;

    /** the screen while it is shown */
    private Dialog mScreen;

    public MoreGamesBackendRichMoreGames(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
    }

    @Override
    public void init()
    {
        if(mEnableDebugLogs)
        {
            FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames(" + mModuleIdentifier + "): init()\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void dispose()
    {
        // Posted to the UI thread like displayMoreGames, so the dialog is only touched there;
        // clearing mScreen lets a later display build a fresh screen.
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mScreen != null)
                {
                    mScreen.dismiss();
                    mScreen = null;
                }
            }
        });
    }

    @Override
    public void displayMoreGames()
    {
        if(mEnableDebugLogs)
        {
            FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames(" + mModuleIdentifier + "): displayMoreGames()\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // one screen at a time
                if(mScreen != null)
                {
                    return;
                }
                final Activity activity = FrameworkWrapper.getActivity();
                final LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);

                final TextView title = new TextView(activity);
                title.setText(R.string.moregames_title);
                title.setTextSize(28);
                layout.addView(title);

                final Button play = new Button(activity);
                play.setText(R.string.moregames_play);
                play.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onPlayClicked();
                    }
                });
                layout.addView(play);

                // The full-screen theme without a title bar makes the dialog cover the whole game.
                mScreen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                mScreen.setContentView(layout);
                // only Play leaves the screen
                mScreen.setCancelable(false);
                // mScreen is assigned before show(), and both run on the UI thread, so a second
                // queued display sees it and returns early.
                mScreen.show();
            }
        });
    }

    private void onPlayClicked()
    {
        // Runs from the click listener on the UI thread. mScreen is cleared before the event
        // fires, so a listener that asks for the screen again gets a new one.
        mScreen.dismiss();
        mScreen = null;
        MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);
    }
}
