package com.gi.playinglibrary.core.friendcollection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Special listener for the buttons in the Friend Collection, whose icon and
 * background are modified when it is clicked.
 * 
 */
public abstract class ImageToggleListener implements View.OnClickListener {

	/**
	 * FriendCollection instance that launches the requests for an action
	 * related to this button.
	 */
	private FriendCollectionDialog callback;

	/**
	 * Container in which the icon is placed.
	 */
	private ViewGroup container;

	/**
	 * Icon that will show when the button is clicked.
	 */
	private ImageView iconView;

	/**
	 * Creates a new Listener with the instance for launching the actions, the
	 * button container and the icon.
	 * 
	 * @param callback
	 *            FriendCollection that runs the requested actions.
	 * @param icon
	 *            Icon of the button when it has been clicked.
	 * @param container
	 *            View in which the icon is placed.
	 */
	public ImageToggleListener(FriendCollectionDialog callback, ViewGroup container, ImageView icon) {
		this.callback = callback;
		this.container = container;
		this.iconView = icon;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Without a container a click does nothing: there is no visual change and no callback.
		if (container != null) {
			// The icon and background change is posted to the container's queue, so it runs on the
			// UI thread after this handler returns. showFriends is called first, synchronously.
			// iconView is not checked, so it must be set whenever container is.
			container.post(new Runnable() {

				@Override
				public void run() {
					container.setBackgroundResource(getBackgroundResId());
					iconView.setImageResource(getIconResId());
				}
			});
			callback.showFriends(getActionName());
		}
	}

	/**
	 * Gets the icon that the button will show when it is clicked.
	 * 
	 * @return The resource id of the drawable to be set as an icon of the
	 *         button.
	 */
	protected abstract int getIconResId();

	/**
	 * Gets the background of the container when the button is clicked.
	 * 
	 * @return The resource id of the drawable to be set as background of the
	 *         button.
	 */
	protected abstract int getBackgroundResId();

	/**
	 * Gets the name of the action carried out from this button to be run by the
	 * callback {@link FriendCollectionDialog}.
	 * 
	 * @return The name of the action to be run by the callback.
	 */
	protected abstract String getActionName();
}
