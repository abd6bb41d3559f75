/*
 * Static front for virtual currency modules. Lifecycle calls go to a shared ModuleRegistry of
 * VirtualCurrencyBackend instances, and requestCurrencyUpdate forwards to one module's backend.
 * The fireOn methods relay currency changes and the closing of the offer wall to every registered
 * listener, synchronously and in registration order.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.IVirtualCurrencyBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Offer wall modules that credit virtual currency */
public class VirtualCurrencyManager {

	private static final ModuleRegistry<VirtualCurrencyBackend> sModules = new ModuleRegistry<VirtualCurrencyBackend>("VirtualCurrencyManager", VirtualCurrencyBackend.class);
	/**
	 * Copy-on-write list: delivery iterates a snapshot, so registration may change during an
	 * event, and addIfAbsent keeps each listener once.
	 */
	private static final CopyOnWriteArrayList<IVirtualCurrencyBackendListener> sListeners = new CopyOnWriteArrayList<IVirtualCurrencyBackendListener>();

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

	public static void registerBackendListener(IVirtualCurrencyBackendListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(IVirtualCurrencyBackendListener listener) {
		sListeners.remove(listener);
	}

	public static void requestCurrencyUpdate(String moduleIdentifier) {
		// A null lookup result makes the call a silent no-op, and no error reaches the caller.
		final VirtualCurrencyBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.requestCurrencyUpdate();
	}

	/**
	 * deltaCoins is forwarded as given to each listener; zero and negative values are not filtered
	 * out.
	 */
	public static void fireOnCurrencyUpdate(String moduleIdentifier, int deltaCoins) {
		for (IVirtualCurrencyBackendListener listener : sListeners) listener.onCurrencyUpdate(moduleIdentifier, deltaCoins);
	}

	public static void fireOnOfferwallClosed(String moduleIdentifier) {
		for (IVirtualCurrencyBackendListener listener : sListeners) listener.onOfferwallClosed(moduleIdentifier);
	}
}
