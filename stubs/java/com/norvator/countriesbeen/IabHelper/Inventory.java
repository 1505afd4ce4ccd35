// Stand-in for the in-app billing helper's Inventory: the billing stand-in's listings; it never holds a purchase.
package com.norvator.countriesbeen.IabHelper;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> listings = new HashMap<>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return listings.get(sku);
	}
}
