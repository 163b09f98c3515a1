package app.billing.util.store;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import app.billing.PurchaseManager;

/**
 * Opens the store's purchase screen for one product. Its result reaches onPurchasesUpdated.
 */
public class PurchaseFlowTask implements Runnable {
    public final PurchaseManager manager;
    public final String productId;

    public PurchaseFlowTask(PurchaseManager manager, String productId) {
        this.manager = manager;
        this.productId = productId;
    }

    @Override
    public void run() {
        SkuDetails details = null;
        if (manager.productDetails != null) {
            for (SkuDetails product : manager.productDetails) {
                if (product.getSku().equals(productId)) {
                    details = product;
                }
            }
        }
        // The store did not return this product, so there is nothing to buy.
        if (details == null) {
            manager.onPurchaseError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        manager.client.launchBillingFlow(manager.activity, params);
    }
}
