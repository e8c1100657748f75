/*
 * Parses a store product-details JSON string into immutable fields, reading each key with opt
 * accessors so that a missing key yields an empty string or zero instead of throwing.
 */
package com.eldelia.UtopiaGL.GooglePlayBilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mSubscriptionPeriod;
    private final double mPriceDouble;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    SkuDetails(String jsonSkuDetails) throws JSONException {

        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mSubscriptionPeriod = o.optString("subscriptionPeriod");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // The micros amount is read again as text so a decimal point can be inserted six digits
        // from the right, which turns micros into whole units: "1990000" becomes "1.990000",
        // parsed as 1.99.
        String priceRaw = o.optString("price_amount_micros");
        if (priceRaw != null ) {
            StringBuilder strBuilder = new StringBuilder(priceRaw);

            strBuilder  = strBuilder.insert(priceRaw.length() - 6, ".");
            mPriceDouble = Double.parseDouble(strBuilder.toString());
        }
        else {
            mPriceDouble = 0.0;
        }

    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }

    public String getSubscriptionPeriod() { return mSubscriptionPeriod; }

    public double getPriceDouble() { return mPriceDouble; }

    public long getPriceAmountMicros() { return mPriceAmountMicros; }

    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

}
