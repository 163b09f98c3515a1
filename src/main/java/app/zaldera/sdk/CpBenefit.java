/*
 * Empty data class with no fields or methods; instances carry no values.
 */
package app.zaldera.sdk;

public class CpBenefit {
}
