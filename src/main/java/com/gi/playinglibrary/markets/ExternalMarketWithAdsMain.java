package com.gi.playinglibrary.markets;

import android.content.Context;
import android.os.Bundle;

import com.gi.playinglibrary.R;
import com.gi.playinglibrary.SplashBaseActivity;
import com.gi.playinglibrary.billing.PlayingRestoreTransactions;
import com.gi.pushlibrary.model.PushConfig;
import com.gi.pushlibrary.model.PushNotification;

/**
 * Splash of an app sold outside Google's store with ads shown: an alternate market, store variant
 * "others". The app supplies its own values through the abstract methods below.
 */
public abstract class ExternalMarketWithAdsMain extends SplashBaseActivity {

	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
	}

	protected abstract int getCoverDrawable();

	protected abstract String getPremiumProductId();

	protected abstract String getPremiumProductName();

	protected abstract String getPremiumPrice();

	protected abstract Integer getIntroSound();

	protected abstract Class<?> getPlayingClass();

	protected abstract Class<? extends PlayingRestoreTransactions> getRestoreTransactionsClass();

	protected abstract PushNotification getDefaultNotification();

	public abstract String getPushSenderId();

	public abstract String getPushAppKey();

	protected abstract String getApplicationCode();

	@Override
	protected boolean isAdsEnabled() {
		return true;
	}

	@Override
	public boolean isAlternateMarket() {
		return true;
	}

	@Override
	public int getStoreVariant() {
		return 2;
	}

	@Override
	protected boolean isFlurryEnabled() {
		return true;
	}

	@Override
	protected boolean isAppRaterEnabled() {
		return true;
	}

	@Override
	protected boolean isWakeLockEnabled() {
		return false;
	}

	@Override
	protected boolean isInAppEnabled() {
		return true;
	}

	@Override
	protected long getMinAutoRecordAmplitude() {
		return 2000;
	}

	@Override
	protected String getInAppId() {
		return getPremiumProductId();
	}

	@Override
	protected String getInAppName() {
		return getPremiumProductName();
	}

	@Override
	protected String getInAppMessage() {
		return getString(R.string.in_app_message);
	}

	@Override
	protected String getInAppPrice() {
		return getPremiumPrice();
	}

	@Override
	public boolean isMinigamesEnabled() {
		return false;
	}

	@Override
	protected String getFriendCollectionDataId() {
		return "apps";
	}

	@Override
	protected int getBackgroundResId() {
		return getCoverDrawable();
	}

	@Override
	protected Integer getIconResId() {
		return getIntroSound();
	}

	@Override
	protected Class<?> getMainActivityClass() {
		return getPlayingClass();
	}

	@Override
	protected Class<? extends PlayingRestoreTransactions> getBillingActivityClass() {
		return getRestoreTransactionsClass();
	}

	@Override
	protected boolean isMarketReferenceEnabled() {
		return true;
	}

	@Override
	protected boolean isPushEnabled() {
		return true;
	}

	@Override
	protected boolean isVersionCheckEnabled() {
		return true;
	}

	@Override
	protected boolean isFriendCollectionEnabled() {
		return true;
	}

	@Override
	protected boolean isTalkingToysTabShown() {
		return true;
	}

	@Override
	protected boolean isTapTapKidsTabShown() {
		return true;
	}

	@Override
	protected PushConfig getPushConfig() {
		return new PushConfig(getDefaultNotification());
	}

	@Override
	protected String getPushProjectId() {
		return getPushSenderId();
	}

	@Override
	public String getPushAppId() {
		return getApplicationCode();
	}

	@Override
	public String getPushAppSecret() {
		return getPushAppKey();
	}
}
