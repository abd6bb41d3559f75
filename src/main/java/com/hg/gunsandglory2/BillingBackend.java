/*
 * Declares the contract for a store billing backend, whose void request methods report their
 * outcomes later through registered observers rather than return values. It also defines the error
 * codes those observers receive, and a Store enum that pairs each store name with an optional key.
 */
package com.hg.gunsandglory2;

import android.content.Intent;

public interface BillingBackend
{
	/**
	 * Passed when launching a purchase flow, so the matching activity result can be routed back
	 * through onActivityResult.
	 */
	public static final int REQUEST_CODE = 2178954;

	public static final boolean DEBUG_ENABLED = false;

	/**
	 * These are the failure reasons sent to observers; the OpenIAB purchase listener passes store
	 * responses 1 and 4 through unchanged and maps response 7 to ERROR_ITEM_ALREADY_OWNED.
	 */
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_USER_CANCELED = 1;
	public static final int ERROR_NETWORK_ERROR = 2;
	public static final int ERROR_BILLING_NOT_SUPPORTED = 3;
	public static final int ERROR_ITEM_UNAVAILABLE = 4;
	public static final int ERROR_DEVELOPER_ERROR = 5;
	public static final int ERROR_ITEM_ALREADY_OWNED = 6;
	public static final int ERROR_ITEM_NOT_OWNED = 7;
	public static final int ERROR_UNKNOWN = 8;

	public static final String DEVELOPMENT_KEY_GOOGLE = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	public static final String DEVELOPMENT_KEY_YANDEX = "YOUR_YANDEX_STORE_PUBLIC_KEY";
	public static final String DEVELOPMENT_KEY_APPLAND = "YOUR_APPLAND_PUBLIC_KEY";

	/**
	 * Available OpenIAB stores and their associated name and keys
	 */
	public enum Store
	{
		/**
		 * With a null key, the OpenIAB backend skips addStoreKey for this store.
		 */
		AMAZON (STORE_NAME_AMAZON, null),
		APPLAND (STORE_NAME_APPLAND, DEVELOPMENT_KEY_APPLAND),
		GOOGLE (STORE_NAME_GOOGLE, DEVELOPMENT_KEY_GOOGLE),
		YANDEX (STORE_NAME_YANDEX, DEVELOPMENT_KEY_YANDEX);

		/** Store name */
		private String name;

	    /** Store development key  */
	    private String devKey;

		Store(String storeName, String devKey)
		{
			this.name = storeName;
			this.devKey = devKey;
		}

		/**
		 * @return the store name
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * @return the store development key
		 */
		public String getDevKey()
		{
			return devKey;
		}

		public String toString()
		{
			return "Store (" + getName() + ")";
		}
	}

	/** Store name for Google */
	public static final String STORE_NAME_GOOGLE = "com.google.play";

	/** Store name for Yandex */
	public static final String STORE_NAME_YANDEX = "com.yandex.store";

	/** Store name for Amazon */
	public static final String STORE_NAME_AMAZON = "com.amazon.apps";

	/** Store name for Appland */
	public static final String STORE_NAME_APPLAND = "Appland";

	void init();

	void dispose();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void requestPurchase(final String itemIdentifier, final String payload);

	void requestItemInformation();

	/**
	 * Only items added here are queried by requestItemInformation, and the flag decides whether a
	 * purchase is consumed before it is reported complete.
	 */
	void addItem(String itemIdentifier, boolean consumable);

	void requestRestoreTransactions();

	/**
	 * The answer arrives through onInAppPurchaseSupported, and it is deferred until setup finishes
	 * if asked earlier.
	 */
	void isBillingSupported();

	/**
	 * Returns false for an observer that is already registered, so it is not notified twice.
	 */
	boolean registerObserver(BillingBackendOpenIAB.BillingObserver billingObserver);

	boolean unRegisterObserver(BillingBackendOpenIAB.BillingObserver billingObserver);
}
