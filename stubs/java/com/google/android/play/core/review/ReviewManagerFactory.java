// Stand-in for Play In-App Review: the Play Store is not there, so every review request completes
// unsuccessfully (its listeners run on the main looper, as the library's do).
package com.google.android.play.core.review;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return () -> new Task<ReviewInfo>() {
            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public ReviewInfo getResult() {
                throw new IllegalStateException("The Play Store is not available");
            }

            @Override
            public Task<ReviewInfo> addOnCompleteListener(OnCompleteListener<ReviewInfo> listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
                return this;
            }
        };
    }
}
