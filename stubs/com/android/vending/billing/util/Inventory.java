/*
 * Stand-in for the inventory of the Google Play in-app billing helper (not served by any registry):
 * holds no purchase and no SKU details, except SKUs a test marked owned with IabHelper.markOwnedForTest().
 */
package com.android.vending.billing.util;

import java.util.Set;

public class Inventory
{
    private final Set<String> ownedSkus;

    Inventory(Set<String> ownedSkus)
    {
        this.ownedSkus = ownedSkus;
    }

    public Purchase getPurchase(String sku)
    {
        return ownedSkus.contains(sku) ? new Purchase(sku) : null;
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return ownedSkus.contains(sku) ? new SkuDetails(sku) : null;
    }
}
