/*
 * Draws a small toolbar anchored at the view's top-right corner. The quit icon sits in the corner
 * cell, tool icons are stacked in the right column below it with a sliding circle marking the
 * selected toolMode, and button icons run leftward along the top row. Sizes are given in
 * millimetres and converted to pixels, so cells keep the same physical size on any screen.
 * configure, addTool and addButton must be called before the first draw, because init loads the
 * icons from the collected ids only then. A press enlarges the touched icon and onDraw eases every
 * scale back to 1, while a release without dragging reports quit, tool or button to the listener;
 * every event is also passed on to controlView.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.btcontroller.ControlViews.ControlView;

public class SideToolBar extends View{
    private static final String TAG = "SideToolBar";
    public ControlView controlView;
    /**
     * BUTTON_SIZE is the icon edge in millimetres, and BUTTON_SPACE, also in millimetres, is the
     * edge of one square cell, so each icon sits centered in its cell.
     */
    final float BUTTON_SIZE = 4.3f;//mm
    final float BUTTON_SPACE = 9;
    final float PRESSED_SCALE = 1.2f;
    final int BACK_COLOR = 0x88BBBBC3;
    final int CIRCLE_COLOR = 0x88000000;
    final float CIRCLE_RATIO = 0.8f;//圆和条带的比例
    float center_px=0,center_py=0;
    float bmp_size=0,bmp_space=0;
    public float w = 0,h = 0;
    int quit_id = 0;
    List<Integer> tools_id = new ArrayList<>();
    List<Integer> buttons_id = new ArrayList<>();
    Bitmap[] tools;
    float[] tools_scale;
    Bitmap[] buttons;
    float[] buttons_scale;
    Bitmap quit;
    float quit_scale;

    /**
     * Index of the selected tool. It is set on release over a tool and used by onDraw to place the
     * marker circle.
     */
    public int toolMode = 0;
    /**
     * tool_select_y is the drawn marker position, which eases toward tool_select_y_set.
     */
    float tool_select_y,tool_select_y_set;
    RectF rectF = new RectF();
    float rect_margin = 0.0666f;


    float sum;
    public float mm2pix_k;
    Paint p;

    public SideToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPIXMM();
        p = new Paint();
        p.setFlags(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
    }
    public interface SideToolBarListener{
        void onQuitEvent();
        void onToolEvent(int index);
        void onButtonEvent(int index);
    }
    SideToolBarListener listener;

    public void configure(int quit_id,SideToolBarListener listener){
        this.quit_id = quit_id;
        this.listener = listener;
    }
    public void addTool(int res_id){
        tools_id.add(res_id);
    }
    public void addButton(int res_id){
        buttons_id.add(res_id);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // center_px stays 0 until init runs, so sizes and bitmaps are set up lazily on the first
        // draw, once the view size is known.
        if(center_px ==0) init();
        // sum collects how far every animated value is from rest: scale minus 1 for each icon,
        // plus the marker's remaining distance.
        sum = 0;
        p.setColor(BACK_COLOR);

        sum += quit_scale -1;
        if(quit!=null) {
            canvas.drawCircle(center_px, center_py,bmp_space*0.4333f,p);
            p.setAlpha(255);
            draw(canvas, center_px, center_py, quit_scale, quit);
        }
        if(tools.length > 0) {
            // Tool i is centered at center_py + (i+1)*bmp_space, so the target for toolMode 0 is
            // the first cell under the quit icon.
            tool_select_y_set = center_py+bmp_space * (toolMode+1);
            tool_select_y += (tool_select_y_set - tool_select_y)*0.15f;
            sum += Math.abs(tool_select_y_set - tool_select_y);
            // The backing pill covers the tool cells from row 1 to row tools.length, inset by
            // rect_margin of a cell on each side. Its corner radius is half its width, which makes
            // the ends round.
            rectF.left = w - (1f-rect_margin)*bmp_space;
            rectF.right = w - rect_margin*bmp_space;
            rectF.top = (1f+rect_margin)*bmp_space;
            rectF.bottom = (tools.length + 1-rect_margin) * bmp_space;

            p.setColor(BACK_COLOR);
            canvas.drawRoundRect(rectF, (0.5f-rect_margin) * bmp_space, (0.5f-rect_margin) * bmp_space,p);
            p.setColor(CIRCLE_COLOR);
            canvas.drawCircle(center_px, tool_select_y,bmp_space*0.5f * CIRCLE_RATIO,p);

            p.setAlpha(255);
            for (int i = 0; i < tools_id.size(); i++) {
                if(tools[i]==null)continue;
                draw(canvas, center_px, center_py+(i+1) * bmp_space, tools_scale[i], tools[i]);
                sum += tools_scale[i] -1;
            }
        }
        if(buttons.length > 0) {

            for (int i = 0; i < buttons_id.size(); i++) {
                if(buttons[i]==null)continue;

                p.setColor(BACK_COLOR);
                // Button i is centered one cell further left per index, at
                // center_px-(i+1)*bmp_space.
                canvas.drawCircle(center_px - (i + 1) * bmp_space, center_py, bmp_space * (0.5f-rect_margin), p);
                p.setAlpha(255);

                draw(canvas, center_px - (i + 1) * bmp_space, center_py, buttons_scale[i], buttons[i]);
                sum += buttons_scale[i] -1;

            }
        }
        // While anything is still moving, each scale closes 10% of its distance to 1 per frame and
        // another frame is requested. Otherwise all scales snap to 1 and redraws stop.
        if(sum>0.005f) {
            quit_scale = quit_scale - (quit_scale - 1) * 0.1f;
            for (int i = 0; i < tools_scale.length; i++) {
                tools_scale[i] += (1 - tools_scale[i]) * 0.1f;
            }
            for (int i = 0; i < buttons_scale.length; i++) {
                buttons_scale[i] += (1 - buttons_scale[i]) * 0.1f;
            }
            invalidate();
        }
        else {
            quit_scale=1.0f;
            for (int i = 0; i < tools_scale.length; i++) {
                tools_scale[i] = 1;
            }
            for (int i = 0; i < buttons_scale.length; i++) {
                buttons_scale[i] = 1;
            }
        }
    }

    /**
     * Translating before scaling makes the bitmap grow about its own center at (x,y). save and
     * restore keep the transform from affecting later drawing.
     */
    void draw(Canvas canvas,float x,float y,float scale,Bitmap bitmap){
        canvas.save();
        canvas.translate(x,y);
        canvas.scale(scale,scale);
        bmp_w = bitmap.getWidth();
        bmp_h = bitmap.getHeight();
        canvas.drawBitmap(bitmap,-bmp_w*0.5f,-bmp_h*0.5f,p);
        canvas.restore();
    }
    float bmp_w,bmp_h;
    /**
     * Replaces the screen size set by initPIXMM with the view's own size. With 10 px per mm,
     * bmp_space is 90 and bmp_size 43, so the quit icon is centered at (w-45, 45).
     */
    void init(){
        this.w = getWidth();
        this.h = getHeight();
        bmp_size = mm2Pix(BUTTON_SIZE);
        bmp_space = mm2Pix(BUTTON_SPACE);
        center_px = w - 0.5f*bmp_space;
        center_py = 0.5f*bmp_space;
        tool_select_y = center_py + bmp_space;
        quit = IDBitmap.getBitmapScaled(getResources(),quit_id,bmp_size,bmp_size, IDBitmap.BMP_MODE_WRAP);
        quit_scale = 1.0f;
        tools = new Bitmap[tools_id.size()];
        tools_scale = new float[tools_id.size()];
        for(int i=0;i<tools.length;i++){
            tools[i] = IDBitmap.getBitmapScaled(getResources(),tools_id.get(i),bmp_size,bmp_size, IDBitmap.BMP_MODE_WRAP);
            tools_scale[i] = 1.0f;
        }
        buttons = new Bitmap[buttons_id.size()];
        buttons_scale = new float[buttons_id.size()];
        for(int i = 0; i< buttons.length; i++){
            buttons[i] = IDBitmap.getBitmapScaled(getResources(), buttons_id.get(i),bmp_size,bmp_size, IDBitmap.BMP_MODE_WRAP);
            buttons_scale[i] = 1.0f;
        }
    }

    void initPIXMM() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Converting 1 mm gives the pixels per millimetre used by mm2Pix; without a
            // WindowManager a fixed 16 is used instead.
            mm2pix_k = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, dm);
            w = dm.widthPixels;//屏幕宽度
            h = dm.heightPixels;//屏幕高度
        } else mm2pix_k = 16;
    }

    int mm2Pix(float mm) {
        // The cast truncates toward zero to whole pixels.
        return (int) (mm * mm2pix_k);
    }

    float pix2MM(float pix) {
        return pix / mm2pix_k;
    }

    float px,py;
    boolean hitDog = false;
    float fx,fy;
    int index;
    boolean isDragging = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        px = event.getX();
        py = event.getY();
        hitDog = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The corner cell holds the quit icon: x right of w-bmp_space and y above bmp_space.
            if (px > w-bmp_space && py < bmp_space) {
                quit_scale = PRESSED_SCALE;
                postInvalidate();
                hitDog = true;
            } else {
                if (px < w - bmp_space) {
                    if (py < bmp_space) {
                        // Cells are counted leftward from the right column. With w=1080,
                        // bmp_space=90 and px=950, (990-950)/90 truncates to 0, the first button.
                        index = (int) ((w - bmp_space - px) / bmp_space);
                        if (index >= 0 && index < buttons_id.size()) {
                            buttons_scale[index] = PRESSED_SCALE;
                            hitDog = true;
                            postInvalidate();

                        }
                    }
                } else {
                    if (py < bmp_space * (tools_id.size() + 1)) {
                        // Rows are counted downward from the second row, because the top cell of
                        // this column was already taken as quit. For example, py=200 gives
                        // (200-90)/90, which truncates to 1, the second tool.
                        index = (int) ((py - bmp_space) / bmp_space);
                        if (index >= 0 && index < tools_id.size()) {
                            tools_scale[index] = PRESSED_SCALE;
                            postInvalidate();
                            hitDog = true;
                        }
                    }
                }
            }
            // The press point is kept so later moves can be measured against it.
            fx = px;fy=py;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Comparing the squared distance avoids a square root. More than 600, about 24.5 px,
            // marks the gesture as a drag, which suppresses the release action.
            if((px-fx)*(px-fx)+(py-fy)*(py-fy)>600) isDragging = true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(!isDragging) {
                if (listener != null) {
                    // The hit tests are repeated on the release point, so the item under the
                    // finger at release is the one reported.
                    if (px > w-bmp_space && py < bmp_space) {
                        listener.onQuitEvent();
                        hitDog = true;
                    } else {
                        if (px < w - bmp_space) {
                            if (py < bmp_space) {
                                index = (int) ((w - bmp_space - px) / bmp_space);
                                if (index >= 0 && index < buttons_id.size()) {
                                    hitDog = true;
                                    listener.onButtonEvent(index);
                                }
                            }
                        } else {
                            if (py < bmp_space * (tools_id.size() + 1)) {
                                index = (int) ((py - bmp_space) / bmp_space);
                                if (index >= 0 && index < tools_id.size()) {
                                    listener.onToolEvent(index);
                                    toolMode = index;
                                    postInvalidate();
                                    hitDog = true;
                                }
                            }
                        }
                    }
                }
            }
            // Reset on every release so the next gesture starts as a tap.
            isDragging = false;
        }
        // hitDog tells controlView whether this event landed on a toolbar item; a move event
        // always passes false.
        if(controlView !=null)controlView.onTouched(event,hitDog);
        // Returning true keeps every event of the gesture coming to this view.
        return true;
    }
}
