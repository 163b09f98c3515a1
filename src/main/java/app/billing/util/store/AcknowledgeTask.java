/*
 * Runnable that acknowledges a single purchase by its purchase token through the manager's billing
 * client. The given AcknowledgeListener receives the result, and the manager's client must be
 * usable when run() is called.
 */
package app.billing.util.store;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.Purchase;

import app.billing.PurchaseManager;

/**
 * Acknowledges one purchase with the store.
 */
public class AcknowledgeTask implements Runnable {
    public final PurchaseManager manager;
    public final Purchase purchase;
    public final AcknowledgeListener listener;

    public AcknowledgeTask(PurchaseManager manager, Purchase purchase, AcknowledgeListener listener) {
        this.manager = manager;
        this.purchase = purchase;
        this.listener = listener;
    }

    @Override
    public void run() {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        manager.client.acknowledgePurchase(params, listener);
    }
}
