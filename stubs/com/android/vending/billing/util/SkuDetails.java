/*
 * Stand-in for the SKU details of the Google Play in-app billing helper (not served by any registry).
 * Only exists for SKUs a test marked owned.
 */
package com.android.vending.billing.util;

/**
 * Carries no price or title, unlike the library.
 */
public class SkuDetails
{
    private final String sku;

    SkuDetails(String sku)
    {
        this.sku = sku;
    }

    @Override
    public String toString()
    {
        return "SkuDetails(stand-in): " + sku;
    }
}
