/*
 * Holds an account's subscription plan, along with integer limit and used counts.
 */
package app.zaldera.sdk;

public class AccountStatus {
    public SubscriptionType plan;
    public int limit;
    public int used;
}
