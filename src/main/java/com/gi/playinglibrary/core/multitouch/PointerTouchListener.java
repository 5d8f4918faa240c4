package com.gi.playinglibrary.core.multitouch;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Observador de eventos sobre el touchpad. La diferencia con el @see
 * OnTouchListener convencional es que este detecta varios punteros individuales
 * simultáneamente, para permitir reconocer gestos de multi-toque.
 */
public class PointerTouchListener implements View.OnTouchListener
{
    /**
     * While false, events are ignored and the trackers keep their last state.
     */
    protected boolean enabled = true;

    protected List<TrackedPointer> trackers;

    public PointerTouchListener()
    {
        super();

        this.trackers = new ArrayList<TrackedPointer>();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (this.enabled)
        {
            final List<PointerEvent> points = PointerEvent.fromEvent(event);

            // Iterates backwards so remove(i) skips nothing. update() also removes its own point
            // from the list, so what remains afterwards are new pointers.
            for (int i = this.trackers.size() - 1; i >= 0; i--)
            {
                final boolean updated = this.trackers.get(i).update(points);
                if (!updated)
                {
                    this.trackers.remove(i);
                }
            }

            for (final PointerEvent point : points)
            {
                this.trackers.add(this.createTracker(point));
            }

            return false; //Si es true, evita el ontouchlistener convencional
        }
        else
        {
            return false;
        }
    }

    /**
     * Hook for subclasses to supply their own tracker type.
     */
    protected TrackedPointer createTracker(PointerEvent point)
    {
        return new TrackedPointer(point);
    }
}
