/*
 * Draws a push-button control that writes a configured on value to its linked variable while it is
 * touched, and an off value when it is released. showSettingsDialog stores both values and their
 * enable flags in options, and sets options.threshold to their midpoint. draw compares the linked
 * value against that threshold to decide whether the button looks lit. onSizeChanged must run
 * before draw, because it lays out the rectangles, corner radius and text positions that draw
 * reads. pressed records the touch point, which draw then uses as the center of the growing
 * highlight circle.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import xnj.lazydog.btcontroller.ControlViews.ControlView;
import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.R;

public class ControlButton extends ControlElement {
    private static final String TAG = "ControlButton";

    /**
     * Corner radius is this fraction of width plus height; a 200x100 px button gets 0.03*300 = 9
     * px.
     */
    float RADIUS_RATIO = 0.03f;
    /**
     * Highlight strength from 0 to 1, eased toward its target a little on each draw call.
     */
    float progress = 0;
    RectF rectF = new RectF();
    float circle_x, circle_y;
    float pressed_x = 0;
    float pressed_y = 0;


    float radius_pix;
    float text_size, last_text_size, min_text_size;
    float text_y0, text_y1, text_y2;
    RectF outer_rect = new RectF();
    float edge_pix = ControlView.mm2Pix(0.36f);
    /**
     * The border rectangle grows by half the stroke minus one pixel, so the stroke slightly
     * overlaps the filled area instead of leaving a gap.
     */
    float edge_pix_half = edge_pix * 0.5f - 1;

    public ControlButton(ViewOptions viewOptions) {
        super(viewOptions);
        p.setStrokeWidth(edge_pix);
        min_text_size = ControlView.mm2Pix(1.5f);
        p.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void showSettingsDialog(Context context) {//显示设置对话框
        // Without a linked variable there is no type to validate against, so the dialog is not
        // opened.
        if (linkedValues[0] == null) {
            Toast.makeText(context, "请先链接一个变量", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        View toy_settings_button = LayoutInflater.from(context).inflate(R.layout.toy_settings_button, null);
        alertBuilder.setView(toy_settings_button);
        final AlertDialog dialog = alertBuilder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        EditText on_edit = (EditText) toy_settings_button.findViewById(R.id.on_edit);
        EditText off_edit = (EditText) toy_settings_button.findViewById(R.id.off_edit);
        TextView button_info = (TextView) toy_settings_button.findViewById(R.id.button_info);
        Button button = (Button) toy_settings_button.findViewById(R.id.button);
        // A disabled on or off value leaves its field blank.
        String s1 = "", s2 = "";

        if (options.on_en) {
            // Types below DATA_FLOAT are integer types, so the stored float is shown without a
            // fraction; a float keeps its decimals.
            if (linkedValues[0].type < ViewOptions.DATA_FLOAT)
                s1 = "" + (int) options.on_value;
            else
                s1 = "" + options.on_value;
        }
        on_edit.setText(s1);
        on_edit.setSelection(s1.length());

        if (options.off_en) {
            if (linkedValues[0].type < ViewOptions.DATA_FLOAT)
                s2 = "" + (int) options.off_value;
            else
                s2 = "" + options.off_value;
        }
        off_edit.setText(s2);
        off_edit.setSelection(s2.length());
        String info;
        if (linkedValues[0].type < ViewOptions.DATA_FLOAT) {
            info = "此按钮链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过"
                    + (int) MIN_VALUES[linkedValues[0].type] + "~" + (int) MAX_VALUES[linkedValues[0].type];
        } else {
            info = "此按钮链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过"
                    + MIN_VALUES[linkedValues[0].type] + "~" + MAX_VALUES[linkedValues[0].type];
        }
        button_info.setText(info);

        initLimitedEdit(on_edit, button_info, linkedValues[0].type);
        initLimitedEdit(off_edit, button_info, linkedValues[0].type);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Value value = getNumber(on_edit.getText().toString());
                // A Value of type 0 from the field clears the enable flag, so that touch event
                // writes nothing.
                if (value.type == 0) {
                    options.on_en = false;
                } else {
                    options.on_value = value.getFloat();
                    options.on_en = true;
                }

                value = getNumber(off_edit.getText().toString());
                if (value.type == 0) {
                    options.off_en = false;
                } else {
                    options.off_value = value.getFloat();
                    options.off_en = true;
                }

                // The lit state in draw uses the midpoint; with on 1 and off 0 the button looks
                // pressed while the value is above 0.5.
                options.threshold = (options.on_value + options.off_value) / 2.0f;//阈值
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onSizeChanged() {
        // Coordinates are centered on the origin, so the inner rectangle spans half the size each
        // way, minus one stroke width.
        radius_pix = RADIUS_RATIO * (w_pix + h_pix);
        rectF.right = (w_pix) * 0.5f - edge_pix;
        rectF.left = -rectF.right;
        rectF.bottom = (h_pix) * 0.5f - edge_pix;
        rectF.top = -rectF.bottom;

        // A copy is made so that widening the border rectangle does not move the fill rectangle.
        outer_rect = new RectF(rectF);
        outer_rect.right += edge_pix_half;
        outer_rect.left -= edge_pix_half;
        outer_rect.bottom += edge_pix_half;
        outer_rect.top -= edge_pix_half;

        text_size = (float) h_pix * 0.3f;
        // Text is capped at 40 px, and the paint is only updated once the size drifts more than 5
        // px, which avoids resetting it on small resizes.
        if (text_size > 40) text_size = 40;
        if (Math.abs(text_size - last_text_size) > 5) {
            p.setTextSize(text_size);
            last_text_size = text_size;
        }

        // Unlinked buttons center one label; linked ones put the name 0.2*h above center and the
        // value 0.2*h below it.
        text_y0 = text_size * 0.5f;
        text_y1 = -h_pix * 0.2f + text_size * 0.37f;
        text_y2 = h_pix * 0.2f + text_size * 0.37f;
    }

    @Override
    public void draw(Canvas canvas) {
        // Unlinked, the highlight follows the finger only. Linked, it follows the variable's
        // value, so a value changed elsewhere also lights the button.
        if (linkedValues[0] == null) {
            if (isPressed) {
                circle_x = (pressed_x - 0.5f) * w_pix;
                circle_y = (pressed_y - 0.5f) * h_pix;
                progress += (1.0f - progress) * 0.2f;
            } else {
                progress += (0.0f - progress) * 0.2f;
            }
        } else {
            if (linkedValues[0].getFloat() > options.threshold) {
                if (isPressed) {
                    circle_x = (pressed_x - 0.5f) * w_pix;
                    circle_y = (pressed_y - 0.5f) * h_pix;
                } else {
                    circle_x = 0;
                    circle_y = 0;
                }
                // Each frame closes 20% of the remaining gap; from 0 progress goes 0.2, 0.36,
                // 0.488 and so on.
                progress += (1.0f - progress) * 0.2f;
            } else {
                progress += (0.0f - progress) * 0.2f;
            }
        }


        canvas.save();//保存当前的画布布局等信息
        // The clip keeps the expanding circle, whose radius reaches w+h, inside the button face.
        canvas.clipRect(rectF);//剪切（仅绘制此区域）

        p.setColor(ViewOptions.THEME_BACK_COLOR);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectF, p);

        // Tiny highlight levels are skipped so a faded circle stops being drawn at all.
        if (progress > 0.05f) {
            p.setColor(ViewOptions.THEME_FRONT_COLOR);
            p.setAlpha((int) (progress * 255));
            canvas.drawCircle(circle_x, circle_y, (w_pix + h_pix) * progress, p);
        }

        // The text color comes from the two theme text colors according to progress, so the label
        // changes as the highlight fades in.
        p.setColor(getMiddleColor(ViewOptions.THEME_TEXT_COLOR, ViewOptions.THEME_TEXT_BACK_COLOR, progress));
        if (text_size > min_text_size)
            if (linkedValues[0] == null) {
                canvas.drawText("按钮", 0, text_y0, p);
            } else {
                if (valuesName[0] != null)
                    canvas.drawText(valuesName[0], 0, text_y1, p);
                canvas.drawText("" + linkedValues[0].get(), 0, text_y2, p);
            }

        canvas.restore();//恢复之前的画布布局等信息


        // The border is drawn after restore so its stroke is not cut by the clip.
        p.setStyle(Paint.Style.STROKE);
        p.setColor(ViewOptions.THEME_EDGE_COLOR);
        canvas.drawRoundRect(outer_rect, radius_pix, radius_pix, p);

    }

    @Override
    public void pressed() {
        // draw maps these through (x - 0.5) * w_pix, so a value of 0.5 places the circle at the
        // center.
        pressed_x = rx;
        pressed_y = ry;
        // The on value is written and sent only when it is enabled; otherwise pressing just
        // animates.
        if (linkedValues[0] != null && options.on_en) {
            linkedValues[0].set(options.on_value);
            triggerDataEvent();
        }
        Log.w(TAG, "pressed");
    }


    @Override
    public void clicked(Context context) {
        Log.w(TAG, "clicked");
    }

    @Override
    public void dragged() {
        Log.w(TAG, "dragged");
    }

    @Override
    public void released() {
        Log.w(TAG, "released");
        // Mirrors pressed: the off value is sent only when enabled, so with off disabled the
        // variable keeps the on value after release.
        if (linkedValues[0] != null && options.off_en) {
            linkedValues[0].set(options.off_value);
            triggerDataEvent();
        }
    }

    @Override
    public void zoomed(float c_x, float c_y) {
        Log.w(TAG, "zoomed" + c_x + "  " + c_y);
    }
}
