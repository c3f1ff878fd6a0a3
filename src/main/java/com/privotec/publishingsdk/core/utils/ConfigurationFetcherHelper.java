package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads one section of the configuration map, which holds each top-level key's section as a
 * JSONObject. Whoever fills the map calls configurationFetched after each fetch; the delegates
 * of the helpers built on that same map object are told in the order the helpers were built.
 */
public class ConfigurationFetcherHelper {

    /**
     * Every helper built with a delegate stays here for the life of the process; none is ever
     * removed.
     */
    private static final List<ConfigurationFetcherHelper> sHelpers = new ArrayList<ConfigurationFetcherHelper>();

    private final Map<String, Object> mConfiguration;
    private final String mKey;
    private final ConfigurationFetcherDelegate mDelegate;

    public ConfigurationFetcherHelper(Map<String, Object> configuration, String key, ConfigurationFetcherDelegate delegate) {
        mConfiguration = configuration;
        mKey = key;
        mDelegate = delegate;

        // Helpers with no delegate only read, so they are not kept for the fetch notices.
        if (delegate != null) {
            synchronized (sHelpers) {
                sHelpers.add(this);
            }
        }
    }

    public static void configurationFetched(Map<String, Object> configuration, boolean ok) {
        List<ConfigurationFetcherHelper> helpers;
        synchronized (sHelpers) {
            // Copied under the lock so a delegate can build new helpers while notices go out.
            // Those helpers are first told on the next fetch.
            helpers = new ArrayList<ConfigurationFetcherHelper>(sHelpers);
        }

        for (ConfigurationFetcherHelper helper : helpers) {
            // Identity, not equals: a copy with the same entries notifies no one.
            if (helper.mConfiguration == configuration) {
                helper.mDelegate.onConfigurationFetched(ok);
            }
        }
    }

    /**
     * @return the section under this helper's key, or null when there is none.
     */
    public JSONObject getSection() {
        Object section = mConfiguration.get(mKey);
        // A missing key and a value that is not an object both read as no section.
        return section instanceof JSONObject ? (JSONObject) section : null;
    }

    public String getString(String name) {
        JSONObject section = getSection();
        // A missing name gives null, so callers must check before use.
        return section == null ? null : section.optString(name, null);
    }

    public boolean getBool(String name, boolean defaultValue) {
        JSONObject section = getSection();
        return section == null ? defaultValue : section.optBoolean(name, defaultValue);
    }
}
