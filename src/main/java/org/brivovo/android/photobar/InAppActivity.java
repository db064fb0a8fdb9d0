/*
 * Gates a paid feature behind an in-app purchase for subclassing activities, and caches whether it
 * is owned in shared preferences. onCreate builds the billing helper and, unless a purchased flag
 * was cached within the last minute, connects and queries the inventory; purchase() connects if
 * needed and launches the purchase flow. Both paths go through startIapConnection, which runs the
 * pending OnSuccessfulConnectionTask only after setup succeeds. Inventory and purchase results are
 * written through cachePurchase, and then refreshPurchaseUI lets the subclass redraw.
 * onActivityResult must forward results to the helper so the purchase flow can finish.
 */
package org.brivovo.android.photobar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Random;

import org.brivovo.android.photobar.billing.util.IabHelper;
import org.brivovo.android.photobar.billing.util.IabResult;
import org.brivovo.android.photobar.billing.util.Inventory;
import org.brivovo.android.photobar.billing.util.Purchase;
import org.brivovo.android.photobarxmas.R;

public abstract class InAppActivity extends Activity {

    private static final String SKU_MORE_LABELS = "advanced_labels_xmas";

    private static final String TAG = InAppActivity.class.getCanonicalName();

    /**
     * States for mConnectionState; after FAULT, the next purchase() call retries setup because the
     * state is not CONNECTED.
     */
    private static final int CONNECTED = 1;
    private static final int IN_PROCESS = 0;
    private static final int FAULT = -1;

    /**
     * Set to IN_PROCESS in onCreate and changed only by the setup callback in startIapConnection.
     */
    private int mConnectionState;

    private String base = "MIBjANgkqhiG9w0QEFOC8KotH/SP7eZ5rf+uYnyVRa24vbUsm1D6dTpLXW3Jzcxl";
    // indexes into base that assemble the billing public key (placeholder)
    private int[] ibase = { 0 };

    /**
     * Created in onCreate, then disposed and set to null in onDestroy, so every task and listener
     * assumes the activity has not been destroyed.
     */
    private IabHelper mHelper;
    private Context mApplicationContext;
    private Random mRandomGenerator = new Random();

    /**
     * One listener instance serves every launch, so the purchase listener only remembers the
     * payload of the most recent launch.
     */
    private PurchaseFinishedListener mPurchaseFinishedListener;
    private InventoryFinishedListener mGotInventoryListener;

    /**
     * Runs once billing is connected: it creates a payload and stores it in the listener before
     * launching, so the result can be matched to this launch.
     */
    private OnSuccessfulConnectionTask mPurchaseTask = new OnSuccessfulConnectionTask() {
        @Override
        public void doOnConnection() {
            long randomLongVal;
            String extraData;
            // nextLong may return a negative value, so the loop draws again until it gets one of
            // zero or more; for example, -7 is redrawn and 42 yields "e_42".
            do {
                randomLongVal = mRandomGenerator.nextLong();
            } while (randomLongVal < 0);
            
            extraData = "e_" + randomLongVal;
            mPurchaseFinishedListener.setPurchaseData(extraData);
            try {
                // The value 4 is the request code, and the result comes back through
                // onActivityResult to the helper.
                mHelper.launchPurchaseFlow(InAppActivity.this, SKU_MORE_LABELS,
                        4, mPurchaseFinishedListener, extraData);
            } catch (IllegalStateException e) {
                // If the helper refuses the launch with an IllegalStateException, the user gets a
                // toast asking them to wait instead of the activity crashing.
                Log.d(TAG, e.getMessage());
                Toast.makeText(InAppActivity.this, R.string.wait_a_moment,
                        Toast.LENGTH_LONG).show();
            
            }
        }
    };

    /**
     * Queries owned items; InventoryFinishedListener then rewrites the cache and refreshes the UI.
     */
    private OnSuccessfulConnectionTask mCheckTask = new OnSuccessfulConnectionTask() {
        @Override
        public void doOnConnection() {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    };

    /**
     * Called after each successful inventory query and after a matched purchase, always once the
     * cache is written, so implementations can read isPurchased().
     */
    protected abstract void refreshPurchaseUI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Concatenates the characters of base at each index listed in ibase, in order, and hands
        // the result to the helper as its key.
        String key = "";
        for (int i : ibase) {
            key += base.substring(i, i + 1);
        }

        mApplicationContext = getApplicationContext();
        mHelper = new IabHelper(this, key);
        mConnectionState = IN_PROCESS;
        mPurchaseFinishedListener = new PurchaseFinishedListener();
        mGotInventoryListener = new InventoryFinishedListener();

        SharedPreferences preferences = mApplicationContext.getSharedPreferences(
                PhotoBarApplication.PURCHASE_SHARED_PREF, Context.MODE_PRIVATE);

        // check, is preference cached
        boolean isPurchased = preferences.getBoolean(PhotoBarApplication.PURCHASE_IS_PURCHASED,
                false);
        long lastTime = preferences.getLong(PhotoBarApplication.PURCHASE_LAST_CHECK_TIME, 0L);
        Logger.d(TAG, "isPurchased " + isPurchased);
        Logger.d(TAG, "lastTime " + lastTime);
        // A cached false is always checked again, while a cached true is trusted for 60000 ms; for
        // example, true saved 30 s ago skips the query, and true saved 90 s ago triggers it.
        if (!isPurchased || (System.currentTimeMillis() - lastTime) > 60000L) {
            if (mConnectionState != CONNECTED) {
                startIapConnection(mCheckTask);
            } else {
                mCheckTask.doOnConnection();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode +
                "," + data);
        // The helper returns true for results that belong to its own purchase flow; anything else
        // goes to the normal activity handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, pass it on
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }}

    /**
     * Reads only the cache and makes no billing call, so it returns the last value written by
     * cachePurchase, or false if none was written.
     */
    public boolean isPurchased() {
        SharedPreferences preferences = mApplicationContext.getSharedPreferences(
                PhotoBarApplication.PURCHASE_SHARED_PREF, Context.MODE_PRIVATE);
        return preferences.getBoolean(PhotoBarApplication.PURCHASE_IS_PURCHASED, false);
    }

    /**
     * The task runs only when setup succeeds; on failure nothing runs and the state becomes FAULT.
     */
    private void startIapConnection(final OnSuccessfulConnectionTask task) {
        Logger.e("", "startIapConnection()");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Logger.e("", "onIabSetupFinished() ");
                if (!result.isSuccess()) {
                    Logger.d(TAG, "Problem setting up In-app Billing: " + result);
                    mConnectionState = FAULT;
                } else {
                    Logger.d(TAG, "CONNECTED In-app Billing: " + result);
                    mConnectionState = CONNECTED;
                    task.doOnConnection();
                }
            }
        });
    }

    /**
     * Entry point for subclasses; when not yet connected, the launch is deferred until setup
     * finishes.
     */
    protected void purchase() {
        if (mConnectionState != CONNECTED) {
            startIapConnection(mPurchaseTask);
        } else {
            mPurchaseTask.doOnConnection();
        }
    }

    /**
     * Saves the flag together with the current time, and that time drives the one-minute freshness
     * check in onCreate; commit writes synchronously.
     */
    private void cachePurchase(boolean bol) {
        Logger.d(TAG, "cachePurchase isPurchased=" + bol);
        SharedPreferences preferences = mApplicationContext.getSharedPreferences(
                PhotoBarApplication.PURCHASE_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PhotoBarApplication.PURCHASE_IS_PURCHASED, bol);
        editor.putLong(PhotoBarApplication.PURCHASE_LAST_CHECK_TIME, System.currentTimeMillis());
        editor.commit();
    }

    private class PurchaseFinishedListener implements
            IabHelper.OnIabPurchaseFinishedListener {
        /**
         * The payload set just before the last launch, compared with the developer payload that
         * the purchase returns.
         */
        private String mExtraData;

        private void setPurchaseData(String extraData) {
            mExtraData = extraData;
            Logger.d(TAG, "SET mExtraData = " + mExtraData);
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed purchase leaves the cache unchanged, except in the case below.
            if (result.isFailure()) {
                Logger.d(TAG, "Error purchasing: " + result);
                Logger.d(TAG, "result.getResponse();: " + result.getResponse());
                // response 7: item already owned
                if (result.getResponse() == 7)
                {
                    // Re-queries the inventory so the cache catches up with an item the store
                    // already reports as owned.
                    mCheckTask.doOnConnection();
                }
            }
            else {
                // Only the expected SKU carrying this launch's payload counts as bought; any other
                // success is just logged and the cache stays as it was.
                if (purchase.getSku().equals(SKU_MORE_LABELS) &&
                        mExtraData.equals(purchase.getDeveloperPayload())) {
                    Logger.d(TAG, "SUCCESS purchasing: " + SKU_MORE_LABELS +
                            " result.getResponse() = " + result.getResponse());
                    Logger.d(TAG, "SUCCESS purchasing: result.getMessage() = " + result.getMessage());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getOrderId() = " + purchase.getOrderId());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getDeveloperPayload() = " + purchase.getDeveloperPayload());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getSignature() = " + purchase.getSignature());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getPurchaseState() = " + purchase.getPurchaseState());
                    Logger.d(TAG, "SUCCESS purchasing: mExtraData = " + mExtraData);

                    cachePurchase(true);
                    refreshPurchaseUI();
                } else {
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getSku()=" + purchase.getSku());
                    Logger.d(TAG, "SUCCESS purchasing: result.getResponse() = " + result.getResponse());
                    Logger.d(TAG, "SUCCESS purchasing: result.getMessage() = " + result.getMessage());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getOrderId() = " + purchase.getOrderId());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getDeveloperPayload() = " + purchase.getDeveloperPayload());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getSignature() = " + purchase.getSignature());
                    Logger.d(TAG, "SUCCESS purchasing: purchase.getPurchaseState() = " + purchase.getPurchaseState());
                    Logger.d(TAG, "SUCCESS purchasing: mExtraData = " + mExtraData);
                }
            }
        }
    }

    private class InventoryFinishedListener implements
            IabHelper.QueryInventoryFinishedListener {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            // On failure, the cache and UI keep their previous state.
            if (result.isFailure()) {
                Logger.d(TAG, "NOT SUCCESS inventory: result = " + result.getMessage());
            } else {
                Logger.d(TAG, "SUCCESS inventory: inventory.hasPurchase(SKU_MORE_LABELS) = " + inventory.hasPurchase(SKU_MORE_LABELS));
                if (inventory
                        .hasPurchase(SKU_MORE_LABELS)) {
                    // Writing false as well clears a stale cached true when the item is no longer
                    // in the inventory.
                    cachePurchase(true);
                } else {
                    cachePurchase(false);
                }

                refreshPurchaseUI();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
        }
        // Nulling the field lets the null check above stay harmless if onDestroy runs again.
        mHelper = null;
    }

    /**
     * Work deferred until billing setup succeeds, or run at once when already connected.
     */
    private interface OnSuccessfulConnectionTask {
        public void doOnConnection();
    }

}
