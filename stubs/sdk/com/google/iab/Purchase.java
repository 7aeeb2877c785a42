// Stand-in for the in-app billing v3 helper (com.google.iab): one purchase (state 0 = purchased).
package com.google.iab;

/**
 * Stores every field, but only the SKU, time, state and developer payload have getters.
 */
public class Purchase {
	private final String m_itemType, m_orderId, m_packageName, m_sku, m_developerPayload, m_signature, m_token;
	private final long m_purchaseTime;
	private final int m_purchaseState;

	public Purchase(String itemType, String orderId, String packageName, String sku, long purchaseTime, int purchaseState, String developerPayload, String signature, String token) {
		m_itemType = itemType;
		m_orderId = orderId;
		m_packageName = packageName;
		m_sku = sku;
		m_purchaseTime = purchaseTime;
		m_purchaseState = purchaseState;
		m_developerPayload = developerPayload;
		m_signature = signature;
		m_token = token;
	}

	public String getSku() {
		return m_sku;
	}

	public long getPurchaseTime() {
		return m_purchaseTime;
	}

	public int getPurchaseState() {
		return m_purchaseState;
	}

	public String getDeveloperPayload() {
		return m_developerPayload;
	}
}
