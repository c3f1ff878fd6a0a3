/*
 * Stand-in for the Google Mobile Ads SDK's interstitial, written from how this project calls it.
 * With a network a load succeeds at once; there is no viewer, so a shown ad closes right after it
 * opens. Nothing is fetched and nothing is drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.purchase.InAppPurchaseListener;

public class InterstitialAd {

    private static final String TAG = "AdMob";
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final Context mContext;
    private AdListener mAdListener;
    private InAppPurchaseListener mInAppPurchaseListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        Log.v(TAG, "InterstitialAd");
        mContext = context;
    }

    /**
     * The id is ignored here; the real SDK throws in loadAd when no id was set.
     */
    public void setAdUnitId(String adUnitId) {
        Log.v(TAG, "setAdUnitId " + adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        Log.v(TAG, "setAdListener " + (adListener != null));
        mAdListener = adListener;
    }

    public void setInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
        Log.v(TAG, "setInAppPurchaseListener");
        mInAppPurchaseListener = inAppPurchaseListener;
    }

    /**
     * The listener is called at once on the calling thread; the real SDK loads asynchronously.
     */
    public void loadAd(AdRequest adRequest) {
        Log.v(TAG, "loadAd");
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
            }
            return;
        }
        mLoaded = true;
        if (mAdListener != null) {
            mAdListener.onAdLoaded();
        }
    }

    public void show() {
        Log.v(TAG, "show");
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        if (mAdListener != null) {
            mAdListener.onAdOpened();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
            }
        });
    }
}
