// Stand-in for the in-app billing client (the app's store billing is not rebuilt): one purchase the stand-in store granted.
package org.brivovo.android.photobar.billing.util;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOrderId;

    Purchase(String sku, String developerPayload, String orderId) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOrderId() {
        return mOrderId;
    }

    /** No store signs here, so there is no signature. */
    public String getSignature() {
        return "";
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        return 0;
    }
}
