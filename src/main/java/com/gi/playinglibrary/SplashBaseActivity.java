/*
 * Splash screen that loads shared app data off the UI thread, then either asks the user to update
 * or opens the next screen. onResume starts one SplashLoadTask. Its background step initializes
 * and loads PlayingData, fetches remote config when a config URL is set, sets the friend
 * collection catalog when that is enabled and the device is online, and registers push. Its UI
 * step compares the remote splash dialog version with the installed version, then shows a dialog
 * or starts the next activity. Subclasses supply every setting through abstract methods, and these
 * settings travel on as Intent extras to the main or billing activity.
 */
package com.gi.playinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.gi.androidutilities.utils.app.LanguageUtil;
import com.gi.androidutilities.utils.log.SimpleLog;
import com.gi.common.push.exception.PushRegistrationException;
import com.gi.playinglibrary.billing.PlayingRestoreTransactions;
import com.gi.playinglibrary.core.config2.RemoteConfig;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.friendcollection.FriendCollectionManager;
import com.gi.playinglibrary.core.friendcollection.FriendItem;
import com.gi.playinglibrary.core.model.ClipFlags;
import com.gi.playinglibrary.core.sound.FilesDownloader;
import com.gi.playinglibrary.res.Ids;
import com.gi.playinglibrary.res.Layouts;
import com.gi.pushlibrary.PushManager;
import com.gi.pushlibrary.model.PushConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SplashBaseActivity extends Activity {
	
	/**
	 * Set to this activity in onCreate. The load task and isBillingSyncSuccessful use it, so it is
	 * null until onCreate has run.
	 */
	protected Context appContext; 	
	/**
	 * Null until the first onResume. After that it keeps the started task, so later resumes see it
	 * and skip starting a new one.
	 */
	private SplashLoadTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SimpleLog.i("Splash", "Inicializando splash del talking");

		// Se establece el layout
		setContentView(Layouts.splash);
		// Must be assigned before onResume, because the load task reads it on its worker thread.
		appContext = this;
		
		// Se establece la imagen de fondo correspondiente
		View v = findViewById(Ids.splashBackground);
		// The layout must contain Ids.splashBackground, otherwise findViewById returns null and
		// this call fails.
		v.setBackgroundResource(getBackgroundResId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	    // Se inicializa el PlayingData y se lanza la actvity correspondiente
		// Only once: coming back to the splash while it loads starts no second load.
		if (loadTask == null) {
			loadTask = new SplashLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity, then System.exit(0) ends the whole process,
		// including a load task that is still running.
		System.exit(0);
	}

	/**
	 * Datos a configurar por la app:
	 */
	protected abstract boolean isAdsEnabled();

	protected abstract boolean isFlurryEnabled();
	
	protected abstract boolean isAppRaterEnabled();
	
	protected abstract boolean isWakeLockEnabled();
	
	protected abstract boolean isInAppEnabled();
	
	protected abstract String getMarketUrl();
	
	protected abstract long getMinAutoRecordAmplitude();
	
	protected abstract String getInAppId();
	
	protected abstract String getInAppName();
	
	protected abstract String getInAppMessage();
	
	protected abstract String getInAppPrice();
	
	public abstract boolean isAlternateMarket();

	public abstract boolean isMinigamesEnabled();
	
	public abstract int getStoreVariant();
	
	protected abstract String getFriendCollectionDataId();
	
	protected abstract int getBackgroundResId();
	
	protected abstract Integer getIconResId();
	
	protected abstract Class<?> getMainActivityClass();
	
	protected abstract Class<? extends PlayingRestoreTransactions> getBillingActivityClass();
	
	/**
	 * doInBackground runs on a worker thread and does the disk, network and push work.
	 * onPostExecute runs on the main thread and shows the dialog or starts the next activity.
	 */
	private class SplashLoadTask extends AsyncTask<Void, Void, Void> {
	    
		@Override
		protected Void doInBackground(Void... params) {
			// Inicializa y carga el PlayingData
			PlayingData.init(appContext, getIconResId());
			// load is called after init, which receives the context and icon it needs.
			PlayingData.load();	

			// A failure in the remote config load is only printed and loading goes on, so
			// RemoteConfig may later return no splash dialog and empty market or Tapjoy values.
			try {
				// Configuracion remota del JSon (Checkeo de version)
				if (getConfigUrl()!= null && !getConfigUrl().equalsIgnoreCase(""))
					RemoteConfig.getInstance().load(getConfigUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Obtengo el FriendCollection
			if (isFriendCollectionEnabled() && FilesDownloader.isNetworkAvailable(appContext)) {
				// Always passes true here, because this branch runs only when
				// isFriendCollectionEnabled() is true.
				FriendCollectionManager.getInstance().setDisplayed(isFriendCollectionEnabled());
				
				String friendCollectionUrl;
				// The store variant picks the catalog file. Variant 1 and variant 2 each get their
				// own file, while 0 and any unlisted value (for example 5) share the default file.
				switch (getStoreVariant()) {
				case 0:
					friendCollectionUrl = "http://files.example/Playing/FriendCollection/friend_collection_2.json";
					break;
					
				case 1:
					friendCollectionUrl = "http://files.example/Playing/FriendCollection/friend_collection_amazon.json";
					break;
					
				case 2:
					friendCollectionUrl = "http://files.example/Playing/FriendCollection/friend_collection_others.json";
					break;
					
				default:
					friendCollectionUrl = "http://files.example/Playing/FriendCollection/friend_collection_2.json";
					break;
				}
				
				FriendCollectionManager.getInstance().setCatalog(friendCollectionUrl, getFriendCollectionDataId());
				// Runs after setCatalog, so installed items are loaded once the catalog source is
				// known.
				FriendItem.loadInstalled(appContext);
			}
			
			if (isPushEnabled()) {
				SimpleLog.i("Splash", "Registrando el servicio de push en el splash");
				// Push registration runs here on the worker thread, before the splash decides
				// where to go.
				registerPush(getPushConfig(), getPushProjectId());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			super.onPostExecute(arg);
			
			// This is null when no splash dialog came from the remote config, and then the app
			// goes straight to the next activity.
			ClipFlags clipFlags = RemoteConfig.getInstance().getSplashDialog();
			if ((clipFlags!= null) && isUpdateRequired(clipFlags))
				showUpdateDialog();
			else
				startNextActivity();
		}
		
		private void startNextActivity() {	
			// Se dispara la activity correspondiente (Main o Billing)
			Class<?> nextActivityClass;
			// The billing screen is chosen only when in-app is enabled, a billing class exists,
			// the network is up, no restore has been recorded and the market is not the alternate
			// one. For example, online with the sync flag false on the main market leads to
			// billing, and the same case on the alternate market leads to main.
			if (isInAppEnabled() && (getBillingActivityClass() != null)) {
				nextActivityClass = FilesDownloader.isNetworkAvailable(appContext)
									&& !isBillingSyncSuccessful()
									&& !isAlternateMarket()
									? getBillingActivityClass()
						 			: getMainActivityClass();
			} else {
					nextActivityClass = getMainActivityClass();
			}
		    Intent intent = new Intent(appContext, nextActivityClass); 
		    // Each key must match the name that the receiving activity reads, spelling included,
		    // for example "Wale_Lock_Enabled".
		    intent.putExtra("Ads_enabled", isAdsEnabled());
		    intent.putExtra("Market_reference_enabled", isMarketReferenceEnabled());
		    intent.putExtra("Flurry_Enabled", isFlurryEnabled());
		    intent.putExtra("AppRater_Enabled", isAppRaterEnabled());
		    intent.putExtra("Market_Url", getMarketUrl());	
		    // The alternate market sends its own free and premium URLs under the same two keys.
		    if (!isAlternateMarket()) {
			    intent.putExtra("MarketUrlFree", getMarketUrlFree());
			    intent.putExtra("MarketUrlPremium", getMarketUrlPremium());
		    } else {
		    	intent.putExtra("MarketUrlFree", getAlternateMarketUrlFree());
			    intent.putExtra("MarketUrlPremium", getAlternateMarketUrlPremium());
		    }
		    intent.putExtra("Min_Auto_Record_Amplitude", getMinAutoRecordAmplitude());
		    intent.putExtra("In_App_Enabled", isInAppEnabled());
		    intent.putExtra("In_App_Id", getInAppId());
		    intent.putExtra("In_App_Name", getInAppName());
		    intent.putExtra("In_App_Message", getInAppMessage());
		    intent.putExtra("In_App_Price", getInAppPrice()); 
		    intent.putExtra("Wale_Lock_Enabled", isWakeLockEnabled());
		    intent.putExtra("Show_TalkingToys_Tab", isTalkingToysTabShown());
		    intent.putExtra("Show_TapTapKids_Tab", isTapTapKidsTabShown());
		    intent.putExtra("FriendCollection_Default_DataId", getFriendCollectionDataId());
		    intent.putExtra("Tapjoy_Enabled", isTapjoyEnabled());
			intent.putExtra("Tapjoy_Id", getTapjoyId());
			intent.putExtra("Tapjoy_Key", getTapjoyKey());
			intent.putExtra("Minigames_Enabled", isMinigamesEnabled());
			startActivity(intent);
			// finish removes the splash from the back stack, so Back in the next screen does not
			// return here.
			finish();
		}
		
		/**
		 * Returns true only when version checking is on, the flags are enabled, both versions are
		 * known, both split into at least 3 parts of equal count, and the first part that differs
		 * is lower on the client. Example: server 1.2.10 and client 1.2.9 compare as 9 < 10 at
		 * index 2, so the result is true. A non-numeric part throws NumberFormatException, which
		 * is caught, and the result is false.
		 */
		private boolean isUpdateRequired( ClipFlags clipFlags) {
			try {
				// Obtiene la version del juego requerida por el servidor y la actual
				if (isVersionCheckEnabled()) {
					String versionServer = null;
					String versionClient = null;
					
					// Obtiene la version requerida por el servidor
					if ((clipFlags != null) && clipFlags.isEnabled()) {
						versionServer = clipFlags.getVersionName();
					
						// Obtiene la version del cliente
						versionClient = LanguageUtil.getVersionName(SplashBaseActivity.this);
					}
	
					// Check de las versiones si las 2 estan setteadas
					if ((versionServer != null) && (versionClient != null)) {
						List<String> verListServer = splitVersion(versionServer);
						List<String> verListClient = splitVersion(versionClient);
						
						if ((verListClient.size() >= 3) && (verListServer.size() >= 3) && (verListServer.size() == verListClient.size())) {
		
							for (int i = 0; i < verListServer.size(); i++) {
								int vServer = Integer.parseInt(verListServer.get(i));
								int vClient = Integer.parseInt(verListClient.get(i));						
								
								if (vClient < vServer) {
									return true;
								}
								if (vClient > vServer) {
									return false;
								}
							}
							
							// Every part is equal, so the versions are the same and no update is
							// needed.
							return false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}

		/**
		 * Builds a dialog that cannot be cancelled, using the text, buttons and URL from the
		 * remote splash dialog.
		 */
		private void showUpdateDialog() {

			Activity activity = SplashBaseActivity.this;

			// Construye el dialogo de actualizacion del juego
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			ClipFlags clipFlags = RemoteConfig.getInstance().getSplashDialog();
			builder.setMessage(clipFlags.getMessage());
			builder.setCancelable(false);
			
			String ok = activity.getResources().getString(android.R.string.ok);
			// When the config gives no OK label, the system "OK" string is used.
			builder.setPositiveButton(clipFlags.getOkButton() != null ? clipFlags.getOkButton() : ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clipFlags.getUrl()));
						activity.startActivity(browserIntent);
						dialog.cancel();
						// After opening the update URL, the process is ended with System.exit(1),
						// so the app cannot go on without updating.
						System.exit(1);					}
			});
			
			// A blocking dialog gets no cancel button, and since the dialog is not cancelable, OK
			// is the only way out.
			if (!clipFlags.isBlocking()) {
			
				String cancel = activity.getResources().getString(android.R.string.cancel);			
				builder.setNegativeButton(clipFlags.getCancelButton() != null ? clipFlags.getCancelButton() : cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Cancel continues the normal flow, as if no update were required.
								startNextActivity();
							}
						});
			}

			AlertDialog alert = builder.create();
			alert.show();
		}
	
		/**
		 * Splits on literal dots and pads only one "0" when there are fewer than 3 parts. So "1.3"
		 * becomes [1,3,0], but "1" becomes [1,0], which still fails the size check in
		 * isUpdateRequired.
		 */
		private List<String> splitVersion(String version) {
			List<String> parts = new ArrayList<String>();
			
			String [] versionSplit = version.split("\\.");
		    if (versionSplit != null) {
		    	parts = new ArrayList<String>(Arrays.asList(versionSplit));
		    	if (parts.size() < 3) {
		    		parts.add("0");
		    	}
		    }

			return parts;
		}
	
		/**
		 * A failing init is only printed. The registration check and the register call below still
		 * run in that case.
		 */
		private void registerPush(PushConfig pushConfig, String projectId) {
			try {
				PushManager.getInstance().init(getApplicationContext(), pushConfig, getPushAppId(), getPushAppSecret(), projectId, true);
			} catch (PushRegistrationException e) {
				e.printStackTrace();
			}

			if (!PushManager.getInstance().isRegistered(getApplicationContext())) {
				PushManager.getInstance().register(getApplicationContext());
		    }
		}
	}
	
	protected abstract boolean isMarketReferenceEnabled();
	
	/**
	 * Reads the flag that PlayingRestoreTransactions.onRestoreSucceeded writes to the same
	 * preferences file. It returns false when the flag is missing or reading fails.
	 */
	public boolean isBillingSyncSuccessful() {
		boolean result = false;
		
		try {
			SharedPreferences prefs = appContext.getSharedPreferences("talking_preferences", Activity.MODE_PRIVATE);
			result = prefs.getBoolean("billing_sync_successful", false);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Passes on the remote config value, so it reflects whatever the load task fetched.
	 */
	public boolean isTapjoyEnabled() {
		return RemoteConfig.getInstance().isTapjoyEnabled();
	}
	
	public String getTapjoyId() {
		return RemoteConfig.getInstance().getTapjoyAppId();
	}
	
	public String getTapjoyKey() {
		return RemoteConfig.getInstance().getTapjoyAppKey();
	}
	
	/**
	 * Configuration Flags:
	 */
	protected abstract boolean isPushEnabled();
	
	protected abstract String getConfigUrl();
	
	protected abstract boolean isVersionCheckEnabled();
	
	protected abstract boolean isFriendCollectionEnabled();		
	
	protected abstract boolean isTalkingToysTabShown();

	protected abstract boolean isTapTapKidsTabShown();

	protected abstract PushConfig getPushConfig();

	protected abstract String getPushProjectId();

	public abstract String getPushAppId();

	public abstract String getPushAppSecret();
	
	/**
	 * These four getters return the remote config URLs. startNextActivity picks the normal or
	 * alternate pair.
	 */
	public String getMarketUrlFree() {
		return RemoteConfig.getInstance().getFreeUrl();
	}
	public String getMarketUrlPremium() {
		return RemoteConfig.getInstance().getPremiumUrl();
	}
	public String getAlternateMarketUrlFree() {
		return RemoteConfig.getInstance().getFreeAmazon();
	}
	public String getAlternateMarketUrlPremium() {
		return RemoteConfig.getInstance().getPremiumAmazon();
	}
}
