package com.eldelia.UtopiaGL.GooglePlayBilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the listing details of the queried products and the purchases
 * the user owns, each by SKU.
 */
public class Inventory {
    /**
     * Package-private: only code in this package fills an inventory.
     */
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    /**
     * A later details entry for the same SKU replaces the earlier one; a null argument throws on
     * getSku.
     */
    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    /**
     * Keyed by SKU, so a second purchase of the same SKU replaces the first.
     */
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
