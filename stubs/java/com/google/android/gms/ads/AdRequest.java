// Stand-in for Google Mobile Ads (play-services-ads is not served from Maven Central): only the
// members this app calls. A request carries nothing; see InterstitialAd.load.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
