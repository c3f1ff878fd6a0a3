package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.Analytics;

/**
 * Holds the services that the game hands to the SDK.
 */
public class ServiceManager {

    /**
     * Created eagerly, so instance() never returns null and needs no lock.
     */
    private static final ServiceManager sInstance = new ServiceManager();

    private Analytics mAnalytics;

    private ServiceManager() {
    }

    public static ServiceManager instance() {
        return sInstance;
    }

    /**
     * @return the analytics the game handed in, or null when it handed none.
     */
    public Analytics getAnalytics() {
        return mAnalytics;
    }

    /**
     * Null clears it. Callers check getAnalytics for null before logging.
     */
    public void setAnalytics(Analytics analytics) {
        mAnalytics = analytics;
    }
}
