/*
 * Stand-in for the Google Mobile Ads SDK's in-app purchase request.
 */
package com.google.android.gms.ads.purchase;

public interface InAppPurchase {
    String getProductId();

    void recordResolution(int resolution);
}
