/*
 * Follows one finger across touch events by its pointer id. update looks the finger up in the new
 * snapshot list and keeps the fresh snapshot unless its action is ACTION_UP. It removes the
 * matched snapshot so the caller can treat the leftovers as new fingers. A false result means the
 * finger is gone and its tracker is dropped.
 */
package com.gi.playinglibrary.core.multitouch;

import android.view.MotionEvent;

import java.util.List;

public class TrackedPointer
{
    /**
     * 0 when created, 2 after a successful update, 1 once the finger is lost or lifted.
     */
    private int pointerState;

    private PointerEvent point;

    public TrackedPointer(PointerEvent point)
    {
        super();

        this.pointerState = 0;
        this.point = point;
    }

    public boolean update(List<PointerEvent> points)
    {
        boolean stillActive = true;
        int index = points.indexOf(this.point);

        //Si específicamente viene una acción de soltar, los tomo por la suelta y punto.
        if (index != -1 && points.get(index) != null && points.get(index).getAction() != MotionEvent.ACTION_UP)
        {
            this.point = points.get(index);
            this.pointerState = 2;

            stillActive = true;
        }
        else
        {
            stillActive = false;
            this.pointerState = 1;
        }

        if (index != -1)
        {
            // Removed even on ACTION_UP, so a lifted finger is not picked up again as a new
            // tracker.
            points.remove(index);
        }

        return stillActive;
    }

    public PointerEvent getPoint()
    {
        return point;
    }

}
