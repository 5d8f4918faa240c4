/*
 * Click listener that shows a full-screen translucent dialog holding one drawable resource;
 * tapping the image or pressing back closes it. The dialog is built once in the constructor and
 * reused by every click, so the image stays fixed for the listener's lifetime.
 */
package com.gi.playinglibrary.core.listener;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.gi.playinglibrary.R;

public class PopupDialogLauncher implements View.OnClickListener
{
    private Dialog dialog;

    public PopupDialogLauncher(Context context, final Integer imageId)
    {
        super();

        this.dialog = new PopupDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, imageId);
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            // Any exception from show is swallowed, so a failed show leaves the click without
            // effect.
            this.dialog.show();
        }
        catch (Exception exception)
        {
        }
    }

    public class PopupDialog extends Dialog
    {
        public PopupDialog(Context context, int style, final Integer imageId)
        {
            super(context, style);

            this.setContentView(R.layout.dialog_image);
            this.setCancelable(true);

            final ImageView dialogImage = (ImageView) this.findViewById(R.id.dialog_image);
            // imageId is unboxed here, so a null Integer throws NullPointerException while the
            // listener is being constructed.
            dialogImage.setImageResource(imageId);
            dialogImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PopupDialog.this.dismiss();
                }
            });
        }
    }
}
