/*
 * Wraps the framework billing manager for one activity. onCreate initializes the billing module,
 * registers an inner listener and asks whether in-app purchase is supported; a positive answer
 * triggers restoreDatabase, which requests item information from the backend. requestPurchase uses
 * mSuccessQueue to hold back a second request for a product that is still pending, and the
 * success, failure and restore callbacks clear that entry. Success and restore add the product to
 * mOwnedItems, which isItemPurchased reads, and credit the current user profile. purge unregisters
 * the listener.
 */
package com.hg.gunsandglory2;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.BillingError;
import com.hg.gunsandglory2.savegame.UserProfile;

import java.util.HashSet;

public class IapHelper
{
	/**
	 * Activity used by the callbacks for toasts, preferences, string resources and analytics
	 * logging.
	 */
	private Main mActivity;
	/**
	 * Null before onCreate and after purge, so purge does nothing if it is called twice or before
	 * onCreate.
	 */
	private BillingListener billingListener;
	
	/**
	 * Stays false until the listener receives the support answer.
	 */
	private boolean mBillingSupported = false;
	
	/**
	 * Product ids with a purchase request in flight. An id stays here until a success, failure or
	 * restore callback for that id removes it, and until then requestPurchase ignores that id.
	 */
	HashSet<String> mSuccessQueue = new HashSet<String>();
	/**
	 * Filled only by success and restore callbacks and not saved by this class, so after a restart
	 * it is empty until restored transactions are reported again.
	 */
	HashSet<String> mOwnedItems = new HashSet<String>();
	
	// ======================================================================
	// CONSTRUCTOR
	// ======================================================================
	
	public IapHelper(Main activity)
	{
		this.mActivity = activity;
	}
	
	public void onCreate() 
	{	
		// Init must come before registering the listener and querying support, and all three use
		// the same module name.
		BillingManager.init( ProductFlavorsConfig.BILLING_MODULE );
		
		billingListener = new BillingListener();
		BillingManager.registerBackendListener( billingListener );
		// The answer comes back through the listener's onInAppPurchaseSupported, which may start a
		// restore.
		BillingManager.requestInAppPurchaseSupported( ProductFlavorsConfig.BILLING_MODULE );
	}
	
	public void purge() 
	{
		if(billingListener != null )
		{
			BillingManager.unregisterBackendListener( billingListener );
			billingListener = null;
		}
	}
	
	// ======================================================================
	// PUBLIC FUNCTIONS
	// ======================================================================

	public boolean isItemPurchased(String product_key)
	{
		return mOwnedItems.contains( product_key );
	}

	public void requestPurchase(String product_key) 
	{ 
		// If buy is tapped twice for "coins_01", only the first call reaches the backend. The
		// second returns until a callback removes "coins_01" from the queue.
		if( mSuccessQueue.contains( product_key ) == false )
		{
			mSuccessQueue.add( product_key );
			BillingManager.requestPurchase( ProductFlavorsConfig.BILLING_MODULE, product_key );
		} 
	}
	
	/**
	 * Called by the listener once support is confirmed.
	 */
	void restoreDatabase() 
	{ 
		BillingManager.requestItemInformation( ProductFlavorsConfig.BILLING_MODULE );
	}

	public boolean isBillingSupported() 
	{ 
		return mBillingSupported; 
	}
	
	// ----------------------------------------------------------------------
	// BILLING LISTENER
	// ----------------------------------------------------------------------
	
	private class BillingListener
	implements IBillingBackendListener
	{
		@Override
		public void onRequestPurchaseSuccess( String moduleIdentifier, String productId, int quantity) 
		{ 
			// Removing the id lets the same consumable be bought again.
			mSuccessQueue.remove(productId);
			mOwnedItems.add( productId );

			Toast.makeText( mActivity, mActivity.getResources().getString( R.string.T_INAPP_THANKS ), Toast.LENGTH_LONG).show();
			
			// save purchased amount of coins/ premium ticket into user profile
			UserProfile.currentProfile();
			// Credits the coins or ticket for productId to the profile that is active when the
			// callback arrives.
			UserProfile.handleInappPurchase( productId, UserProfile.currentProfile().profileName());
			
			mActivity.logEventWithParametersWithValue("CAT_IAP", "ACTION_BUY_SUCCESS", productId, quantity);
		}

		@Override
		public void onRequestPurchaseFailure( String moduleIdentifier, String productId, BillingError errorCode) 
		{ 
			// Cleared before logging so the user can retry the same product right away.
			mSuccessQueue.remove(productId);
			
			// analytics
			switch (errorCode) 
			{
				// Error codes not listed below pass through the switch without an analytics event.
				case ERROR_USER_CANCELED:					mActivity.logEvent("iap/response_fail_user_canceled");					break;
				case ERROR_ITEM_ALREADY_OWNED:				mActivity.logEvent("iap/response_fail_item_already_owned");				break;
				case ERROR_ITEM_NOT_OWNED:					mActivity.logEvent("iap/response_fail_item_not_owned");					break;
				case ERROR_DEVELOPER_ERROR:					mActivity.logEvent("iap/response_fail_developer_error");				break;
				case ERROR_ITEM_UNAVAILABLE:				mActivity.logEvent("iap/response_fail_item_unavailable"); 				break;
				case ERROR_BILLING_NOT_SUPPORTED:			mActivity.logEvent("iap/response_fail_billing_unavailable");			break;	
				case ERROR_NETWORK_ERROR:					mActivity.logEvent("iap/response_fail_service_unavailable");			break;		
			}
			
			// This literal must match the managed item id registered in
			// ProductFlavorsConfig.initBilling.
			if ( productId.equals( "remove_ads" ) )
			{
				// stop animation on add remove button if an error happend
				AdManager.stopRemoveAdButtonAnimation( "MyAds", true );
			}
		}

		@Override
		public void onTransactionRestored( String moduleIdentifier, String productId, int quantity )
		{ 
			mSuccessQueue.remove( productId );
			// Restored items count as owned, exactly like fresh purchases.
			mOwnedItems.add( productId );
			
			// mark the database as initialized
		    final SharedPreferences prefs = mActivity.getPreferences( Context.MODE_PRIVATE );
	        final SharedPreferences.Editor edit = prefs.edit();
	        
	        // Both flags are set again for each restored item. commit writes them synchronously
	        // before the profile is credited.
	        edit.putBoolean( "db_initialized", true );
	        edit.putBoolean( "db_initialized_newVersion", true );
            edit.commit();
            
			// save purchased amount of coins/ premium ticket into user profile
			UserProfile.currentProfile();
			// Credited through the same profile call as a purchase, but the analytics event below
			// records a refund action.
			UserProfile.handleInappPurchase( productId, UserProfile.currentProfile().profileName());
			
			// Analytics
			mActivity.logEventWithParametersWithValue("CAT_IAP", "ACTION_BUY_REFUNDED", productId, quantity);
		}

		@Override
		public void onReceivedItemInformation( String moduleIdentifier ) 
		{ /* NOTHING TODO */ }

		@Override
		public void onInAppPurchaseSupported(String moduleIdentifier, boolean isSupported) 
		{
			// A restore is requested only when billing is supported; otherwise owned items stay as
			// they are.
			mBillingSupported = isSupported;
			
			if(mBillingSupported) 
				restoreDatabase(); 
		}

		@Override
		public void onCreateNativeItemInformation(String moduleIdentifier, String productId, String title, String price) 
		{ /* NOTHING TODO */ }
	}
	
	
}
