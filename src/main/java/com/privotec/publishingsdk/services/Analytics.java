package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/**
 * Implemented by the game and handed to ServiceManager.setAnalytics.
 */
public interface Analytics {
    /**
     * The location manager always passes timed as false.
     */
    void logEvent(int eventType, String eventName, JSONObject eventParameters, boolean timed);
}
