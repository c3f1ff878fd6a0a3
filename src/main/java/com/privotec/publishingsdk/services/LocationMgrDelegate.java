/*
 * Callbacks that report configuration loading and, for each location, the outcomes of loading,
 * showing and closing, plus actions the host app must perform.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationMgrDelegate {
    void onConfigurationLoaded();

    void onLocationLoaded(String location, long id);

    void onLocationFailed(String location, PublishingSDKErrors error);

    void onShown(String location, long id);

    void onShowFailed(String location, long id);

    void onClosed(String location, long id);

    /**
     * Mirrors LocationMgr.completeRequiredAction, which takes the same Action and Object data.
     */
    void onRequiredAction(Action action, Object data);

    enum Action {
        IN_APP_PURCHASE
    }
}
