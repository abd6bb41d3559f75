package com.hg.gunsandglory2.dlc;

import com.hg.gunsandglory2.Main;

import java.util.ArrayList;

/**
 * The in-app items of the game, as set up for billing in ProductFlavorsConfig.initBilling, with
 * what each one gives to the profile.
 */
public class DlcItem {

	private static ArrayList<DlcItem> sItems;

	private final String mItemId;
	private final int mGloryCoins;
	private final int mAirDrops;

	private DlcItem(String itemId, int gloryCoins, int airDrops) {
		mItemId = itemId;
		mGloryCoins = gloryCoins;
		mAirDrops = airDrops;
	}

	public static synchronized ArrayList<DlcItem> allItems() {
		if (sItems == null) {
			sItems = new ArrayList<DlcItem>();
			sItems.add(new DlcItem("remove_ads", 0, 0));
			sItems.add(new DlcItem("coins_01", 500, 0));
			sItems.add(new DlcItem("coins_02", 1200, 0));
			sItems.add(new DlcItem("coins_03", 2600, 0));
			sItems.add(new DlcItem("coins_04", 7000, 0));
			// premium tickets
			sItems.add(new DlcItem("silver_01", 0, 5));
		}
		return sItems;
	}

	/** @return the item with this id, or null */
	public static DlcItem itemWithId(String itemId) {
		for (DlcItem item : allItems()) {
			if (item.mItemId.equals(itemId)) {
				return item;
			}
		}
		return null;
	}

	public String itemId() {
		return mItemId;
	}

	public int gloryCoins() {
		return mGloryCoins;
	}

	public int airDrops() {
		return mAirDrops;
	}

	public void requestPayment(Main main) {
		main.iapHelper.requestPurchase(mItemId);
	}
}
