package com.privotec.publishingsdk.core;

import android.app.Activity;

/**
 * What the SDK knows of the game: the Activity it runs in.
 */
public class PublishingSDKAppInfo {

    /**
     * Fixed at construction. The location manager reads it for the network check.
     */
    private final Activity mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
