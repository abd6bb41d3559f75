package com.hg.gunsandglory2;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

/**
 * All results are delivered to the registered observers rather than returned. Each notification
 * carries mModuleIdentifier so observers can tell connectors apart.
 */
public class BillingBackendOpenIAB implements BillingBackend
{
	/** The log tag */
	public static final String LOG_TAG = "BillingBackendOpenIAB";

	protected final List<BillingObserver> mObservers;

	/** The currently used {@link OpenIabHelper} */
	protected final OpenIabHelper mHelper;

	/** Defines if this billing connector is initialized and thus ready for in-app billing */
	protected boolean mIsInitialized;

	/** Defines if this billing connector is available for in-app billing */
	protected boolean mIsPurchaseAvailable;

	/** For requests while not initialized */
	protected boolean mHasPendingPurchaseAvailableRequest;

	/** The activity used by this instance */
	protected final Activity mActivity;

	/** The connector identifier that is used to identify itself in its notifications */
	protected final String mModuleIdentifier;

	/** Stores all item identifier / is consumable pairs */
	protected final Map<String, Boolean> mItemData;

	public BillingBackendOpenIAB(Activity context, String moduleIdentifier, BillingBackend.Store store)
	{
		mActivity = context;
		mIsInitialized = false;
		mModuleIdentifier = moduleIdentifier;
		mItemData = new HashMap<String, Boolean>();
		mObservers = new ArrayList<BillingObserver>();

		// configure OpenIAB billing using context
		Logger.setLoggable(false);

		// With VERIFY_ONLY_KNOWN, purchases are verified only for stores that have a key added
		// below.
		OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder();
		builder.setVerifyMode(OpenIabHelper.Options.VERIFY_ONLY_KNOWN);
		builder.setStoreSearchStrategy(2);

		// configure preferred store
		builder.addPreferredStoreName(store.getName());

		// configure available stores in this app
		builder.addAvailableStoreNames(store.getName());
		// Both checks are needed, since AMAZON has a null key.
		if (!TextUtils.isEmpty(store.getName()) && !TextUtils.isEmpty(store.getDevKey()))
			builder.addStoreKey(store.getName(), store.getDevKey());

		mHelper = new OpenIabHelper(mActivity, builder.build());
	}

	@Override
	public void init()
	{
		// The setup result arrives in IabSetupFinishedListener, which sets mIsInitialized and
		// mIsPurchaseAvailable.
		Main.instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mHelper.startSetup(new IabSetupFinishedListener());
			}
		});
	}

	@Override
	public void dispose()
	{
		if (mHelper != null)
			mHelper.dispose();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Init the in-app purchase flow with given item
	 *
	 * @param item The item to buy
	 */
	@Override
	public void requestPurchase(final String item, final String payload)
	{
		// Purchases are refused until setup has finished successfully, because
		// mIsPurchaseAvailable stays false until then.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// An IllegalStateException thrown by launchPurchaseFlow itself is reported the
				// same way as the availability check, as ERROR_DEVELOPER_ERROR.
				try
				{
					if (!mIsPurchaseAvailable)
						throw new IllegalStateException();

					mHelper.launchPurchaseFlow(mActivity, item, REQUEST_CODE, new PurchaseFinishedListener(item), payload);
				}
				catch (IllegalStateException e)
				{
					fireOnFailedTransaction(mModuleIdentifier, item, ERROR_DEVELOPER_ERROR);
				}
			}
		});
	}

	@Override
	public void requestRestoreTransactions()
	{
		// trigger an Inventory refresh in order to identify previously consumed consumables
		mHelper.queryInventoryAsync(new RestoreTransactionListener());
	}

	/**
	 * Only identifiers registered through addItem are queried, so items must be added before this
	 * call.
	 */
	@Override
	public void requestItemInformation()
	{
		// query details of items in this app
		mHelper.queryInventoryAsync(true, new ArrayList<String>(mItemData.keySet()), new QueryItemInformationListener());
	}

	/**
	 * Query the initialized state of this instance
	 *
	 * Call this method to check {@link BillingObserver#onInAppPurchaseSupported(String, boolean)}
	 */
	@Override
	public void isBillingSupported()
	{
		// Calls made before setup finishes are merged into a single notification, which is sent
		// when setup completes.
		if (mIsInitialized)
			fireOnInAppPurchaseSupported(mModuleIdentifier, mIsPurchaseAvailable);
		else
			mHasPendingPurchaseAvailableRequest = true;
	}

	@Override
	public void addItem(String itemIdentifier, boolean consumable)
	{
		// Adding an identifier again overwrites its consumable flag.
		mItemData.put(itemIdentifier, consumable);
	}

	@Override
	public boolean registerObserver(BillingObserver billingObserver)
	{
		// A duplicate observer is rejected with false, so it is never notified twice.
		if (mObservers.contains(billingObserver))
			return false;

		return mObservers.add(billingObserver);
	}

	@Override
	public boolean unRegisterObserver(BillingObserver billingObserver)
	{
		return mObservers.remove(billingObserver);
	}

	/**
	 * Identifiers not registered through addItem count as non-consumable. The containsKey check
	 * also keeps a missing entry from being unboxed as null.
	 */
	protected boolean isConsumableItem(Purchase purchase)
	{
		return mItemData.containsKey(purchase.getSku()) && mItemData.get(purchase.getSku());
	}

	/**
	 * Fire {@link BillingObserver#onInAppPurchaseSupported(String, boolean)}
	 */
	protected void fireOnInAppPurchaseSupported(final String moduleIdentifier, final boolean available)
	{
		// Observers are notified in the order they were registered.
		final int n = mObservers.size();
		for (int i = 0; i < n; ++i)
		{
			mObservers.get(i).onInAppPurchaseSupported(moduleIdentifier, available);
		}
	}

	/**
	 * Fire {@link BillingObserver#onReceivedItemInformationFinished(String, int)}
	 */
	protected void fireOnReceivedItemInformationFinished(final String moduleIdentifier, final int reason)
	{
		final int n = mObservers.size();
		for (int i = 0; i < n; ++i)
		{
			mObservers.get(i).onReceivedItemInformationFinished(moduleIdentifier, reason);
		}
	}

	/**
	 * Fire {@link BillingObserver#onReceivedItemInformation(String, String, String, String)}
	 */
	protected void fireOnReceivedItemInformation(final String moduleIdentifier, final String itemIdentifier, final String itemName, final String itemPrice)
	{
		final int n = mObservers.size();
		for (int i = 0; i < n; ++i)
		{
			mObservers.get(i).onReceivedItemInformation(moduleIdentifier, itemIdentifier, itemName, itemPrice);
		}
	}

	protected void fireOnFailedTransaction(final String moduleIdentifier, final String itemIdentifier, final int reason)
	{
		final int n = mObservers.size();
		for (int i = 0; i < n; ++i)
		{
			mObservers.get(i).onFailedTransaction(moduleIdentifier, itemIdentifier, reason);
		}
	}

	protected void fireOnCompleteTransaction(final String moduleIdentifier, final String itemIdentifier, final String payload)
	{
		final int n = mObservers.size();
		for (int i = 0; i < n; ++i)
		{
			mObservers.get(i).onCompleteTransaction(moduleIdentifier, itemIdentifier, payload);
		}
	}

	protected void fireOnRestoreTransaction(final String moduleIdentifier, final String itemIdentifier, final String payload)
	{
		final int n = mObservers.size();
		for (int i = 0; i < n; ++i)
		{
			mObservers.get(i).onRestoreTransaction(moduleIdentifier, itemIdentifier, payload);
		}
	}

	/**
	 * Listener that is fired when the purchase process is finished
	 */
	private class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
	{
		private String mItemIdentifier;

		PurchaseFinishedListener(String itemIdentifier)
		{
			mItemIdentifier = itemIdentifier;
		}

		public void onIabPurchaseFinished(IabResult result, final Purchase purchaseDetails)
		{
			/*
			 * handle missing result or purchase first
			 */
			if (purchaseDetails == null || result == null)
			{
				fireOnFailedTransaction(mModuleIdentifier, mItemIdentifier, ERROR_UNKNOWN);
				return;
			}

			final int resultCode = result.getResponse();
			if (resultCode == ERROR_NO_ERROR)
			{
				if (isConsumableItem(purchaseDetails))
				{
					// consume consumable first
					mHelper.consumeAsync(purchaseDetails, new IabHelper.OnConsumeFinishedListener()
					{
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result)
						{
							if (result.isFailure())
								fireOnFailedTransaction(mModuleIdentifier, mItemIdentifier, result.getResponse());
							else
								fireOnCompleteTransaction(mModuleIdentifier, mItemIdentifier, purchaseDetails.getDeveloperPayload());
						}
					});
				}
				else
					fireOnCompleteTransaction(mModuleIdentifier, mItemIdentifier, purchaseDetails.getDeveloperPayload());
			}
			else if (resultCode == ERROR_USER_CANCELED)
				fireOnFailedTransaction(mModuleIdentifier, mItemIdentifier, ERROR_USER_CANCELED);
			else if (resultCode == ERROR_ITEM_UNAVAILABLE)
				fireOnFailedTransaction(mModuleIdentifier, mItemIdentifier, ERROR_ITEM_UNAVAILABLE);
			else if (resultCode == 7) // store response code for an item that is already owned
				fireOnFailedTransaction(mModuleIdentifier, mItemIdentifier, ERROR_ITEM_ALREADY_OWNED);
			else
				fireOnFailedTransaction(mModuleIdentifier, mItemIdentifier, ERROR_UNKNOWN);
		}
	}

	/**
	 * Listener that is fired when the restore transactions process is finished
	 */
	private class RestoreTransactionListener implements IabHelper.QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished (IabResult result, Inventory inv)
		{
			// A failed inventory query notifies no observer.
			if (result.isFailure())
				return;

			final List<Purchase> purchaseDetailsList = inv.getAllPurchases();
			// Non-consumable purchases are reported again on every restore. Consumables that are
			// still owned are consumed first and reported only once that succeeds.
			for (Purchase purchaseDetails: purchaseDetailsList)
			{
				if (isConsumableItem(purchaseDetails))
				{
					// consume consumable items again
					mHelper.consumeAsync(purchaseDetails, new IabHelper.OnConsumeFinishedListener()
					{
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result)
						{
							if (result.isSuccess())
								fireOnRestoreTransaction(mModuleIdentifier, purchase.getSku(), purchase.getDeveloperPayload());
							else
								fireOnFailedTransaction(mModuleIdentifier, purchase.getSku(), result.getResponse());
						}
					});
				}
				else
					fireOnRestoreTransaction(mModuleIdentifier, purchaseDetails.getSku(), purchaseDetails.getDeveloperPayload());
			}
		}
	}

	/**
	 * Listener that is fired when the query for item information process is finished
	 */
	private class QueryItemInformationListener implements IabHelper.QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished (IabResult result, Inventory inv)
		{
			// On failure only the finished notification is sent, with no item information.
			if (result.isFailure())
			{
				fireOnReceivedItemInformationFinished(mModuleIdentifier, BillingObserver.ITEM_INFORMATION_FINISHED_RESPONSE_FAILURE);
			}
			else
			{
				final Map<String, SkuDetails> details = inv.getSkuMap();
				// Each item is reported first; the single SUCCESS notification always comes last.
				for (String sku: details.keySet())
				{
					final SkuDetails productDetail = inv.getSkuDetails(sku);

					final String itemIdentifier = productDetail.getSku();
					final String itemPrice = productDetail.getPrice();
					final String itemName = productDetail.getTitle();

					fireOnReceivedItemInformation(mModuleIdentifier, itemIdentifier, itemName, itemPrice);
				}

				fireOnReceivedItemInformationFinished(mModuleIdentifier, BillingObserver.ITEM_INFORMATION_FINISHED_RESPONSE_SUCCESS);
			}
		}
	}

	private class IabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result)
		{
			// A missing result counts as unavailable.
			mIsPurchaseAvailable = (result != null && result.isSuccess());
			// This is set even when setup fails, so later isBillingSupported calls answer false at
			// once instead of waiting.
			mIsInitialized = true;

			// check if a request is pending ?
			if (mHasPendingPurchaseAvailableRequest)
			{
				// The flag is cleared before observers are notified, so the pending answer is
				// delivered only once.
				mHasPendingPurchaseAvailableRequest = false;

				fireOnInAppPurchaseSupported(mModuleIdentifier, mIsPurchaseAvailable);
			}
		}
	}

	/**
	 * Implement this interface to receive notifications about in-app purchase events to your
	 * application.
	 *
	 * These methods are callbacks that occur after calling methods on a {@link BillingBackendOpenIAB}
	 * instance.
	 */
	public interface BillingObserver
	{
		/**
		 * These values are passed as finishedResponse to onReceivedItemInformationFinished.
		 */
		public static final int ITEM_INFORMATION_FINISHED_RESPONSE_FAILURE = 0;
		public static final int ITEM_INFORMATION_FINISHED_RESPONSE_SUCCESS = 1;

		/**
		 * Called to notify that the in-app purchase is supported
		 *
		 * @param moduleIdentifier The unique identifier of the module that can support in-app purchases
		 * @param isSupported <code>true</code> if the module can support in-app purchases and otherwise <code>false</code>
		 */
		public void onInAppPurchaseSupported(final String moduleIdentifier, final boolean isSupported);

		/**
		 * Called when has all information about the items in one transaction
		 *
		 * @param moduleIdentifier The unique identifier of the module that can support in-app purchases
		 * @param finishedResponse <code>ITEM_INFORMATION_FINISHED_RESPONSE_FAILURE</code> if the transaction failed and otherwise <code>ITEM_INFORMATION_FINISHED_RESPONSE_SUCCESS</code>
		 */
		public void onReceivedItemInformationFinished(final String moduleIdentifier, final int finishedResponse);

		/**
		 * Receive information about an item
		 *
		 * @param moduleIdentifier The unique identifier of the module that can support in-app purchases
		 * @param itemIdentifier The item identifier
		 * @param itemName The item name
		 * @param itemPrice The item price (formatted)
		 */
		public void onReceivedItemInformation(final String moduleIdentifier, final String itemIdentifier, final String itemName, final String itemPrice);

		/**
		 * Called when the transaction failed
		 *
		 * @param moduleIdentifier The unique identifier of the module that can support in-app purchases
		 * @param itemIdentifier The item identifier
		 * @param reason The reason, usually one of the error codes from {@link com.hg.gunsandglory2.BillingBackend}
		 */
		public void onFailedTransaction(final String moduleIdentifier, final String itemIdentifier, final int reason);

		/**
		 * Called when the transaction has completed
		 *
		 * @param moduleIdentifier The unique identifier of the module that can support in-app purchases
		 * @param itemIdentifier The item identifier
		 * @param payload The payload that appends this in-app purchase
		 */
		public void onCompleteTransaction(final String moduleIdentifier, final String itemIdentifier, final String payload);

		/**
		 * Called when has restored this transaction
		 *
		 * @param moduleIdentifier The unique identifier of the module that can support in-app purchases
		 * @param itemIdentifier The item identifier
		 * @param payload The payload that appends this in-app purchase
		 */
		public void onRestoreTransaction(final String moduleIdentifier, final String itemIdentifier, final String payload);
	}
}
