/*
 * Draws a scan icon centred in the view and animates it every frame. While scanning, the icon
 * swings back and forth; after startScanning it also shrinks back from an enlarged size. onDraw
 * ends with invalidate(), so frames keep coming, and the start and stop methods only change the
 * state each frame eases toward.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import xnj.lazydog.btcontroller.R;

public class ScanView  extends LazyDogView{
    Bitmap scan_devices;
    float deg = 0;
    float scale = 1;
    float bmp_ratio=0.6f;
    float label_ratio=0.2f;
    String label="扫描";
    public boolean isGoing;
    float ph=0;
    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p.setTextAlign(Paint.Align.CENTER);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // While scanning, ph grows by 0.03 per frame and deg moves 15% of the way toward
        // sin(ph)*360, a swing between -360 and 360 degrees. When stopped, deg shrinks by 15% per
        // frame toward 0.
        if(isGoing){
            ph+=0.03f;
            deg+= (Math.sin(ph)*360.0-deg)*0.15f;
        }
        else
        deg*=0.85f;
        // Eases scale 10% toward 1 per frame, so 1.3 becomes 1.27, then 1.243, and it stops once
        // at or below 1.01.
        if(scale>1.01f)scale+=(1-scale)*0.1f;
        // The bitmap is built on the first draw at 60% of the view size, so later size changes do
        // not rescale it.
        if (scan_devices == null) {
            scan_devices = getBitmapScaled(R.drawable.scan_devices, (int)(width * bmp_ratio), (int)(height * bmp_ratio), BMP_MODE_WRAP);
        }
        if (scan_devices != null) {
            canvas.save();
            canvas.translate(width * 0.5f , (height) * 0.5f);
            canvas.rotate(deg);
            canvas.scale(scale, scale);
            canvas.drawBitmap(scan_devices, -0.5f * scan_devices.getWidth(),  - 0.5f * scan_devices.getHeight(), p);
            canvas.restore();
        }
        invalidate();
    }

    public void startScanning(){
        isGoing=true;
        scale=1.3f;
    }
    public void stopScanning(){
        isGoing=false;
        // Resetting ph makes the next scan start its swing from zero.
        ph=0;
    }
}
