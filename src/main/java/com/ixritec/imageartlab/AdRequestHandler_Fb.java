package com.ixritec.imageartlab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * showInterstitial posts displayAd on the main looper after 1 ms, using a new Handler on each
 * call.
 */
public class AdRequestHandler_Fb {
    private Handler mHandler;
    private Runnable displayAd;
    Context ctx;
    final Activity activity;

    public AdRequestHandler_Fb(Context ctx, Activity activity) {
        this.ctx = ctx;
        this.activity = activity;
    }

    public void showInterstitial() {
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(displayAd, 1);
    }

    public void requestIntrestial_handler(final Context ctx) {
        loadrequestIntrestial(ctx);
    }

    public void loadrequestIntrestial(final Context ctx) {
    }
}
