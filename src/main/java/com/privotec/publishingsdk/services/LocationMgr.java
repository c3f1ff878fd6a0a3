package com.privotec.publishingsdk.services;

/**
 * The long values returned by show and isLocationReady are the ids the delegate receives in its
 * callbacks.
 */
public interface LocationMgr {
    void enable(boolean enabled);

    /**
     * @param location - The location for which to show fullscreen.
     * @return UID - A UID to identify this fullscreen in the delegate logs.
     */
    long show(String location);

    void reportLocation(String location);

    /**
     * @param location - The location for which to show fullscreen.
     * @return UID - A UID to identify this fullscreen in the delegate logs.
     */
    long isLocationReady(String location);

    boolean isLocationConfigured(String location);

    boolean isViewVisible();

    /**
     * Answers a request raised through LocationMgrDelegate.onRequiredAction; the action and its
     * data are passed back here.
     */
    void completeRequiredAction(LocationMgrDelegate.Action action, Object data);

    boolean isClosedByBackButton();
}
