// Stand-in for the in-app billing helper's Inventory. The billing stand-in's inventory is always empty: nothing owned, no listing.
package com.norvator.countriesbeen.IabHelper;

public class Inventory {
	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
