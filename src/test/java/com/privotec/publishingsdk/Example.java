/*
 * Runs the SDK end to end as a game would under Robolectric, printing each delegate callback and
 * analytics event to standard output instead of asserting. It builds an Activity, registers
 * analytics, creates the location manager over an empty map, then fills that same map and signals
 * the fetch. It then queries readiness, shows a Chartboost location, the AdMob-only shop and an
 * unconfigured location, reports one location and forwards lifecycle calls, idling the main looper
 * wherever posted work must run.
 */
package com.privotec.publishingsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.monetization.LocationMgrImpl;
import com.privotec.publishingsdk.services.Analytics;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's side of the SDK, run by Robolectric as the Android host:
 * mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * shop is listed only under admob, so only the AdMob service can serve it; levelEnd and
     * mainMenu are Chartboost locations.
     */
    static final String CONFIGURATION = "{\"chartboost\": {\"chartboostId\": \"example-id\", \"chartboostSignature\": \"example-signature\", \"chartboostEnableInterstitial\": true},"
            + " \"admob\": {\"adKey\": \"example-ad-unit\", \"adsForChildDirectedTreatment\": true},"
            + " \"locations\": {\"chartboost\": [\"levelEnd\", \"mainMenu\"], \"admob\": [\"shop\"]}}";

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Registered before the manager exists, so impressions and reported locations reach it.
        ServiceManager.instance().setAnalytics(new Analytics() {
            @Override
            public void logEvent(int eventType, String eventName, JSONObject eventParameters, boolean timed) {
                System.out.println("analytics " + eventType + " " + eventName + " " + eventParameters);
            }
        });

        // Passed empty and filled later; helpers match fetches by this map object, so it must be
        // filled in place, not replaced.
        Map<String, Object> configuration = new HashMap<String, Object>();
        LocationMgrImpl locationMgr = new LocationMgrImpl(new PublishingSDKAppInfo(activity), configuration, new LocationMgrDelegate() {
            public void onConfigurationLoaded() { System.out.println("onConfigurationLoaded"); }
            public void onLocationLoaded(String location, long id) { System.out.println("onLocationLoaded " + location + " " + id); }
            public void onLocationFailed(String location, PublishingSDKErrors error) { System.out.println("onLocationFailed " + location + " " + error); }
            public void onShown(String location, long id) { System.out.println("onShown " + location + " " + id); }
            public void onShowFailed(String location, long id) { System.out.println("onShowFailed " + location + " " + id); }
            public void onClosed(String location, long id) { System.out.println("onClosed " + location + " " + id); }
            public void onRequiredAction(Action action, Object data) { System.out.println("onRequiredAction " + action + " " + data); }
        });

        JSONObject json = new JSONObject(CONFIGURATION);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getJSONObject throws unless every top-level value is an object.
            configuration.put(key, json.getJSONObject(key));
        }
        // The manager's helper was built before the source's, so it hears the fetch first.
        ConfigurationFetcherHelper.configurationFetched(configuration, true);
        // Runs the work the providers posted to the main looper, such as their loads.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("isLocationConfigured levelEnd " + locationMgr.isLocationConfigured("levelEnd") + ", nowhere " + locationMgr.isLocationConfigured("nowhere"));
        // Prints the loaded id for levelEnd, or 0 if nothing is ready; nowhere always gives 0.
        System.out.println("isLocationReady levelEnd " + locationMgr.isLocationReady("levelEnd") + ", nowhere " + locationMgr.isLocationReady("nowhere"));

        System.out.println("show levelEnd " + locationMgr.show("levelEnd"));
        // Asked of every source; prints whether one of them handled the press.
        System.out.println("onBackPressed " + locationMgr.onBackPressed());

        // Served by AdMob, because shop is in no Chartboost list; idling afterwards lets the
        // service's posted close run.
        System.out.println("show shop " + locationMgr.show("shop"));
        shadowOf(Looper.getMainLooper()).idle();

        // Not configured anywhere, so this reports onShowFailed with id 0 and returns 0.
        System.out.println("show nowhere " + locationMgr.show("nowhere"));

        locationMgr.reportLocation("levelEnd");

        locationMgr.onPaused();
        locationMgr.onResume(AppLifeCycleResumeState.ALCRS_NEW_SESSION);
        // Also stops the AdMob service; the final idle flushes what that posted.
        locationMgr.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
