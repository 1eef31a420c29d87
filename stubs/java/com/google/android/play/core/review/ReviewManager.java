// Stand-in for Play In-App Review: only the member this app calls.
package com.google.android.play.core.review;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();
}
