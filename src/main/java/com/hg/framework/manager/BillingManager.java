/*
 * Routes in-app purchase requests from the game to billing modules by identifier and fans purchase
 * results out to registered listeners. Requests return nothing; results come back only through the
 * fire methods, for example success or failure for the same product id. An unknown module
 * identifier is logged by the registry and the request is skipped, and no failure event is fired
 * for it. Listeners sit in a copy-on-write list, once each, and are called in registration order
 * over a snapshot.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.manager.billing.BillingError;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** In-app purchase modules */
public class BillingManager {

	private static final ModuleRegistry<BillingBackend> sModules = new ModuleRegistry<BillingBackend>("BillingManager", BillingBackend.class);
	private static final CopyOnWriteArrayList<IBillingBackendListener> sListeners = new CopyOnWriteArrayList<IBillingBackendListener>();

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

	public static void registerBackendListener(IBillingBackendListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(IBillingBackendListener listener) {
		sListeners.remove(listener);
	}

	public static void requestInAppPurchaseSupported(String moduleIdentifier) {
		final BillingBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.requestInAppPurchaseSupported();
	}

	public static void requestItemInformation(String moduleIdentifier) {
		final BillingBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.requestItemInformation();
	}

	/**
	 * itemIdentifier goes to the backend unchecked. For an unknown module the purchase is dropped
	 * after logging, and this method itself fires no failure event, so a caller waiting for one
	 * gets none.
	 */
	public static void requestPurchase(String moduleIdentifier, String itemIdentifier) {
		final BillingBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.requestPurchase(itemIdentifier);
	}

	public static void fireOnInAppPurchaseSupported(String moduleIdentifier, boolean isSupported) {
		for (IBillingBackendListener listener : sListeners) listener.onInAppPurchaseSupported(moduleIdentifier, isSupported);
	}

	public static void fireOnRequestPurchaseSuccess(String moduleIdentifier, String productId, int quantity) {
		for (IBillingBackendListener listener : sListeners) listener.onRequestPurchaseSuccess(moduleIdentifier, productId, quantity);
	}

	public static void fireOnRequestPurchaseFailure(String moduleIdentifier, String productId, BillingError errorCode) {
		for (IBillingBackendListener listener : sListeners) listener.onRequestPurchaseFailure(moduleIdentifier, productId, errorCode);
	}

	/**
	 * A restore has the same product id and quantity shape as a purchase success but its own
	 * callback, so listeners can tell a restored item from a new purchase.
	 */
	public static void fireOnTransactionRestored(String moduleIdentifier, String productId, int quantity) {
		for (IBillingBackendListener listener : sListeners) listener.onTransactionRestored(moduleIdentifier, productId, quantity);
	}

	public static void fireOnReceivedItemInformation(String moduleIdentifier) {
		for (IBillingBackendListener listener : sListeners) listener.onReceivedItemInformation(moduleIdentifier);
	}

	public static void fireCreateNativeItemInformation(String moduleIdentifier, String productId, String title, String price) {
		for (IBillingBackendListener listener : sListeners) listener.onCreateNativeItemInformation(moduleIdentifier, productId, title, price);
	}
}
