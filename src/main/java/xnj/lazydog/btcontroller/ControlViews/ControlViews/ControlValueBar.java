/*
 * Renders a vertical fill gauge for one linked variable. The fill height is the value's position
 * between the configured off (empty) and on (full) values, eased toward that target over
 * successive frames. onSizeChanged computes the border width and the outer, inner and bar
 * rectangles that draw relies on, so it must run first. A tap opens a dialog that edits the on and
 * off bounds and recomputes the threshold from them.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.R;

public class ControlValueBar extends ControlElement {
    float ratio, bar_height, ratio_dt, ratio_d;
    RectF value_bar = new RectF();

public ControlValueBar(ViewOptions viewOptions) {
    super(viewOptions);
}

    @Override
    public void onSizeChanged() {
        // The border width scales with the element width but is kept between min_edge_pix and
        // max_edge_pix.
        edge_pix = w_pix * EDGE_SIZE_RATIO;
        if (edge_pix > max_edge_pix) edge_pix = max_edge_pix;
        if (edge_pix < min_edge_pix) edge_pix = min_edge_pix;
        p.setStrokeWidth(edge_pix);
        rectF.right = w_pix * 0.5f;
        rectF.left = -rectF.right;
        rectF.bottom = h_pix * 0.5f;
        rectF.top = -rectF.bottom;
        back_rect.left = rectF.left + edge_pix;
        back_rect.right = rectF.right - edge_pix;
        back_rect.top = rectF.top + edge_pix;
        back_rect.bottom = rectF.bottom - edge_pix;

        // The bar spans the inner height with its bottom on the inner edge; h_pix 200 and edge 10
        // give a 180 px bar whose bottom is at y 90. Only its top changes per frame.
        bar_height = h_pix - edge_pix * 2;
        value_bar.bottom = bar_height * 0.5f;
        value_bar.left = back_rect.left;
        value_bar.right = back_rect.right;
    }

    @Override
    public void draw(Canvas canvas) {
        // With no link the gauge shows half full; otherwise off maps to 0 and on to 1, so off 0,
        // on 100 and a value of 25 give 0.25.
        if (linkedValues[0] == null)
            ratio = 0.5f;
        else
            ratio = (linkedValues[0].getFloat() - options.off_value) / (options.on_value - options.off_value);

        // Equal on and off values give 0/0, which the clamps miss.
        if (ratio < 0 || Float.isNaN(ratio)) ratio = 0;
        if (ratio > 1) ratio = 1;
        // The shown ratio closes 35% of the gap each frame and snaps once within 0.003, so a jump
        // from 0 to 1 draws 0.35, then 0.5775, and so on.
        ratio_dt = ratio - ratio_d;
        if (Math.abs(ratio_dt) > 0.003f)
            ratio_d += ratio_dt * 0.35f;
        else ratio_d = ratio;
        // The top moves up from the fixed bottom, so the bar grows upward.
        value_bar.top = value_bar.bottom - bar_height * ratio_d;
        //画背景
        p.setStyle(Paint.Style.FILL);
        p.setColor(THEME_WHITE);
        canvas.drawRect(rectF,p);
        //画进度条
        p.setColor(THEME_EDGE);
        canvas.drawRoundRect(value_bar, edge_pix, edge_pix, p);
        //画边框
        p.setColor(Color.LTGRAY);
        p.setStyle(Paint.Style.STROKE);
        // The outline is stroked last with the edge width set in onSizeChanged, so it covers the
        // fill edges; draw resets the style to FILL at its start.
        canvas.drawRoundRect(rectF, edge_pix, edge_pix, p);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showSettingsDialog(Context context) {
        // The dialog reads the linked variable's type, so without a link only a hint is shown.
        if (linkedValues[0] == null) {
            Toast.makeText(context, "请先链接一个变量", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View root = LayoutInflater.from(context).inflate(R.layout.toy_settings_value_bar, null);
        builder.setView(root);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText on_edit = root.findViewById(R.id.on_edit);
        final EditText off_edit = root.findViewById(R.id.off_edit);
        TextView info = root.findViewById(R.id.button_info);
        Button button = root.findViewById(R.id.button);
        String onv = "";
        // A bound is prefilled only when enabled; integer types (below DATA_FLOAT) show it
        // truncated, so 100.0 reads as 100.
        if (options.on_en) {
            if (linkedValues[0].type < ViewOptions.DATA_FLOAT)
                onv += (int) options.on_value;
            else onv += options.on_value;
        }
        on_edit.setText(onv);
        on_edit.setSelection(on_edit.getText().toString().length());
        String offv = "";
        if (options.off_en) {
            if (linkedValues[0].type < ViewOptions.DATA_FLOAT)
                offv += (int) options.off_value;
            else offv += options.off_value;
        }
        off_edit.setText(offv);
        off_edit.setSelection(off_edit.getText().toString().length());
        // The hint names the variable, its type and the allowed range taken from MIN_VALUES and
        // MAX_VALUES for that type.
        if (linkedValues[0].type < ViewOptions.DATA_FLOAT)
            info.setText("此控件链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过" + (int) MIN_VALUES[linkedValues[0].type] + "~" + (int) MAX_VALUES[linkedValues[0].type]);
        else
            info.setText("此控件链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过" + MIN_VALUES[linkedValues[0].type] + "~" + MAX_VALUES[linkedValues[0].type]);
        initLimitedEdit(on_edit, info, linkedValues[0].type);
        initLimitedEdit(off_edit, info, linkedValues[0].type);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field enables its bound whatever is typed; when getNumber returns type 0
                // the bound is stored as 0.
                Value nv = getNumber(on_edit.getText().toString());
                if (nv.type == 0) {
                    options.on_value = 0;
                    options.on_en = true;
                } else {
                    options.on_value = nv.getFloat();
                    options.on_en = true;
                }

                nv = getNumber(off_edit.getText().toString());
                if (nv.type == 0) {
                    options.off_value = 0;
                    options.off_en = true;
                } else {
                    options.off_value = nv.getFloat();
                    options.off_en = true;
                }

                // The threshold is the midpoint of the bounds, e.g. on 100 and off 0 give 50.
                options.threshold = (options.on_value + options.off_value) * 0.5f;
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void pressed() {

    }

    @Override
    public void dragged() {

    }

    @Override
    public void zoomed(float d, float d_dt) {

    }

    @Override
    public void released() {

    }

    @Override
    public void clicked(Context context) {
        showSettingsDialog(context);
    }
}
