/*
 * Error codes the SDK passes to delegates when a location fails.
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
    PSDK_CORE_BASE_ERROR,
    PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR,
    PSDK_CHARTBOOST_SERVICE_USED_ERROR
}
