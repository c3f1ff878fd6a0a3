/*
 * Wraps a Google Mobile Ads interstitial for one ad unit and reports its lifecycle to a
 * LocationInternalDelegate. The constructor posts creation of the InterstitialAd to the activity's
 * UI thread, so cacheAd returns false until that task has run. The listener sets mAdReady to true
 * on load and to false on failure or close, and cacheAd starts a new load only while it is false.
 * Purchase requests raised by the ad are kept by product id until updatePurchaseStatus records
 * their outcome.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.HashMap;
import java.util.Map;

public class AdMobInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders {

	private boolean mAdReady;
	private InterstitialAd mInterstitial;

	/**
	 * Pending purchase requests keyed by product id; a second request for the same id replaces the
	 * first, and entries leave only through updatePurchaseStatus.
	 */
	private Map<String, InAppPurchase> inAppPurchases = new HashMap<String, InAppPurchase>();

	/**
	 * Reset when the ad opens and set when it sends the user out of the app, so onAdClosed can
	 * tell whether this showing was clicked.
	 */
	private boolean mAdWasClicked;

	public AdMobInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity,
			ConfigurationFetcherHelper configurationFetcher, String adKey, String providerStr, LocationInternalDelegate delegate) {
		super(appInfo, connectivity, configurationFetcher, adKey, providerStr, delegate);
		Log.v(TAG, "interstitial create AdMobInterstitialsAdsService: " + adKey);
		mAdReady = false;
		initializeAd();
	}

	private AdRequest createAdRequest() {

		AdRequest.Builder adRequestBuilder  = new AdRequest.Builder();

		boolean adsForChildDirectedTreatment = mConfigurationFetcher.getBool("adsForChildDirectedTreatment", true);
		if (adsForChildDirectedTreatment) {
			Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - false");
			adRequestBuilder.tagForChildDirectedTreatment(false);
		} else {
			Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - true");
			adRequestBuilder.tagForChildDirectedTreatment(true);
		}

		return adRequestBuilder.build();
	}

	private void initializeAd() {
		// The ad object is built on the UI thread, so right after construction mInterstitial may
		// still be null.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				initializeAdOnUiThread();
			}
		});
	}

	private void initializeAdOnUiThread() {
		if (mInterstitial!=null) {
			// Detaching the old listener keeps callbacks from a replaced ad from reaching the
			// delegate.
			mInterstitial.setAdListener(null);
		}
		
		mInterstitial = new InterstitialAd(mAppInfo.getActivity());
		mInterstitial.setAdUnitId(mAdKey);
		mInterstitial.setInAppPurchaseListener(new InAppPurchaseListener() {
			
			@Override
			public void onInAppPurchaseRequested(InAppPurchase iap) {

				// Stored so that a later updatePurchaseStatus call with this product id can record
				// the result on the same InAppPurchase.
				inAppPurchases.put(iap.getProductId(), iap);

				mDelegate.onRequiredAction(LocationMgrDelegate.Action.IN_APP_PURCHASE, iap.getProductId());
			}
		});

		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {

				Log.v(TAG, "interstitial onAdClosed");
				mAdReady = false;
				Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
				// The service is passed as the second argument only if onAdLeftApplication fired
				// since the last open; otherwise null is passed.
				mDelegate.onClosed(null, mAdWasClicked ? AdMobInterstitialsAdsService.this : null);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.v(TAG, "interstitial onAdFailedToLoad" + " with error: " + errorCode);
				mAdReady = false;
				mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AdMobInterstitialsAdsService.this);
			        
			}
			
			@Override
			public void onAdLeftApplication() {
				Log.v(TAG, "interstitial onAdLeftApplication");
				mDelegate.onClicked(null, AdMobInterstitialsAdsService.this);
				mAdWasClicked = true;
			}
			
			@Override
			public void onAdLoaded() {
				Log.v(TAG, "interstitial onAdLoaded");
				mAdReady = true;
				mDelegate.onLocationLoaded(null, AdMobInterstitialsAdsService.this);
			}
			
			@Override
			public void onAdOpened() {
				Log.v(TAG, "interstitial onAdOpened");
				mDelegate.onShown(null, AdMobInterstitialsAdsService.this);
				mAdWasClicked = false;
			}
		});
	}

	@Override
	public boolean cacheAd() {

		Log.v(TAG, "interstitial cacheAd");
		if (mInterstitial == null) {
			return false;
		}
		
		// If an ad is already loaded, nothing is requested but true is still returned.
		if ( mAdReady == false ) {
			Log.v(TAG, "interstitial createAdRequest");
			AdRequest adRequest = createAdRequest();
			
			mInterstitial.loadAd(adRequest);
		}
		
		// False is returned only when no ad object exists, either before UI-thread setup has run
		// or after stopAds.
		return true;
	}

	@Override
	public void stopAds() {
		// Clearing also runs on the UI thread, so mInterstitial stays set until the posted task
		// runs.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mInterstitial!=null) {
					mInterstitial.setAdListener(null);
					mInterstitial = null;
				}
			}
		});
		
		
	}

	@Override
	public void show() {
		mInterstitial.show();
	}

	@Override
	public void updatePurchaseStatus(String productId, int purchaseResolution) {
		InAppPurchase iap = inAppPurchases.get(productId);
		
		// Only resolutions 0 through 3 are accepted. Each request is recorded once and then
		// removed, so repeating a call for the same id reaches the error branch.
		if(iap != null && purchaseResolution >=0 && purchaseResolution <= 3) {
			iap.recordResolution(purchaseResolution);
			inAppPurchases.remove(productId);
		} else {
			Log.e(TAG, "tried to update status of purchase - " + productId + " but api was not used correctly (status = " + purchaseResolution + "). will do nothing.");
		}
	}
}
