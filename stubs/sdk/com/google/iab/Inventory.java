// Stand-in for the in-app billing v3 helper (com.google.iab): the purchases owned, by SKU.
package com.google.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> m_purchases = new LinkedHashMap<String, Purchase>();

	public void addPurchase(Purchase purchase) {
		m_purchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return m_purchases.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(m_purchases.values());
	}
}
