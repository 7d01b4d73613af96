// Stand-in for Google AdMob's AdListener (not served by any registry): the callbacks that the app
// implements. The stand-in never loads an ad, so none of them is called.
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
