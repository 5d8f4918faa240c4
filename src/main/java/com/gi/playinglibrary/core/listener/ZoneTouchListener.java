/*
 * Turns touches on an AnimationView into animations by hit-testing each tracked pointer against
 * rectangular zones. onTouch first runs the inherited tracker logic to get the list of fingers.
 * The zones are the current clip's list from zoneMap, looked up by clip name, followed by the
 * default zones from PlayingData. Zone centres are computed in pixels from the view size on a
 * touch where the size is still unknown, and then reused. A hit shows the zone's label, its angry
 * animation or its next sequence step, records it in lastSound and lastItem so moves do not
 * retrigger it, and stops any time-stretched sound that is playing.
 */
package com.gi.playinglibrary.core.listener;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.multitouch.PointerTouchListener;
import com.gi.playinglibrary.core.multitouch.PointerEvent;
import com.gi.playinglibrary.core.multitouch.TrackedPointer;
import com.gi.playinglibrary.core.model.AnimationClip;
import com.gi.playinglibrary.core.model.PatternSequencer;
import com.gi.playinglibrary.core.sound.TimeStretchPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZoneTouchListener extends PointerTouchListener
{
    /**
     * Keyed by AnimationClip name; a null map from the constructor is replaced with an empty one,
     * so the lookups below never run on null.
     */
    protected Map<String, List<PatternSequencer>> zoneMap;
    /**
     * Read once in the constructor; measureViews and onTouch use this same list later and write
     * pixel positions into its entries.
     */
    protected List<PatternSequencer> defaultZones;
    protected AnimationView view;
    /**
     * Starts empty rather than null so the equals calls in playItemWithOptions work before
     * anything has played.
     */
    protected String lastSound;
    protected PatternSequencer lastItem;

    protected float zoneWidthMargin;
    protected float zoneHeightMargin;

    protected float viewWidth;
    protected float viewHeight;

    /**
     * Size of the zone list built by the latest onTouch; it bounds the hit loop.
     */
    protected int listSize;

    public ZoneTouchListener(AnimationView view, Map<String, List<PatternSequencer>> zoneMap)
    {
        super();

        this.view = view;
        // -1 marks the size as unknown so the first touch calls measureViews.
        this.viewWidth = -1;
        this.viewHeight = -1;
        this.lastSound = "";
        this.listSize = 0;

        if (zoneMap != null)
        {
            this.zoneMap = zoneMap;
        }
        else
        {
            this.zoneMap = new HashMap<String, List<PatternSequencer>>();
        }

        this.defaultZones = PlayingData.getTouches();
    }

    /**
     * Turns each zone's position factors into pixel centers. Example: width 800 and xFactor 4 give
     * currentX 200. An xFactor of 0 gives an infinite center that no touch can hit.
     */
    protected void measureViews()
    {
        viewWidth = this.view.getWidth();
        viewHeight = this.view.getHeight();

        // The zone half-size unit is 10% of the view. Example: a height of 600 gives 60 px for
        // each unit of heightFactor.
        zoneHeightMargin = viewHeight * 0.1f;
        zoneWidthMargin = viewWidth * 0.1f;

        for (final String key : this.zoneMap.keySet())
        {
            final List<PatternSequencer> zones = this.zoneMap.get(key);
            for (final PatternSequencer entry : zones)
            {
                // Pixel centres are stored on the PatternSequencer objects themselves, not in this
                // listener.
                entry.currentX = viewWidth / entry.xFactor;
                entry.currentY = viewHeight / entry.yFactor;
            }
        }

        for (final PatternSequencer entry : this.defaultZones)
        {
            entry.currentX = viewWidth / entry.xFactor;
            entry.currentY = viewHeight / entry.yFactor;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        super.onTouch(view, event);

        // getWidth and getHeight return 0 before layout, which keeps this check true, so measuring
        // repeats on later touches until the view has a real size.
        if (this.viewHeight <= 0 || this.viewWidth <= 0)
        {
            this.measureViews();
        }

        final AnimationClip currentAnimation = PlayingData.getAnimation(this.view.getCurrentAnimation());
        List<PatternSequencer> finalZones = new ArrayList<PatternSequencer>();

        // When currentAnimation is null, or its name has no entry in zoneMap, this addAll throws
        // and the catch leaves the clip zones out, so only the default zones remain.
        try
        {
            finalZones.addAll(this.zoneMap.get(currentAnimation.getName()));
        }
        catch (final Exception exception)
        {
        }

        try
        {
            // Default zones are added after the clip's own zones, so where they overlap a clip
            // zone is tested first and wins.
            finalZones.addAll(this.defaultZones);
        }
        catch (final Exception exception)
        {
        }

        // An empty list still consumes the touch.
        if (finalZones.size() <= 0)
        {
            return true;
        }

        this.listSize = finalZones.size();

        // Holds one tracker per finger still down; a finger lifted in this event was already
        // dropped by super.onTouch.
        for (final TrackedPointer pointer : this.trackers)
        {
            final PointerEvent currentEvent = pointer.getPoint();

            final float pointerX = currentEvent.getX();
            final float pointerY = currentEvent.getY();
            final int pointerAction = currentEvent.getAction();

            if (this.view.isInteractive())
            {
                boolean eventCompleted = false;

                // Every pointer carries the whole event's getAction value, including the
                // pointer-index bits for extra fingers; isDownAction lists those encoded values.
                final boolean downAction = this.isDownAction(pointerAction);

                if (downAction || pointerAction == MotionEvent.ACTION_MOVE)
                {
                    // Stops at the first zone that actually plays; a hit that plays nothing lets
                    // later overlapping zones be tried.
                    for (int index = 0; index < this.listSize && !eventCompleted; index++)
                    {
                        final PatternSequencer zone = finalZones.get(index);
                        // Example: a zone height unit of 60 and heightFactor 2 give a box of ±120 px
                        // around currentY.
                        final float halfHeight = zone.heightFactor * this.zoneHeightMargin;
                        final float halfWidth = zone.widthFactor * this.zoneWidthMargin;

                        if (this.hitTest(pointerX, pointerY, zone, halfHeight, halfWidth))
                        {
                            final List<String> zoneMatchList = zone.getAnimationsCallback();
                            // Without a current clip the label is empty and the clip counts as not
                            // skipped, so the default zones still apply.
                            final String currentLabel = currentAnimation != null ? currentAnimation.getLabel() : "";

                            // A zone that accepts the label plays its sequence step. Otherwise a
                            // clip with a clickable callback lets only zones naming its label
                            // play, and any other clip lets only zones with an empty callback list
                            // play.
                            if (zone.isValid(currentLabel))
                            {
                                eventCompleted = this.playItemWithOptions(zone, downAction, true);
                            }
                            else
                            {
                                if (currentAnimation != null && currentAnimation.hasClickableCallback())
                                {
                                    if (zoneMatchList.size() > 0 && zoneMatchList.contains(currentLabel))
                                    {
                                        eventCompleted = this.playItem(zone, downAction);
                                    }
                                }
                                else
                                {
                                    if (zoneMatchList.size() == 0)
                                    {
                                        eventCompleted = this.playItem(zone, downAction);
                                    }
                                }
                            }

                            Log.d("Touch", "Encontrado: " + eventCompleted);
                            if (eventCompleted)
                            {
                                // Once a zone has fired, any time-stretched sound still playing is
                                // stopped.
                                final TimeStretchPlayer animationSound = this.view.getAudioPlayer().getTimeStretcher();
                                if (animationSound != null && animationSound.isPlaying())
                                {
                                    animationSound.stop();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every event is consumed, even when the view is not interactive or no zone was hit.
        return true;
    }

    /**
     * Inclusive box test around currentX and currentY. Example: centre (200, 300) with halfWidth
     * 80 and halfHeight 60 accepts x from 120 to 280 and y from 240 to 360.
     */
    protected boolean hitTest(final float eventX, final float eventY, final PatternSequencer item, final float halfHeight, final float halfWidth)
    {
        return (eventY >= item.currentY - halfHeight && eventY <= item.currentY + halfHeight && eventX >= item.currentX - halfWidth && eventX <= item.currentX + halfWidth);
    }

    /**
     * Plays outside walk mode; forcePattern is the down flag, so a new press can repeat the last
     * sound but a move across the same zone cannot.
     */
    protected boolean playItem(PatternSequencer item, boolean forcePattern)
    {
        return this.playItemWithOptions(item, forcePattern, false);
    }

    /**
     * Down actions pass force, so a move only retriggers when it reaches a different item or
     * sound. In the other mode, the label plays while currentIndex < maxTimes (0 means
     * unlimited). At equality the angry animation plays and the index resets. Example: maxTimes 3 plays
     * the label three times, then the angry animation.
     */
    protected boolean playItemWithOptions(PatternSequencer item, boolean force, boolean walkMode)
    {
        boolean success = false;

        if (walkMode)
        {
            if (this.lastItem == null || !this.lastItem.equals(item) || force)
            {
                this.playSound(item, false, true);

                success = true;
            }
        }
        else
        {
            if ((item.label != null && item.label.length() > 0) && (!this.lastSound.equals(item.label) || force) && (item.maxTimes == 0 || item.maxTimes > item.currentIndex))
            {
                this.advanceItem(item, false);

                success = true;
            }
            else if ((item.angryAnimation != null && item.angryAnimation.length() > 0) && (!this.lastSound.equals(item.angryAnimation) || force) && (item.maxTimes > 0 && item.maxTimes == item.currentIndex))
            {
                this.advanceItem(item, true);

                success = true;
            }
        }

        return success;
    }

    protected void advanceItem(PatternSequencer item, boolean reset)
    {
        this.playSound(item, reset, false);
    }

    protected void playSound(PatternSequencer item, boolean reset, boolean walkMode)
    {
        String newSound = null;
        if (walkMode)
        {
            // The sound at the current step is read before advance moves the index on.
            newSound = item.animationSequence.get(item.currentIndex);

            item.advance();
        }
        else
        {
            if (reset)
            {
                item.currentIndex = 0;

                newSound = item.angryAnimation;
            }
            else
            {
                // With maxTimes 0 the index never grows, so the angry branch is never reached.
                if (item.maxTimes > 0)
                {
                    item.currentIndex++;
                }

                newSound = item.label;
            }
        }

        // Only a non-empty sound is shown and recorded, so an empty step leaves the repeat guard
        // as it was.
        if (newSound != null && newSound.length() > 0)
        {
            this.view.showAnimation(newSound);

            this.lastSound = newSound;
            this.lastItem = item;
        }
    }

    /**
     * Matches the plain down and the encoded pointer-down values for second and third fingers; any
     * other encoded down, such as a fourth finger's, is not counted as a down here.
     */
    protected boolean isDownAction(final int pointerAction)
    {
        return (pointerAction == MotionEvent.ACTION_DOWN || pointerAction == MotionEvent.ACTION_POINTER_DOWN || pointerAction == MotionEvent.ACTION_POINTER_2_DOWN || pointerAction == MotionEvent.ACTION_POINTER_3_DOWN);
    }
}
