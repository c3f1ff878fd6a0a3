package com.privotec.publishingsdk.core;

/**
 * ALCRS_NEW_SESSION: the game's first resume after it started or came back from the background.
 * ALCRS_RESUME: any other resume.
 */
public enum AppLifeCycleResumeState {
    /**
     * The location manager passes both states unchanged to every source.
     */
    ALCRS_NEW_SESSION,
    ALCRS_RESUME
}
