/*
 * Acts as a two-axis joystick driving two linked values across a shared off_value..on_value span.
 * A press or drag passes rx and ry to setValue, which writes both values and fires
 * triggerDataEvent. draw reads the values back rather than using the touch directly, so it also
 * shows values changed elsewhere. It eases a displayed ball position, pro_dx and pro_dy, toward
 * them on each frame. When on_en is set, release and size changes return both values to the span
 * midpoint. The settings dialog edits the span and the on_en flag.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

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
import xnj.lazydog.btcontroller.MyViews.SwitchButton;
import xnj.lazydog.btcontroller.R;

public class Control2AxisStick extends ControlElement {

    public Control2AxisStick(ViewOptions viewOptions) {
        super(viewOptions);
    }

    /**
     * Scratch holder for the integer written to non-float linked values in setValue.
     */
    int di;
    float edge_pix_half;
    float thumb_radius_pix;
    float THUMB_RADIUS_RATIO = 0.05F;
    RectF mid_rect = new RectF();

    @Override
    public void onSizeChanged() {
        edge_pix = (w_pix + h_pix) * 0.01F;
        if (edge_pix > max_edge_pix)
            edge_pix = max_edge_pix;
        if (edge_pix < min_edge_pix)
            edge_pix = min_edge_pix;
        p.setStrokeWidth(edge_pix);
        edge_pix_half = edge_pix * 0.5F;

        // The thumb radius is 5% of width plus height. For example, a 300x200 view gives a 25 px
        // ball.
        thumb_radius_pix = (w_pix + h_pix) * THUMB_RADIUS_RATIO;

        rectF.right = w_pix * 0.5F;
        rectF.left = -rectF.right;
        rectF.bottom = h_pix * 0.5F;
        rectF.top = -rectF.bottom;

        back_rect.left = rectF.left + edge_pix_half;
        back_rect.right = rectF.right - edge_pix_half;
        back_rect.top = rectF.top + edge_pix_half;
        back_rect.bottom = rectF.bottom - edge_pix_half;

        mid_rect.left = rectF.left * 0.5F;
        mid_rect.right = rectF.right * 0.5F;
        mid_rect.top = rectF.top * 0.5F;
        mid_rect.bottom = rectF.bottom * 0.5F;
        // With on_en set, the values are recentred here before the ball position is computed, so
        // the ball starts in the middle.
        if (options.on_en) {
            if (linkedValues[0] != null) {
                linkedValues[0].set(options.off_value + (options.on_value - options.off_value) * 0.5F);
            }
            if (linkedValues[1] != null) {
                linkedValues[1].set(options.off_value + (options.on_value - options.off_value) * 0.5F);
            }
        }
        // This is the same normalisation and clamp to 0..1 that draw performs, with 0.5 when no
        // value is linked.
        if (linkedValues[0] != null) {
            pro_x = (linkedValues[0].getFloat() - options.off_value) / (options.on_value - options.off_value);
            if (pro_x > 1)
                pro_x = 1;
            else if (pro_x < 0)
                pro_x = 0;
        } else
            pro_x = 0.5F;

        if (linkedValues[1] != null) {
            pro_y = (linkedValues[1].getFloat() - options.off_value) / (options.on_value - options.off_value);
            if (pro_y > 1)
                pro_y = 1;
            else if (pro_y < 0)
                pro_y = 0;
        } else
            pro_y = 0.5F;
        // Seeding the eased position with the current target makes the ball appear in place after
        // a resize instead of gliding in from its old position.
        pro_dx = pro_x;
        pro_dy = pro_y;
    }

    public void showSettingsDialog(Context context) {
        if (linkedValues[0] == null) {
            Toast.makeText(context, "请先链接一个变量", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.toy_settings_stick, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText on_edit = view.findViewById(R.id.on_edit);
        final EditText off_edit = view.findViewById(R.id.off_edit);
        final TextView info = view.findViewById(R.id.button_info);
        final Button button = view.findViewById(R.id.button);
        // The switch writes on_en as soon as it is toggled, independent of the confirm button. The
        // confirm button applies only the on, off and threshold fields.
        final SwitchButton switchButton = view.findViewById(R.id.switchButton);
        switchButton.thumbOffColor = 0xFFDDDDDD;
        switchButton.setCheckImm(options.on_en);
        switchButton.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                options.on_en = isChecked;
            }
        });
        String s;
        // Integer-type values are shown truncated, so 12.7 displays as 12.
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
            info.setText("此控件链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过" + (int) MIN_VALUES[linkedValues[0].type] + "~" + (int) MAX_VALUES[linkedValues[0].type]);
        } else
            info.setText("此控件链接的" + valuesName[0] + "为" + type_name[linkedValues[0].type] + "型,数值不得超过" + MIN_VALUES[linkedValues[0].type] + "~" + MAX_VALUES[linkedValues[0].type]);
        initLimitedEdit(on_edit, info, linkedValues[0].type);
        initLimitedEdit(off_edit, info, linkedValues[0].type);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A parse result of type 0 stores 0. Otherwise the parsed float is used. The off
                // field below follows the same rule.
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
                // The threshold is kept at the midpoint of on and off.
                options.threshold = (options.on_value + options.off_value) * 0.5F;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * pro_x and pro_y hold the target position as 0..1 fractions read from the linked values.
     * pro_dx and pro_dy hold the eased position that is drawn. pro_dtx and pro_dty hold the
     * per-frame gap between the two.
     */
    float pro_x, pro_y;
    float pro_dx, pro_dy;
    float pro_dtx, pro_dty;

    @Override
    public void draw(Canvas canvas) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(THEME_GRAY);
        canvas.drawRect(back_rect, p);//背景
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(edge_pix * 0.6F);
        p.setColor(0xFFC4C4C4);
        // An inner rectangle at half size is outlined as a guide around the centre.
        canvas.drawRoundRect(mid_rect, edge_pix, edge_pix, p);

        p.setColor(0xFFDDDDDD);
        canvas.drawLine(rectF.left, 0, rectF.right, 0, p);
        canvas.drawLine(0, rectF.top, 0, rectF.bottom, p);

        p.setStrokeWidth(edge_pix);
        p.setColor(THEME_WHITE);
        canvas.drawRoundRect(rectF, edge_pix, edge_pix, p);
        if (linkedValues[0] != null) {
            pro_x = (linkedValues[0].getFloat() - options.off_value) / (options.on_value - options.off_value);
            if (pro_x > 1)
                pro_x = 1;
            else if (pro_x < 0)
                pro_x = 0;
        } else
            pro_x = 0.5F;

        if (linkedValues[1] != null) {
            pro_y = (linkedValues[1].getFloat() - options.off_value) / (options.on_value - options.off_value);
            if (pro_y > 1)
                pro_y = 1;
            else if (pro_y < 0)
                pro_y = 0;
        } else
            pro_y = 0.5F;
        // The drawn position closes 30% of the remaining gap per frame and snaps once the gap is
        // 0.005 or less. For example, a gap of 0.5 shrinks to 0.35 and then 0.245 over successive
        // frames. Each step happens only when draw is called.
        pro_dtx = pro_x - pro_dx;
        pro_dty = pro_y - pro_dy;
        if (Math.abs(pro_dtx) > 0.005f)
            pro_dx += 0.3f * pro_dtx;
        else
            pro_dx = pro_x;
        if (Math.abs(pro_dty) > 0.005f)
            pro_dy += 0.3f * pro_dty;
        else
            pro_dy = pro_y;
        p.setStyle(Paint.Style.FILL);
        // The ball travels over 80% of the view, leaving room for the thumb at the edges. At pro 1
        // it sits 0.4·w_pix right of centre. y is negated so larger values sit higher.
        ball_x = w_pix * 0.8F * (pro_dx - 0.5F);
        ball_y = -h_pix * 0.8F * (pro_dy - 0.5F);
        p.setColor(THEME_EDGE);
        canvas.drawCircle(ball_x, ball_y, thumb_radius_pix, p);

        p.setStrokeWidth(edge_pix);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(THEME_WHITE);
        canvas.drawCircle(ball_x, ball_y, thumb_radius_pix, p);
    }

    float ball_x;
    float ball_y;

    void setValue(float x_pro, float tm) {
        // Both inputs are stretched by 5% about 0.5, so the ends are reached slightly before the
        // border. For example, 0.98 becomes 1.004 and is clamped to 1. The y input is then
        // inverted, so a touch near the top gives a value near on_value.
        x_pro = (x_pro - 0.5F) * 1.05F + 0.5F;
        tm = (tm - 0.5F) * 1.05F + 0.5F;
        tm = 1 - tm;
        if (x_pro > 1)
            x_pro = 1;
        if (x_pro < 0)
            x_pro = 0;
        if (tm > 1)
            tm = 1;
        if (tm < 0)
            tm = 0;
        boolean flag = false;
        if (linkedValues[0] != null) {
            // A float receives the exact value; other types get an int computed with a 0.5 addition
            // inside the scaled span before truncating.
            if (linkedValues[0].type == ViewOptions.DATA_FLOAT) {
                linkedValues[0].set(options.off_value + (options.on_value - options.off_value) * x_pro);
            } else {
                // With off 0 and on 100, a proportion of 0.5 gives (int)50.25 = 50, and 1 gives
                // (int)100.5 = 100.
                di = (int) (options.off_value + (options.on_value - options.off_value + 0.5F) * x_pro);
                linkedValues[0].set(di);
            }
            flag = true;
        }
        if (linkedValues[1] != null) {
            if (linkedValues[1].type == ViewOptions.DATA_FLOAT) {
                linkedValues[1].set(options.off_value + (options.on_value - options.off_value) * tm);
            } else {
                di = (int) (options.off_value + (options.on_value - options.off_value + 0.5F) * tm);
                linkedValues[1].set(di);
            }
            flag = true;
        }
        // The event fires only when at least one value was written, so an element with nothing
        // linked sends nothing.
        if (flag) {
            triggerDataEvent();
        }
    }

    @Override
    public void dragged() {
        setValue(rx, ry);
    }

    public void clicked(Context context) {

    }


    @Override
    public void pressed() {
        setValue(rx, ry);
    }

    @Override
    public void released() {
        // Without on_en, release leaves the values where the last touch put them. With it, both
        // are set to the midpoint and sent, and draw then eases the ball back to the centre.
        if (options.on_en) {
            if (linkedValues[0] != null) {
                linkedValues[0].set(options.off_value + (options.on_value - options.off_value) * 0.5F);
            }
            if (linkedValues[1] != null) {
                linkedValues[1].set(options.off_value + (options.on_value - options.off_value) * 0.5F);
            }
            triggerDataEvent();
        }
    }


    @Override
    public void zoomed(float size_factor, float rotate_angle) {

    }


}
