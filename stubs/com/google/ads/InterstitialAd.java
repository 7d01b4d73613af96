// Stand-in for Google AdMob's InterstitialAd (not served by any registry): it never loads an ad,
// so its listener is never told of one and show() has nothing to show.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}
