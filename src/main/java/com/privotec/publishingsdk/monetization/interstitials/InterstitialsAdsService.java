/*
 * Shared state and contract for interstitial providers: subclasses receive the app info,
 * configuration, ad unit key and delegate through this constructor, then implement caching,
 * showing and stopping.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public abstract class InterstitialsAdsService {

	protected Boolean mCached;
	protected boolean[] mConnectivity;
	protected final PublishingSDKAppInfo mAppInfo;
	protected final String mAdKey;
	protected final LocationInternalDelegate mDelegate;
	protected final String TAG;
	protected final ConfigurationFetcherHelper mConfigurationFetcher;

	public InterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity,
			ConfigurationFetcherHelper configurationFetcher, String adKey, String providerStr, LocationInternalDelegate delegate) {
		// The provider string is used both as the log tag and as the value that getName returns.
		TAG = providerStr;
		mAdKey = adKey;
		mAppInfo = appInfo;
		mDelegate = delegate;
		mConnectivity = connectivity;
		mConfigurationFetcher = configurationFetcher;
		mCached = false;
	}

	public String getName() {
		return TAG;
	}

	public String getAdKey() {
		return mAdKey;
	}

	public abstract boolean cacheAd();
	public abstract void show();
	public abstract void stopAds();

	/**
	 * Providers that track purchases override this; here, status updates are ignored.
	 */
	public void updatePurchaseStatus(String productId, int purchaseResolution) {
		//default implementation - do nothing
	}
}
