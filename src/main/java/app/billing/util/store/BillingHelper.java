/*
 * Wraps the store BillingClient and its connection, building the client with this object as
 * purchase listener and starting to connect at once. Work submitted through executeServiceRequest
 * runs immediately when connected; otherwise it is queued and a connection attempt starts. When
 * setup finishes, state, setupResult and connected are updated and the queue is taken. On success,
 * product details and owned subscriptions are requested before the queued work runs; on failure
 * the listener gets the setup code and the queue is dropped. Purchase updates and the subscription
 * query result are forwarded to the Listener.
 */
package app.billing.util.store;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

import app.zaldera.sdk.AppLogger;

/**
 * Holds the store billing client. Requests wait in a queue until the client is connected; once
 * connected, the products and the owned subscriptions are queried.
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {
    public final static AppLogger log = new AppLogger(BillingHelper.class);
    public final Activity activity;
    public final BillingClient client;
    public Listener purchaseListener;
    public final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * 0 disconnected, 1 connecting, 2 connected, 3 billing cannot be set up.
     */
    public int state = 0;
    /**
     * Response code of the last setup, -1 before the first one ends.
     */
    public int setupResult = -1;
    public boolean connected = false;

    public interface Listener {
        void queryProductDetails();
        void handlePurchase(Purchase purchase, int responseCode);
        void onPurchasesRestored(List<Purchase> purchases);
        void onPurchaseError(int responseCode);
    }

    public BillingHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.purchaseListener = listener;
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        startConnection();
    }

    public Context getContext() {
        return activity;
    }

    public void startConnection() {
        // A connection under way reports to the listener already given.
        if (state == 1) {
            return;
        }
        state = 1;
        client.startConnection(this);
    }

    public void executeServiceRequest(Runnable runnable) {
        // Queued requests keep their order and run after the product and purchase queries have
        // been started.
        if (connected) {
            runnable.run();
        } else {
            pendingRequests.add(runnable);
            startConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        setupResult = result.getResponseCode();
        // Only OK counts as connected. BILLING_UNAVAILABLE gets state 3 and any other code returns
        // to 0; startConnection retries from either, since it only returns early on 1.
        connected = setupResult == BillingClient.BillingResponseCode.OK;
        if (connected) {
            state = 2;
        } else if (setupResult == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            state = 3;
        } else {
            state = 0;
        }
        if (log.logger != null) {
            log.logger.debug("Billing setup finished: " + setupResult);
        }
        // The queue is copied and cleared first, so on failure or with no listener the pending
        // requests are dropped, and requests submitted from inside the callbacks are not part of
        // this batch.
        List<Runnable> requests = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        // A setup that ends while the subclass is still being built only sets the state.
        if (purchaseListener == null) {
            return;
        }
        if (!connected) {
            purchaseListener.onPurchaseError(setupResult);
            return;
        }
        purchaseListener.queryProductDetails();
        client.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
        for (Runnable r : requests) {
            r.run();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only the flags are reset; the next executeServiceRequest queues its work and reconnects.
        connected = false;
        state = 0;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchaseListener.onPurchasesRestored(purchases);
        } else {
            purchaseListener.onPurchaseError(result.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        // OK with a null list is reported as an error, like any other code; each purchase is
        // handled before the whole list goes to onPurchasesRestored.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                purchaseListener.handlePurchase(purchase, responseCode);
            }
            purchaseListener.onPurchasesRestored(purchases);
        } else {
            purchaseListener.onPurchaseError(responseCode);
        }
    }
}
