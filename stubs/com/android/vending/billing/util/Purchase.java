/*
 * Stand-in for a purchase of the Google Play in-app billing helper (not served by any registry).
 * Only exists for SKUs a test marked owned.
 */
package com.android.vending.billing.util;

public class Purchase
{
    private final String sku;

    Purchase(String sku)
    {
        this.sku = sku;
    }

    public String getSku()
    {
        return sku;
    }

    /** 0: purchased. */
    public int getPurchaseState()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "Purchase(stand-in): " + sku;
    }
}
