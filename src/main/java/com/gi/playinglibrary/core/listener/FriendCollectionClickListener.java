/*
 * Click listener that asks the shared FriendCollectionManager to show its content over the given
 * AnimationView, passing the two tab switches and a new Handler. The click is ignored unless the
 * manager reports that it is displayed and not loading, so taps made while a load runs have no
 * effect.
 */
package com.gi.playinglibrary.core.listener;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.friendcollection.FriendCollectionManager;

public class FriendCollectionClickListener implements View.OnClickListener
{
    private Context context;
    private AnimationView friendCollectionTarget;
    private boolean showAppTab;
    private boolean showKidsTab;

    public FriendCollectionClickListener(Context context, AnimationView target, boolean showAppTab, boolean showKidsTab)
    {
        super();

        this.context = context;
        this.friendCollectionTarget = target;
        this.showAppTab = showAppTab;
        this.showKidsTab = showKidsTab;
    }

    @Override
    public void onClick(View view)
    {
        if (FriendCollectionManager.getInstance().isDisplayed() && !FriendCollectionManager.getInstance().isLoading())
        {
            // new Handler() binds to the looper of the calling thread, which for a click callback
            // is the main thread.
            FriendCollectionManager.getInstance().showWithHandler(this.context, this.friendCollectionTarget, this.showAppTab, showKidsTab, new Handler());
        }
    }
}
