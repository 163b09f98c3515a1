/*
 * Runs subscription purchases on top of BillingHelper and reports outcomes to the app as
 * broadcasts. Queries, purchase flows and acknowledgements are Runnables that run at once when
 * connected and otherwise go through executeServiceRequest. Purchases are saved and forwarded by
 * ReceiptSaver on a shared executor, acknowledged, or sent straight to the SDK as a
 * send_iap_result command. One broadcastIntent is reused for every result, so each outcome sets
 * its action before the send.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zentevik.edgewise.VPN;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

import app.billing.util.store.AcknowledgeListener;
import app.billing.util.store.AcknowledgeTask;
import app.billing.util.store.BillingHelper;
import app.billing.util.store.PurchaseFlowTask;
import app.billing.util.store.SkuDetailsQueryTask;
import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.ExecutorHolder;
import app.zaldera.sdk.VpnSdk;

public class PurchaseManager extends BillingHelper implements BillingHelper.Listener {
    /**
     * Where this file uses LOG.logger, it first checks the logger for null.
     */
    public final static AppLogger LOG = new AppLogger(PurchaseManager.class);
    /**
     * Reused for every broadcast; only its action changes, so a send without a new action repeats
     * the last one.
     */
    public Intent broadcastIntent;
    /**
     * Set when a purchase flow starts and cleared by onPurchasesRestored, which does nothing more
     * unless it is set.
     */
    public boolean restoreRequested = false;
    public boolean restoreCompleted = false;
    /**
     * Filled in by ProductQueryListener after each details query.
     */
    public List<SkuDetails> productDetails;
    public List<Purchase> purchases;

    public PurchaseManager(Activity activity) {
        super(activity, null);
        // The helper's purchase events come back to this same object.
        purchaseListener = this;
        broadcastIntent = new Intent();
    }

    /**
     * Routes by response code and acknowledgement: unacknowledged purchases are saved and
     * forwarded on the executor, acknowledged pending ones only set the upgrade-complete action
     * without sending it, and other acknowledged ones are forwarded at once.
     */
    public void handlePurchase(Purchase purchase, int responseCode) {
        // response code 0 means OK
        if (responseCode == 0) {
            if (!purchase.isAcknowledged()) {
                Runnable r = new ReceiptSaver(this, purchase);
                // Runs off the calling thread, because ReceiptSaver writes a file before
                // forwarding.
                ExecutorHolder.executor.execute(r);
            } else {
                // a raw purchase state of 4 marks a pending purchase
                boolean isPending = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
                if (isPending) {
                    broadcastIntent.setAction("com.zentevik.edgewise.UPGRADE_COMPLETE");
                    return;
                }

                // Forwards on the calling thread.
                sendReceiptToDaemon(purchase.getOriginalJson());
            }
        } else {
            // Any non-zero code becomes a broadcast, or none for a cancel.
            onPurchaseError(responseCode);
        }
    }

    /**
     * Wraps the receipt as {"data": receipt} and sends it as send_iap_result, but only when the
     * SDK context's package is one of two fixed names. Parse and send failures are logged, not
     * thrown.
     */
    public final void sendReceiptToDaemon(String receipt) {
        try {
            Logger debugLogger = LOG.logger;
            if (debugLogger != null) {
                debugLogger.debug("Sending Receipt to Daemon");
            }
            // A malformed receipt throws JSONException here, which the catch below logs.
            JSONObject receiptObj = new JSONObject(receipt);
            JSONObject root = new JSONObject();
            root.put("data", receiptObj);

            VpnSdk sdk = VPN.zalderaClient;
            String currentPkg = sdk.getContext().getPackageName();

            boolean isDCDevice = "com.zaldera.speedifyandroid".equals(currentPkg);
            boolean isVPNSvc = "com.zentevik.edgewise".equals(currentPkg);

            if (isDCDevice || isVPNSvc) {
                sdk.sendCommand("send_iap_result", root);
            }
        } catch (Exception ex) {
            Logger logger = LOG.logger;
            if (logger != null) {
                logger.error("failed to sent receipt", ex);
            }
        }
    }

    /**
     * Asks for the two fixed subscription ids as type subs; ProductQueryListener stores the
     * result.
     */
    public void queryProductDetails() {
        List<String> productTypes = new ArrayList<>();

        productTypes.add("edgewise.monthly.unlimited.1");
        productTypes.add("edgewise.yearly.unlimited.1");

        // setup result 3 means billing is unavailable
        if (setupResult == 3) {
            // Reports billing as unavailable, then still goes on to issue the query.
            onPurchaseError(3);
        }
        ProductQueryListener listener = new ProductQueryListener(this);
        Runnable runnable = new SkuDetailsQueryTask(this, productTypes, "subs", listener);
        // When not connected, the request is handed to executeServiceRequest instead of running
        // now.
        if (connected) {
            runnable.run();
        } else {
            executeServiceRequest(runnable);
        }
    }

    /**
     * Static route used by ReceiptSaver to forward a saved receipt.
     */
    public static void forwardReceipt(PurchaseManager manager, String receipt) {
        manager.sendReceiptToDaemon(receipt);
    }

    /**
     * Stores the list, then acts only if a purchase flow set restoreRequested, and clears it so a
     * later restore nobody asked for is ignored. Purchased entries are acknowledged if needed or
     * passed to handlePurchase as OK, and one broadcast reports the outcome.
     */
    public void onPurchasesRestored(List<Purchase> purchases) {
        // Any returned purchase counts here, whatever its state.
        boolean hasActivePurchase = purchases.size() > 0;
        this.purchases = purchases;
        if (!restoreRequested)
            return;

        restoreRequested = false;
        for (Purchase purchase : purchases) {
            // purchase state 1 means purchased
            if (purchase.getPurchaseState() == 1) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgeListener listener = new AcknowledgeListener(this, purchase);
                    Runnable p = new AcknowledgeTask(this, purchase, listener);
                    // Acknowledgement runs now if connected, otherwise once executeServiceRequest
                    // has a connection.
                    if (connected) {
                        p.run();
                    } else {
                        executeServiceRequest(p);
                    }
                } else {
                    ((PurchaseManager) purchaseListener).handlePurchase(purchase, 0);
                }
            }
        }

        // An empty list gives RESTORE_FAILED; a non-empty list gives RESTORE_COMPLETE if
        // restoreCompleted is set, otherwise UPGRADE_COMPLETE.
        if (!hasActivePurchase) {
            broadcastIntent.setAction("com.zentevik.edgewise.RESTORE_FAILED");
        } else if (restoreCompleted) {
            broadcastIntent.setAction("com.zentevik.edgewise.RESTORE_COMPLETE");
        } else {
            // upgrade completed from restore call
            broadcastIntent.setAction("com.zentevik.edgewise.UPGRADE_COMPLETE");
        }

        if (broadcastIntent != null) {
            getContext().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Code 3 becomes BILLING_UNAVAILABLE and other codes PURCHASE_FAILED; on 1 no new action is
     * set, and the intent is sent with the action it last held.
     */
    public void onPurchaseError(int responseCode) {
        LOG.logDebug("purchase error " + responseCode);

        // 3 means billing unavailable, 1 means the user canceled
        if (responseCode == 3) {
            broadcastIntent.setAction("com.zentevik.edgewise.BILLING_UNAVAILABLE");
        } else if (responseCode != 1) {
            broadcastIntent.setAction("com.zentevik.edgewise.PURCHASE_FAILED");
        }

        // The broadcast is skipped when the helper has no context.
        if (broadcastIntent != null && getContext() != null) {
            getContext().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Stops when setup reported code 3; otherwise sets restoreRequested so the purchase update
     * that follows is acted on, then launches the flow now or once connected.
     */
    public void startPurchaseFlow(String productId) {
        if (setupResult == 3) {
            Logger logger = LOG.logger;
            if (logger != null) {
                logger.debug("Could not set up billing");
            }
            onPurchaseError(3);
            return;
        }

        restoreRequested = true;
        Runnable r = new PurchaseFlowTask(this, productId);
        if (connected) {
            r.run();
        } else {
            executeServiceRequest(r);
        }
    }
}
