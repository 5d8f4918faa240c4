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
		PushConfig pushConfig = PushManager.getInstance().getConfig(context.getApplicationContext());
		
		PushNotification notificationModel = pushConfig.getNotification();
		
		// Fills the notification model taken from the config in place; fields whose extras are
		// missing or empty keep the values the model already had.
		boolean hasExtrasForNotification = readExtras(context, intent, notificationModel);
		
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
					if(notificationModel.isCheckAlive())
						closeMatchingCheck(appContext, notificationModel, pushConfig);
					break;
				case Check:
					closeMatchingCheck(appContext, notificationModel, pushConfig);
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
	private boolean readExtras(Context context, Intent intent, PushNotification notificationModel) {
		boolean hasPayload = true;
		
		
		// The type is set before the payload test, so it comes from this message even when the
		// message is then dropped; it defaults to Notification when absent.
		String notificationType = intent.getStringExtra("type_notification");
		if (notificationType != null)
			notificationModel.setType(notificationType);
		else
			notificationModel.setType(PushNotification.Type.Notification);
		
		notificationModel.setCheckAlive(intent.getStringExtra("check_alive"));
		
		String checkId = intent.getStringExtra("check_id");
		if (checkId != null)
			notificationModel.setCheckId(checkId);
		
		
		//reading the payload
		String payload = intent.getStringExtra("payload");
		if (payload != null && !payload.equals("")) {
			notificationModel.setPayload(payload);


			//reading optional extras
			String title = intent.getStringExtra("title");
			if (title != null && !title.equals(""))
				notificationModel.setTitle(title);
			
			String iconName = intent.getStringExtra("name_icon");
			if (iconName != null && !iconName.equals(""))
				if (context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()) != 0)
					notificationModel.setIconName(iconName);
			
			//parameters for intent
			notificationModel.setIntentType(intent.getStringExtra("type_intent"));
			notificationModel.setDefaultNotification(intent.getStringExtra("default_notification"));
			
			String url = intent.getStringExtra("url");
			if (url != null && !url.equals(""))
				notificationModel.setUrl(url);
		}
		else
			hasPayload =  false;
		
		return hasPayload;
	}

	private void closeMatchingCheck(Context context, PushNotification notificationModel, PushConfig pushConfig) { //si nos responde el check y es correcto
		// The check is confirmed only when the message's check id matches the configured one,
		// ignoring case.
		if (notificationModel != null && pushConfig != null && notificationModel.getCheckId().equalsIgnoreCase(pushConfig.getCheckId())) {
			PushManager.getInstance().confirmCheck(context);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showNotification(Context context, PushNotification notificationModel) {
		String title = notificationModel.getTitle();
		String iconName = notificationModel.getIconName();
		String message = notificationModel.getPayload(); // el payload
		
		int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		if (iconId == 0)
			iconId = context.getApplicationInfo().icon;		

		//Appear in the status bar
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(iconId, message,
		        System.currentTimeMillis());

		try {
			
			Intent targetIntent = createTargetIntent(context, notificationModel);
			// Without a target intent the notification gets no content info or click action.
			if (targetIntent != null) {
				//el pending intent soy yo mismo si es class, el paquete de la misma app y si es link, pues ahi
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, targetIntent, 0);

				notification.setLatestEventInfo(context, title,
						message, resultPendingIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL; //que se pueda cerrar
		
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_ALL; //modo vibrador, led, etc
		
		// Unless default_notification is set, the custom layout replaces the standard content
		// view.
		if (!notificationModel.isDefaultNotification()) {
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.push_notification);
			contentView.setImageViewResource(R.id.notification_icon, iconId);
			contentView.setTextViewText(R.id.notification_title, title);
			contentView.setTextViewText(R.id.notification_text, message);
			notification.contentView = contentView;
		}

		// A random id in 0..2147483646 means a new notification almost never replaces an earlier
		// one.
		notificationManager.notify(new Random().nextInt(Integer.MAX_VALUE), notification);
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
		
		PushNotification.IntentType intentType = notificationModel.getIntentType();
		if (intentType != null)
			switch (intentType) {
			case Start_class:
				String className = notificationModel.getClassName();
				if (className != null)
					try {
						// Class.forName needs the fully qualified class name.
						Class<?> targetClass = Class.forName(className);
						if (targetClass != null)
							intent = new Intent(context, targetClass);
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
