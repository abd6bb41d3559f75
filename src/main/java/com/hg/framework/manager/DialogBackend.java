package com.hg.framework.manager;

/** Backend of a {@link DialogManager} module */
public interface DialogBackend extends ModuleBackend {

	/** @return true if the dialog is shown */
	boolean requestDialog(DialogRequestType requestType);

	/** @return true if the dialog would be shown for this request */
	boolean checkShowDialog(DialogRequestType requestType);

	void sendDialogButtonPressed(int buttonNumber);
}
