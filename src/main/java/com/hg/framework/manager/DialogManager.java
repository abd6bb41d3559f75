/*
 * Shows dialogs through dialog modules by identifier and tells registered listeners which dialog
 * button was pressed. requestDialog takes the request type as an int ordinal and maps it to
 * DialogRequestType before the backend sees it. Button presses go to listeners in registration
 * order, over a snapshot of the copy-on-write list.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.IDialogBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Dialog modules such as rate-me */
public class DialogManager {

	private static final ModuleRegistry<DialogBackend> sModules = new ModuleRegistry<DialogBackend>("DialogManager", DialogBackend.class);
	private static final CopyOnWriteArrayList<IDialogBackendListener> sListeners = new CopyOnWriteArrayList<IDialogBackendListener>();

	public static void configure(int callbackIndex) {
		sModules.configure(callbackIndex);
	}

	public static void create(String moduleIdentifier, String backendClassName, HashMap<String, String> backendData) {
		sModules.create(moduleIdentifier, backendClassName, backendData);
	}

	public static void init(String moduleIdentifier) {
		sModules.init(moduleIdentifier);
	}

	public static void dispose(String moduleIdentifier) {
		sModules.dispose(moduleIdentifier);
	}

	public static void registerBackendListener(IDialogBackendListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(IDialogBackendListener listener) {
		sListeners.remove(listener);
	}

	/** @param requestType the ordinal of a {@link DialogRequestType} */
	public static boolean requestDialog(String moduleIdentifier, int requestType) {
		final DialogBackend backend = sModules.get(moduleIdentifier);
		// The && skips the ordinal lookup for an unknown module, which returns false. Otherwise
		// requestType must lie between 0 and values().length - 1. With the one constant only 0
		// works, and any other value throws ArrayIndexOutOfBoundsException.
		return backend != null && backend.requestDialog(DialogRequestType.values()[requestType]);
	}

	public static void fireOnDialogButtonPressed(String moduleIdentifier, int buttonNumber) {
		for (IDialogBackendListener listener : sListeners) listener.onDialogButtonPressed(moduleIdentifier, buttonNumber);
	}
}
