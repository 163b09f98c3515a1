/*
 * Runnable that builds SkuDetailsParams from its product ids and product type and starts an
 * asynchronous details query on the manager's billing client. Results go to the given
 * SkuDetailsResponseListener, not back to this task. The fields are fixed at construction, so each
 * query needs a new task.
 */
package app.billing.util.store;

import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import app.billing.PurchaseManager;

/**
 * Asks the store for the details of the given products.
 */
public class SkuDetailsQueryTask implements Runnable {
    public final PurchaseManager manager;
    public final List<String> skus;
    public final String type;
    public final SkuDetailsResponseListener listener;

    public SkuDetailsQueryTask(PurchaseManager manager, List<String> skus, String type, SkuDetailsResponseListener listener) {
        this.manager = manager;
        this.skus = skus;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        manager.client.querySkuDetailsAsync(params, listener);
    }
}
