/*
 * Click listener that opens a fixed activity class from the given PlayingBaseActivity, attaching
 * the optional bundle under the playing_extras key. If either the activity or the class is null,
 * the click does nothing.
 */
package com.gi.playinglibrary.core.listener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gi.playinglibrary.PlayingBaseActivity;

public class ActivityLaunchListener implements View.OnClickListener
{
    private PlayingBaseActivity activity;
    private Class<? extends Activity> activityClass;
    private Bundle extras;

    public ActivityLaunchListener(PlayingBaseActivity activity, Class<? extends Activity> activityClass, Bundle extras)
    {
        super();

        this.activity = activity;
        this.activityClass = activityClass;
        this.extras = extras;
    }

    @Override
    public void onClick(View view)
    {
        if (this.activity != null && this.activityClass != null)
        {
            final Intent intent = new Intent(this.activity, this.activityClass);

            if (this.extras != null)
            {
                intent.putExtra("playing_extras", this.extras);
            }

            // The result comes back to this activity's onActivityResult under request code 1337,
            // which is how a handler there can tell it apart.
            this.activity.startActivityForResult(intent, 1337);
        }
    }
}
