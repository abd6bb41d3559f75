package com.hg.framework.manager;

import com.hg.framework.listener.IMultiplayerBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiplayerManager {

	private static final ModuleRegistry<MultiplayerBackend> sModules = new ModuleRegistry<MultiplayerBackend>("MultiplayerManager", MultiplayerBackend.class);
	private static final CopyOnWriteArrayList<IMultiplayerBackendListener> sListeners = new CopyOnWriteArrayList<IMultiplayerBackendListener>();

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

	public static void registerBackendListener(IMultiplayerBackendListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(IMultiplayerBackendListener listener) {
		sListeners.remove(listener);
	}
}
