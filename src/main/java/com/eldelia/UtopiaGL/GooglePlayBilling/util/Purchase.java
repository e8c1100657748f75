package com.eldelia.UtopiaGL.GooglePlayBilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its purchase data (JSON) and the signature over
 * that data.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // Kept exactly as received, since the signature is over this text and re-serialised JSON
        // could differ.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Missing productId or malformed JSON makes construction throw JSONException, so every
        // purchase has a SKU.
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() { return mSku; }
    public String getItemType() { return mItemType; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
