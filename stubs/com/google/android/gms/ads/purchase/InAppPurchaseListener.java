/*
 * Stand-in for the Google Mobile Ads SDK's in-app purchase listener.
 */
package com.google.android.gms.ads.purchase;

public interface InAppPurchaseListener {
    void onInAppPurchaseRequested(InAppPurchase inAppPurchase);
}
