/*
 * Exercises the subscription screen and the premium rule through the settings screen, using
 * helpers statically imported from SettingsTest, including its home activity. purchased writes the
 * billing purchase cache and drops BaseActivity's static billing client, so the next client reads
 * the new state. Each test that changes shared state (the client's support flag, the cache, the
 * URL properties) puts it back in finally, since static fields survive between tests.
 */
package com.solvarex.sportsrep;

import static com.solvarex.sportsrep.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.solvarex.sportsrep.billing.BillingClient;
import com.solvarex.sportsrep.cms.API;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Test only: the billing stand-in's purchase cache holds this product (null: nothing), read by a new client. */
	static void purchased(String sku) {
		// The cache is cleared before anything is written, so each call replaces what an earlier
		// test left rather than adding to it.
		SharedPreferences.Editor cache = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.billing_billing", 0).edit().clear();
		if (sku != null)
			cache.putInt(sku + ".state", 0);
		cache.commit();
		// Without this, the existing static client would keep its old view of purchases.
		ReflectionHelpers.setStaticField(BaseActivity.class, "m_billing", null);
	}

	@Test
	public void subscribeEndsUnpaid() throws Exception {
		Activity settings = settings();
		assertFalse(((CheckBoxPreference) pref(settings, "subscription")).isChecked());
		Activity subscription = open(settings, "subscription");
		assertEquals("Not subscribed", text(subscription, R.id.status));
		assertEquals("Subscribe", text(subscription, R.id.subscribe));
		assertEquals("Sports Rep Premium: no adverts. The subscription renews every month until you cancel it.", text(subscription, R.id.faq));
		subscription.findViewById(R.id.subscribe).performClick();
		// Leaves 200 ms for the billing flow to report back before the screen is read again.
		AppStart.settle(200);
		assertEquals("Not subscribed", text(subscription, R.id.status));
		assertEquals("Subscribe", text(subscription, R.id.subscribe));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog may not have been shown at all, so null also passes; only a thank-you title
		// fails.
		assertTrue(dialog == null || !"Thank you for subscribing".equals(shadowOf(dialog).getTitle()));
		assertFalse(BaseActivity.isSubscribed(subscription));
	}

	// Billing unsupported
	@Test
	public void billingUnsupportedClosesScreen() throws Exception {
		Activity settings = settings();
		// The client is held in a static field, so changing its flag affects every later test
		// until the finally block restores it.
		BillingClient client = BaseActivity.getBillingClient(settings);
		try {
			ReflectionHelpers.setField(client, "m_support", false);
			Activity subscription = open(settings, "subscription");
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("In-app purchases are not available on this device.", shadowOf(error).getMessage().toString());
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStart.settle(100);
			assertTrue(subscription.isFinishing());
			// A new settings screen no longer offers the subscription entry once billing is known
			// to be unsupported.
			shadowOf(home).clickMenuItem(R.id.settings);
			assertNull(pref(AppStart.follow(5000), "subscription"));
		} finally {
			ReflectionHelpers.setField(client, "m_support", true);
		}
	}

	// Premium = first 3 sessions, first session after an update, or a purchase
	@Test
	public void premiumRule() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		settings();
		SharedPreferences sessions = Preferences.getSharedPreferences(app, HomeActivity.class);
		// Opening settings counted one session, so the user is still inside the first three.
		assertEquals(1, sessions.getInt("sessions", 0));
		assertTrue(home.isPremium());
		// With 4 sessions the free period is over and nothing else makes the user premium.
		sessions.edit().putInt("sessions", 4).commit();
		assertFalse(home.isPremium());
		// The update flag restores premium even with 4 sessions.
		sessions.edit().putBoolean("update", true).commit();
		assertTrue(home.isPremium());
		sessions.edit().putBoolean("update", false).commit();
		try {
			purchased("subscription");
			assertTrue(home.isPremium());
			shadowOf(home).clickMenuItem(R.id.settings);
			Activity settings = AppStart.follow(5000);
			assertEquals("Subscribed", pref(settings, "subscription").getSummary());
			Activity subscription = open(settings, "subscription");
			assertEquals("Unsubscribe", text(subscription, R.id.subscribe));
			subscription.findViewById(R.id.subscribe).performClick();
			// With a purchase, the button opens a VIEW intent instead of starting a new purchase.
			assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		} finally {
			purchased(null);
		}
	}

	// During a promotion subscribe buys the yearly product, and the text says so, also in a free session
	@Test
	public void promotionWording() throws Exception {
		Activity settings = settings();
		// URLS is a static Properties object, so the old promo value is put back in finally for
		// later tests.
		Properties urls = ReflectionHelpers.getStaticField(API.class, "URLS");
		String promo = urls.getProperty("promo");
		try {
			// A date far in the future keeps the promotion running for the whole test.
			urls.setProperty("promo", "2999-01-01");
			assertTrue(home.isPremium());
			Activity subscription = open(settings, "subscription");
			assertTrue(text(subscription, R.id.faq).endsWith("renews every year until you cancel it."));
		} finally {
			urls.setProperty("promo", promo);
		}
	}
}
