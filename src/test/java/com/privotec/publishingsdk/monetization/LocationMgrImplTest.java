/*
 * Drives LocationMgrImpl with its real Chartboost source and AdMob service under Robolectric,
 * recording every delegate call as a string in calls and checking them. Each test builds a fresh
 * configuration map, fills it from json through fetch and idles the main looper so posted provider
 * work runs. Provider behaviour is observed through calls, ShadowLog entries under the Chartboost
 * and AdMob tags and, for the purchase listener, private fields read by reflection. Managers from
 * earlier tests stay registered with ConfigurationFetcherHelper, but each sits on its own map
 * object, so fetches on a new map never reach them.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.Analytics;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationMgrImplTest {

    /**
     * The delegate call expected once levelEnd's cached ad has been used by a show.
     */
    private static final String USED = "failed levelEnd PSDK_CHARTBOOST_SERVICE_USED_ERROR";

    private Activity activity;
    private JSONObject json;
    /**
     * Copy-on-write, so reads never clash with a callback appending from another thread, as in the
     * polling loop of the lifecycle test.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();

    private final LocationMgrDelegate recorder = new LocationMgrDelegate() {
        public void onConfigurationLoaded() { calls.add("configured"); }
        public void onLocationLoaded(String location, long id) { calls.add("loaded " + location + " " + id); }
        public void onLocationFailed(String location, PublishingSDKErrors error) { calls.add("failed " + location + " " + error); }
        public void onShown(String location, long id) { calls.add("shown " + location + " " + id); }
        public void onShowFailed(String location, long id) { calls.add("showFailed " + location + " " + id); }
        public void onClosed(String location, long id) { calls.add("closed " + location + " " + id); }
        public void onRequiredAction(Action action, Object data) { calls.add("required " + action + " " + data); }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Baseline with no admob section, so mAdMob stays null unless withAdMob runs before the
        // fetch.
        json = new JSONObject("{\"chartboost\": {\"chartboostId\": \"id\", \"chartboostSignature\": \"signature\"},"
                + " \"locations\": {\"chartboost\": [\"levelEnd\", \"mainMenu\"]}}");
    }

    @After
    public void tearDown() {
        // ServiceManager is a singleton that outlives each test, so analytics set by one test must
        // not leak into the next.
        ServiceManager.instance().setAnalytics(null);
    }

    private void withAdMob(boolean adsForChildDirectedTreatment) throws Exception {
        json.put("admob", new JSONObject().put("adKey", "unit").put("adsForChildDirectedTreatment", adsForChildDirectedTreatment));
        // Must run before fetch; it adds the ad key and a shop list for AdMob.
        json.getJSONObject("locations").put("admob", new JSONArray().put("shop"));
    }

    private LocationMgrImpl create(Map<String, Object> configuration) {
        return new LocationMgrImpl(new PublishingSDKAppInfo(activity), configuration, recorder);
    }

    /** Fills the map from json as the game does and signals the fetch. */
    private void fetch(Map<String, Object> configuration) throws Exception {
        // Refilled in place so helpers still match by identity; clearing first drops sections json
        // no longer has.
        configuration.clear();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            configuration.put(key, json.getJSONObject(key));
        }
        ConfigurationFetcherHelper.configurationFetched(configuration, true);
        idle();
    }

    private LocationMgrImpl started() throws Exception {
        Map<String, Object> configuration = new HashMap<String, Object>();
        LocationMgrImpl mgr = create(configuration);
        fetch(configuration);
        return mgr;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last id recorded for the location, or 0. Example: "loaded levelEnd 1" then
     * "loaded levelEnd 3" gives 3. Passing "null" matches AdMob's loads, since a null location
     * prints as null.
     */
    private long loadedId(String location) {
        long id = 0;
        for (String call : calls) {
            if (call.startsWith("loaded " + location + " ")) {
                id = Long.parseLong(call.substring(call.lastIndexOf(' ') + 1));
            }
        }
        return id;
    }

    /**
     * Counts exact matches only.
     */
    private int count(String call) {
        int count = 0;
        for (String each : calls) {
            count += each.equals(call) ? 1 : 0;
        }
        return count;
    }

    private static List<String> chartboostLog() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Chartboost")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void configureAndLoad() throws Exception {
        Map<String, Object> configuration = new HashMap<String, Object>();
        LocationMgrImpl mgr = create(configuration);

        // Helpers are told of a fetch on their own map object only.
        ConfigurationFetcherHelper.configurationFetched(new HashMap<String, Object>(configuration), true);
        // The copy is a different map object, so no delegate is called.
        assertTrue(calls.isEmpty());

        fetch(configuration);
        assertTrue(calls.contains("configured"));
        long levelEnd = loadedId("levelEnd");
        assertNotEquals(0, levelEnd);
        assertNotEquals(0, loadedId("mainMenu"));
        // Each location gets its own id, and isLocationReady hands back the one loaded.
        assertNotEquals(levelEnd, loadedId("mainMenu"));
        assertEquals(levelEnd, mgr.isLocationReady("levelEnd"));
        assertTrue(mgr.isLocationConfigured("mainMenu"));
        assertFalse(mgr.isLocationConfigured("nowhere"));

        calls.clear();
        json.getJSONObject("chartboost").put("chartboostSignature", "");
        started();
        // An empty signature leaves only the configured call: neither a load nor a failure is
        // reported for any location.
        assertEquals(List.of("configured"), calls);
    }

    @Test
    public void showAndCloseAtChartboostLocation() throws Exception {
        LocationMgrImpl mgr = started();
        long id = mgr.isLocationReady("levelEnd");

        assertEquals(id, mgr.show("levelEnd"));
        assertTrue(calls.contains("shown levelEnd " + id));
        assertTrue(calls.contains(USED));
        assertTrue(mgr.isViewVisible());
        // show returns the id isLocationReady gave; once used, levelEnd is no longer ready, so 0.
        assertEquals(0, mgr.isLocationReady("levelEnd"));

        // The back press closes the view with the shown id, and the reload gets a larger id.
        assertTrue(mgr.onBackPressed());
        assertTrue(calls.contains("closed levelEnd " + id));
        assertFalse(mgr.isViewVisible());
        assertTrue(loadedId("levelEnd") > id);
        assertFalse(mgr.isClosedByBackButton());

        assertEquals(0, mgr.show("nowhere"));
        assertTrue(calls.contains("showFailed nowhere 0"));
    }

    @Test
    public void adMobFillsConfiguredLocationsAndFailsWithoutNetwork() throws Exception {
        withAdMob(true);
        Map<String, Object> configuration = new HashMap<String, Object>();
        LocationMgrImpl mgr = create(configuration);
        fetch(configuration);
        // AdMob's load arrives with a null location and takes the first id, 1.
        assertTrue(calls.contains("loaded null 1"));
        ShadowLog.LogItem tag = ShadowLog.getLogsForTag("AdMob").stream().filter(item -> item.msg.startsWith("tagForChildDirectedTreatment")).findFirst().get();
        // Pins the tag the service logs for the flag: true in the section gives false here, and
        // the flipped value below gives true.
        assertEquals("tagForChildDirectedTreatment false", tag.msg);

        ((JSONObject) configuration.get("admob")).put("adsForChildDirectedTreatment", false);
        ShadowLog.clear();
        // The flag is changed in the live section without a fetch; shop, served only by AdMob,
        // takes id 1, and the close arrives after idling.
        assertEquals(1, mgr.show("shop"));
        assertTrue(calls.contains("shown shop 1"));
        idle();
        assertTrue(calls.contains("closed shop 1"));
        assertNotEquals(0, loadedId("null"));
        assertTrue(ShadowLog.getLogsForTag("AdMob").stream().anyMatch(item -> item.msg.equals("tagForChildDirectedTreatment true")));

        calls.clear();
        // With no active network, the new manager's AdMob service and Chartboost both fail with
        // the base error and nothing loads.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        started();
        assertTrue(calls.contains("failed null PSDK_CORE_BASE_ERROR"));
        assertTrue(calls.contains("failed levelEnd PSDK_CORE_BASE_ERROR"));
        assertFalse(calls.stream().anyMatch(call -> call.startsWith("loaded")));
    }

    @Test
    public void enableGatesEveryLocation() throws Exception {
        LocationMgrImpl mgr = started();
        calls.clear();

        mgr.enable(false);
        // Disabling makes Chartboost report each location failed, and nothing is ready.
        assertTrue(calls.contains("failed levelEnd PSDK_CORE_BASE_ERROR"));
        assertTrue(calls.contains("failed mainMenu PSDK_CORE_BASE_ERROR"));
        assertEquals(0, mgr.isLocationReady("levelEnd"));

        mgr.enable(true);
        // Re-enabling brings new loads, and readiness returns to the latest id.
        assertNotEquals(0, loadedId("levelEnd"));
        assertNotEquals(0, loadedId("mainMenu"));
        assertEquals(loadedId("levelEnd"), mgr.isLocationReady("levelEnd"));

        // Disabled while configured: enabling requests the uncached locations.
        Map<String, Object> configuration = new HashMap<String, Object>();
        mgr = create(configuration);
        // Disabled before the first fetch, so the fetch caches nothing until enable(true).
        mgr.enable(false);
        fetch(configuration);
        calls.clear();
        mgr.enable(true);
        assertNotEquals(0, loadedId("levelEnd"));
    }

    @Test
    public void laterFetchReportsObsoleteAndDisabledLocations() throws Exception {
        Map<String, Object> configuration = new HashMap<String, Object>();
        LocationMgrImpl mgr = create(configuration);
        fetch(configuration);

        json.getJSONObject("locations").put("chartboost", new JSONArray().put("levelEnd"));
        // mainMenu, dropped from the list, is reported obsolete; levelEnd, still listed, is not.
        fetch(configuration);
        assertTrue(calls.contains("failed mainMenu PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR"));
        assertFalse(calls.contains("failed levelEnd PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR"));

        json.put("locations", new JSONObject());
        // An empty locations section makes levelEnd obsolete too.
        fetch(configuration);
        assertTrue(calls.contains("failed levelEnd PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR"));
        fetch(configuration);
        mgr.enable(false);

        mgr.enable(true);
        json.getJSONObject("locations").put("chartboost", new JSONArray().put("levelEnd").put("mainMenu"));
        json.getJSONObject("chartboost").put("chartboostId", "");
        calls.clear();
        fetch(configuration);
        // Sorted because the two failures come in no fixed order; an empty chartboostId fails both
        // with the base error.
        assertEquals(List.of("configured", "failed levelEnd PSDK_CORE_BASE_ERROR", "failed mainMenu PSDK_CORE_BASE_ERROR"),
                calls.stream().sorted().toList());
        assertEquals(0, mgr.isLocationReady("levelEnd"));
    }

    @Test
    public void failedChartboostLoadIsRetriedAfterAMinute() throws Exception {
        Map<String, Object> configuration = new HashMap<String, Object>();
        LocationMgrImpl mgr = create(configuration);
        fetch(configuration);
        // Destroyed after loading, so levelEnd is no longer ready.
        mgr.onDestroy();
        assertEquals(0, mgr.isLocationReady("levelEnd"));

        calls.clear();
        fetch(configuration);
        String failed = "failed levelEnd PSDK_CORE_BASE_ERROR";
        // The fetch after destroy yields two immediate failures for levelEnd, and the cache
        // request is still logged.
        assertEquals(2, count(failed));
        assertTrue(chartboostLog().contains("cacheInterstitial levelEnd"));

        // After 59 seconds there is still no retry; at 60 seconds a third failure shows the retry
        // ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(2, count(failed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, count(failed));
    }

    @Test
    public void lifecycleReachesChartboostOnceStarted() throws Exception {
        Map<String, Object> configuration = new HashMap<String, Object>();
        LocationMgrImpl mgr = create(configuration);
        mgr.onStart();
        mgr.onPaused();
        mgr.onDestroy();
        // Lifecycle calls before any fetch reach nothing under the Chartboost tag.
        assertTrue(chartboostLog().isEmpty());
        fetch(configuration);

        // Shown, then the view is gone without a close: the resume fallback closes it.
        long id = mgr.show("levelEnd");
        assertTrue(calls.contains("shown levelEnd " + id));
        mgr.onDestroy();
        mgr.onResume(AppLifeCycleResumeState.ALCRS_RESUME);
        // The fallback close is asynchronous: it is not there right after onResume, so the loop
        // polls up to 40 times 50 ms.
        assertFalse(calls.contains("closed levelEnd " + id));
        for (int i = 0; i < 40 && !calls.contains("closed levelEnd " + id); i++) {
            Thread.sleep(50);
        }
        assertTrue(calls.contains("closed levelEnd " + id));
        assertFalse(mgr.isViewVisible());

        ShadowLog.clear();
        mgr.onStart();
        mgr.onPaused();
        mgr.onResume(AppLifeCycleResumeState.ALCRS_RESUME);
        assertTrue(chartboostLog().containsAll(List.of("onStart", "onPause")));
        // ALCRS_RESUME does not pass onResume on to Chartboost; ALCRS_NEW_SESSION does.
        assertFalse(chartboostLog().contains("onResume"));
        mgr.onResume(AppLifeCycleResumeState.ALCRS_NEW_SESSION);
        assertTrue(chartboostLog().contains("onResume"));
        mgr.onDestroy();
        assertTrue(chartboostLog().contains("onDestroy"));
        Thread.sleep(400);
        // After waiting, the fallback has still closed the view only once.
        assertEquals(1, count("closed levelEnd " + id));
    }

    @Test
    public void inAppPurchaseIsResolvedOnce() throws Exception {
        withAdMob(true);
        LocationMgrImpl mgr = started();
        // Reads the listener through three private fields, from the manager down to the AdMob
        // interstitial.
        InAppPurchaseListener listener = (InAppPurchaseListener) field(field(field(mgr, "mAdMob"), "mInterstitial"), "mInAppPurchaseListener");
        final List<Integer> recorded = new ArrayList<Integer>();
        InAppPurchase purchase = new InAppPurchase() {
            public String getProductId() { return "coins"; }
            public void recordResolution(int resolution) { recorded.add(resolution); }
        };

        listener.onInAppPurchaseRequested(purchase);
        // The request reaches the delegate as IN_APP_PURCHASE with the product data.
        assertTrue(calls.contains("required IN_APP_PURCHASE coins"));
        JSONObject answer = new JSONObject().put("productId", "coins").put("resolution", 0);
        mgr.completeRequiredAction(LocationMgrDelegate.Action.IN_APP_PURCHASE, answer);
        mgr.completeRequiredAction(LocationMgrDelegate.Action.IN_APP_PURCHASE, answer);
        // Two answers to one request record a single resolution, 0.
        assertEquals(List.of(0), recorded);

        listener.onInAppPurchaseRequested(purchase);
        mgr.completeRequiredAction(LocationMgrDelegate.Action.IN_APP_PURCHASE, answer.put("resolution", 4));
        // A resolution of 4, outside 0 to 3, records nothing for the new request.
        assertEquals(List.of(0), recorded);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared on the runtime class itself, not on its
        // superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void analyticsLogsImpressionsAndReports() throws Exception {
        final List<String> events = new ArrayList<String>();
        ServiceManager.instance().setAnalytics(new Analytics() {
            public void logEvent(int eventType, String eventName, JSONObject eventParameters, boolean timed) {
                events.add(eventName + " " + eventParameters);
            }
        });
        LocationMgrImpl mgr = started();

        mgr.show("levelEnd");
        mgr.reportLocation("shop");
        // The show logs a Chartboost impression, and reportLocation logs even shop, which this
        // configuration does not list.
        assertEquals(List.of("Chartboost Impression {\"location\":\"levelEnd\"}", "Location Reported {\"location\":\"shop\"}"), events);
    }
}
