// Stand-in for the in-app billing helper's SkuDetails (a product's store listing). The billing stand-in lists each product at one price.
package com.norvator.countriesbeen.IabHelper;

public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
