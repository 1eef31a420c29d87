// Stand-in for Google Mobile Ads: no ad network here, so every load answers that there is no ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Fails synchronously, before load returns; the real SDK calls back later, asynchronously.
        callback.onAdFailedToLoad(new LoadAdError("No fill: ads are not available in this build"));
    }

    public abstract void show(Activity activity);
}
