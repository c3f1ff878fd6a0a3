/*
 * Routes fullscreen requests for named locations to the Chartboost source or the AdMob
 * interstitial service, and passes their events on to the game's delegate. Each configuration
 * fetch arrives in onConfigurationFetched, which hands the locations section to the sources,
 * builds the AdMob service once an ad key appears and asks it to cache. Each reported load gets a
 * fresh id from a running counter, kept per provider and location in mIds. Readiness checks and
 * show look ids up there, with 0 meaning no ready provider. show records what it is showing, so
 * the shown and closed callbacks report that location and id whatever the provider passes.
 */
package com.privotec.publishingsdk.monetization;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.interstitials.AdMobInterstitialsAdsService;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's location manager. The game creates it on its UI thread and forwards its Activity's
 * lifecycle to it. Every provider callback reaches it and goes on, with an id, to the game's
 * delegate. The AdMob service reports a null location, so its one id is kept under null.
 */
public class LocationMgrImpl implements LocationMgr, LocationInternalDelegate, ConfigurationFetcherDelegate {

    private static final String TAG = LocationMgrImpl.class.getSimpleName();
    /**
     * The locations section maps each network key to an array of location names; the admob section
     * holds the ad key.
     */
    private static final String CONFIG_KEY_LOCATIONS = "locations";
    private static final String CONFIG_KEY_ADMOB = "admob";
    private static final String CONFIG_KEY_ADMOB_AD_KEY = "adKey";

    private final PublishingSDKAppInfo mAppInfo;
    private final Map<String, Object> mConfiguration;
    private final LocationMgrDelegate mDelegate;
    private final ConfigurationFetcherHelper mLocationsConfiguration;
    private final List<Source> mSources = new ArrayList<Source>();
    /**
     * Built on the first fetch whose admob section has a non-empty adKey, then kept for the
     * manager's life.
     */
    private AdMobInterstitialsAdsService mAdMob;

    /**
     * Provider object to (location to id); the AdMob service keeps its one id under a null
     * location.
     */
    private final Map<Object, Map<String, Long>> mIds = new HashMap<Object, Map<String, Long>>();
    /**
     * Last id handed out; ids start at 1, so 0 can mean nothing ready.
     */
    private long mLastId = 0;
    private boolean mEnabled = true;
    private boolean mViewVisible = false;

    // The fullscreen on show: providers may close with another location or source.
    private String mShownLocation;
    private long mShownId;
    private Object mShownProvider;

    public LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, LocationMgrDelegate delegate) {
        mAppInfo = appInfo;
        mConfiguration = configuration;
        mDelegate = delegate;

        // Built before the sources' own helpers, so this manager hears each fetch first.
        mLocationsConfiguration = new ConfigurationFetcherHelper(configuration, CONFIG_KEY_LOCATIONS, this);

        // The only entry in mSources, so every loop over sources reaches just this one.
        mSources.add(ChartboostImpl.create(appInfo, configuration, this));

        for (Source source : mSources) {
            // Pushes the manager's initial enabled state, true, to each source, whose own flag
            // starts false.
            source.enable(mEnabled);
        }
    }

    /**
     * @return each list of the locations section as a fresh mutable set, under its key.
     */
    private Map<String, Set<String>> readLocations() {
        // Built fresh on each call, so no caller shares sets with another. Example: {"chartboost":
        // ["levelEnd", "mainMenu"], "admob": ["shop"]} gives chartboost to {levelEnd, mainMenu}
        // and admob to {shop}.
        Map<String, Set<String>> locations = new HashMap<String, Set<String>>();
        JSONObject section = mLocationsConfiguration.getSection();
        if (section != null) {
            for (Iterator<String> keys = section.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Set<String> set = new HashSet<String>();
                // A key whose value is not an array still gets an entry, with an empty set.
                JSONArray list = section.optJSONArray(key);
                for (int i = 0; list != null && i < list.length(); i++) {
                    set.add(list.optString(i));
                }
                locations.put(key, set);
            }
        }
        return locations;
    }

    private Map<String, Long> idsOf(Object provider) {
        Map<String, Long> ids = mIds.get(provider);
        if (ids == null) {
            ids = new HashMap<String, Long>();
            mIds.put(provider, ids);
        }
        return ids;
    }

    @Override
    public void onConfigurationFetched(boolean ok) {
        for (Source source : mSources) {
            // Each source gets its own newly read map rather than one shared instance.
            source.setLocations(readLocations());
        }

        if (mAdMob == null) {
            // A helper with a null delegate is not registered for fetch notices; it only reads.
            ConfigurationFetcherHelper adMobConfiguration = new ConfigurationFetcherHelper(mConfiguration, CONFIG_KEY_ADMOB, null);
            String adKey = adMobConfiguration.getString(CONFIG_KEY_ADMOB_AD_KEY);
            // A missing or empty adKey leaves AdMob unbuilt; the check runs again on every later
            // fetch.
            if (adKey != null && !adKey.isEmpty()) {
                // Connectivity is sampled once, here, and handed over in a one-element array.
                boolean[] connectivity = { Utils.isNetworkAvailable(mAppInfo.getActivity()) };
                mAdMob = new AdMobInterstitialsAdsService(mAppInfo, connectivity, adMobConfiguration, adKey, "AdMob", this);
            }
        }
        if (mAdMob != null) {
            mAdMob.cacheAd();
        }

        // The delegate hears of the fetch after sources and AdMob are updated, whatever the ok
        // flag says.
        mDelegate.onConfigurationLoaded();
    }

    // The source that can show this location now, else the AdMob service for a configured
    // location, else null.
    private Object readyProvider(String location) {
        // While disabled nothing is ready, so isLocationReady gives 0 and show fails.
        if (!mEnabled) {
            return null;
        }
        for (Source source : mSources) {
            // A source needs both a loaded id for the location and its own readiness.
            if (idsOf(source).containsKey(location) && source.isLocationReady(location)) {
                return source;
            }
        }
        // The AdMob fallback accepts a location listed under any network. For example, levelEnd,
        // listed under chartboost, is served by AdMob when Chartboost has none ready.
        if (mAdMob != null && idsOf(mAdMob).containsKey(null) && isLocationConfigured(location)) {
            return mAdMob;
        }
        return null;
    }

    private long idOf(Object provider, String location) {
        // provider must come from readyProvider, which checked that the key exists; otherwise
        // unboxing the missing Long throws NullPointerException.
        return provider == null ? 0 : idsOf(provider).get(provider == mAdMob ? null : location);
    }

    @Override
    public long isLocationReady(String location) {
        return idOf(readyProvider(location), location);
    }

    @Override
    public boolean isLocationConfigured(String location) {
        // Scans every network's list, so a location listed under any key counts.
        for (Set<String> locations : readLocations().values()) {
            if (locations.contains(location)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long show(String location) {
        Object provider = readyProvider(location);
        long id = idOf(provider, location);
        boolean shown = false;

        if (provider != null) {
            // Kept before the provider is asked, as it may report the show at once.
            mShownLocation = location;
            mShownId = id;
            mShownProvider = provider;

            if (provider == mAdMob) {
                // The AdMob id is dropped before showing, so readyProvider skips AdMob until it
                // reports another load; its show counts as done.
                idsOf(mAdMob).remove(null);
                mAdMob.show();
                shown = true;
            } else {
                shown = ((Source) provider).show(location);
            }
        }

        if (!shown) {
            // Reports id 0 when nothing was ready, or the provider's id when Source.show returned
            // false.
            mDelegate.onShowFailed(location, id);
        }
        return id;
    }

    @Override
    public void enable(boolean enabled) {
        // The flag gates readyProvider; the sources are told as well.
        mEnabled = enabled;
        for (Source source : mSources) {
            source.enable(enabled);
        }
    }

    @Override
    public void reportLocation(String location) {
        // With no analytics handed in, nothing is logged.
        if (ServiceManager.instance().getAnalytics() != null) {
            JSONObject eventParameters = new JSONObject();
            try {
                eventParameters.put("location", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Logged even if the put failed, in which case the parameters lack the location.
            ServiceManager.instance().getAnalytics().logEvent(3, "Location Reported", eventParameters, false);
        }
    }

    @Override
    public boolean isViewVisible() {
        return mViewVisible;
    }

    /**
     * IN_APP_PURCHASE takes a JSONObject {"productId": ..., "resolution": 0 to 3}.
     */
    @Override
    public void completeRequiredAction(LocationMgrDelegate.Action action, Object data) {
        if (action == LocationMgrDelegate.Action.IN_APP_PURCHASE && mAdMob != null) {
            // Non-JSONObject data throws ClassCastException; a missing resolution is passed as -1.
            JSONObject purchase = (JSONObject) data;
            mAdMob.updatePurchaseStatus(purchase.optString("productId"), purchase.optInt("resolution", -1));
        }
    }

    @Override
    public boolean isClosedByBackButton() {
        // False when nothing has been shown yet or the last show went to AdMob.
        return mShownProvider instanceof Source && ((Source) mShownProvider).isClosedByBackButton();
    }

    @Override
    public void onLocationLoaded(String location, Object source) {
        // Every load takes a new id, and a reload replaces the old one. Example: levelEnd 1,
        // mainMenu 2, then levelEnd reloaded gets 3.
        long id = ++mLastId;
        idsOf(source).put(location, id);
        mDelegate.onLocationLoaded(location, id);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object source) {
        // Without its id the location is skipped by readyProvider until it loads again.
        idsOf(source).remove(location);
        mDelegate.onLocationFailed(location, error);
    }

    @Override
    public void onShown(String location, Object source) {
        mViewVisible = true;
        // Reports what show recorded, not the provider's arguments.
        mDelegate.onShown(mShownLocation, mShownId);
    }

    @Override
    public void onClicked(String location, Object source) {
        // Clicks only reach the log; the delegate has no click callback.
        Log.v(TAG, "onClicked, location:" + mShownLocation + ", id: " + mShownId);
    }

    @Override
    public void onClosed(String location, Object source) {
        mViewVisible = false;
        mDelegate.onClosed(mShownLocation, mShownId);
        // AdMob is asked to cache after any close, including a Chartboost one.
        if (mAdMob != null) {
            mAdMob.cacheAd();
        }
    }

    @Override
    public void onRequiredAction(LocationMgrDelegate.Action action, Object data) {
        mDelegate.onRequiredAction(action, data);
    }

    public void onStart() {
        for (Source source : mSources) {
            source.onStart();
        }
    }

    public void onResume(AppLifeCycleResumeState state) {
        for (Source source : mSources) {
            source.onResume(state);
        }
    }

    public void onPaused() {
        for (Source source : mSources) {
            source.onPaused();
        }
    }

    public void onStop() {
        for (Source source : mSources) {
            source.onStop();
        }
    }

    public void onDestroy() {
        for (Source source : mSources) {
            source.onDestroy();
        }
        // The AdMob reference is kept, so a later fetch calls cacheAd on it again.
        if (mAdMob != null) {
            mAdMob.stopAds();
        }
    }

    /**
     * @return true when a source handled the back press.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        for (Source source : mSources) {
            // The source is asked first, so every source sees the press even after an earlier one
            // handled it.
            handled = source.onBackPressed() || handled;
        }
        return handled;
    }
}
