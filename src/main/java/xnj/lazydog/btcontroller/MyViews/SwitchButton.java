/*
 * Draws a two-state switch as a rounded grey track with a circular thumb, whose centre is a
 * fraction of the view width that eases toward 0.25 (off) or 0.75 (on). A touch-down calls
 * setChecked, which only moves the target position; onDraw then moves the thumb part of the way
 * each frame and always asks for another draw. Both setters notify the listener on every call,
 * even when the state does not change.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwitchButton extends View{
    int trackColor = 0xffB3B3B3;
    int trackEdgeColor = 0xffE3E3E3;
    int thumbColor = 0xff64C5FF;
    public int thumbOffColor = 0xffFFFFFF;
    int thumbEdgeColor = 0xffEEEEEE;
    float strokeWidthRatio = 0.1f;
    boolean isChecked = false;
    /**
     * check_x is the thumb centre as a fraction of width, and check_x_set is the target it eases
     * toward; starting at 0.5 with target 0.25 makes the thumb slide to the off position over the
     * first frames.
     */
    float check_x = 0.5f;
    float check_x_set = 0.25f;
    float w,h;
    float thumbRadiusRatio = 0.4f;
    float trackWidthRatio = 0.7f;
    float trackHeightRatio = 0.5f;
    RectF rectF = new RectF(0,0,0,0);
    float delta = 0;
    Paint p;
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        isChecked = false;
        p = new Paint();
        p.setAntiAlias(true);
    }

    OnCheckedChangedListener listener;
    public void setOnCheckedChangedListener(OnCheckedChangedListener l){
        listener = l;
    }
    public interface OnCheckedChangedListener{
        void onCheckedChanged(boolean isChecked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        w = getMeasuredWidth();
        h = getMeasuredHeight();
        // When the view is narrower than twice its height, track height and thumb radius scale
        // with the aspect ratio so the thumb still fits, e.g. w=80, h=50 gives trackHeightRatio
        // 0.4 and thumbRadiusRatio 0.32.
        if (w<2*h)
        {
            trackHeightRatio = w/h*0.25f;
            thumbRadiusRatio = w/h*0.2f;
        }
        // A gap over 0.01 closes by 20% per frame, e.g. 0.25 toward 0.75 first moves by 0.1 to
        // 0.35; once within 0.01 the whole gap is applied, so the thumb lands exactly on the
        // target.
        delta = check_x_set-check_x;
        if (Math.abs(delta)>0.01f){
            delta = delta*0.2f;
        }
        check_x += delta;
        rectF.left = (0.5f-trackWidthRatio*0.5f)*w;
        rectF.top = (0.5f-trackHeightRatio*0.5f)*h;
        rectF.right = (0.5f + trackWidthRatio*0.5f)*w;
        rectF.bottom = (0.5f + trackHeightRatio*0.5f)*h;
        p.setColor(trackColor);
        // A corner radius of half the track height gives the track fully rounded ends.
        canvas.drawRoundRect(rectF,h*trackHeightRatio*0.5f,h*trackHeightRatio*0.5f,p);
        if (isChecked)
        {
            p.setColor(thumbColor);
        }
        else
        {
            p.setColor(thumbOffColor);
        }
        canvas.drawCircle(w*check_x, h*0.5f, h*thumbRadiusRatio,p);

        // Invalidating on every draw keeps the view redrawing each frame, even when the thumb is
        // at rest.
        invalidate();
    }

    /**
     * Sets the position and the target together, so the thumb jumps with no animation.
     */
    public void setCheckImm(boolean isCh){
        isChecked = isCh;
        if (isChecked)
        {
            check_x_set = 0.75f;
            check_x = 0.75f;
        }
        else
        {
            check_x = 0.25f;
            check_x_set = 0.25f;
        }
        if (listener!=null)listener.onCheckedChanged(isChecked);
    }

    public void setChecked(boolean isCh){
        isChecked = isCh;
        if (isChecked)
        {
            check_x_set = 0.75f;
        }
        else
        {
            check_x_set = 0.25f;
        }
        if (listener!=null)listener.onCheckedChanged(isChecked);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles; returning true for every event keeps the rest of the gesture
        // coming to this view, where it is ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            setChecked(!isChecked);
        }

        return true;
    }
}
