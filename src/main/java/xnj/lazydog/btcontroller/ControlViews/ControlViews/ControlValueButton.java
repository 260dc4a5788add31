/*
 * Implements a stepper for one linked variable: a rounded box shows the variable's name and value,
 * with a minus icon on the left and a plus icon on the right. A click is routed by the position
 * rx: the left zone steps down, the right zone steps up and the middle opens an editor, while a
 * press and drag sets the value from the distance moved. The step size is kept in
 * options.off_value and is set through the same editor. A click on an icon briefly sets its target
 * scale to 0.8, and draw eases the drawn scale toward that target.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import xnj.lazydog.btcontroller.ControlViews.ControlView;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.R;

public class ControlValueButton extends ControlElement {
    float MIN_WH_RATIO = 4;
    float TEXT_RATIO = 0.30f;
    float BMP_RATIO = 0.9f;
    float real_w, real_h, radius, edge, text_height, bmp_pix, label_off_y, text_off_y;
    float left_r, right_r;
    float plus_scale = 1, plus_scale_d = 1,
            minus_scale = 1, minus_scale_d = 1;
    Bitmap plus, minus, plus_raw, minus_raw;
    float last_text_height, m_dt, p_dt, bmp_offset_x;
    int s;
    DecimalFormat decimalFormat = new DecimalFormat("##.####");
    private static final String TAG = "ControlValueButton";

public ControlValueButton(ViewOptions viewOptions) {
    super(viewOptions);
    plus_raw = BitmapFactory.decodeResource(ControlView.resources, R.drawable.plus);
    minus_raw = BitmapFactory.decodeResource(ControlView.resources, R.drawable.minus);
}

    @Override
    public void onSizeChanged() {
        // The layout needs a width of at least four heights; w_pix 200 with h_pix 100 gives real_h
        // 50, so the control shrinks vertically instead of stretching.
        if (w_pix < h_pix * MIN_WH_RATIO) {
            real_w = w_pix;
            real_h = real_w / MIN_WH_RATIO;
        } else {
            real_w = w_pix;
            real_h = h_pix;
        }
        edge = real_h * 0.05f;
        radius = real_h * 0.2f;
        label_off_y = real_h * 0.2f;
        text_height = real_h * TEXT_RATIO;
        // Text size is capped at max_text_pix and only reapplied when it moves by more than 5 px;
        // text_off_y is recomputed in the same branch so it matches the applied size.
        if (text_height > max_text_pix) text_height = max_text_pix;
        if (Math.abs(text_height - last_text_height) > 5) {
            text_off_y = text_height * 0.366f;
            p.setTextSize(text_height);
            last_text_height = text_height;
        }
        // The center box leaves a real_h-wide square on each side for the icons; real_w 400 and
        // real_h 100 give a box from x -100 to 100 and icons centered at x -150 and 150.
        rectF.left = -(real_w - real_h * 2) * 0.5f;
        rectF.right = -rectF.left;
        rectF.bottom = real_h * 0.5f;
        rectF.top = -rectF.bottom;

        bmp_pix = real_h * BMP_RATIO;
        bmp_offset_x = (real_w - real_h) * 0.5f;
        // These are the zone borders as fractions of w_pix that clicked() compares with rx; the
        // example above gives 0.25 and 0.75.
        left_r = real_h / w_pix;
        right_r = 1 - left_r;
        plus = Bitmap.createScaledBitmap(plus_raw, (int) bmp_pix, (int) bmp_pix, true);
        minus = Bitmap.createScaledBitmap(minus_raw, (int) bmp_pix, (int) bmp_pix, true);
    }

    @Override
    public void draw(Canvas canvas) {
        p.setColor(THEME_WHITE);
        p.setStyle(Paint.Style.FILL);
        canvas.save();
        // Clipping to the center box keeps long text from running under the icons.
        canvas.clipRect(rectF);
        canvas.drawRoundRect(rectF, radius, radius, p);

        p.setColor(THEME_TEXT_DARK_COLOR);

        if (linkedValues[0] != null) {
            // The name sits label_off_y above center and the value the same distance below; types
            // above DATA_BOOL are formatted to at most four decimals.
            canvas.drawText(valuesName[0], 0, text_off_y - label_off_y, p);
            if (linkedValues[0].type > ViewOptions.DATA_BOOL)
                canvas.drawText(decimalFormat.format(linkedValues[0].getFloat()), 0, text_off_y + label_off_y, p);
            else
                canvas.drawText("" + linkedValues[0].get(), 0, text_off_y + label_off_y, p);
        } else {
            //没有链接变量时显示占位文字
            canvas.drawText("可编辑", 0, text_off_y - label_off_y, p);
            canvas.drawText("文本", 0, text_off_y + label_off_y, p);
        }
        canvas.restore();


        //画 -
        m_dt = minus_scale - minus_scale_d;
        if (Math.abs(m_dt) > 0.01f)
            minus_scale_d += m_dt * 0.32f;
        else minus_scale_d = minus_scale;
        //画 +
        p_dt = plus_scale - plus_scale_d;
        if (Math.abs(p_dt) > 0.01f)
            plus_scale_d += p_dt * 0.32f;
        else plus_scale_d = plus_scale;

        canvas.save();
        // Translating before scaling makes each icon shrink about its own center.
        canvas.translate(-bmp_offset_x, 0);
        canvas.scale(minus_scale_d, minus_scale_d);
        canvas.drawBitmap(minus, -bmp_pix * 0.5f, -bmp_pix * 0.5f, p);
        canvas.restore();

        canvas.save();
        canvas.translate(bmp_offset_x, 0);
        canvas.scale(plus_scale_d, plus_scale_d);
        canvas.drawBitmap(plus, -bmp_pix * 0.5f, -bmp_pix * 0.5f, p);
        canvas.restore();

        p.setStrokeWidth(edge);
        p.setColor(THEME_EDGE);
        p.setStyle(Paint.Style.STROKE);

        canvas.drawRoundRect(rectF, radius, radius, p);
    }

    void plus() {
        if (linkedValues[0] == null) return;
        // Only a float steps by the fractional step; other types step by the step truncated to an
        // int, at least 1.
        if(linkedValues[0].type == ViewOptions.DATA_FLOAT)  linkedValues[0].set(linkedValues[0].getFloat() + options.off_value);
        else {
            // For example, an integer variable with step 0.5 moves by 1, and with step 2.7 by 2.
            s = (int) options.off_value;
            if (s < 1) s = 1;
            linkedValues[0].set(linkedValues[0].getFloat() + s);
        }
        triggerDataEvent();
    }

    /**
     * Mirrors plus(): it subtracts the same step under the same integer rule, then raises the data
     * event.
     */
    void minus() {
        if (linkedValues[0] == null) return;
        if(linkedValues[0].type == ViewOptions.DATA_FLOAT)  linkedValues[0].set(linkedValues[0].getFloat() - options.off_value);
        else {
            s = (int) options.off_value;
            if (s < 1) s = 1;
            linkedValues[0].set(linkedValues[0].getFloat() - s);
        }
        triggerDataEvent();
    }

    @Override
    public void pressed() {
        if (linkedValues[0] == null) return;
        // The press position and value are stored so dragged() sets the value from the start of
        // the gesture rather than adding up small moves.
        f_rx = rx;
        f_value = linkedValues[0].getFloat();
    }
    float f_value,f_rx;
    @Override
    public void dragged() {
        if (!isPressed) return;
        if (linkedValues[0] == null) return;
        // The value moves by the rx distance times the step; with step 10, dragging rx from 0.5 to
        // 0.7 adds 2.
        linkedValues[0].set(f_value + (rx - f_rx)* options.off_value);
    }

    @Override
    public void released() {

    }

    @Override
    public void clicked(Context context) {
        // The step is applied at once, while a short-lived thread holds the icon's target scale at
        // 0.8 for about 100 ms so draw shows a brief shrink.
        if (rx < left_r) {
            minus();
            new Thread() {
                @Override
                public void run() {
                    minus_scale = 0.8f;
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    minus_scale = 1f;
                }
            }.start();
        } else if (rx < right_r) {
            showEditDialog(context, false);
        } else {
            plus();
            new Thread() {
                @Override
                public void run() {
                    plus_scale = 0.8f;
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    plus_scale = 1f;
                }
            }.start();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showSettingsDialog(Context context) {
        // From settings only the step is editable; the value field and its hint are hidden.
        showEditDialog(context, true);
    }

    void showEditDialog(Context context, boolean only_step) {
        // The dialog reads the linked variable's type and value, so without a link only a hint is
        // shown.
        if (linkedValues[0] == null) {
            Toast.makeText(context, "请先链接一个变量", Toast.LENGTH_SHORT).show();
            return;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.toy_value_button, null);
        AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(context);
        alertDialog_builder.setView(root);
        final AlertDialog alertDialog = alertDialog_builder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        EditText step_edit = root.findViewById(R.id.toy_edit_step);
        final EditText value_edit = root.findViewById(R.id.toy_edit_text);
        TextView info = root.findViewById(R.id.value_info2);
        if (linkedValues[0].type == ViewOptions.DATA_FLOAT)
            value_edit.setText("" + linkedValues[0].getFloat());
        else
            value_edit.setText("" + linkedValues[0].getInt());

        if (linkedValues[0].type == ViewOptions.DATA_FLOAT)
            step_edit.setText("" + options.off_value);
        else
            step_edit.setText("" + (int) options.off_value);

        if (only_step) {
            value_edit.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
        }

        Button cancel_button = root.findViewById(R.id.toy_edit_cancel_button);
        Button confirm_button = root.findViewById(R.id.toy_edit_confirm_button);
        // The value field is limited by type alone; the step field from 0 up to the type's
        // maximum.
        initLimitedEdit(value_edit, null, linkedValues[0].type);
        initLimitedEdit(step_edit, 0f, MAX_VALUES[linkedValues[0].type], linkedValues[0].type);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float max = MAX_VALUES[linkedValues[0].type];
                float min = MIN_VALUES[linkedValues[0].type];
                float value;
                // Unparsable input falls back to 0, and a result outside the type's MIN_VALUES to
                // MAX_VALUES range is clamped and written back into the field.
                try {
                    value = Float.parseFloat(value_edit.getText().toString());
                } catch (NumberFormatException e) {
                    value_edit.setText("0");
                    value = 0;
                }
                if (value > max) {
                    value_edit.setText(max + "");
                    value = max;
                }
                if (value < min) {
                    value_edit.setText(min + "");
                    value = min;
                }
                // When data_dir_tx[0] is false only a toast is shown; otherwise the value is
                // written unless the dialog is step-only.
                if (!data_dir_tx[0])
                    Toast.makeText(context, "该控件链接的是接收组变量，因此编辑无效", Toast.LENGTH_SHORT).show();
                else {
                    if (!only_step)
                        linkedValues[0].set(value);
                }

                //设置步进系数
                float step;
                // The step is parsed and clamped the same way, then stored as off_value even when
                // the value was not written.
                try {
                    step = Float.parseFloat(step_edit.getText().toString());
                } catch (NumberFormatException e) {
                    step_edit.setText("0");
                    step = 0;
                }
                if (step > max) {
                    step_edit.setText(max + "");
                    step = max;
                }
                if (step < min) {
                    step_edit.setText(min + "");
                    step = min;
                }
                options.off_value = step;
                // The data event is raised only when the value field was shown.
                if (!only_step) {
                    triggerDataEvent();
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void zoomed(float d, float d_dt) {

    }
}
