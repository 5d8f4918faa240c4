/*
 * Supplies the app-specific values that the ExternalMarketWithAdsMain base reads: cover art, intro
 * sound, premium product data, the remote config location, the class to open for play, push
 * settings, and market details.
 */
package com.gi.talkingfelix;

import com.gi.playinglibrary.billing.PlayingRestoreTransactions;
import com.gi.playinglibrary.markets.ExternalMarketWithAdsMain;
import com.gi.pushlibrary.model.PushNotification;
import com.gi.talkingfelix.push.PushConfiguration;

public class Main extends ExternalMarketWithAdsMain {
    @Override
    protected int getCoverDrawable(){
        return R.drawable.cover_felix;
    }

    @Override
    protected String getPremiumProductId() {
        return "felix_premium";
    }

    @Override
    protected String getPremiumProductName() {
        return "Felix Premium";
    }

    @Override
    protected Integer getIntroSound() {
        return R.raw.intro;
    }

    @Override
    protected String getConfigUrl() {
        return "http://config.example/Playing/Config/Felix/3.0/config_felix.json";
    }

    @Override
    protected Class<?> getPlayingClass() {
        return Playing.class;
    }

    @Override
    protected PushNotification getDefaultNotification() {
        // Each push getter builds a fresh PushConfiguration and delegates to it.
        return new PushConfiguration().createDefaultNotification(context);
    }

    @Override
    public String getPushSenderId() {
        return new PushConfiguration().getSenderId();
    }

    @Override
    public String getPushAppKey() {
        return new PushConfiguration().getAppKey();
    }

    @Override
    protected Class<? extends PlayingRestoreTransactions> getRestoreTransactionsClass() {
        return null;
    }

    @Override
    protected String getPremiumPrice() {
        // A display string with a comma as the decimal separator, not a number.
        return "0,79";
    }

    @Override
    protected String getMarketUrl() {
        return "https://play.google.com/store/apps/details?id=com.gi.talkingfelix";
    }

    @Override
    protected String getApplicationCode() {
        return "47";
    }
}
