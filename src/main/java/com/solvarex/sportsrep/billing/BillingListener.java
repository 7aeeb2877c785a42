/*
 * Receives the result of a billing request, or its error message.
 */
package com.solvarex.sportsrep.billing;

public interface BillingListener
{
	public void onSuccess();
	public void onFailure(String error);
}
