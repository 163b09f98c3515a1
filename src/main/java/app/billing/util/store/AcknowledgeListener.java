/*
 * Callback for one store acknowledgement. It keeps the purchase the request was made for and
 * passes it, with the result's response code, to PurchaseManager.handlePurchase, so the manager
 * learns the outcome of each acknowledgement.
 */
package app.billing.util.store;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import app.billing.PurchaseManager;

/**
 * Hands the acknowledged purchase, with the store's response code, to handlePurchase.
 */
public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public final PurchaseManager manager;
    public final Purchase purchase;

    public AcknowledgeListener(PurchaseManager manager, Purchase purchase) {
        this.manager = manager;
        this.purchase = purchase;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        manager.handlePurchase(purchase, result.getResponseCode());
    }
}
