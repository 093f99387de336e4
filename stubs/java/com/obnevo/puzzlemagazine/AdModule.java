// Stand-in for the app's ad and offer-wall module (Game.ads and Game.tapjoy): no ad network is
// present, so no ad is ever available, every show call returns false, nothing pays a reward and
// no banner takes room (adHeight() is 0).
package com.obnevo.puzzlemagazine;

import android.app.Activity;

import com.obnevo.puzzlemagazine.model.MagazineInfo;

public class AdModule {
	public boolean ad_tapjoy_available = false;
	public boolean tapjoy_content_ready = false;
	public boolean tapjoy_video_content_ready = false;

	public AdModule(Activity activity) {
	}

	public static int adHeight() {
		return 0;
	}

	public boolean isRewardedVideoAvailable() {
		return false;
	}

	public boolean isRewardedInterstitialAvailable() {
		return false;
	}

	public boolean showRewardedVideo(RewardedVCallback callback) {
		return false;
	}

	public boolean showRewardedInterstitial(RewardedVCallback callback) {
		return false;
	}

	public void loadNextRewarded() {
	}

	public void adDelay(int delay) {
	}

	public void delayFullscreen() {
	}

	public void showAdSingleFull() {
	}

	public void setEnabled(boolean enabled) {
	}

	public void showAdCycle(int kind, MagazineInfo mi) {
	}

	public void checkTapJoyBalance() {
	}

	public void woobiGetPoints() {
	}

	public void tapjoyShowOffers() {
	}

	public void tapjoyVideoPlay(int kind, MagazineInfo mi) {
	}
}
