/*
 * Draws a toggle switch and ties its on/off state to the first linked value. The state is read on
 * every draw() and eased onto the thumb's horizontal position. Once the thumb settles the
 * animation stops, and it restarts when the linked value changes or clicked() flips it. clicked()
 * writes on_value or off_value into the value and notifies the listener. The settings dialog edits
 * those two values and recomputes the threshold that draw() and clicked() both test against.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import xnj.lazydog.btcontroller.ControlViews.ControlView;
import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.R;

/**
 * Two-state toggle bound to linkedValues[0]; a value counts as on when it lies on on_value's side
 * of options.threshold.
 */
public class ControlSwitch extends ControlElement {
    private static final String TAG = "ControlSwitch";
    /**
     * The paint's text size is only reset when the new size differs from this by more than 5 px.
     */
    float last_text_size;
    /**
     * Thumb position as a fraction of real_w_pix: -0.25 when off and 0.25 when on.
     */
    float check_x = 0, check_x_set, delta;
    float real_w_pix, real_h_pix, thumb_radius_pix, track_h_half_pix, track_w_half_pix, track_y_off_pix;
    RectF track_rect = new RectF();
    boolean last_value, this_value;

    final float TRACK_W_RATIO_HALF = 0.64f / 2f;
    final float TRACK_H_RATIO_HALF = 0.44f / 2f;
    final float TRACK_Y_RATIO = -0.3f / 2.0f;
    final float THUMB_RATIO_HALF = 0.64f / 2f;

    /**
     * Starts true so the first frames animate the thumb into place and compute thumb_color and
     * edge_color, which are otherwise only set during animation.
     */
    boolean isBusy = true;
    int thumb_color;//搌动时颜色变化
    int edge_color;//搌动时颜色变化

    public ControlSwitch(ViewOptions options) {
        super(options);

        p.setStrokeWidth(ControlView.mm2Pix(0.66f));
        p.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void showSettingsDialog(Context con) {
        // The dialog reads the linked value's type, so it cannot be built without a link.
        if (linkedValues[0] == null) {
            Toast.makeText(con, "请先链接一个变量", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(con);

        View v = LayoutInflater.from(con).inflate(R.layout.toy_settings_switch, null);
        builder.setView(v);
        final EditText on_edit = (EditText) v.findViewById(R.id.on_edit);
        final EditText off_edit = (EditText) v.findViewById(R.id.off_edit);
        final TextView info = (TextView) v.findViewById(R.id.button_info);
        Button b = (Button) v.findViewById(R.id.button);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        {
            // Prefills the field, showing integer types without a fraction and leaving it blank
            // while on_en is false.
            String oldStr = options.on_en ? (linkedValues[0].type < ViewOptions.DATA_FLOAT ? ((int) options.on_value + "") : (options.on_value + "")) : "";
            on_edit.setText(oldStr);
            on_edit.setSelection(oldStr.length());
        }

        {
            String oldStr = options.off_en ? (linkedValues[0].type < ViewOptions.DATA_FLOAT ? ((int) options.off_value + "") : (options.off_value + "")) : "";
            off_edit.setText(oldStr);
            off_edit.setSelection(oldStr.length());
        }

        {
            String msg = (linkedValues[0].type < ViewOptions.DATA_FLOAT) ?
                    "此开关链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过" + ((int) MIN_VALUES[linkedValues[0].type] + "~" + ((int) MAX_VALUES[linkedValues[0].type])) :
                    "此开关链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过" + (MIN_VALUES[linkedValues[0].type] + "~" + MAX_VALUES[linkedValues[0].type]);

            info.setText(msg);
        }

        // Both fields are clamped to the linked type's range, with the info line passed as the bar
        // for ControlView.bigSmall.
        initLimitedEdit(on_edit, info, linkedValues[0].type);
        initLimitedEdit(off_edit, info, linkedValues[0].type);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or unparseable text stores 0, and either branch enables the value.
                Value n = getNumber(on_edit.getText().toString());
                if (n.type == 0) {
                    options.on_value = 0;
                    options.on_en = true;
                } else {
                    options.on_value = n.getFloat();
                    options.on_en = true;
                }

                n = getNumber(off_edit.getText().toString());
                if (n.type == 0) {
                    options.off_value = 0;
                    options.off_en = true;
                } else {
                    options.off_value = n.getFloat();
                    options.off_en = true;
                }

                // Threshold is the midpoint, e.g. on 1 and off 0 give 0.5; an on value below the off
                // value counts as on below it.
                options.threshold = 0.5f * (options.on_value + options.off_value);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onSizeChanged() {
        real_w_pix = w_pix;
        real_h_pix = h_pix;
        // Fits a 3:2 box inside the element, e.g. 300x100 gives 150x100 and 90x100 gives 90x60.
        if (real_w_pix > real_h_pix * 1.5f) real_w_pix = real_h_pix * 1.5f;
        else real_h_pix = real_w_pix * 0.667f;
        track_rect.right = real_w_pix * TRACK_W_RATIO_HALF;
        track_rect.left = -track_rect.right;
        // The track is lifted by TRACK_Y_RATIO to make room for the text below it, e.g. real_h_pix
        // 100 gives top -37, bottom 7 and centre -15.
        track_rect.bottom = real_h_pix * (TRACK_H_RATIO_HALF + TRACK_Y_RATIO);
        track_rect.top = -real_h_pix * (TRACK_H_RATIO_HALF - TRACK_Y_RATIO);
        thumb_radius_pix = real_h_pix * THUMB_RATIO_HALF;
        track_h_half_pix = real_h_pix * TRACK_H_RATIO_HALF;
        track_y_off_pix = real_h_pix * TRACK_Y_RATIO;
        /*缩放文字*/
        text_height_pix = real_h_pix * TEXT_SIZE_RATIO;
        // Clamps the text height to the mm limits, converted to pixels on each call.
        if (text_height_pix < ControlView.mm2Pix(MIN_TEXT_MM))
            text_height_pix = ControlView.mm2Pix(MIN_TEXT_MM);
        if (text_height_pix > ControlView.mm2Pix(MAX_TEXT_MM))
            text_height_pix = ControlView.mm2Pix(MAX_TEXT_MM);
        if (Math.abs(text_height_pix - last_text_size) > 5) {
            p.setTextSize(text_height_pix);
            last_text_size = text_height_pix;
        }
        // Baseline sits in the lower part of the box, under the track.
        text_y_pix = real_h_pix * 0.4f + 0.5f * text_height_pix;
    }

    @Override
    public void draw(Canvas canvas) {
        //value
        if (linkedValues[0] == null) {
            // An unlinked switch just mirrors the press state.
            this_value = isPressed;
        } else {
            // The getBoolean result is compared with on_value >= off_value, so when on_value is
            // the smaller value the reading is inverted.
            this_value = linkedValues[0].getBoolean(options.threshold) == (options.on_value >= options.off_value);
        }

        //prepare check_x_set
        if (isBusy) {
            check_x_set = this_value ? 0.25f : -0.25f;
            delta = check_x_set - check_x;
            // Eases 20% per frame and snaps once within 0.02, which also ends the animation.
            if (Math.abs(delta) > 0.02f) {
                check_x += delta * anim_k;
            } else {
                isBusy = false;
                check_x = check_x_set;
            }

        } else if (linkedValues[0] != null) {
            // While idle, a change to the linked value from elsewhere restarts the animation.
            if (last_value != (linkedValues[0].getBoolean(options.threshold) == (options.on_value >= options.off_value)))
                isBusy = true;//value被修改请求动画
        }

        last_value = this_value;

        //draw
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xffbbbbbb);
        canvas.drawRoundRect(track_rect, track_h_half_pix, track_h_half_pix, p);

        if (isBusy) {
            // The bias runs from 0 at off to 1 at on, so the thumb fades from the theme colour to
            // white while its outline fades the opposite way.
            thumb_color = getMiddleColor(ViewOptions.THEME_EDGE_COLOR, 0xffffffff, 2f * (0.25f + check_x));
            edge_color = getMiddleColor(0xffffffff, ViewOptions.THEME_EDGE_COLOR, 2f * (0.25f + check_x));
        }

        p.setColor(thumb_color);
        canvas.drawCircle(real_w_pix * check_x, track_y_off_pix, thumb_radius_pix, p);

        //文字
        p.setColor(0xff444444);
        if (linkedValues[0] == null) canvas.drawText("开关", 0, text_y_pix, p);
        else {
            if (valuesName[0] != null)
                canvas.drawText(valuesName[0] + ":" + linkedValues[0].get(), 0, text_y_pix, p);
        }

        p.setStyle(Paint.Style.STROKE);
        p.setColor(edge_color);
        // The same circle is drawn again as a stroke to give the thumb its outline.
        canvas.drawCircle(real_w_pix * check_x, track_y_off_pix, thumb_radius_pix, p);
    }

    /**
     * Press, zoom, drag and release need no handling here; only a click toggles the switch.
     */
    @Override
    public void pressed() {

    }

    @Override
    public void clicked(Context c) {
        if (linkedValues[0] != null) {
            // Uses the same on/off test as draw(): if the switch reads on, off_value is written,
            // otherwise on_value.
            if (linkedValues[0].getBoolean(options.threshold) == (options.on_value >= options.off_value)) linkedValues[0].set(options.off_value);
            else linkedValues[0].set(options.on_value);

            isBusy = true;
            triggerDataEvent();
        }
    }

    @Override
    public void zoomed(float scale, float last_scale) {

    }

    @Override
    public void dragged() {

    }

    @Override
    public void released() {

    }
}
