/*
 * Gives on-screen control widgets their common base: a shared options record, up to six linked
 * values and animated pixel geometry. Setters write millimetre targets into options and raise
 * isNewLayoutValue. update() is then called repeatedly and eases x_pix, y_pix, w_pix, h_pix and
 * degree toward those targets, calling onSizeChanged() after each step so subclasses can resize
 * what they draw. isInArea() maps a touch into the element's rotated local frame for hit-testing.
 * newInstance() builds the concrete subclass from options.uiType. The initLimitedEdit helpers
 * clamp numeric text fields in the subclasses' settings dialogs.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import xnj.lazydog.btcontroller.ControlViews.ControlView;
import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;

public abstract class ControlElement {
    private static final String TAG = "ControlElement";

    /**
     * Slot i of linkedValues goes with valuesName[i] and data_dir_tx[i]; an empty slot is null.
     */
    public Value[] linkedValues = new Value[6];
    public String[] valuesName = new String[6];//控件上显示的值的名称
    public boolean[] data_dir_tx = new boolean[6];//默认都是rx
    public ViewOptions options;

    public boolean isPressed = false;
    public int zoomMode = 0;

    /*Num*/
    public String[] type_name = new String[]{"bool", "byte", "short", "int", "float"};
    /**
     * Indexed by data type in the same order as type_name (0 bool up to 4 float), so a type code
     * outside 0..4 throws when it is used as an index here.
     */
    float[] MAX_VALUES = {1, 127, 32767, 2147483647, Float.MAX_VALUE};
    float[] MIN_VALUES = {0, -128, -32768, -2147483647, -Float.MAX_VALUE};

    /*---动画---*/
    public final float anim_k = 0.2f;
    /**
     * Current animated pixel geometry; update() moves these toward the mm targets in options and
     * keeps them there.
     */
    public float x_pix, y_pix, w_pix, h_pix, degree;
    /**
     * Last point passed to isInArea.
     */
    float ax, ay;

    /*----布局----*/
    public float TEXT_SIZE_RATIO = 0.3f;
    public float MIN_TEXT_MM = 1.5f;
    public float MAX_TEXT_MM = 5.0f;
    public float EDGE_SIZE_RATIO = 0.1f;
    public float MAX_EDGE_MM = 1.0f;
    public float MIN_EDGE_MM = 0.3f;
    /**
     * Fraction of the remaining distance that update() covers per call.
     */
    float k = 0.2f;

    public int THEME_TEXT_DARK_COLOR = 0xff444444;
    public int THEME_WHITE = 0xffffffff;
    public int THEME_GRAY = 0xffaaaaaa;
    public int THEME_EDGE = 0xff4eb7f0;

    public float text_y_pix, text_height_pix, last_text_height_pix, rx, ry, edge_pix, max_edge_pix, min_edge_pix, max_text_pix, min_text_pix;
    /**
     * Remaining distance to the target, recomputed on each animation step.
     */
    float d_x, d_y, d_w, d_h, d_d;
    public final static float SELECT_RECT_PADDING_MM = 1.2f;
    float margin_pix, ddx, ddy, dx, dy;

    /**
     * Set by every layout setter and cleared by update() once the geometry has settled, so
     * update() does nothing between layout changes.
     */
    boolean isNewLayoutValue = true;
    RectF rectF = new RectF(), back_rect = new RectF();
    Paint p;

    public ControlView.ToyListener toyListener;

    public boolean settingsAfterLink = true;//链接后立刻调用settings

    public ControlElement(ViewOptions options) {
        this.options = options;
        p = new Paint();
        p.setFlags(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        p.setTextSize(40);
        p.setTextAlign(Paint.Align.CENTER);
        max_text_pix = ControlView.mm2Pix(MAX_TEXT_MM);
        min_text_pix = ControlView.mm2Pix(MIN_TEXT_MM);
        max_edge_pix = ControlView.mm2Pix(MAX_EDGE_MM);
        min_edge_pix = ControlView.mm2Pix(MIN_EDGE_MM);
    }

    //限制一个edittext里只能为整型，且不能大于最大数，不得小于最小数
    void initLimitedEdit(final EditText et, final int min, final int max) {
        // Clamps an integer field as the user types; writing the clamped text fires this listener
        // again, and that pass lets the in-range value through.
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone "-" is allowed through so the user can begin typing a negative number.
                if (s.toString().equals("") || s.toString().equals("-")) return;
                int intVal = 0;
                try {
                    intVal = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    // Clearing the field fires the listener again, and that nested pass returns at
                    // the empty-string check.
                    et.setText("");
                    et.setSelection(0);
                }
                if (intVal > max) {
                    String vM = max + "";
                    et.setText(vM);
                    // Puts the cursor after the replaced text so typing continues at the end.
                    et.setSelection(vM.length());
                }
                if (intVal < min) {
                    String vM = min + "";
                    et.setText(vM);
                    et.setSelection(vM.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //重载 增加bar大小状态显示  根据类型限制数据
    void initLimitedEdit(final EditText et, final TextView bar, final int data_type) {
        // Limits come from the data type, e.g. type 1 gives -128..127.
        final float max = MAX_VALUES[data_type];
        final float min = MIN_VALUES[data_type];

        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals("") || s.toString().equals("-")) return;
                float floatVal = 0;
                try {
                    floatVal = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                    et.setText("");
                    et.setSelection(0);
                }

                if (floatVal > max) {
                    // Integer types show the limit without a fraction, e.g. "127" instead of
                    // "127.0".
                    String vM = data_type == ViewOptions.DATA_FLOAT ? (max + "") : ((int) max + "");
                    et.setText(vM);
                    et.setSelection(vM.length());

                    if (bar != null) {//检测bar不为null
                        // The optional bar is passed to ControlView.bigSmall whenever a typed
                        // value is clamped.
                        ControlView.bigSmall(bar);
                    }
                }

                if (floatVal < min) {
                    String vM = data_type == ViewOptions.DATA_FLOAT ? (min + "") : ((int) min + "");
                    et.setText(vM);
                    et.setSelection(vM.length());
                    if (bar != null) {//检测bar不为null
                        ControlView.bigSmall(bar);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //无变形提示
    void initLimitedEdit(final EditText et, final float min, final float max, final int data_type) {

        // Same clamping as the type-based overload but with caller-supplied limits and no bar.
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals("") || s.toString().equals("-")) return;
                float floatVal = 0;
                try {
                    floatVal = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                    et.setText("");
                    et.setSelection(0);
                }

                if (floatVal > max) {
                    String vM = data_type == ViewOptions.DATA_FLOAT ? (max + "") : ((int) max + "");
                    et.setText(vM);
                    et.setSelection(vM.length());
                }

                if (floatVal < min) {
                    String vM = data_type == ViewOptions.DATA_FLOAT ? (min + "") : ((int) min + "");
                    et.setText(vM);
                    et.setSelection(vM.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns DATA_INT for integers, DATA_FLOAT when the string contains a dot, and type 0 for
     * null, empty, "-" or unparseable text, so callers can test type == 0 for "no number".
     */
    public Value getNumber(String str) {
        Value v;
        try {
            // Type 0 marks "no number", and callers test n.type == 0 to detect it.
            if (str == null || str.equals("") || str.equals("-")) return new Value(0);
            // A dot selects float parsing, so "3." and "3.0" become floats but "3" becomes an int.
            if (str.contains(".")) {
                v = new Value(ViewOptions.DATA_FLOAT);
                v.set(Float.parseFloat(str));
            } else {
                v = new Value(ViewOptions.DATA_INT);
                v.set(Integer.parseInt(str));
            }
        } catch (NumberFormatException e) {
            v = new Value(0);
        }
        return v;
    }

    /**
     * Returns defaultV for null or unparseable text, e.g. ("12", 5) gives 12 and ("1.5", 5) gives
     * 5.
     */
    public int getNumber(String str, int defaultV) {
        int v = defaultV;
        try {
            if (str != null) {
                v = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return v;
    }

    /**
     * Fallback dialog with only a dismiss button, used by subclasses that don't override it.
     */
    public void showSettingsDialog(Context con) {
        new AlertDialog.Builder(con)
                .setTitle("Element")
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Lets a subclass push its changed value out through the listener; it does nothing while no
     * listener is attached.
     */
    void triggerDataEvent() {
        /*当需要主动触发数据发送时,调用此方法*/
        if (toyListener != null) {
            toyListener.onToyValueChanged();
        }
    }

    public abstract void pressed();

    public abstract void clicked(Context c);

    public abstract void zoomed(float scale, float last_scale);

    public abstract void dragged();

    public abstract void released();

    /*=============== view =================*/
    public void zoom_started() {

    }

    public void onRxData() {

    }

    /**
     * Any unrecognised uiType falls back to a text element, so the result is never null.
     */
    public static ControlElement newInstance(ViewOptions options) {
        ControlElement e;
        switch (options.uiType) {
            case ViewOptions.UI_TYPE_BUTTON:
                e = new ControlButton(options);
                break;
            case ViewOptions.UI_TYPE_SWITCH:
                e = new ControlSwitch(options);
                break;
            case ViewOptions.UI_TYPE_TEXT:
                e = new ControlText(options);
                break;
            case ViewOptions.UI_TYPE_EDIT_TEXT:
                e = new ControlEditText(options);
                break;
            case ViewOptions.UI_TYPE_VALUE_BAR:
                e = new ControlValueBar(options);
                break;
            case ViewOptions.UI_TYPE_VALUE_DRAG_BAR:
                e = new ControlValueDragBar(options);
                break;
            case ViewOptions.UI_TYPE_2AXIS_STICK:
                e = new Control2AxisStick(options);
                break;
            case ViewOptions.UI_TYPE_2AXIS_PLOT:
                e = new Control2AxisPlot(options);
                break;
            case ViewOptions.UI_TYPE_PLOT:
                e = new ControlPlot(options);
                break;
            case ViewOptions.UI_TYPE_VALUE_BUTTON:
                e = new ControlValueButton(options);
                break;
            default:
                e = new ControlText(options);
        }
        e.options = options;
        return e;
    }

    /**
     * w and h are stored in millimetres; update() converts them to pixels and animates the change.
     */
    public void setScale(int w, int h) {
        isNewLayoutValue = true;
        options.w = w;
        options.h = h;
    }

    /**
     * Sets the pixel position directly, leaving the stored x/y alone, so update() eases the
     * element from here to its stored position.
     */
    public void setPositionImm(int x, int y) {
        isNewLayoutValue = true;
        x_pix = ControlView.mm2Pix(x);
        y_pix = ControlView.mm2Pix(y);
    }

    /**
     * Only the target moves; the element slides there over later update() calls.
     */
    public void setPosition(int x, int y) {
        isNewLayoutValue = true;
        options.x = x;
        options.y = y;
    }

    public void setRotation(int deg) {
        isNewLayoutValue = true;
        options.deg = deg;
    }

    /**
     * Each call moves 20% of the remaining gap, e.g. x target 100 px from 0 gives 20, then 36,
     * then 48.8. Rotation error is weighted by 10 in the stop test because one degree is visually
     * larger than one pixel.
     */
    public void update() {
        if (isNewLayoutValue) {
            d_x = ControlView.mm2Pix((options.x)) - x_pix;
            d_y = ControlView.mm2Pix((options.y)) - y_pix;
            d_w = ControlView.mm2Pix(options.w) - w_pix;
            d_h = ControlView.mm2Pix(options.h) - h_pix;
            // Rotation takes the shorter way round, e.g. from 10° to 350° the delta is -20 rather
            // than 340.
            d_d = getRoundDelta(options.deg - degree);

            x_pix += d_x * k;
            y_pix += d_y * k;
            w_pix += d_w * k;
            h_pix += d_h * k;
            degree += d_d * k;

            // Stops once the summed error is below 0.1, and onSizeChanged below still runs on this
            // final step.
            if (Math.abs(d_x) + Math.abs(d_y) + Math.abs(d_w) + Math.abs(d_h) + Math.abs(d_d) * 10 < 0.1f)
                isNewLayoutValue = false;

            onSizeChanged();
        }
    }

    /**
     * Jumps straight to the targets without easing, but leaves the flag set so the next update()
     * runs once with zero deltas, clears it and calls onSizeChanged again.
     */
    public void updatePix() {
        isNewLayoutValue = true;
        d_x = ControlView.mm2Pix((options.x)) - x_pix;
        d_y = ControlView.mm2Pix((options.y)) - y_pix;
        d_w = ControlView.mm2Pix(options.w) - w_pix;
        d_h = ControlView.mm2Pix(options.h) - h_pix;
        d_d = getRoundDelta(options.deg - degree);

        x_pix += d_x;
        y_pix += d_y;
        w_pix += d_w;
        h_pix += d_h;
        degree += d_d;

        onSizeChanged();
    }

    /**
     * Wraps a delta into -180..180, e.g. 270 becomes -90 and -200 becomes 160.
     */
    float getRoundDelta(float a) {//使-180<=result<=180
        while (a > 180) a -= 360;
        while (a < -180) a += 360;
        return a;
    }

    public void onSizeChanged() {
    }

    /**
     * Placeholder drawing centred on the canvas origin rather than at x_pix/y_pix, labelled with
     * the uiType number.
     */
    public void draw(Canvas canvas) {
        p.setARGB(255, 55, 155, 205);
        canvas.drawRect(-w_pix * 0.5f, -h_pix * 0.5f, w_pix * 0.5f, h_pix * 0.5f, p);
        p.setARGB(255, 255, 255, 255);
        canvas.drawText(options.uiType + "", 0, 20, p);
    }

    /**
     * Rotates the offset from the element centre by -degree so the test becomes an axis-aligned
     * box check. margin_pix widens the box on every side when enable_margin is set.
     */
    public boolean isInArea(float x, float y, boolean enable_margin) {//根据坐标判断是否在此形状内
        ax = x;
        ay = y;
        margin_pix = enable_margin ? ControlView.mm2Pix(SELECT_RECT_PADDING_MM) : 0;
        dx = x - x_pix;
        dy = y - y_pix;

        ddx = dx * (float) Math.cos(Math.toRadians(-degree)) - dy * (float) Math.sin(Math.toRadians(-degree));
        ddy = dy * (float) Math.cos(Math.toRadians(-degree)) + dx * (float) Math.sin(Math.toRadians(-degree));

        if (Math.abs(ddx) < w_pix * 0.5f + margin_pix &&
                Math.abs(ddy) < h_pix * 0.5f + margin_pix) {
            // rx and ry give the point as a fraction of the element, 0 at the left/top edge and 1
            // at the right/bottom, e.g. ddx 25 with w_pix 100 gives rx 0.75. They are also set on
            // a miss, so they can fall outside 0..1.
            rx = ddx / w_pix + 0.5f;
            ry = ddy / h_pix + 0.5f;
            return true;
        }
        rx = ddx / w_pix + 0.5f;
        ry = ddy / h_pix + 0.5f;
        return false;
    }

    /**
     * Linear blend per channel, from + (to - from) * bias, clamped to 0..255. For example, red 0
     * to 200 gives 100 at bias 0.5, and 255 at bias 2 after the clamp.
     */
    public int getMiddleColor(int from, int to, float bias) {
        float a = Color.alpha(from) + (Color.alpha(to) - Color.alpha(from) * 1f) * bias;
        float r = Color.red(from) + (Color.red(to) - Color.red(from) * 1f) * bias;
        float g = Color.green(from) + (Color.green(to) - Color.green(from) * 1f) * bias;
        float b = Color.blue(from) + (Color.blue(to) - Color.blue(from) * 1f) * bias;
        if (a > 255) a = 255;
        if (a < 0) a = 0;
        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;
        return Color.argb((int) a, (int) (r > 255 ? 255 : r),
                (int) (g > 255 ? 255 : g), (int) (b > 255 ? 255 : b));
    }
}
