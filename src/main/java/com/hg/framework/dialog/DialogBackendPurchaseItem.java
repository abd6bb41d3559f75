/*
 * Shows a two-button purchase prompt for the dialog manager, with its text, item and billing
 * module read from the backend data. The constructor throws when the item or the module is
 * missing; the text fields default to empty strings. requestDialog builds an AlertDialog on the UI
 * thread. The positive button reports button 1 and asks the billing manager to buy the configured
 * item. The negative button and cancelling report button 0. sendDialogButtonPressed presses the
 * buttons from code with its own numbering: 0 means purchase and 1 means back.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

/**
 * The backend plugin for the DialogPlugin
 * 
 */
public class DialogBackendPurchaseItem implements DialogBackend
{
    /**
     * Keys looked up in the backend data map passed to the constructor.
     */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS   = "purchase.debug.logs";
    private static final String BACKEND_KEY_TITLE               = "purchase.title";
    private static final String BACKEND_KEY_MESSAGE             = "purchase.message";
    private static final String BACKEND_KEY_BACK_BUTTON         = "purchase.back.button";
    private static final String BACKEND_KEY_STORE_BUTTON        = "purchase.store.button";
    private static final String BACKEND_KEY_PURCHASE_ITEM       = "purchase.store.item";
    private static final String BACKEND_KEY_PURCHASE_MODULE     = "purchase.store.module";
    
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mDialogTitle;
    private final String mDialogMessage;
    private final String mDialogBackButton;
    private final String mDialogPurchaseButton;
    private final String mDialogPurchaseItem;
    private final String mDialogPurchaseModule;
    
    /**
     * Constructs the backend module from the given backend data.
     * 
     * @param moduleIdentifier
     *            The module ID.
     */
    public DialogBackendPurchaseItem(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
        
        // reading the generic settings
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        // The text settings default to empty strings, so the dialog can still be built when they
        // are not set.
        mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
        mDialogMessage = FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
        mDialogBackButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_BACK_BUTTON, backendData, "");
        mDialogPurchaseButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_STORE_BUTTON, backendData, "");
        // The item and module default to null so the check below can tell that they are missing.
        mDialogPurchaseItem = FrameworkWrapper.getStringProperty(BACKEND_KEY_PURCHASE_ITEM, backendData, null);
        mDialogPurchaseModule = FrameworkWrapper.getStringProperty(BACKEND_KEY_PURCHASE_MODULE, backendData, null);
        // Both values are needed by onPurchaseStoreClicked. The message names each one that is
        // missing before the constructor throws.
        if(mDialogPurchaseItem == null || mDialogPurchaseModule == null)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendPurchaseItem(").append(mModuleIdentifier).append("): ctor()\n");
            buffer.append("    ERROR creating the plugin");
            if(mDialogPurchaseItem == null)
            {
                buffer.append("\n    Missing item identifier");
                buffer.append(" use ").append(BACKEND_KEY_PURCHASE_ITEM).append(" to set an item");
            }
            if(mDialogPurchaseModule == null)
            {
                buffer.append("\n    Missing store module");
                buffer.append(" use ").append(BACKEND_KEY_PURCHASE_MODULE).append(" to set a store module");
            }
            FrameworkWrapper.logError(buffer.toString());
            throw new IllegalArgumentException("Failed to create DialogBackend-PurchaseItem module: " + mModuleIdentifier);
        }
    }

    @Override
    public void init()
    {
        if(mEnableDebugLogs)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendPurchaseItem(").append(mModuleIdentifier).append("): init()\n");
            buffer.append("    Title: ").append(mDialogTitle).append("\n");
            buffer.append("    Message: ").append(mDialogMessage).append("\n");
            buffer.append("    Back Button: ").append(mDialogBackButton).append("\n");
            buffer.append("    Store Button: ").append(mDialogPurchaseButton).append("\n");
            buffer.append("    Store Item: ").append(mDialogPurchaseItem).append("\n");
            buffer.append("    Store Module: ").append(mDialogPurchaseModule).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
    }

    @Override
    public void dispose()
    {
        if(mEnableDebugLogs)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendPurchaseItem(").append(mModuleIdentifier).append("): dispose()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
    }
    
    @Override
    public boolean requestDialog(DialogRequestType requestType)
    {
        if(mEnableDebugLogs)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendPurchaseItem(").append(mModuleIdentifier).append("): requestDialog()\n");
            buffer.append("    RequestType: ").append(requestType).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
        
        // checkShowDialog always returns true, so this early return is never taken.
        if(!checkShowDialog(requestType))
        {
            return false;
        }
        
        // The dialog is built and shown on the UI thread. This method returns true before that
        // happens, so true means the dialog was scheduled, not that it was shown.
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                dialog.setTitle(mDialogTitle);
                dialog.setMessage(mDialogMessage);
                // The negative button acts as back and reports button 0 to the manager.
                dialog.setNegativeButton(mDialogBackButton, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        onBackClicked();
                    }
                });
                // The positive button reports button 1 and then starts the purchase.
                dialog.setPositiveButton(mDialogPurchaseButton, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        onPurchaseStoreClicked();
                    }
                });
                // Cancelling is handled like the back button, so each way of closing the dialog
                // reports a button to the manager.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        onBackClicked();
                    }
                });
                dialog.create();
                dialog.show();
            }
        });
        
        return true;
    }

    @Override
    public boolean checkShowDialog(DialogRequestType requestType)
    {
        if(mEnableDebugLogs)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendPurchaseItem(").append(mModuleIdentifier).append("): checkShowDialog()\n");
            buffer.append("    RequestType: ").append(requestType).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
        
        // Always allows the dialog, whatever the request type.
        return true;
    }

    @Override
    public void sendDialogButtonPressed(int buttonNumber)
    {
        if(mEnableDebugLogs)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DialogBackendPurchaseItem(").append(mModuleIdentifier).append("): sendDialogButtonPressed()\n");
            buffer.append("    Button: ").append(buttonNumber).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
        // Uses the reverse of the numbers fired to the manager: 0 here runs the purchase path,
        // which fires 1, and 1 here runs the back path, which fires 0.
        if(buttonNumber==0)
        {
            onPurchaseStoreClicked();
        }
        else if(buttonNumber==1)
        {
            onBackClicked();
        }
        else
        {
            // Any other number is only logged; nothing is fired and no purchase starts.
            FrameworkWrapper.logError("Invalid Button Number: " + buttonNumber);
        }
    }
    
    private void onBackClicked()
    {
        // Button 0 is the number reported for back and for cancel.
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);
    }
    
    private void onPurchaseStoreClicked()
    {
        // The button event is fired before the purchase request, so the manager hears about the
        // press first.
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
        BillingManager.requestPurchase(mDialogPurchaseModule, mDialogPurchaseItem);
    }
}
