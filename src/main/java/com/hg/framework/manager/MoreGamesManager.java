/*
 * Opens the more-games screen of a module by identifier and tells registered listeners when its
 * play button is clicked. displayMoreGames is skipped with a logged error for an unknown module.
 * The click event is passed on without looking up the module.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.IMoreGamesBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** More-games screen modules */
public class MoreGamesManager {

	private static final ModuleRegistry<MoreGamesBackend> sModules = new ModuleRegistry<MoreGamesBackend>("MoreGamesManager", MoreGamesBackend.class);
	private static final CopyOnWriteArrayList<IMoreGamesBackendListener> sListeners = new CopyOnWriteArrayList<IMoreGamesBackendListener>();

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

	public static void registerBackendListener(IMoreGamesBackendListener listener) {
		// addIfAbsent keeps one entry per listener. The copy-on-write list lets
		// fireOnPlayButtonClicked run over a snapshot while listeners register or unregister.
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(IMoreGamesBackendListener listener) {
		sListeners.remove(listener);
	}

	public static void displayMoreGames(String moduleIdentifier) {
		final MoreGamesBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.displayMoreGames();
	}

	public static void fireOnPlayButtonClicked(String moduleIdentifier) {
		for (IMoreGamesBackendListener listener : sListeners) listener.onPlayButtonClicked(moduleIdentifier);
	}
}
