/*
 * Stand-in for the Google Mobile Ads SDK's ad request.
 */
package com.google.android.gms.ads;

import android.util.Log;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * The flag is only logged and not kept, unlike the real SDK, whose request carries it.
         */
        public Builder tagForChildDirectedTreatment(boolean tagForChildDirectedTreatment) {
            Log.v("AdMob", "tagForChildDirectedTreatment " + tagForChildDirectedTreatment);
            return this;
        }

        public AdRequest build() {
            Log.v("AdMob", "build");
            return new AdRequest();
        }
    }
}
