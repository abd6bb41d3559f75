package com.hg.framework.manager;

/** How a dialog is requested; {@link DialogManager#requestDialog} takes the ordinal */
public enum DialogRequestType {
	/** show the dialog now */
	DIALOG_REQUEST_TYPE_FORCED
}
