/*
 * Wraps an IabHelper so the app can buy products and check ownership, keeping a local copy of the
 * purchases in shared preferences. The constructor starts the helper's async setup and loads the
 * saved inventory at once, so isPurchased can answer from the last saved state. refresh and
 * purchase both need setup to have reported success. Each success replaces or extends the
 * in-memory inventory, rewrites the preferences and only then calls the listener from the helper's
 * callback.
 */
package com.solvarex.sportsrep.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.util.Log;

import com.google.iab.IabHelper;
import com.google.iab.IabResult;
import com.google.iab.Inventory;
import com.google.iab.Purchase;

public class BillingClientImplV3 implements BillingClient
{
	private static final boolean DEBUG = false;
	
	private static final String PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER";
	
	private static final int REQUEST_CODE = 10001;
	
	private Context m_context;
	private boolean m_support;
	private IabHelper m_helper;
	private Inventory m_inventory;
	
	public BillingClientImplV3(Context context)
	{
		// Stays false until the setup callback succeeds, so refresh and purchase called before
		// then fail with "Billing not supported".
		m_support = false;
		m_context = context.getApplicationContext();
		m_helper = new IabHelper(context, PUBLIC_KEY);
		m_helper.enableDebugLogging(DEBUG);
		m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				if(result.isSuccess()) 
				{
					m_support = m_helper.subscriptionsSupported();
					Log.d("Billing support: " + m_support);
				}
				else
				{
					Log.e(result.getMessage());
				}
			}
		});
		// Loaded from preferences, so isPurchased has cached data even if setup fails.
		m_inventory = loadInventory(m_context);
	}
	
	@Override
	public boolean isSupported()
	{
		return m_support;
	}

	@Override
	public void refresh(final BillingListener l)
	{
		if(!m_support)
		{
			notifyError(l, "Billing not supported");
			return;
		}
		
		m_helper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if(result.isSuccess())
				{
					// The queried inventory replaces the cached one entirely and is written back,
					// so purchases the store no longer reports also leave the preferences.
					m_inventory = inventory;
					saveInventory(m_context, m_inventory);
					
					notifySuccess(l);
				}
				else
				{
				    Log.e(result.getMessage());
				    notifyError(l, result.getMessage());
				}
			}
		});
	}

	@Override
	public void purchase(final Activity activity, String product, boolean subscription, final BillingListener l)
	{
		if(!m_support)
		{
			notifyError(l, "Billing not supported");
			return;
		}
		
		// Purchase results come back through the activity's onActivityResult, and this listener
		// forwards each result to the helper so the flow can finish.
		final Activity.OnActivityResultListener resultListener = new Activity.OnActivityResultListener()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				// try to pass up the purchase result to the helper
				m_helper.handleActivityResult(requestCode, resultCode, data);
			}
		};
		
		activity.addOnActivityResultListener(resultListener);
		
		String type = subscription ? "subs" : "inapp";
		
		m_helper.launchPurchaseFlow(activity, product, type, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				if(result.isSuccess())
				{
					// Adds the new purchase to the current inventory instead of querying again,
					// and saves it so isPurchased sees it at once.
					m_inventory.addPurchase(purchase);
					saveInventory(m_context, m_inventory);
					
					notifySuccess(l);
				}
				else
				{
				    Log.e(result.getMessage());
				    notifyError(l, result.getMessage());
				}
				// Removed on both success and failure, so a finished flow's listener stays
				// registered only until its callback runs.
				activity.removeOnActivityResultListener(resultListener);
			}
		});
	}

	@Override
	public boolean isPurchased(String key)
	{
		Purchase purchase = m_inventory.getPurchase(key);
		// A missing key, or a cached purchase whose state entry was absent and so loaded as -1,
		// counts as not purchased.
		return purchase != null && purchase.getPurchaseState() == 0; // 0 = purchased
	}

	@Override
	public void close()
	{
		if(m_helper != null)
		{
			m_helper.dispose();
			m_helper = null;
		}
	}
	
    private static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences("com.google.billing_billing", Context.MODE_PRIVATE);
    }
    
    private static Inventory loadInventory(Context context)
    {
		Inventory inventory = new Inventory();
		final SharedPreferences prefs = getSharedPreferences(context);
		for(String key : prefs.getAll().keySet())
		{
			if(key.endsWith(".state"))
			{
				// Strips the six-character ".state" suffix, e.g. "premium.state" gives SKU
				// "premium", whose ".time" and ".payload" entries are then read.
				String sku = key.substring(0, key.length()-6); // -".state"
				// Rebuilt purchases hold only package, SKU, time, state and payload. A missing
				// time defaults to 0 and a missing state to -1.
				Purchase purchase = new Purchase("", "", context.getPackageName(), sku,
						prefs.getLong(sku + ".time", 0),
						prefs.getInt(sku + ".state", -1),
						prefs.getString(sku + ".payload", ""), 
						"", ""); // signature, token
				inventory.addPurchase(purchase);
			}
		}
		return inventory;
    }
    
    private static void saveInventory(Context context, Inventory inventory)
    {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
    	// Clearing first makes the file hold exactly the given inventory and drops SKUs it no
    	// longer contains.
    	editor.clear();
		for(Purchase purchase : inventory.getAllPurchases())
		{
	        // store the meta-data of the purchase to shared preferences
			final String sku = purchase.getSku(); 
			editor.putInt(sku + ".state", purchase.getPurchaseState());
	        editor.putLong(sku + ".time", purchase.getPurchaseTime());
	        editor.putString(sku + ".payload", purchase.getDeveloperPayload());
		}
        editor.apply();
    }
	
	private void notifySuccess(BillingListener l)
	{
		if(l != null) l.onSuccess();
	}
	
	private void notifyError(BillingListener l, String error)
	{
		if(l != null) l.onFailure(error);
	}
}
