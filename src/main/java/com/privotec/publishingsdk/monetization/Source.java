package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Map;
import java.util.Set;

/**
 * Base of a fullscreen source. The location manager hands it its locations, its enable state and
 * the game's lifecycle, and asks it to show.
 */
public abstract class Source {

    /**
     * Starts disabled. The location manager sets the real state in its constructor.
     */
    protected boolean mEnabled = false;
    protected boolean mFirstConfigurationFetched = true;

    public Source(PublishingSDKAppInfo appInfo) {
    }

    /**
     * @param locations - Each network's locations, under the network's key.
     */
    public abstract void setLocations(Map<String, Set<String>> locations);

    public abstract void clearLocations();

    public abstract void onResume(AppLifeCycleResumeState state);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPaused();

    public abstract void onDestroy();

    public abstract boolean onBackPressed();

    /**
     * The location manager asks only about locations this source has reported loaded.
     */
    public abstract boolean isLocationReady(String location);

    /**
     * Returning false makes the location manager report onShowFailed.
     */
    public abstract boolean show(String location);

    public abstract void enable(boolean enable);

    public abstract boolean close();

    /**
     * The location manager reads this only when the last show came from this source.
     */
    public abstract boolean isClosedByBackButton();
}
