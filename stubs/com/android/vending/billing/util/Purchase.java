/*
 * Stand-in for a purchase of the Google Play in-app billing helper (not served by any registry).
 * Exists for SKUs a test marked owned (state 0), and on a failed purchase flow, where the callers
 * read the billing response code from getPurchaseState().
 */
package com.android.vending.billing.util;

public class Purchase
{
    private final String sku;
    private final int purchaseState;

    Purchase(String sku)
    {
        this(sku, 0);
    }

    Purchase(String sku, int purchaseState)
    {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku()
    {
        return sku;
    }

    /** 0: purchased; on a failed purchase flow, the response code. */
    public int getPurchaseState()
    {
        return purchaseState;
    }

    @Override
    public String toString()
    {
        return "Purchase(stand-in): " + sku;
    }
}
