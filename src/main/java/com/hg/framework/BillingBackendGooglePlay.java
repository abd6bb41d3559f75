/*
 * Connects in-app purchases on the Google store to the framework's BillingManager. The constructor
 * reads the managed and consumable item lists from the backend data and registers each item with
 * the base class under its store id. It then registers this object as the base class's observer.
 * Game requests are turned from game ids into store ids on the way out. Every observer callback
 * turns store ids back into game ids before it fires the matching BillingManager event. Once the
 * item information has arrived, the owned items are restored.
 */
package com.hg.framework;

import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.BillingError;
import com.hg.gunsandglory2.BillingBackendOpenIAB;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Play billing for the framework: the OpenIAB billing connector on the Google store, with
 * its observer calls handed on as BillingManager events. The game asks for items by its own ids;
 * "billingmanager.map.items.[id]" gives an item's store id where the two differ.
 */
public class BillingBackendGooglePlay extends BillingBackendOpenIAB
		implements com.hg.framework.manager.BillingBackend, BillingBackendOpenIAB.BillingObserver
{
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
	private static final String BACKEND_KEY_MANAGED_ITEM = "billingmanager.managed.item.";
	private static final String BACKEND_KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item.";
	private static final String BACKEND_KEY_MAP_ITEMS = "billingmanager.map.items.";

	private final boolean mEnableDebugLogs;

	/** store ids by game ids */
	private final HashMap<String, String> mStoreIds = new HashMap<String, String>();

	public BillingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendData)
	{
		// Hands the running activity and the Google store to the base class before any item is
		// added.
		super(FrameworkWrapper.getActivity(), moduleIdentifier, Store.GOOGLE);

		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		addItems(BACKEND_KEY_MANAGED_ITEM, false, backendData);
		addItems(BACKEND_KEY_CONSUMABLE_ITEM, true, backendData);
		// Registers this object for the callbacks below. By this point the item map is complete.
		registerObserver(this);
	}

	/** Adds the items numbered from 0 under this key, up to the first missing number. */
	private void addItems(String key, boolean consumable, HashMap<String, String> backendData)
	{
		// With keys ending in 0 and 1 but none ending in 2, two items are added. If 1 is missing,
		// the loop stops after 0 and any higher numbers are ignored.
		for (int i = 0; backendData.containsKey(key + i); i++)
		{
			final String itemIdentifier = backendData.get(key + i);
			// The store id defaults to the game id itself. For example, item 'coins' with no
			// 'billingmanager.map.items.coins' entry is bought as 'coins'.
			final String storeIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_MAP_ITEMS + itemIdentifier, backendData, itemIdentifier);
			mStoreIds.put(itemIdentifier, storeIdentifier);
			addItem(storeIdentifier, consumable);
		}
	}

	private String storeIdentifier(String itemIdentifier)
	{
		final String storeIdentifier = mStoreIds.get(itemIdentifier);
		return storeIdentifier != null ? storeIdentifier : itemIdentifier;
	}

	/**
	 * Finds the game id by a linear scan over the map. If two game ids share one store id, the
	 * first one in HashMap order wins. A store id that is not found comes back unchanged.
	 */
	private String itemIdentifier(String storeIdentifier)
	{
		for (Map.Entry<String, String> entry : mStoreIds.entrySet())
		{
			if (entry.getValue().equals(storeIdentifier))
				return entry.getKey();
		}
		return storeIdentifier;
	}

	private static BillingError billingError(int reason)
	{
		// Maps the base class's reason code to the BillingError at that ordinal, so reason 0 gives
		// the first constant. A negative or too-large code gives ERROR_UNKNOWN, so the order of
		// BillingError must match the codes the base class sends.
		return reason >= 0 && reason < BillingError.values().length ? BillingError.values()[reason] : BillingError.ERROR_UNKNOWN;
	}

	// ----------------------------------------------------------------------
	// com.hg.framework.manager.BillingBackend
	// ----------------------------------------------------------------------

	@Override
	public void requestInAppPurchaseSupported()
	{
		// Only starts the check. The answer arrives later through onInAppPurchaseSupported().
		isBillingSupported();
	}

	@Override
	public void requestPurchase(String itemIdentifier)
	{
		if (mEnableDebugLogs)
			FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + mModuleIdentifier + "): requestPurchase() " + itemIdentifier + "\n    Thread: " + FrameworkWrapper.getThreadInfo());

		// Turns the game id into its store id, then calls the base class overload.
		requestPurchase(storeIdentifier(itemIdentifier), "");
	}

	// ----------------------------------------------------------------------
	// BillingObserver
	// ----------------------------------------------------------------------

	@Override
	public void onInAppPurchaseSupported(String moduleIdentifier, boolean isSupported)
	{
		BillingManager.fireOnInAppPurchaseSupported(moduleIdentifier, isSupported);
	}

	/** Once the item information is in, the owned items are restored. */
	@Override
	public void onReceivedItemInformationFinished(String moduleIdentifier, int finishedResponse)
	{
		// The manager event fires first. The base class is then asked for owned items, which come
		// back through onRestoreTransaction(). finishedResponse is not read, so the restore is
		// requested whatever its value.
		BillingManager.fireOnReceivedItemInformation(moduleIdentifier);
		requestRestoreTransactions();
	}

	@Override
	public void onReceivedItemInformation(String moduleIdentifier, String itemIdentifier, String itemName, String itemPrice)
	{
		BillingManager.fireCreateNativeItemInformation(moduleIdentifier, itemIdentifier(itemIdentifier), itemName, itemPrice);
	}

	@Override
	public void onFailedTransaction(String moduleIdentifier, String itemIdentifier, int reason)
	{
		BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, itemIdentifier(itemIdentifier), billingError(reason));
	}

	@Override
	public void onCompleteTransaction(String moduleIdentifier, String itemIdentifier, String payload)
	{
		// Every completed or restored transaction is reported with quantity 1. The payload is not
		// passed on.
		BillingManager.fireOnRequestPurchaseSuccess(moduleIdentifier, itemIdentifier(itemIdentifier), 1);
	}

	@Override
	public void onRestoreTransaction(String moduleIdentifier, String itemIdentifier, String payload)
	{
		BillingManager.fireOnTransactionRestored(moduleIdentifier, itemIdentifier(itemIdentifier), 1);
	}
}
