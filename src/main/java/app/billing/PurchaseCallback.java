/*
 * Single-method callback interface that is handed one String id.
 */
package app.billing;

public interface PurchaseCallback {
    void accept(String id);
}
