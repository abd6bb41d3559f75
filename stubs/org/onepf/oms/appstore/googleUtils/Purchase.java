// Stand-in for the OpenIAB store: one purchase of an item.
package org.onepf.oms.appstore.googleUtils;

public class Purchase
{
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload)
	{
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}
}
