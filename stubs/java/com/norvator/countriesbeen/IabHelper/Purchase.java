// Stand-in for the in-app billing helper's Purchase. The billing stand-in never makes one; only test code can.
package com.norvator.countriesbeen.IabHelper;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
