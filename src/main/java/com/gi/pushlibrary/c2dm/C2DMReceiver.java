package com.gi.pushlibrary.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.gi.androidutilities.utils.log.Logger;
import com.gi.core.network.exception.RequestException;
import com.gi.pushlibrary.PushManager;
import com.gi.pushlibrary.R;
import com.gi.pushlibrary.model.PushConfig;
import com.gi.pushlibrary.model.PushNotification;

import java.util.Random;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	public C2DMReceiver() {
		super("SenderMailThread"); //on instancie la classe mere
	}

	@Override
	public void onRegistered(Context context, String registrationId) { //on reçoit notre id unique
		Logger.debug("C2DMReceiver-onRegistered", registrationId);
		try {
			// A registration failure is only logged, so the device stays unregistered with the
			// push server until the next registration callback.
			PushManager.getInstance().registerDevice(context.getApplicationContext(), registrationId);
		} catch (RequestException e) {
			Logger.error(RequestException.class.getSimpleName(), e.getMessage());
		}
	}

	@Override
	public void onUnregistered(Context context) { //si on deconnecte notre id
		Logger.debug("C2DMReceiver-onUnregistered", "got here!");
		PushManager.getInstance().unregisterDevice(context.getApplicationContext());
	}

	@Override
	public void onError(Context context, String strError) { //si on recoit une erreur
		Logger.debug("C2DMReceiver-onError", strError);
	}

	@Override
	protected void onMessage(Context context, Intent intent) { //methode principal, la que doit on executor quand on s'envoi une notification
		PushConfig pIntent = PushManager.getInstance().getConfig(context.getApplicationContext());
		
		PushNotification notificationModel = pIntent.getNotification();
		
		// Fills the notification model taken from the config in place; fields whose extras are
		// missing or empty keep the values the model already had.
		Boolean hasExtrasForNotification = readExtras(context, intent, notificationModel);
		
		// A Check message needs no payload, so it goes on even when readExtras returns false; a
		// Notification without a payload is dropped.
		if (hasExtrasForNotification || notificationModel.getType() == PushNotification.Type.Check) {
			Context appContext = context.getApplicationContext();
			PushNotification.Type type = notificationModel.getType();
			// A null type runs neither branch.
			if (type != null)
				switch (type) {
				case Notification:
					showNotification(appContext, notificationModel);
					// A shown notification also closes the pending check, but only when the
					// message set check_alive.
					if(notificationModel.isCheckAlive() == true)
						closeMatchingCheck(appContext, notificationModel, pIntent);
					break;
				case Check:
					closeMatchingCheck(appContext, notificationModel, pIntent);
					break;
				}
		}
	}
	
	/**
	 * Attempt to readExtras extras parameters from the intent
	 * @param context the Android context
	 * @param intent the intent received
	 * @param notificationModel the notification model (will be modified)
	 * @return if the extras contains all the required parameters
	 */
	private Boolean readExtras(Context context, Intent intent, PushNotification notificationModel) {
		Boolean readedExtras = true;
		
		
		// The type is set before the payload test, so it comes from this message even when the
		// message is then dropped; it defaults to Notification when absent.
		String typeNotification = intent.getStringExtra("type_notification");
		if (typeNotification != null)
			notificationModel.setType(typeNotification);
		else
			notificationModel.setType(PushNotification.Type.Notification);
		
		notificationModel.setCheckAlive(intent.getStringExtra("check_alive"));
		
		String idCheck = intent.getStringExtra("check_id");
		if (idCheck != null)
			notificationModel.setCheckId(idCheck);
		
		
		//reading the payload
		String payload = intent.getStringExtra("payload");
		if (payload != null && !payload.equals("")) {
			notificationModel.setPayload(payload);


			//reading optional extras
			String title = intent.getStringExtra("title");
			if (title != null && !title.equals(""))
				notificationModel.setTitle(title);
			
			String nameIcon = intent.getStringExtra("name_icon");
			if (nameIcon != null && !nameIcon.equals(""))
				if (context.getResources().getIdentifier(nameIcon, "drawable", context.getPackageName()) != 0)
					notificationModel.setIconName(nameIcon);
			
			//parameters for intent
			notificationModel.setIntentType(intent.getStringExtra("type_intent"));
			notificationModel.setDefaultNotification(intent.getStringExtra("default_notification"));
			
			String url = intent.getStringExtra("url");
			if (url != null && !url.equals(""))
				notificationModel.setUrl(url);
		}
		else
			readedExtras =  false;
		
		return readedExtras;
	}

	private void closeMatchingCheck(Context context, PushNotification notificationModel, PushConfig pIntent) { //si nos responde el check y es correcto
		// The check is confirmed only when the message's check id matches the configured one,
		// ignoring case.
		if (notificationModel != null && pIntent != null && notificationModel.getCheckId().equalsIgnoreCase(pIntent.getCheckId())) {
			PushManager.getInstance().confirmCheck(context);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showNotification(Context pContext, PushNotification pNotification) {
		String title = pNotification.getTitle();
		String iconUrl = pNotification.getIconName();
		String message = pNotification.getPayload(); // el payload
		
		int iconId = pContext.getResources().getIdentifier(iconUrl, "drawable", pContext.getPackageName());
		if (iconId == 0)
			iconId = pContext.getApplicationInfo().icon;		

		//Appear in the status bar
		NotificationManager mNotificationManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification myNotification = new Notification(iconId, message,
		        System.currentTimeMillis());

		try {
			
			Intent notifIntent = createTargetIntent(pContext, pNotification);
			// Without a target intent the notification gets no content info or click action.
			if (notifIntent != null) {
				//el pending intent soy yo mismo si es class, el paquete de la misma app y si es link, pues ahi
				PendingIntent resultPendingIntent = PendingIntent.getActivity(pContext, 0, notifIntent, 0);

				myNotification.setLatestEventInfo(pContext, title,
						message, resultPendingIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL; //que se pueda cerrar
		
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		myNotification.defaults = Notification.DEFAULT_ALL; //modo vibrador, led, etc
		
		// Unless default_notification is set, the custom layout replaces the standard content
		// view.
		if (!pNotification.isDefaultNotification()) {
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.push_notification);
			contentView.setImageViewResource(R.id.notification_icon, iconId);
			contentView.setTextViewText(R.id.notification_title, title);
			contentView.setTextViewText(R.id.notification_text, message);
			myNotification.contentView = contentView;
		}

		// A random id in 0..2147483646 means a new notification almost never replaces an earlier
		// one.
		mNotificationManager.notify(new Random().nextInt(2147483647), myNotification);
	}

	/**
	 * Create the intent to launch after the user clics the notification
	 * @param context application context
	 * @param notificationModel the notification model
	 * @return an intent for the notification or null if there was an error
	 */
	private Intent createTargetIntent(Context context, PushNotification notificationModel) {
		// Returns null for a null intent type, a missing class name or url, or an unknown class.
		Intent intent = null;
		
		PushNotification.IntentType typeIntent = notificationModel.getIntentType();
		if (typeIntent != null)
			switch (typeIntent) {
			case Start_class:
				String className = notificationModel.getClassName();
				if (className != null)
					try {
						// Class.forName needs the fully qualified class name.
						Class<?> className1 = Class.forName(className);
						if (className1 != null)
							intent = new Intent(context, className1);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				break;
			case View_link:
				String url = notificationModel.getUrl();
				if (url != null)
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				break;
			}
		return intent;
	}
	
	
}
