package com.hg.framework.manager;

import com.hg.framework.listener.ISocialGamingBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialGamingManager {

	private static final ModuleRegistry<SocialGamingBackend> sModules = new ModuleRegistry<SocialGamingBackend>("SocialGamingManager", SocialGamingBackend.class);
	private static final CopyOnWriteArrayList<ISocialGamingBackendListener> sListeners = new CopyOnWriteArrayList<ISocialGamingBackendListener>();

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

	public static void registerBackendListener(ISocialGamingBackendListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(ISocialGamingBackendListener listener) {
		sListeners.remove(listener);
	}
}
