/*
 * Shows a two-button rating dialog and reports the user's choice to DialogManager. The constructor
 * reads the title, message, button labels and rating url from the backend data, and it fails when
 * the url is missing. requestDialog() builds and shows the dialog on the UI thread. The rate
 * button, the later button, cancelling and sendDialogButtonPressed() all end in onRateClicked() or
 * onLaterClicked(). These fire button number 0 or 1, and rate also opens the url in a view intent.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

/**
 * The rate-me dialog: 'rate' (button 0) opens the store page, 'later' (button 1) closes it.
 */
public class DialogBackendRateMe implements DialogBackend
{
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS   = "rateme.debug.logs";
    private static final String BACKEND_KEY_TITLE               = "rateme.title";
    private static final String BACKEND_KEY_MESSAGE             = "rateme.message";
    private static final String BACKEND_KEY_RATE_BUTTON         = "rateme.rate.button";
    private static final String BACKEND_KEY_LATER_BUTTON        = "rateme.later.button";
    private static final String BACKEND_KEY_URL                 = "rateme.url";

    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mDialogTitle;
    private final String mDialogMessage;
    private final String mDialogRateButton;
    private final String mDialogLaterButton;
    private final String mRateUrl;

    public DialogBackendRateMe(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;

        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        // The texts default to the empty string, so a missing key shows an empty title, message or
        // label instead of failing.
        mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
        mDialogMessage = FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
        mDialogRateButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_BUTTON, backendData, "");
        mDialogLaterButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_LATER_BUTTON, backendData, "");
        // The null default lets the check below detect a missing url.
        mRateUrl = FrameworkWrapper.getStringProperty(BACKEND_KEY_URL, backendData, null);
        // Without the url there is nothing to rate at.
        if(mRateUrl == null)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendRateMe(").append(mModuleIdentifier).append("): ctor()\n");
            buffer.append("    ERROR creating the plugin\n");
            buffer.append("    Missing url, use ").append(BACKEND_KEY_URL).append(" to set the rating url");
            FrameworkWrapper.logError(buffer.toString());
            // Construction stops here, so every built instance has a url to open.
            throw new IllegalArgumentException("Failed to create DialogBackend-RateMe module: " + mModuleIdentifier);
        }
    }

    @Override
    public void init()
    {
        if(mEnableDebugLogs)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendRateMe(").append(mModuleIdentifier).append("): init()\n");
            buffer.append("    Title: ").append(mDialogTitle).append("\n");
            buffer.append("    Url: ").append(mRateUrl).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
    }

    /**
     * Nothing to release, because no reference to a shown dialog is kept.
     */
    @Override
    public void dispose()
    {
    }

    @Override
    public boolean requestDialog(DialogRequestType requestType)
    {
        if(mEnableDebugLogs)
        {
            FrameworkWrapper.logDebug("DialogBackendRateMe(" + mModuleIdentifier + "): requestDialog() " + requestType);
        }

        // checkShowDialog() as written always returns true, so this branch is not taken.
        if(!checkShowDialog(requestType))
        {
            return false;
        }

        // The builder and show() must run on the UI thread, so the work is posted there. The
        // method returns as soon as the work is posted, before the dialog appears.
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The builder uses the activity as it is when the posted work runs, not when the
                // request was made.
                AlertDialog.Builder dialog = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                dialog.setTitle(mDialogTitle);
                dialog.setMessage(mDialogMessage);
                dialog.setPositiveButton(mDialogRateButton, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        onRateClicked();
                    }
                });
                dialog.setNegativeButton(mDialogLaterButton, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        onLaterClicked();
                    }
                });
                // Cancelling the dialog counts as 'later'.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        onLaterClicked();
                    }
                });
                // Each request builds and shows a new dialog, so two requests in a row give two
                // dialogs.
                dialog.show();
            }
        });

        // True means the dialog was scheduled, not that the user saw it.
        return true;
    }

    @Override
    public boolean checkShowDialog(DialogRequestType requestType)
    {
        return true;
    }

    @Override
    public void sendDialogButtonPressed(int buttonNumber)
    {
        // Lets a caller act as if a button was pressed without any dialog: 0 is rate and 1 is
        // later. Any other number is only logged.
        if(buttonNumber==0)
        {
            onRateClicked();
        }
        else if(buttonNumber==1)
        {
            onLaterClicked();
        }
        else
        {
            FrameworkWrapper.logError("Invalid Button Number: " + buttonNumber);
        }
    }

    private void onRateClicked()
    {
        // The event fires before the store page is opened.
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);
        // If no app can handle the view intent, startActivity() throws ActivityNotFoundException
        // after the event has already fired.
        FrameworkWrapper.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRateUrl)));
    }

    private void onLaterClicked()
    {
        // Reached from the later button, from cancelling and from sendDialogButtonPressed(1), so
        // listeners cannot tell these three apart.
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
    }
}
