/*
 * Loads an interstitial for the menu ad unit and keeps it until showInterstitial is called; a load
 * has to finish before that call for anything to be displayed, otherwise the posted task finds no
 * ad and does nothing.
 */
package com.ixritec.imageartlab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * showInterstitial posts displayAd on the main looper after 1 ms, using a new Handler on each
 * call; displayAd shows the ad that loadrequestIntrestial loaded, if any.
 */
public class AdRequestHandler_Fb {
    private Handler mHandler;
    private Runnable displayAd;
    /**
     * Null until a load succeeds; a failed load leaves the previous value unchanged because only
     * onAdLoaded is overridden.
     */
    private InterstitialAd mInterstitialAd;
    Context ctx;
    final Activity activity;

    /**
     * displayAd is built once here and reused by every showInterstitial call; it shows on the
     * activity passed in, not on ctx.
     */
    public AdRequestHandler_Fb(Context ctx, Activity activity) {
        this.ctx = ctx;
        this.activity = activity;
        displayAd = new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(activity);
                }
            }
        };
    }

    public void showInterstitial() {
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(displayAd, 1);
    }

    /**
     * Delegates straight to loadrequestIntrestial with the same context.
     */
    public void requestIntrestial_handler(final Context ctx) {
        loadrequestIntrestial(ctx);
    }

    public void loadrequestIntrestial(final Context ctx) {
        InterstitialAd.load(ctx, ctx.getString(R.string.admob_interstitial_menu), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }
        });
    }
}
