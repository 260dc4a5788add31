/*
 * Base custom view that keeps the context's Resources and a bitmap-filtering, anti-aliased Paint.
 * Its getBitmapScaled method decodes a drawable resource and resizes it under one of four fit
 * modes.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LazyDogView extends View {
    Resources res;
    //图片模式, 严格(图片长宽按给出的尺寸显示), 只限定宽度或高度, 包含完整图片
    public static final int BMP_MODE_STRICT = 0,
            BMP_MODE_WIDTH_ONLY = 1,
            BMP_MODE_HEIGHT_ONLY = 2,
            BMP_MODE_WRAP = 3;

    float width, height;
    Paint p = new Paint();

    Bitmap getBitmapScaled(int resId, int w, int h, int mode){

        Bitmap b = BitmapFactory.decodeResource(res, resId);

        int bw = b.getWidth();
        int bh = b.getHeight();
        switch (mode){
            case BMP_MODE_STRICT:
                return Bitmap.createScaledBitmap(b, w, h, true);
            case BMP_MODE_WIDTH_ONLY:
                return Bitmap.createScaledBitmap(b, w, bh*w/bw, true);
            case BMP_MODE_HEIGHT_ONLY:
                return Bitmap.createScaledBitmap(b, bw*h/bh, h, true);
            case BMP_MODE_WRAP:
            default:
                // WRAP fits the whole image inside w by h while keeping its ratio, and comparing
                // w*bh with h*bw avoids any division. Example: a 200x100 image into 100x100 gives
                // 10000 < 20000, so width limits and the result is 100x50.
                if(w*bh < h*bw){
                    return Bitmap.createScaledBitmap(b, w, w*bh/bw, true);
                }else {
                    return Bitmap.createScaledBitmap(b, h*bw/bh, h, true);
                }
        }
    }

    public LazyDogView(Context context, AttributeSet attrs){
        super(context, attrs);
        p.setFlags(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        res = context.getResources();
    }
}
