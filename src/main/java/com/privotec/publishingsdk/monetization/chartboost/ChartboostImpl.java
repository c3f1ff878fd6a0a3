/*
 * Adapts Chartboost interstitials to the SDK's Source model, where each ad location is reported to
 * a LocationInternalDelegate as loaded, failed, shown, clicked or closed. The configuration fetch
 * supplies an app id, a signature and an interstitial switch; once id and signature are both
 * present, a handler message starts Chartboost exactly once and installs a delegate that turns its
 * callbacks into those reports. Locations come from setLocations and are cached through
 * cacheChartboost and then cacheAd on the UI thread, gated by four flags: mInitialized, the
 * inherited mEnabled, mEnabledInterstitial and mLocationMgrEnabled. Lifecycle calls are forwarded
 * to Chartboost only after initialization.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostImpl extends Source implements ConfigurationFetcherDelegate {

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so
     * posting message 1 from onConfigurationFetched runs InitializeAd on that thread rather than
     * on the fetch callback's thread.
     */
    public Handler mInitializeAdHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.v(TAG, "InitializeAd handler");
            InitializeAd();
        }
    };

    private LocationInternalDelegate mDelegate;

    private static final String TAG = ChartboostImpl.class.getSimpleName();
    private static final String CONFIG_KEY_CHARTBOOST = "chartboost";
    private static final String CONFIG_KEY_CHARTBOOST_ID = "chartboostId";
    private static final String CONFIG_KEY_CHARTBOOST_SIGNATURE = "chartboostSignature";
    private static final String LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL = "chartboostEnableInterstitial";

    private PublishingSDKAppInfo mAppInfo;
    private ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * Set only by enable(); while false, cacheAd requests nothing and cache callbacks are reported
     * as failures.
     */
    private boolean mLocationMgrEnabled = false;
    private boolean mEnabledInterstitial = false;
    /**
     * Becomes true at the end of InitializeAd and never goes back to false, so Chartboost is
     * started at most once per instance.
     */
    private boolean mInitialized = false;
    private String mChartboostId;
    private String mChartboostSignature;
    private Set<String> mChartboostLocations;
    /**
     * True between didDisplayInterstitial and a close, failure or the synthetic close in onResume;
     * mLocation keeps the last displayed location for that synthetic close.
     */
    private boolean mIsDisplay;
    private String mLocation;


    private ChartboostImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, LocationInternalDelegate delegate)
    {
        super(appInfo);
        mDelegate = delegate;
        mAppInfo = appInfo;

        mChartboostLocations = new HashSet<String>();

        mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, CONFIG_KEY_CHARTBOOST, this);

        mIsDisplay = false;
    }

    public static ChartboostImpl create(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, LocationInternalDelegate delegate)
    {
        return new ChartboostImpl(appInfo, configuration, delegate);
    }


    /**
     * Starts Chartboost with the fetched id and signature, then installs the delegate before
     * onCreate/onStart, so callbacks caused by the caching at the end go through it.
     */
    private void InitializeAd()
    {
        Chartboost.startWithAppId(mAppInfo.getActivity(), mChartboostId, mChartboostSignature);
        Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public boolean shouldRequestInterstitial(String location) {
                // The super call is only logged; every location is allowed to request.
                Log.v(TAG, "shouldRequestInterstitial, location:" + location + ", default: " + super.shouldRequestInterstitial(location));
                return true;
            }

            @Override
            public void didCacheInterstitial(String location) {
                // A cache that completes after the source or location manager was switched off is
                // reported as a failure, so the delegate never holds a location this source won't
                // show.
                if( mEnabled && mLocationMgrEnabled && mEnabledInterstitial) {
                    Log.v(TAG, "didCacheInterstitial, location:" + location);
                    mDelegate.onLocationLoaded(location, ChartboostImpl.this);
                }
                else {
                    Log.v(TAG, "didCacheInterstitial, location:" + location + ". report failure mEnabled: " + mEnabled + ", mLocationMgrEnabled" + mLocationMgrEnabled + ", mEnabledInterstitial" + mEnabledInterstitial);
                    mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
                }
            }

            @Override
            public void didClickInterstitial(String location) {
                Log.v(TAG, "didClickInterstitial, location:" + location);
                mDelegate.onClicked(location, ChartboostImpl.this);
                // The delegate is notified before the superclass default runs; the same order
                // holds in didDisplayInterstitial.
                super.didClickInterstitial(location);
            }

            @Override
            public void didCloseInterstitial(String location) {
                // Only clears the display flag; the delegate's onClosed comes from
                // didDismissInterstitial or from the onResume check.
                mIsDisplay = false;
                Log.v(TAG, "CBDoubleClickBug didCloseInterstitial mIsDisplay " + mIsDisplay);
                Log.v(TAG, "didCloseInterstitial, location:" + location);
            }

            @Override
            public void didDismissInterstitial(String location) {
                Log.v(TAG, "didDismissInterstitial, location:" + location);

                mDelegate.onClosed(location, ChartboostImpl.this);
            }

            @Override
            public void didDisplayInterstitial(String location) {
                // Recorded so onResume can send onClosed for this location if the close callbacks
                // never arrive.
                mLocation = location;
                mIsDisplay = true;
                Log.v(TAG, "CBDoubleClickBug didDisplayInterstitial mIsDisplay " + mIsDisplay);

                // The impression event is sent only when an analytics service exists; a failed put
                // still logs the event, just without the location.
                if( ServiceManager.instance().getAnalytics() != null) {
                    JSONObject eventParameters = new JSONObject();
                    try {
                        eventParameters.put("location", location);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ServiceManager.instance().getAnalytics().logEvent(3, "Chartboost Impression", eventParameters, false);
                }


                Log.v(TAG, "didDisplayInterstitial, location:" + location);
                mDelegate.onShown(location, ChartboostImpl.this);
                super.didDisplayInterstitial(location);
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                mIsDisplay = false;
                Log.v(TAG, "CBDoubleClickBug didFailToLoadInterstitial mIsDisplay " + mIsDisplay);

                Log.v(TAG, "didFailToLoadInterstitial, location:" + location + ", error: " + error);

                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
                // Failures retry after 60000 ms, one minute; the retry goes through cacheAd again,
                // so it does nothing if a flag was turned off meanwhile.
                cacheChartboost(location, 60000);
            }

            @Override
            public boolean shouldDisplayInterstitial(String location)
            {
                Log.v(TAG, "shouldDisplayInterstitial, location:" + location);

                return true;
            }
        });

        // Notify the beginning of a session
        Chartboost.onCreate(mAppInfo.getActivity());

        Chartboost.onStart(mAppInfo.getActivity());

        // mEnabled and mInitialized are set before the loop because cacheAd checks both; with
        // mLocationMgrEnabled still false, the loop requests nothing until enable(true) is called.
        mEnabled = true;
        mInitialized = true;

        // Cache all locations by default
        for (String location : mChartboostLocations) {
            cacheChartboost(location, 0);
        }
    }


    @Override
    public void onConfigurationFetched(boolean ok)
    {
        // A source is configured only when both id and signature are non-null and non-empty; for
        // example, an id with an empty signature leaves adConfigured false.
        boolean adConfigured;
        boolean needToReportFailure = true;

        mChartboostId = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_ID);
        mChartboostSignature = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_SIGNATURE);

        mEnabledInterstitial = mConfigurationFetcher.getBool(LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL, true);

        adConfigured = ((mChartboostId != null) && !mChartboostId.isEmpty() &&
                        (mChartboostSignature != null) && !mChartboostSignature.isEmpty());

        // Three transitions: first valid configuration starts the SDK via the handler, a valid
        // configuration after a disable re-enables it, and a lost configuration disables it
        // without stopping Chartboost.
        if( adConfigured && !mInitialized )
        {
            mInitializeAdHandler.obtainMessage(1).sendToTarget();
        }
        else if( adConfigured && mInitialized && !mEnabled )
        {
            mEnabled = true;
        }
        else if( !adConfigured && mInitialized && mEnabled  )
        {
            mEnabled = false;
        }

        // only fetches after the first one report failure
        if( mFirstConfigurationFetched )
        {
            needToReportFailure = false;
        }

        // mFirstConfigurationFetched is inherited from Source and cleared after every fetch, so
        // only a fetch seen while it is still set skips the failure reports.
        mFirstConfigurationFetched = false;

        for (String location : mChartboostLocations)
        {
            if( needToReportFailure )
            {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            }
            // Each location is re-requested after the flags are updated; if initialization was
            // only just posted, cacheAd returns without reporting, and InitializeAd caches the
            // locations itself.
            cacheChartboost(location, 0);
        }
    }


    /**
     * Locations missing from the new set are reported obsolete before they are replaced. A map
     * with no chartboost entry counts as an empty set, so every old location is reported obsolete.
     */
    @Override
    public void setLocations(Map<String, Set<String>> locations)
    {
        Set<String> newLocations = locations.get(CONFIG_KEY_CHARTBOOST);

        if (newLocations == null) {
            newLocations = new HashSet<String>();
        }

        for (String location : mChartboostLocations) {
            if (!newLocations.contains(location)) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR, this);
            }
        }

        // The set from the map is stored by reference, so clearLocations later empties that same
        // set object inside the caller's map.
        mChartboostLocations = newLocations;
    }


    @Override
    public void clearLocations()
    {
        // Every current location is reported failed before the set is emptied, so the delegate
        // stops expecting any of them.
        for (String location : mChartboostLocations) {
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
        }

        mChartboostLocations.clear();
    }


    /**
     * Always hops to the UI thread; a positive delay schedules cacheAd on a Handler created there,
     * so for example 60000 waits one minute on the UI looper, while zero or a negative value calls
     * cacheAd at once.
     */
    private void cacheChartboost(final String location, final long delayInMS)
    {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if ( delayInMS <= 0 ) {
                    cacheAd(location);
                } else {
                    Handler retryHandler = new Handler();
                    retryHandler.postDelayed(new Runnable(){
                        public void run(){
                            cacheAd(location);
                        }
                    }, delayInMS);
                }
            }
        });
    }


    /**
     * Workaround for a stale display flag. 300 ms after resume, if an interstitial was marked
     * displayed but no Chartboost view is visible, the flag is cleared and a close is sent for the
     * last shown location. Each timer is cancelled once its task has run.
     * The resume call to Chartboost is skipped for ALCRS_RESUME states.
     */
    @Override
    public void onResume(AppLifeCycleResumeState state)
    {
        // The Timer runs its task on its own background thread, not the UI thread; cancelling
        // inside run stops that thread after the single execution.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if(!mIsDisplay || Chartboost.isAnyViewVisible() || mDelegate == null) {
                    Log.v(TAG, "CBDoubleClickBug chartboost onResume not sending close Chartboost.isAnyViewVisible: " + Chartboost.isAnyViewVisible() + " mIsDisplay " + mIsDisplay + " mDelegate " + mDelegate);
                    return;
                }

                Log.v(TAG, "CBDoubleClickBug onResume sending close");
                mIsDisplay = false;
                mDelegate.onClosed(mLocation, ChartboostImpl.this);
            }
        }, 300);

        // Chartboost.onResume is forwarded on the UI thread only when the source is fully active,
        // independent of the timer check above.
        if (mInitialized && mEnabled && mLocationMgrEnabled && state != AppLifeCycleResumeState.ALCRS_RESUME) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Chartboost.onResume(mAppInfo.getActivity());
                }
            });
        }
    }


    @Override
    public void onStart()
    {
        // Unlike onResume and onPaused, onStart and onDestroy call Chartboost on the caller's
        // thread.
        if (mInitialized) {
            Chartboost.onStart(mAppInfo.getActivity());
        }
    }


    @Override
    public void onStop()
    {}

    @Override
    public void onPaused()
    {
        if (mInitialized) {

            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Chartboost.onPause(mAppInfo.getActivity());
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        if (mInitialized) {
            Chartboost.onDestroy(mAppInfo.getActivity());
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Before initialization this returns false without touching Chartboost, so the back press
        // is left to the app.
        return mInitialized && Chartboost.onBackPressed();
    }


    /**
     * Returns true only when a request was posted to the UI thread; a missing network reports the
     * location failed, while a cleared flag returns false with no report.
     */
    private boolean cacheAd(final String location)
    {
        Log.v(TAG, "cacheAd, location:" + location +
                ", mInitialized: " + mInitialized +
                ", mEnabled: " + mEnabled +
                ", mEnabledInterstitial: " + mEnabledInterstitial +
                ", mLocationMgrEnabled: " + mLocationMgrEnabled
        );

        if (mInitialized && mEnabled && mEnabledInterstitial && mLocationMgrEnabled)
        {
            if( Utils.isNetworkAvailable(mAppInfo.getActivity()) ) {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "cacheAd on ui thread, location:" + location);
                        // An uncached location is requested and later answered through
                        // didCacheInterstitial; an already cached one is reported here directly,
                        // rechecking the flags because they may have changed before this runnable
                        // ran.
                        if (!Chartboost.hasInterstitial(location)) {
                            Chartboost.cacheInterstitial(location);
                        }
                        else {
                            if( mEnabled && mLocationMgrEnabled && mEnabledInterstitial) {
                                mDelegate.onLocationLoaded(location, ChartboostImpl.this);
                            }
                            else {
                                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
                            }
                        }
                    }
                });

                return true;
            }
            else {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            }

        }

        return false;
    }


    @Override
    public boolean isLocationReady(String location)
    {
        boolean chartboostReady = false;

        // Readiness ignores mLocationMgrEnabled and only asks Chartboost whether the location
        // holds a cached interstitial.
        if (mInitialized && mEnabled && mEnabledInterstitial)
        {
            chartboostReady = Chartboost.hasInterstitial(location);
        }

        return chartboostReady;
    }


    @Override
    public boolean show(String location) {

        boolean chartboostShown = false;

        // The shown flag means the show was requested, not that an ad appeared; right after
        // requesting, the location is reported through onLocationFailed with the used error code.
        if (mInitialized && mEnabled && mEnabledInterstitial)
        {
            Chartboost.showInterstitial(location);
            chartboostShown = true;
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, this);
        }

        return chartboostShown;
    }


    /**
     * Only a real change of state is acted on. Enabling reports the locations that are already
     * cached and requests the others. Disabling reports every location as failed.
     */
    @Override
    public void enable(boolean enable)
    {
        if (enable != mLocationMgrEnabled)
        {
            mLocationMgrEnabled = enable;
            for (String location : mChartboostLocations)
            {
                if(mLocationMgrEnabled) {
                    // Before initialization Chartboost is not queried; the location goes through
                    // cacheChartboost, whose cacheAd does nothing until InitializeAd has run.
                    if (mInitialized && Chartboost.hasInterstitial(location)) {
                        mDelegate.onLocationLoaded(location, this);
                    } else {
                        cacheChartboost(location, 0);
                    }
                }
                else {
                    mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
                }
            }
        }
    }


    @Override
    public boolean close()
    {
        // This source never closes an interstitial on request.
        return false;
    }

    /**
     * Replaces the receiver of all later reports, including callbacks from the Chartboost delegate
     * installed in InitializeAd.
     */
    public void setDelegate( LocationInternalDelegate delegate )
    {
        mDelegate = delegate;
    }

    @Override
    public boolean isClosedByBackButton()
    {
        // Always false, so a back press closing an interstitial is never reported as such by this
        // source.
        return false;
    }


}
