package com.solnoza.pickformiapp;

import android.webkit.JavascriptInterface;

/**
 * Bridge object exposed to page JavaScript; clear() does nothing when no activity was given.
 */
public class AppCache {

	public AppCache(MainActivity activity) {
		mActivity = activity;
	}

	@JavascriptInterface
	public void clear() {
		/*
			method to be invoked externally to clear the whole cache
		 */

		if (mActivity == null) return;
		mActivity.clearAppCache();
	}

	private MainActivity mActivity;
}
