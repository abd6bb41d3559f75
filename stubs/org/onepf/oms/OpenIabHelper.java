// Stand-in for the OpenIAB store: one store on this machine that answers unpaid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIabHelper
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Whether purchases are paid; set only by tests in this package. */
	static boolean sPaid = false;

	/** What the store account on this machine owns, by sku, until consumed; tests in this package may clear it. */
	static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

	private final Options mOptions;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone;

	public OpenIabHelper(Activity activity, Options options)
	{
		mOptions = options;
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener)
	{
		// The store is found when the app names it among its available stores.
		mSetupDone = !mOptions.mAvailableStoreNames.isEmpty();
		final IabResult result = new IabResult(mSetupDone ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
		answer(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(result);
			}
		});
	}

	/** Results already posted are dropped, and no purchase flow starts any more. */
	public void dispose()
	{
		mSetupDone = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	/** This store starts no activity, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final IabHelper.OnIabPurchaseFinishedListener listener, String payload)
	{
		if (!mSetupDone)
			throw new IllegalStateException("OpenIAB setup is not done");

		final int response;
		final Purchase purchase;
		if (!sPaid)
		{
			response = RESULT_USER_CANCELED;
			purchase = new Purchase(sku, payload);
		}
		else if (sOwned.containsKey(sku))
		{
			response = RESULT_ITEM_ALREADY_OWNED;
			purchase = sOwned.get(sku);
		}
		else
		{
			response = RESULT_OK;
			purchase = new Purchase(sku, payload);
			sOwned.put(sku, purchase);
		}
		answer(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(new IabResult(response), purchase);
			}
		});
	}

	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final IabHelper.QueryInventoryFinishedListener listener)
	{
		final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
		if (querySkuDetails && skus != null)
		{
			final String price = NumberFormat.getCurrencyInstance().format(0.99);
			for (String sku : skus)
				details.put(sku, new SkuDetails(sku, price, sku));
		}
		final Inventory inventory = new Inventory(new ArrayList<Purchase>(sOwned.values()), details);
		answer(new Runnable()
		{
			public void run()
			{
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener)
	{
		final IabResult result = new IabResult(sOwned.remove(purchase.getSku()) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED);
		answer(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Answers come later on the main looper, as from a real store. */
	private void answer(Runnable delivery)
	{
		mHandler.post(delivery);
	}

	public static class Options
	{
		public static final int VERIFY_ONLY_KNOWN = 2;

		private final List<String> mAvailableStoreNames;

		private Options(List<String> availableStoreNames)
		{
			mAvailableStoreNames = availableStoreNames;
		}

		/**
		 * Purchases of this store carry no signature and there is only one store, so the verify
		 * mode, the search strategy, the preferred store and the keys have nothing to govern.
		 */
		public static class Builder
		{
			private final List<String> mAvailableStoreNames = new ArrayList<String>();

			public Builder setVerifyMode(int verifyMode)
			{
				return this;
			}

			public Builder setStoreSearchStrategy(int storeSearchStrategy)
			{
				return this;
			}

			public Builder addPreferredStoreName(String storeName)
			{
				return this;
			}

			public Builder addAvailableStoreNames(String storeName)
			{
				mAvailableStoreNames.add(storeName);
				return this;
			}

			public Builder addStoreKey(String storeName, String publicKey)
			{
				return this;
			}

			public Options build()
			{
				return new Options(new ArrayList<String>(mAvailableStoreNames));
			}
		}
	}
}
