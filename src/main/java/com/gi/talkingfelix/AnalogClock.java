/*
 * Draws an analog clock from a face, three hand images and a centre pin, each stacked on the same
 * rectangle centred on Playing.clockX and Playing.clockY and rotated about that point. updateTime
 * reads the current time into the shared static Time and turns it into fractional second, minute
 * and hour values, which onDraw scales to degrees. The dirty flag, raised by updateTime and
 * onSizeChanged, tells onDraw to reset the drawable bounds once, and onDraw then clears it.
 * updateTime does not request a redraw itself, so new angles appear only on the next draw.
 */
package com.gi.talkingfelix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

public class AnalogClock extends View {
    /**
     * Stored in clock units, not degrees: seconds 0–59, minutes with a fraction, and hours 0–23
     * with a fraction; onDraw converts them.
     */
    private float secondAngle;
    private float minuteAngle;
    private float hourAngle;
    
    private Drawable face;
    private Drawable minuteHand;
    private Drawable hourHand;
    private Drawable secondHand;
    private Drawable pin;
    
    private boolean attached;               //if is attached the window
    private boolean dirty;                  //if the clock has changed in a way that requires a repaint
    /**
     * Intrinsic size of the face drawable, read once in the constructor; onMeasure scales from it.
     */
    private int faceWidth, faceHeight;
    
    public AnalogClock(Context context) {
        this(context, null);
    }
    
    public AnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        face            = context.getResources().getDrawable(R.drawable.clock_face);
        hourHand        = context.getResources().getDrawable(R.drawable.clock_hour_hand);
        minuteHand      = context.getResources().getDrawable(R.drawable.clock_minute_hand);
        secondHand      = context.getResources().getDrawable(R.drawable.clock_second_hand);
        pin             = context.getResources().getDrawable(R.drawable.clock_pin);
        
        time = new Time();
        
        faceWidth = face.getIntrinsicWidth();
        faceHeight = face.getIntrinsicHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            
        }
        // Replaces the static Time shared by every instance and refreshes the angles, so the first
        // draw after attaching shows the current time.
        time = new Time();
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            attached = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//so we don't force users to specify the absolute dimensions of our view, 
        //if the width or height are smaller than the drawable size, we re-scale our view to fit inside the bounds.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        float scaleX = 1f;
        float scaleY = 1f;
        
        // The scale only ever shrinks. A bound under the face size, such as a width of 100 against
        // a 200-pixel face, gives 0.5, while larger or UNSPECIFIED bounds keep 1.
        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < faceWidth)
            scaleX = (float) widthSize / (float) faceWidth;
        
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < faceHeight)
            scaleY = (float) heightSize / (float) faceHeight;
        
        // The smaller factor keeps the aspect ratio. In that example, with a roomy height, the
        // desired size is 100×100, which resolveSize then fits to each spec.
        float scale = Math.min(scaleX, scaleY);
        
        //resolveSize is a backward-compatible version of resolveSizeAndState() that lacks the state bit functionality.
        setMeasuredDimension(resolveSize((int) (faceWidth * scale), widthMeasureSpec),
                resolveSize((int) (faceHeight * scale), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        //flag indicating whether the bounds of the canvas have changed since the last call to onDraw
        boolean changed = dirty;
        if (changed) {
            dirty = false;
        }
        
        // Bounds come from the face's intrinsic size and the Playing coordinates, not from the
        // measured view size. Every drawable therefore has to share the face's dimensions, with
        // its pivot at the centre.
        int availableWidth = face.getIntrinsicWidth();
        int availableHeight = face.getIntrinsicHeight();

        int x = availableWidth / 2;
        int y = availableHeight / 2;

        
        // Draw the face        
        int left = Playing.clockX - x;
        int top = Playing.clockY - y;
        int right = Playing.clockX + x;
        int bottom = Playing.clockY + y;
        
        //Bounds are only set when they have changed
        if (changed)
            face.setBounds(left, top, right, bottom);
            
        face.draw(canvas);
        
        //Hour hand
        canvas.save();
        // Example: at 15:30:00 hourAngle is 15.5, giving 465°, which is the same position as 105°.
        canvas.rotate(hourAngle / 12.0f * 360.0f, Playing.clockX, Playing.clockY);
        Drawable hand = hourHand;
        
        if (changed)
            hand.setBounds(left, top, right, bottom);
            
        hand.draw(canvas);
        canvas.restore();

        
        // Minute hand
        canvas.save();
        // At 30 minutes 0 seconds this is 180°; the fraction taken from the seconds moves the hand
        // smoothly between marks.
        canvas.rotate(minuteAngle / 60.0f * 360.0f, Playing.clockX, Playing.clockY);
        
        hand = minuteHand;
        
        if (changed)
            hand.setBounds(left, top, right, bottom);
            
        hand.draw(canvas);
        canvas.restore();
        
        
        //Second Hand
        canvas.save();
        canvas.rotate(secondAngle / 60.0f * 360.0f, Playing.clockX, Playing.clockY);
        
        hand = secondHand;
        
        if (changed)
            hand.setBounds(left, top, right, bottom);
            
        hand.draw(canvas);
        canvas.restore();

        // Draw the pinion
        canvas.save();
        if (changed)
        	pin.setBounds(left, top, right, bottom);
        	
        pin.draw(canvas);
        canvas.restore();
    }
    
    /**
     * Static, so all clocks share one Time; both the constructor and onAttachedToWindow replace
     * it.
     */
    private static Time time;

    public void updateTime() {
        time.setToNow();

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;

        secondAngle = second;
        // Example: 10:20:30 gives a minuteAngle of 20.5 and an hourAngle of 10 + 20.5/60 ≈ 10.34.
        minuteAngle = minute + second / 60.0f;
        hourAngle = hour + minuteAngle / 60.0f;

        dirty = true;
    }
}
