package com.solvarex.sportsrep;

import android.ext.text.TextUtils;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.solvarex.sportsrep.billing.BillingListener;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.stats.Stats;

import java.text.SimpleDateFormat;

/**
 * Manages subscriptions.
 */
public class SubscriptionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle state, Object[] args) {
        // Setup UI
        setTitle(getString(R.string.subscription_title, getAppName()));
        setContentView(R.layout.subscription);
        fitsActionBarOverlay(getContentView());

        // Show billing status
        if (!isBillingSupported(this))
            showErrorMessage(getString(R.string.subscription_not_supported), true);

        // Update viewers
        updateStatus();

        // Adapt text to subscription period (monthly/yearly)
        boolean promo = false;
        // Subscribers see the yearly wording only if they bought promo2. Others see it while a
        // promotion is running, since subscribe() then buys promo2.
        if (isSubscribed()) {
            if (isPurchased("promo2"))
                promo = true;
        } else {
            if (isPromotion())
                promo = true;
        }
        String period = getString(promo ? R.string.subscription_year : R.string.subscription_month);
        TextView faq = (TextView) findViewById(R.id.faq);
        // In the FAQ text, "%s" becomes the app name and "@s" becomes the period.
        faq.setText(TextUtils.replaceAll(TextUtils.replaceAll(faq.getText(), "%s", getAppName()), "@s", period));
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);
        // Initialize stats tracker
        Stats.onOpenSettings("subscription");
    }

    /**
     * Updates subscription status viewers.
     */
    private void updateStatus() {
        // Set subscription status
        TextView status = (TextView) findViewById(R.id.status);
        status.setText(getSubscriptionStatus(this));

        // Show subscribe or unsubscribe according to status
        Button subscribe = (Button) findViewById(R.id.subscribe);
        subscribe.setText(getString(!isSubscribed() ? R.string.subscribe : R.string.unsubscribe));
        subscribe.setOnClickListener(this);
    }

    /**
     * Checks if a valid promotion is active.
     * 
     * @return True if there is a valid promotion, false otherwise.
     */
    private boolean isPromotion() {
        boolean result = false;
        try {
            String promo = API.getString("promo");
            // "promo" holds a yyyy-MM-dd date, read as midnight in the default time zone. The
            // promotion runs until then by the API clock. If the value is missing or unparsable,
            // the exception is swallowed and the result is false.
            long time = new SimpleDateFormat("yyyy-MM-dd").parse(promo).getTime();
            if (API.currentTimeMillis() < time)
                result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Performs a subscription purchase transaction.
     */
    private void subscribe() {
        // The product is re-evaluated at purchase time, so a promotion that has just ended falls
        // back to the monthly product.
        final String productId = isPromotion() ? "promo2" : "subscription";
        getBillingClient(this).purchase(this, productId, true, new BillingListener() {
            public void onSuccess() {
                showInformationMessage(getString(R.string.subscription_success), getSubscriptionStatus(SubscriptionActivity.this), null);
                // Update stats
                Stats.onSubscribe(productId, "subscription", "OK");
                // Update viewers
                updateStatus();
            }

            public void onFailure(String error) {
                // Update stats
                Stats.onSubscribe(productId, "subscription", error);
                // Update viewers
                updateStatus();
            }
        });
    }

    /**
     * Opens the store to manage current subscription.
     */
    private void unsubscribe() {
        // There is no cancel flow in the app; the store handles subscription management.
        String url = API.getUrl("market");
        platformRequest(url);
    }

    /**
     * Checks whether an item is purchased.
     *
     * @param productId Item product identifier.
     * @return True if the item is purchased.
     */
    private boolean isPurchased(String productId) {
        return getBillingClient(this).isPurchased(productId);
    }

    /**
     * Checks if there is a valid subscription active.
     * 
     * @return True if there is a valid subscription, false otherwise.
     */
    private boolean isSubscribed() {
        // Any of the three products counts as subscribed, including "promo", which this screen
        // never sells.
        return isPurchased("subscription") ||
                isPurchased("promo") ||
                isPurchased("promo2");
    }

    @Override
    protected boolean onClick(int itemId) {
        boolean result = true;
        switch (itemId) {
            case R.id.subscribe:
                // The same button subscribes or opens the store, depending on the current state.
                if (!isSubscribed())
                    subscribe();
                else
                    unsubscribe();
                break;
            default:
                result = false;
        }
        return result;
    }
}
