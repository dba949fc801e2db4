package com.google.android.play.core.review;

/**
 * Stand-in for Play In-App Review's ReviewInfo, the token a granted review request hands to
 * launchReviewFlow.
 */
public class ReviewInfo {
}
