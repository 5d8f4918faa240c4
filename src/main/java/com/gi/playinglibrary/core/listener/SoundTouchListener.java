package com.gi.playinglibrary.core.listener;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.gi.playinglibrary.core.model.SoundBank;
import com.gi.playinglibrary.core.model.SoundEntry;
import com.gi.playinglibrary.core.sound.ImageHighlighter;
import com.gi.playinglibrary.core.sound.SoundManager;

import java.util.List;

/**
 * Escucha los gestos del usuario sobre alguna vista que contenga un elemento que
 * sea capaz de reproducir sonidos por medio de toques en puntos específicos. Cada
 * vez que el usuario hace un toque, se encarga de revisar si con alguno de los
 * puntos táctiles registrados coincide, y si es así hacer sonar su sonido
 * asociado.
 */
public class SoundTouchListener implements View.OnTouchListener
{
    /**
     * The key of the last entry played. -1 means none.
     */
    private int activeKey = -1;
    private boolean enabled = false;
    private SoundManager soundManager;
    private SoundBank soundBank;

    public SoundTouchListener(SoundManager soundManager)
    {
        super();

        this.soundManager = soundManager;
        if (this.soundManager != null)
        {
            final ImageHighlighter view = soundManager.getActiveView();

            if (view != null)
            {
                // The sounds are captured once. If there is no active view at construction, every
                // touch falls through to the log.
                this.soundBank = view.getSoundBank();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        final int action = event.getAction();

        // Positions are computed lazily until computePositions reports true. Until then, touches
        // play nothing.
        if (!this.enabled && this.soundManager != null)
        {
            final ImageHighlighter activeView = this.soundManager.getActiveView();
            if (activeView != null)
            {
                this.enabled = activeView.computePositions();
            }
        }

        // Uses only the first pointer's coordinates. The action is compared unmasked, so a second
        // finger's down is not matched.
        if (view.getVisibility() == View.VISIBLE && this.enabled && this.soundManager != null && this.soundBank != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE))
        {
            final float eventX = event.getX();
            final float eventY = event.getY();

            final List<SoundEntry> entries = this.soundBank.getEntries();
            for (final SoundEntry entry : entries)
            {
                final float x = entry.offsetX;
                final float y = entry.offsetY;
                final float w = entry.scaleX;
                final float h = entry.scaleY;

                // offset gives the rectangle's origin and scale its size. Edges are inclusive.
                if (x <= eventX && x + w >= eventX && y <= eventY && y + h >= eventY)
                {
                    try
                    {
                        final int key = entry.getKey();
                        // The same entry is not replayed while the finger stays on it. The loop
                        // stops at the first entry touched, so of overlapping entries only the
                        // one with the lowest key plays.
                        if (this.activeKey != key)
                        {
                            this.activeKey = key;

                            soundManager.playAnimationSound(key, 0L);
                        }
                        break;
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
           Log.d(this.getClass().getCanonicalName(), "SoundManager no válido.");
        }

        // The reset lets lifting and touching the same entry play it again. Other actions keep the
        // last key.
        if (action == MotionEvent.ACTION_UP)
        {
            this.activeKey = -1;
        }

        return true;
    }
}
