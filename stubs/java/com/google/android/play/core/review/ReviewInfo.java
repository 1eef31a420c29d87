// Stand-in for Play In-App Review (Play Core is not served from Maven Central): the review token.
// The stand-in store never hands one out.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
