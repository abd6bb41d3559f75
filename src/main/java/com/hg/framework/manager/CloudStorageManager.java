package com.hg.framework.manager;

import com.hg.framework.listener.ICloudStorageBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStorageManager {

	private static final ModuleRegistry<CloudStorageBackend> sModules = new ModuleRegistry<CloudStorageBackend>("CloudStorageManager", CloudStorageBackend.class);
	private static final CopyOnWriteArrayList<ICloudStorageBackendListener> sListeners = new CopyOnWriteArrayList<ICloudStorageBackendListener>();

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

	public static void registerBackendListener(ICloudStorageBackendListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(ICloudStorageBackendListener listener) {
		sListeners.remove(listener);
	}
}
