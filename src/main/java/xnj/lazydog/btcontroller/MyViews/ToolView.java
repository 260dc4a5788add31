/*
 * Draws two toggle buttons side by side, for hex mode and auto-send, each shown as a grey ring
 * with a blue inner circle and a text label. Each inner circle's radius grows toward its full size
 * or shrinks to zero by 15% of the remaining gap per frame. isHex and isAutoSend are static, so
 * every ToolView instance shares them. A touch-down in the left 35% of the width flips hex, and
 * one between 35% and 80% flips auto-send; both notify the listener. setHexMode and setAutoSend
 * change the state and redraw without notifying.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ToolView extends View {

    float w,h;
    final float buttonRadiusRatio = 0.25f;
    final float buttonInnerRatio = 0.7f;
    final float textSizeRatio = 0.5f;
    static boolean isHex = false;
    static boolean isAutoSend = false;
    /**
     * Current inner-circle radius in pixels for each button, animated in onDraw toward innerMax
     * when on or 0 when off.
     */
    float hexInnerPx = 0f;
    float autoInnerPx = 0f;
    float as_d,hex_d;
    float px,py;
    int loopMs = 1000;
    OnCheckedListener onCheckedListener;
    Paint p;
    public ToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p = new Paint();
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        // Before layout the measured size is normally still 0, so onDraw reads it again before
        // drawing.
        w = getMeasuredWidth();
        h = getMeasuredHeight();
        Log.w("Size","w,h:" + w + "," + h);
    }

    /**
     * Convert fractions of width or height to pixels; they depend on w and h as last set in
     * onDraw.
     */
    float x(float r){return r*w;}
    float y(float r){return r*h;}

    public interface OnCheckedListener{
        void onHexChecked(boolean isChecked);
        void onAutoChecked(boolean isChecked);
    }

    public void setAutoSend(boolean isA){
        isAutoSend = isA;
        postInvalidate();
    }

    public void setHexMode(boolean isH){
        isHex = isH;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        w = getMeasuredWidth();
        h = getMeasuredHeight();

        // Used as the ring radius, a quarter of the height; e.g. h=100 gives a radius of 25,
        // innerMax 17.5 and 25 px text.
        float diameter = y(buttonRadiusRatio);
        p.setTextSize(y(0.25f));
        float innerMax = buttonInnerRatio*diameter;
        if (isHex){
            hex_d = innerMax-hexInnerPx;
        }
        else {
            hex_d = -hexInnerPx;
        }
        // The snap test uses the gap measured before this step, so once it is under 0.5 px the
        // radius is set exactly to its end value.
        hexInnerPx += 0.15f*hex_d;
        if (Math.abs(hex_d)<0.5){hexInnerPx = isHex?innerMax:0;}

        if (isAutoSend){
            as_d = innerMax-autoInnerPx;
        }
        else{
            as_d = -autoInnerPx;
        }
        autoInnerPx += 0.15f*as_d;
        if (Math.abs(as_d)<0.5){autoInnerPx = isAutoSend?innerMax:0;}

        p.setARGB(255,155,155,155);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.15f*diameter);
        canvas.drawCircle(x(0.15f),y(0.5f),diameter,p);
        canvas.drawCircle(x(0.5f),y(0.5f),diameter,p);
        p.setColor(0xff64C5FF);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0.1f*diameter);
        // Inner circles of 5 px or less are skipped, so a nearly shrunk circle is not drawn as a
        // dot.
        if (hexInnerPx>5)
        canvas.drawCircle(x(0.15f),y(0.5f),hexInnerPx,p);
        if (autoInnerPx>5)
        canvas.drawCircle(x(0.5f),y(0.5f),autoInnerPx,p);

        p.setTextAlign(Paint.Align.LEFT);
        p.setARGB(255,75,75,75);
        canvas.drawText("HEX",x(0.18f)+diameter,y(0.5f)+y(0.25f)*0.4f,p);
        canvas.drawText("自动重发",x(0.53f)+diameter,y(0.5f)+y(0.25f)*0.4f,p);
        // The next frame is requested only while either gap is over 0.5 px, so the animation stops
        // once both circles settle.
        if (Math.abs(hex_d)>0.5||Math.abs(as_d)>0.5)
        invalidate();
    }

    public void setOnCheckedListener(OnCheckedListener l){
        onCheckedListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        px = event.getX();
        py = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Zones are chosen by x alone; a touch to the right of 80% of the width flips nothing
            // but still redraws.
            if (px<x(0.35f)){
                isHex = !isHex;
                if (onCheckedListener != null) {
                    onCheckedListener.onHexChecked(isHex);
                }
            }
            else if (px<x(0.80f)){
                isAutoSend = !isAutoSend;
                if (onCheckedListener != null) {
                    onCheckedListener.onAutoChecked(isAutoSend);
                }
            }
            postInvalidate();
        }
        return true;
    }
}
