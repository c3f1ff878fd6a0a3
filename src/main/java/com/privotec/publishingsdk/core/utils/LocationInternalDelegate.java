package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

/**
 * How the fullscreen providers report to the location manager. The source is the reporting
 * provider, or null where a provider passes none.
 */
public interface LocationInternalDelegate {
    void onLocationLoaded(String location, Object source);

    void onLocationFailed(String location, PublishingSDKErrors error, Object source);

    /**
     * The location manager reports shown and closed under the location and id kept at show, not
     * under these arguments.
     */
    void onShown(String location, Object source);

    void onClicked(String location, Object source);

    void onClosed(String location, Object source);

    void onRequiredAction(LocationMgrDelegate.Action action, Object data);
}
