// Stand-in for the OpenIAB store: the details of one item.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails
{
	private final String mSku;
	private final String mPrice;
	private final String mTitle;

	public SkuDetails(String sku, String price, String title)
	{
		mSku = sku;
		mPrice = price;
		mTitle = title;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getTitle()
	{
		return mTitle;
	}
}
