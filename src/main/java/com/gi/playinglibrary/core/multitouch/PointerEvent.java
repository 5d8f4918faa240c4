/*
 * Snapshot of one finger taken from a MotionEvent: position, pointer id, action code and capture
 * time. fromEvent splits an event into one snapshot per pointer. TrackedPointer finds the same
 * finger in the next event through indexOf, which relies on equals comparing pointer ids only.
 * Position, action and time play no part in equality, so two snapshots of one finger at different
 * places are equal.
 */
package com.gi.playinglibrary.core.multitouch;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class PointerEvent
{
    private float x;
    private float y;
    private int pointerId;
    private int action;
    private long timeMillis;

    public PointerEvent(float x, float y, int pointerId, int action, long timeMillis)
    {
        super();
        
        this.x = x;
        this.y = y;
        this.pointerId = pointerId;
        this.action = action;
        this.timeMillis = timeMillis;
    }

    /**
     * Genera una lista con todos los eventos de punteros involucrados en un
     * evento de toque de alguna vista.
     */
    public static List<PointerEvent> fromEvent(MotionEvent event)
    {
        final List<PointerEvent> fingers = new ArrayList<PointerEvent>();

        // Coordinates are read by the pointer's position in the event, while the stored id is the
        // stable pointer id; the two differ after a lower-numbered finger lifts.
        for (int i = 0; i < event.getPointerCount(); i++)
        {
            final float eventX = event.getX(i);
            final float eventY = event.getY(i);
            final int pointerId = event.getPointerId(i);
            // getAction returns the whole event's action, including pointer-index bits, so every
            // snapshot in this list gets the same code.
            final int actionId = event.getAction();
            // The time comes from the system clock on each pass, not from the event, so it records
            // when this method ran.
            final long timeMillis = System.currentTimeMillis();

            fingers.add(new PointerEvent(eventX, eventY, pointerId, actionId, timeMillis));
        }

        return fingers;
    }

    @Override
    public String toString()
    {
        String message = "";

        message += ("Id: " + this.pointerId + "\n");
        message += ("X: " + this.x + "\n");
        message += ("Y: " + this.y + "\n");
        message += ("Action: " + this.action + "\n");

        final String padding = "*************************************************************";

        return padding + "\n" + message + padding + "\n";
    }

    @Override
    public boolean equals(Object item)
    {
        // Snapshots are equal when their pointer ids match, whatever their coordinates or actions.
        boolean result = false;

        if (item instanceof PointerEvent)
        {
            final PointerEvent incoming = (PointerEvent) item;

            if (incoming.getPointerId() == this.getPointerId())
            {
                result = true;
            }
        }

        return result;
    }

    public int getPointerId()
    {
        return pointerId;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public int getAction()
    {
        return action;
    }
}
