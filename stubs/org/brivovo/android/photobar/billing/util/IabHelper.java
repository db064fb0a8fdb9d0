// Stand-in for the in-app billing client (the app's store billing is not rebuilt): it answers unpaid unless a test makes an SKU owned.
package org.brivovo.android.photobar.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Setup succeeds; the inventory holds the SKUs a test named with {@link #setOwnedSku(String)}
 * and nothing else; a purchase flow answers "user cancelled" (1) for any other SKU, success
 * with the asked SKU and payload the first time for a test-owned SKU, and "item already owned" (7)
 * after that. The key is neither read nor checked. Every answer is posted to the main thread,
 * never given inside the call; after {@link #dispose()} none is given.
 */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // SKUs a test made owned, and those of them a purchase flow has already delivered
    private static final Set<String> sOwnedSkus = new HashSet<String>();
    private static final Set<String> sDeliveredSkus = new HashSet<String>();
    private static int sOrderCount;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Test only: the store account owns this SKU from now on. */
    public static synchronized void setOwnedSku(String sku) {
        sOwnedSkus.add(sku);
    }

    /** Test only: back to a store account that owns nothing. */
    public static synchronized void clearOwnedSkus() {
        sOwnedSkus.clear();
        sDeliveredSkus.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(sOwnedSkus);
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Overlapping calls are accepted here, whereas the sample helper throws IllegalStateException
     * while another async operation runs.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (!sOwnedSkus.contains(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase refused by the stand-in store.");
            } else if (!sDeliveredSkus.add(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                purchase = new Purchase(sku, extraData, "stand-in." + (++sOrderCount));
            }
        }
        final Purchase info = purchase;
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /** No store screen was opened, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * This only silences later answers; the sample helper unbinds and throws on later calls.
     */
    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable answer) {
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) answer.run();
            }
        });
    }
}
