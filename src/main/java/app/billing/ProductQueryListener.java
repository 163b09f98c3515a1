/*
 * Receives the subscription details query result for PurchaseManager. It stores the returned list
 * on the manager whatever the outcome, and on a non-zero response code logs a warning with that
 * code. The steps after that only write to the log if they throw.
 */
package app.billing;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

public class ProductQueryListener implements SkuDetailsResponseListener {
    public final PurchaseManager manager;

    public ProductQueryListener(PurchaseManager purchaseManager) {
        this.manager = purchaseManager;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> productDetails) {
        // Stored before the code is checked, so a failed query replaces any earlier details with
        // that query's list.
        manager.productDetails = productDetails;
        // Code 0 means OK, as in PurchaseManager; every other value is treated as a failure.
        if (result.getResponseCode() != 0) {
            String warning = "Unsuccessful query. Error code: " + result.getResponseCode();
            Logger warnLogger = PurchaseManager.LOG.logger;
            if (warnLogger != null) {
                warnLogger.warn(warning);
            }
            JSONObject o = new JSONObject();
            try {
                o.put("products", productDetails);
            } catch (Exception e)
            {
                Logger logger = PurchaseManager.LOG.logger;
                if (logger != null) {
                    logger.error("Problem loading products", e);
                }
            }
            try {
                int responseCode = result.getResponseCode();
            } catch (Exception ex)
            {
                Logger logger = PurchaseManager.LOG.logger;
                if (logger != null) {
                    logger.error("problem creating error response", ex);
                }
            }
        }
    }
}
