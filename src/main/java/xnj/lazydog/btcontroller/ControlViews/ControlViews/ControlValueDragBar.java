/*
 * Draws a horizontal slider whose thumb shows where a linked value sits between an off bound and
 * an on bound, and lets a drag set that value. onSizeChanged must run before draw, since it fixes
 * the thumb radius, stroke width, travel length and track rectangle that draw reads. All drawing
 * is centred on the origin. draw eases the thumb toward the value each frame, dragged maps the
 * touch position back to a value and fires a data event, and a click opens a dialog that edits
 * both bounds in the shared options.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.R;

public class ControlValueDragBar extends ControlElement {

    private static final String TAG = "ControlValueDragBar";

    public ControlValueDragBar(ViewOptions options) {
        super(options);
    }

    /**
     * bar_length is how far the thumb centre can travel and border_length is the track width;
     * progress_d is the eased progress, kept between frames so the thumb glides rather than jumps.
     */
    float bar_length, border_length, thumb_pix, progress, thumb_x_pix, progress_d;
    float TRACK_WIDTH_RATIO = 0.48f, THUMB_RADIUS_RATIO = 0.45f;
    float progress_dt;

    @Override
    public void onSizeChanged() {
        // The size unit is the height, capped at 15% of the width: with w 400 and h 100 it is 60,
        // giving a thumb radius of 27, a track 374.8 wide and 28.8 tall, and a travel of 346.
        float actual_size_pix = h_pix;
        if (actual_size_pix > w_pix*0.15f) actual_size_pix = w_pix*0.15f;


        thumb_pix = THUMB_RADIUS_RATIO * actual_size_pix;


        edge_pix = EDGE_SIZE_RATIO * actual_size_pix * 1.5f;
        if (edge_pix > max_edge_pix) edge_pix = max_edge_pix;
        if (edge_pix < min_edge_pix) edge_pix = min_edge_pix;
        p.setStrokeWidth(edge_pix);


        // The track reaches past the travel by the thumb radius less half the track height, so
        // each rounded end is centred on the thumb when the thumb sits at that extreme.
        border_length = w_pix - (thumb_pix - TRACK_WIDTH_RATIO*0.5f*actual_size_pix) * 2;
        bar_length = w_pix - thumb_pix * 2;
        rectF.right = border_length * 0.5f;
        rectF.left = -rectF.right;
        rectF.bottom = TRACK_WIDTH_RATIO * actual_size_pix * 0.5f;
        rectF.top = -rectF.bottom;
    }


    @Override
    public void draw(Canvas canvas) {

        // With no linked value the thumb rests in the middle of the track.
        if (linkedValues[0] == null) progress = 0.5f;
        else progress = (linkedValues[0].getFloat() - options.off_value) / (options.on_value - options.off_value);
        if (progress > 1f) progress = 1f;
        // Equal on and off values give 0/0, which the clamps above miss.
        if (progress < 0f || Float.isNaN(progress)) progress = 0f;

        progress_dt = progress - progress_d;
        // Each frame closes 35% of the remaining gap and snaps once the gap is within 0.005; a
        // jump from 0 to 1 shows 0.35, then 0.5775, and so on.
        if (Math.abs(progress_dt) > 0.005) progress_d += progress_dt * 0.35f;
        else progress_d = progress;

        // Progress 0 puts the thumb centre at minus half the travel, so its edge touches the left
        // edge of the view.
        thumb_x_pix = bar_length * (progress_d - 0.5f);

        p.setStyle(Paint.Style.FILL);
        p.setColor(THEME_GRAY);
        canvas.drawRoundRect(rectF, rectF.bottom, rectF.bottom, p);
        p.setColor(THEME_WHITE);
        canvas.drawCircle(thumb_x_pix, 0, thumb_pix, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(THEME_EDGE);
        canvas.drawCircle(thumb_x_pix, 0, thumb_pix, p);
    }

    @Override
    public void pressed() {
    }

    @Override
    public void released() {

    }
    @Override
    public void zoomed(float wRatio, float hRatio) {
    }
    @Override
    public void clicked(Context context) {
        showSettingsDialog(context);
    }

    @Override
    public void dragged() {
        // Touches with rx at or below zero are ignored.
        if(rx>0) {
            // Stretching rx by 1.1 about the middle lets either end be reached slightly before the
            // edge: rx 0.95 gives 0.995.
            float v = (rx-0.5f) *1.1f +0.5f;
            if(v<0) v=0;
            if(v>1) v=1;
            if(linkedValues[0]!=null) {
                // Float values take the continuous value; every other type is stepped to whole
                // numbers across the on/off span.
                if(linkedValues[0].type==ViewOptions.DATA_FLOAT) linkedValues[0].set(options.off_value + v * (options.on_value-options.off_value));
                else {
                    // Adding 0.5/num before scaling rounds to the nearest step: off 0, on 10 and v
                    // 0.34 give 3.4 + 0.5, which the cast makes 3. A zero span stores the off
                    // value.
                    int num = (int) (options.on_value-options.off_value);
                    if(num==0) linkedValues[0].set(options.off_value);
                    else linkedValues[0].set((int) (options.off_value+(v+0.5f/num)*num));
                }
                // Fired only after the new value has been written.
                triggerDataEvent();
            }
        }
    }


    @Override
    public void showSettingsDialog(Context context) {

        // Without a linked value there is no type to limit the fields by, so a toast is shown and
        // no dialog opens.
        if (linkedValues[0] == null) {
            Toast.makeText(context, "请先链接一个变量", Toast.LENGTH_SHORT).show();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.toy_settings_value_bar, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        final EditText on_edit = (EditText) view.findViewById(R.id.on_edit);
        final EditText off_edit = (EditText) view.findViewById(R.id.off_edit);
        final TextView infoView = (TextView) view.findViewById(R.id.button_info);
        final Button button = (Button) view.findViewById(R.id.button);

        String on_text = "";
        String off_text = "";

        // Integer types show the bound cast to int; a disabled bound leaves its field empty.
        if (options.on_en) {
            if (linkedValues[0].type < ViewOptions.DATA_FLOAT) on_text += (int) options.on_value;
            else on_text += options.on_value;
        }
        on_edit.setText(on_text);
        on_edit.setSelection(on_text.length());

        if (options.off_en) {
            if (linkedValues[0].type < ViewOptions.DATA_FLOAT) off_text += (int) options.off_value;
            else off_text += options.off_value;
        }
        off_edit.setText(off_text);
        off_edit.setSelection(off_text.length());

        // The hint shows the linked type's allowed range, printed as ints for integer types.
        if (linkedValues[0].type < ViewOptions.DATA_FLOAT)
            infoView.setText("此控件链接的" + valuesName[0] + "为" + type_name[(int) linkedValues[0].type] + "型,数值不得超过" +
                (int) MIN_VALUES[(int) linkedValues[0].type] + "~" + (int) MAX_VALUES[(int) linkedValues[0].type]);
        else
            infoView.setText("此控件链接的" + valuesName[0] + "为" + type_name[(int) linkedValues[0].type] + "型,数值不得超过" +
                MIN_VALUES[(int) linkedValues[0].type] + "~" + MAX_VALUES[(int) linkedValues[0].type]);


        //限制数值范围
        initLimitedEdit(on_edit, infoView, (int) linkedValues[0].type);
        initLimitedEdit(off_edit, infoView, (int) linkedValues[0].type);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                Value num = getNumber(on_edit.getText().toString());
                // A parsed result of type 0 stores 0; either way the bound becomes enabled, so
                // saving always enables both bounds.
                if (num.type == 0) {
                    options.on_value = 0;
                    options.on_en = true;
                } else {
                    options.on_value = num.getFloat();
                    options.on_en = true;
                }
                num = getNumber(off_edit.getText().toString());
                if (num.type == 0) {
                    options.off_value = 0;
                    options.off_en = true;
                } else {
                    options.off_value = num.getFloat();
                    options.off_en = true;
                }

                // The threshold is the midpoint of the two bounds, for example 5 for off 0 and on
                // 10.
                options.threshold = (options.on_value + options.off_value) * 0.5f;

                dialog.dismiss();
            }
        });
        dialog.show();
    }


}
