/*
 * Three subscription plans (free, monthly and yearly), used by AccountStatus.plan.
 */
package app.zaldera.sdk;

public enum SubscriptionType {
    FREE,
    MONTHLY,
    YEARLY
}
