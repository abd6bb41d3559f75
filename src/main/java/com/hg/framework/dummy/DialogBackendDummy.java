/*
 * Dialog backend that never shows a dialog. requestDialog() and checkShowDialog() both answer
 * false, and no button event is ever fired.
 */
package com.hg.framework.dummy;

import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

/**
 * Dialog backend that shows no dialog.
 */
public class DialogBackendDummy implements DialogBackend
{
    public DialogBackendDummy(String moduleIdentifier, HashMap<String, String> backendData) { }

    @Override
    public void init() { }

    @Override
    public void dispose() { }

    @Override
    public boolean requestDialog(DialogRequestType requestType)
    {
        // False tells the caller that no dialog was shown.
        return false;
    }

    @Override
    public boolean checkShowDialog(DialogRequestType requestType)
    {
        return false;
    }

    /**
     * The button number is ignored and no event is fired.
     */
    @Override
    public void sendDialogButtonPressed(int buttonNumber) { }
}
