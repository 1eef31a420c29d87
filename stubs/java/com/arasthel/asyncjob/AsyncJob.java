// Stand-in for com.arasthel:asyncjob-library (not served from Maven Central): only the members this
// app calls. Background jobs run on worker threads; main-thread jobs are posted to the main looper.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJob {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    public static void doInBackground(final OnBackgroundJob onBackgroundJob) {
        executor.execute(onBackgroundJob::doOnBackground);
    }

    public static void doOnMainThread(final OnMainThreadJob onMainThreadJob) {
        new Handler(Looper.getMainLooper()).post(onMainThreadJob::doInUIThread);
    }
}
