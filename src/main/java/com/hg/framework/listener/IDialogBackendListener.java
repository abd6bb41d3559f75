package com.hg.framework.listener;

/** Events of the {@link com.hg.framework.manager.DialogManager} modules */
public interface IDialogBackendListener {

	void onDialogButtonPressed(String moduleIdentifier, int buttonNumber);
}
