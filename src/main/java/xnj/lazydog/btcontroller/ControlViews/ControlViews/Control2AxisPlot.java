/*
 * Plots the recent path of two linked values as a trail inside a box whose coordinates are centred
 * on the origin. Each received update goes through onRxData to updateData, which scales both
 * values to the off_value..on_value span. updateData turns them into pixel offsets and pushes them
 * into a fixed ring buffer shared with getPath. draw then paints the background, the axes, a
 * polyline through the newest sample_point_size+1 buffered points, the border and a dot on the
 * newest point. onSizeChanged must run before samples arrive, because updateData scales by the
 * spans it sets.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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

public class Control2AxisPlot extends ControlElement {
    public Control2AxisPlot(ViewOptions viewOptions) {
        super(viewOptions);
    }

    float THUMB_RADIUS_RATIO = 0.05F;
    float edge_pix_half;
    float thumb_radius_pix;
    RectF mid_rect = new RectF();
    /**
     * Travel span of the trail in pixels: the view size less one border width. Both fields stay 0
     * until onSizeChanged runs, and until then updateData maps every sample to the centre.
     */
    float w_range;
    float h_range;

    @Override
    public void onSizeChanged() {
        // The border width is 1% of width plus height, clamped to the base class limits. For
        // example, a 300x200 view gives 5 px, which is used if it lies between min_edge_pix and
        // max_edge_pix.
        edge_pix = (w_pix + h_pix) * 0.01F;
        if (edge_pix > max_edge_pix)
            edge_pix = max_edge_pix;
        if (edge_pix < min_edge_pix)
            edge_pix = min_edge_pix;
        p.setStrokeWidth(edge_pix);
        edge_pix_half = edge_pix * 0.5F;

        thumb_radius_pix = (w_pix + h_pix) * THUMB_RADIUS_RATIO;


        w_range = w_pix - edge_pix;
        h_range = h_pix - edge_pix;

        rectF.right = w_pix * 0.5F;
        rectF.left = -rectF.right;
        rectF.bottom = h_pix * 0.5F;
        rectF.top = -rectF.bottom;

        // The fill rectangle is inset by half a stroke, so the border stroke, centred on rectF's
        // edges, covers the fill's outer edge exactly.
        back_rect.left = rectF.left + edge_pix_half;
        back_rect.right = rectF.right - edge_pix_half;
        back_rect.top = rectF.top + edge_pix_half;
        back_rect.bottom = rectF.bottom - edge_pix_half;

        mid_rect.left = rectF.left * 0.5F;
        mid_rect.right = rectF.right * 0.5F;
        mid_rect.top = rectF.top * 0.5F;
        mid_rect.bottom = rectF.bottom * 0.5F;
        // With on_en set, both linked values are reset to the midpoint of the span whenever the
        // size changes. For example, off 0 and on 100 give 50.
        if (options.on_en) {
            if (linkedValues[0] != null) {
                linkedValues[0].set(options.off_value + (options.on_value - options.off_value) * 0.5F);
            }
            if (linkedValues[1] != null) {
                linkedValues[1].set(options.off_value + (options.on_value - options.off_value) * 0.5F);
            }
        }
    }

    public void showSettingsDialog(Context context) {
        // The dialog reads the first linked value's type for its text formatting and its input
        // limits, so it cannot open without one.
        if (linkedValues[0] == null) {
            Toast.makeText(context, "请先链接一个变量", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.toy_settings_xyplot, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText on_edit = view.findViewById(R.id.on_edit);
        final EditText off_edit = view.findViewById(R.id.off_edit);
        final TextView info = view.findViewById(R.id.button_info);
        final Button button = view.findViewById(R.id.button);
        final EditText sample = view.findViewById(R.id.sample);
        // The stored sample count is raised to at least 2 before it is shown, matching the lower
        // limit that getPath enforces.
        if (options.sample_point_size < 2)
            options.sample_point_size = 2;
        sample.setText(options.sample_point_size + "");
        String s;
        // Types ordered below DATA_FLOAT are shown truncated to whole numbers, so 12.7 appears as
        // 12.
        if (linkedValues[0].type < ViewOptions.DATA_FLOAT) {
            s = (int) options.on_value + "";
        } else
            s = options.on_value + "";
        on_edit.setText(s);
        on_edit.setSelection(s.length());
        if (linkedValues[0].type < ViewOptions.DATA_FLOAT) {
            s = (int) options.off_value + "";
        } else
            s = options.off_value + "";
        off_edit.setText(s);
        off_edit.setSelection(s.length());

        if (linkedValues[0].type < ViewOptions.DATA_FLOAT) {
            info.setText("此控件链接的变量为" + type_name[linkedValues[0].type] + "型,数值不得超过" + (int) MIN_VALUES[linkedValues[0].type] + "~" + (int) MAX_VALUES[linkedValues[0].type]);
        } else
            info.setText("此控件链接的变量为" + type_name[linkedValues[0].type] + "型,数值不得超过" + MIN_VALUES[linkedValues[0].type] + "~" + MAX_VALUES[linkedValues[0].type]);
        initLimitedEdit(on_edit, info, linkedValues[0].type);
        initLimitedEdit(off_edit, info, linkedValues[0].type);
        // The sample field is limited to 2..1000, while getPath later caps the value at
        // BUFFER_SIZE-1, which is 999.
        initLimitedEdit(sample, 2, 1000);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A parse result of type 0 stores 0 instead of reading a float from it. The same
                // rule applies to the off field below.
                Value value = getNumber(on_edit.getText().toString());
                if (value.type == 0)
                    options.on_value = 0;
                else
                    options.on_value = value.getFloat();
                value = getNumber(off_edit.getText().toString());
                if (value.type == 0)
                    options.off_value = 0;
                else
                    options.off_value = value.getFloat();
                // The threshold is kept at the midpoint of on and off. For example, on 100 and off
                // 0 give 50.
                options.threshold = (options.on_value + options.off_value) * 0.5F;
                options.sample_point_size = getNumber(sample.getText().toString(), 20);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Ring buffer of trail points in pixels. Slots never written hold 0, which is the centre, so
     * an early trail runs back to the origin.
     */
    final int BUFFER_SIZE = 1000;
    float[] pos_x = new float[BUFFER_SIZE];
    float[] pos_y = new float[BUFFER_SIZE];
    int buffer_index = 0;

    void updateBuffer(float x, float y) {
        // The index is incremented before writing, so buffer_index always points at the newest
        // sample. From 999 it goes to 1000 and wraps to 0.
        buffer_index++;
        if (buffer_index >= BUFFER_SIZE)
            buffer_index -= BUFFER_SIZE;
        pos_x[buffer_index] = x;
        pos_y[buffer_index] = y;
    }

    Path getPath() {
        Path path = new Path();
        // The trail starts at the newest sample and walks backwards through the ring.
        int index = buffer_index;
        if (index >= BUFFER_SIZE)
            index -= BUFFER_SIZE;
        // The clamped count is written back into options, so the stored setting ends up in the
        // range 2..999.
        if (options.sample_point_size >= BUFFER_SIZE)
            options.sample_point_size = BUFFER_SIZE - 1;
        if (options.sample_point_size <= 1)
            options.sample_point_size = 2;
        path.moveTo(pos_x[index], pos_y[index]);
        // The loop adds sample_point_size older points, wrapping from index 0 back to 999. With a
        // count of 20, the path joins 21 points.
        for (int i = 0; i < options.sample_point_size; i++) {
            index--;
            if (index < 0)
                index += BUFFER_SIZE;
            path.lineTo(pos_x[index], pos_y[index]);
        }
        return path;
    }

    public void clicked(Context context) {
        showSettingsDialog(context);
    }

    @Override
    public void dragged() {

    }

    @Override
    public void pressed() {

    }

    @Override
    public void released() {

    }

    @Override
    public void zoomed(float size_factor, float rotate_angle) {

    }

    float ph = 0;

    @Override
    public void draw(Canvas canvas) {
        // The order is the layers from bottom to top: fill, axes, trail, border, dot. The border
        // is painted after the trail, so it covers trail segments lying on the edge.
        p.setStyle(Paint.Style.FILL);
        p.setColor(THEME_GRAY);
        canvas.drawRect(back_rect, p);//背景
        p.setStyle(Paint.Style.STROKE);
        // Stroke widths are set relative to edge_pix on each draw. The paint is left at the full
        // edge_pix width after the border is drawn.
        p.setStrokeWidth(edge_pix * 0.6F);
        p.setColor(0xFFDDDDDD);
        canvas.drawLine(rectF.left, 0, rectF.right, 0, p);
        canvas.drawLine(0, rectF.top, 0, rectF.bottom, p);
        p.setStrokeWidth(edge_pix * 0.75F);
        p.setColor(THEME_EDGE);
        canvas.drawPath(getPath(), p);
        p.setStrokeWidth(edge_pix);
        p.setColor(THEME_WHITE);
        canvas.drawRoundRect(rectF, edge_pix, edge_pix, p);//边框
        p.setStyle(Paint.Style.FILL);
        p.setColor(THEME_EDGE);
        // The newest point is marked with a filled dot whose radius equals the border width.
        canvas.drawCircle(pos_x[buffer_index], pos_y[buffer_index], edge_pix, p);

    }

    @Override
    public void onRxData() {
        updateData();
    }

    public void updateData() {
        float pro_x, pro_y;
        if (linkedValues[0] == null)
            pro_x = 0.5F;
        else {
            // Each value is scaled to 0..1 across the off..on span and then clamped. For example,
            // off 0, on 100 and value 75 give 0.75. An unlinked axis sits at 0.5, the centre.
            pro_x = (linkedValues[0].getFloat() - options.off_value) / (options.on_value - options.off_value);
        }
        if (linkedValues[1] == null)
            pro_y = 0.5F;
        else {
            pro_y = (linkedValues[1].getFloat() - options.off_value) / (options.on_value - options.off_value);
        }
        if (pro_x > 1)
            pro_x = 1;
        if (pro_x < 0)
            pro_x = 0;
        if (pro_y > 1)
            pro_y = 1;
        if (pro_y < 0)
            pro_y = 0;
        // x is centred by subtracting 0.5. y is negated because canvas y grows downward, so larger
        // values plot higher. For example, pro_x 0.75 with w_range 200 gives x = 50, and pro_y
        // 0.25 gives y = +0.25*h_range, which is below the centre.
        updateBuffer(w_range * (pro_x - 0.5F), h_range * (-pro_y + 0.5F));
    }
}
