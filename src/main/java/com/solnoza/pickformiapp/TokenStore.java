package com.solnoza.pickformiapp;

import android.webkit.JavascriptInterface;

/**
 * Bridge for page JavaScript to store, read and clear the auth token.
 */
public class TokenStore {
    public TokenStore(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * The token is stored before the user id; both calls are skipped when no activity was given.
     */
    @JavascriptInterface
    public void set(String token, String userId) {
        /*
            store the token and user id via the activity
         */

        if (mActivity == null) return;
        mActivity.setAuthToken(token);
        mActivity.setUserId(userId);
    }

    @JavascriptInterface
    public String get() {
        // Without an activity this returns an empty string, not null.
        if (mActivity == null) return "";
        return mActivity.getAuthToken();
    }

    @JavascriptInterface
    public void clear() {
        /*
            clear the token and user id via the activity
         */

        if (mActivity == null) return;
        mActivity.clearAuthToken();
        mActivity.clearUserId();
    }

    private MainActivity mActivity;
}
