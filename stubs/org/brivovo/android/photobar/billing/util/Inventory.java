// Stand-in for the in-app billing client (the app's store billing is not rebuilt): the SKUs the store account owns.
package org.brivovo.android.photobar.billing.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
    private final Set<String> mOwnedSkus;

    Inventory(Set<String> ownedSkus) {
        mOwnedSkus = new HashSet<String>(ownedSkus);
    }

    public boolean hasPurchase(String sku) {
        return mOwnedSkus.contains(sku);
    }
}
