/*
 * Stand-in for the Google Play licensing library's checker (not served by any registry).
 * Riboot only declares it and releases it in onDestroy(); with no licence server here it grants nothing.
 */
package com.google.android.vending.licensing;

public class LicenseChecker
{
    /**
     * Empty; the real checker unbinds its licensing service here.
     */
    public void onDestroy()
    {
    }
}
