/*
 * Stand-in for the Google Play in-app billing helper (not served by any registry).
 * It answers "unpaid": setup succeeds, the inventory holds no purchase and no SKU details,
 * and a purchase flow ends in a failure result whose purchase carries the response code.
 * Only a test may make an SKU owned, through markOwnedForTest(); nothing in src/main calls it.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper
{
    private static final String TAG = "IabHelper(stand-in)";

    // Response codes of the billing service, as the screens switch on them.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // SKUs a test has marked as owned. Empty unless a test fills it.
    private static final Set<String> ownedSkus = new HashSet<String>();

    /** For tests only: make the inventory report this SKU as owned (purchase and SKU details). */
    public static void markOwnedForTest(String sku)
    {
        synchronized (ownedSkus)
        {
            ownedSkus.add(sku);
        }
    }

    /** For tests only: forget every SKU marked owned. */
    public static void clearOwnedForTest()
    {
        synchronized (ownedSkus)
        {
            ownedSkus.clear();
        }
    }

    static boolean isOwned(String sku)
    {
        synchronized (ownedSkus)
        {
            return ownedSkus.contains(sku);
        }
    }

    static Set<String> ownedSnapshot()
    {
        synchronized (ownedSkus)
        {
            return new HashSet<String>(ownedSkus);
        }
    }

    // Results are handed back on the main thread after the call returns, as a service would.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    private boolean disposed = false;
    private boolean purchaseInProgress = false;

    /**
     * The context and key are ignored; the library's helper keeps them to bind the billing service
     * and verify signatures.
     */
    public IabHelper(Context context, String base64PublicKey)
    {
    }

    public void enableDebugLogging(boolean enable)
    {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        debug("startSetup()");
        post(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (stand-in)."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        debug("queryInventoryAsync()");
        post(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful (stand-in)."),
                            new Inventory(ownedSnapshot()));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData)
    {
        debug("launchPurchaseFlow() " + sku);
        // The library throws IllegalStateException while another async operation runs; this stub
        // drops the call.
        if (purchaseInProgress)
        {
            debug("a purchase flow is already in progress; ignored");
            return;
        }
        purchaseInProgress = true;
        final int response = isOwned(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        post(new Runnable()
        {
            public void run()
            {
                purchaseInProgress = false;
                if (listener != null)
                    listener.onIabPurchaseFinished(new IabResult(response, "No purchase possible (stand-in)."), new Purchase(sku, response));
            }
        });
    }

    /** No purchase screen is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void dispose()
    {
        debug("dispose()");
        disposed = true;
        purchaseInProgress = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void post(final Runnable r)
    {
        if (disposed)
            return;
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (!disposed)
                    r.run();
            }
        });
    }

    private void debug(String msg)
    {
        if (debugLogging)
            Log.d(TAG, msg);
    }
}
