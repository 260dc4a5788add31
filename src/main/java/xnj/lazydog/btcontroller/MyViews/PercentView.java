/*
 * Draws a horizontal bar split into colored rounded segments whose widths follow the shares of a
 * data array. setData turns the values into fractions and requests a redraw. onDraw then moves the
 * displayed fractions prop_d a fifth of the way toward the targets prop each frame, lays out the
 * segments with updateRect, and keeps invalidating itself until the change is nearly done.
 * isDrawing links the two sides, so setData only posts a redraw when no animation is already
 * running.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentView extends View {
    private static final String TAG = "PercentView";
    float sum;
    float []prop,prop_d;
    float []values;
    float h,w;
    RectF[] rects;
    float delta;
    /**
     * Values with magnitude up to this count as zero in the float setData and in updateRect.
     */
    float MIN_FLOAT=(float)1e-7;
    public int[] colors;

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p = new Paint();
        p.setAntiAlias(true);
        // Segment i is drawn with colors[i], so there must be at least as many colors as data
        // entries; the default set has seven.
        colors = new int[]{0xFF231815,0xFF6666DD,0xFF33AADD,
                0xFF55AA66,0xFFEEAA66,0xFFFF5555,0xFF888888};
    }
    public void setData(int []data){
        prop =new float[data.length];
        values =new float[data.length];
        int nonZeroCount = 0;
        float total = 0;
        for(int i=0;i<data.length;i++){
            prop[i]=data[i];
            values[i]=data[i];
            total +=data[i];
            // Each non-zero entry needs one gap.
            if(data[i]==0) continue;
            nonZeroCount++;
        }
        // Each non-zero share gives up rect_edge_ratio of the bar to make room for gaps. Example:
        // data {3,1,0} gives total 4 and 2 non-zero entries, so shrink_ratio is 0.98 and prop
        // becomes {0.735, 0.245, 0}.
        shrink_ratio = 1.0f-(float)nonZeroCount*rect_edge_ratio;

        // An all-zero input would divide by zero, so every segment gets width zero instead.
        if(total ==0){
            for(int i=0;i<data.length;i++){
                prop[i]=0;
            }
        }else {
            for(int i = 0; i< data.length; i++){
                prop[i]= prop[i]*shrink_ratio/total;
            }
        }
        // prop_d is kept when the length is unchanged, so the bar animates from the old shares to
        // the new ones. A new length starts directly at the targets with no animation.
        if(prop_d==null||prop_d.length!= prop.length){
            prop_d = prop.clone();
        }
        dataChanged = true;
        if(!isDrawing) postInvalidate();
        isDrawing = true;
    }

    /**
     * Same as the int version, except that a value counts as non-zero only when its magnitude
     * exceeds MIN_FLOAT.
     */
    public void setData(float []data){
        prop =new float[data.length];
        values =new float[data.length];
        int nonZeroCount = 0;
        float total = 0;
        for(int i=0;i<data.length;i++){
            prop[i]=data[i];
            values[i]=data[i];
            total +=data[i];
            if(Math.abs(data[i])>MIN_FLOAT){
                nonZeroCount++;
            }
        }
        shrink_ratio = 1.0f-(float)nonZeroCount*rect_edge_ratio;

        if(total ==0){
            for(int i=0;i<data.length;i++){
                prop[i]=0;
            }
        }else {
            for(int i = 0; i< data.length; i++){
                prop[i]= prop[i]*shrink_ratio/total;
            }
        }
        if(prop_d==null||prop_d.length!= prop.length){
            prop_d = prop.clone();
        }
        dataChanged = true;
        if(!isDrawing) postInvalidate();
        isDrawing = true;
    }
    Paint p;
    boolean dataChanged = false;
    boolean isDrawing = true;
    float rect_edge_ratio = 0.01f;
    float rect_edge_px;
    float widthRatio = 0.92f;
    float heightWidthRatio = 0.06f;
    float shrink_ratio;
    /**
     * The bar spans widthRatio of the view, is centered both ways, and is
     * widthRatio*w*heightWidthRatio tall. With w=1000 this gives margin_x 40, width 920, y_shift
     * 27.6 (a 55.2 px bar), and a 10 px gap.
     */
    void updateRect(){
        float margin_x = (1-widthRatio)*w*0.5f;
        float y = h*0.5f;
        float y_shift = widthRatio*w*heightWidthRatio*0.5f;
        rect_edge_px = rect_edge_ratio*w;
        float width = widthRatio*w;
        //只考虑0-1的情况
        if(prop_d ==null) return;
        if(rects==null||rects.length!=prop_d.length)
            rects = new RectF[prop_d.length];
        float start = margin_x;
        for(int i=0;i<prop_d.length;i++){
            // Each segment starts where the previous non-zero one ended plus the gap. Zero-width
            // segments add no gap, so no empty space is left for them.
            rects[i] = new RectF(start,y-y_shift,start+prop_d[i]*width,y+y_shift);
            if(Math.abs(prop_d[i])>MIN_FLOAT)
                start = rects[i].right + rect_edge_px;
        }
    }
    public void setColors(int []colors){
        this.colors = colors;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        w = getWidth();
        h = getHeight();
        if(prop!=null){
            sum = 0;
            for (int i=0;i< prop.length;i++){
                // Closing 20% of the remaining distance per frame gives an exponential ease. Once
                // the summed distance is below 0.006, the values snap to their targets and the
                // redraw loop stops.
                delta = prop[i] - prop_d[i];
                sum +=  Math.abs(delta);
                prop_d[i] += delta*0.2f;
            }
            if(sum <0.006f) {
                isDrawing = false;
                for (int i = 0; i< prop.length; i++)
                    prop_d[i] = prop[i];
            }
        }
        updateRect();
        if(rects!=null){
            for(int i=0;i<rects.length;i++){
                p.setColor(colors[i]);
                // The corner radius equals the gap width.
                canvas.drawRoundRect(rects[i], rect_edge_px, rect_edge_px, p);
            }
        }
        // Calling invalidate inside onDraw schedules the next animation frame.
        if(isDrawing)
        invalidate();
    }
}
