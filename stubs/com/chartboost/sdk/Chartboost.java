/*
 * Stand-in for the Chartboost SDK, written from how this project calls it. It keeps a session's
 * cached locations and the location whose view is shown, and calls the delegate at once on the
 * calling thread. Nothing is fetched and nothing is drawn.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

    private static final String TAG = "Chartboost";

    private static final Set<String> sCached = new HashSet<String>();
    private static boolean sStarted;
    private static volatile String sVisibleLocation;
    private static ChartboostDelegate sDelegate;

    /**
     * The id and signature are ignored here; the SDK uses them to start its session.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.v(TAG, "startWithAppId " + appId);
        endSession();
        sStarted = true;
    }

    /**
     * The level is only logged here; the SDK applies it.
     */
    public static void setLoggingLevel(CBLogging.Level level) {
        Log.v(TAG, "setLoggingLevel " + level);
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Log.v(TAG, "setDelegate");
        sDelegate = delegate;
    }

    public static void onCreate(Activity activity) {
        Log.v(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.v(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.v(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.v(TAG, "onPause");
    }

    /**
     * Ends the session: its cache and any visible view are gone, and no callback is made.
     */
    public static void onDestroy(Activity activity) {
        Log.v(TAG, "onDestroy");
        endSession();
    }

    private static void endSession() {
        sStarted = false;
        sCached.clear();
        sVisibleLocation = null;
    }

    public static void cacheInterstitial(String location) {
        Log.v(TAG, "cacheInterstitial " + location);
        if (!sStarted) {
            sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
        } else if (sDelegate.shouldRequestInterstitial(location)) {
            sCached.add(location);
            sDelegate.didCacheInterstitial(location);
        }
    }

    public static boolean hasInterstitial(String location) {
        Log.v(TAG, "hasInterstitial " + location);
        return sCached.contains(location);
    }

    public static void showInterstitial(String location) {
        Log.v(TAG, "showInterstitial " + location);
        if (sCached.contains(location) && sDelegate.shouldDisplayInterstitial(location)) {
            sCached.remove(location);
            sVisibleLocation = location;
            sDelegate.didDisplayInterstitial(location);
        }
    }

    public static boolean isAnyViewVisible() {
        Log.v(TAG, "isAnyViewVisible");
        return sVisibleLocation != null;
    }

    /**
     * Closes a shown view and caches its location again, as the network's automatic caching does.
     */
    public static boolean onBackPressed() {
        Log.v(TAG, "onBackPressed");
        String location = sVisibleLocation;
        if (location == null) {
            return false;
        }
        sVisibleLocation = null;
        sDelegate.didCloseInterstitial(location);
        sDelegate.didDismissInterstitial(location);
        cacheInterstitial(location);
        return true;
    }
}
