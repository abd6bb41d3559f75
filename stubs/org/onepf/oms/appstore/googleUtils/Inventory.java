// Stand-in for the OpenIAB store: what is owned and the details of the asked items.
package org.onepf.oms.appstore.googleUtils;

import java.util.List;
import java.util.Map;

public class Inventory
{
	private final List<Purchase> mPurchases;
	private final Map<String, SkuDetails> mSkuMap;

	public Inventory(List<Purchase> purchases, Map<String, SkuDetails> skuMap)
	{
		mPurchases = purchases;
		mSkuMap = skuMap;
	}

	public List<Purchase> getAllPurchases()
	{
		return mPurchases;
	}

	public Map<String, SkuDetails> getSkuMap()
	{
		return mSkuMap;
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}
}
