package com.gi.playinglibrary.core.notification;

import android.content.Context;

import com.gi.pushlibrary.model.PushNotification;

/**
 * Base for notifications that always have the Notification type and the Start_class action.
 * Subclasses supply the title, the text and the title resource.
 */
public abstract class NotificationFactory {

	/**
	 * Type applied to the notification that will be built.
	 */
	public static final PushNotification.Type notificationType = PushNotification.Type.Notification;

	/**
	 * Action applied to the notification that will be built.
	 */
	public static final PushNotification.IntentType startAction = PushNotification.IntentType.Start_class;

	/**
	 * Gets the title of the notification.
	 *
	 * @return The String that works as the title of the notification.
	 */
	protected abstract String getTitle();

	/**
	 * Gets the text of the notification.
	 *
	 * @return The String to work as the text of the notification.
	 */
	protected abstract String getText();

	/**
	 * Gets the resource id of the {@link String} used as the localized title of
	 * the notification.
	 *
	 * @return A {@link String} resource id to be the title of the notification.
	 */
	protected abstract int getTitleResId();

	/**
	 * Builds the notification with {@link Context} as a parameter.
	 *
	 * @param context
	 *            {@link Context} used to resolve the notification's strings.
	 * @return A {@link PushNotification} with the information that the
	 *         subclass supplies for the notification to be shown.
	 */
	public PushNotification buildNotification(Context context) {
		PushNotification result = new PushNotification(context);
		result.setType(notificationType);
		result.setAction(startAction);
		result.setIconName("app_icon");
		result.setTitle(getTitle());
		result.setText(getText());
		// Both a raw title and a localized title are set. getTitleResId must return an existing
		// string resource, or getString throws Resources.NotFoundException.
		result.setLocalizedTitle(context.getString(getTitleResId()));

		return result;
	}

}
