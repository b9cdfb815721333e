package com.telbenex.game.useful.billingHelpers;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;

/**
 * The store's details of the queried products, by sku.
 */
public class Inventory {
    private final HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    /** The details of sku, or null when the store did not return it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
