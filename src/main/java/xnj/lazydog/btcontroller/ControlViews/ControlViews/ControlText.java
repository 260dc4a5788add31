/*
 * Draws a clipped, centered text label for a control element: with no linked variable it shows a
 * fixed placeholder, otherwise the variable's name and its value formatted to at most four
 * decimals. onSizeChanged must run before draw, because it sets the text size, the baseline offset
 * and the clip rectangle that draw uses. Taps do nothing, and the settings dialog only shows a
 * layout.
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

import java.text.DecimalFormat;

import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.R;

public class ControlText extends ControlElement {
    float TEXT_SIZE_RATIO = 0.5f;
    RectF rect = new RectF();
    DecimalFormat decimalFormat = new DecimalFormat("##.####");
public ControlText(ViewOptions viewOptions) {
    super(viewOptions);
    p.setTextAlign(Paint.Align.CENTER);
    p.setColor(THEME_TEXT_DARK_COLOR);
    settingsAfterLink = false; //不需要在控件链接变量之后立即设置参数，而是等用户点击了
}

    @Override
    public void onSizeChanged() {
        // Text is half the element height, and the paint size is only reapplied when it moves by
        // more than 5 px, so small resizes keep the last size.
        text_height_pix = h_pix * TEXT_SIZE_RATIO;
        if (Math.abs(text_height_pix - last_text_height_pix) > 5) {
            p.setTextSize(text_height_pix);
            last_text_height_pix = text_height_pix;
        }
        // Drawing is centered on the origin, so a baseline 0.4 text heights below it centers the
        // glyphs vertically; h_pix 100 gives 50 px text with the baseline at y 20.
        text_y_pix = text_height_pix * 0.4f;
        rect.left = -w_pix * 0.5f;
        rect.right = w_pix * 0.5f;
        rect.top = -h_pix * 0.5f;
        rect.bottom = h_pix * 0.5f;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Clipping to the element bounds cuts off a long name or value instead of drawing past the
        // frame.
        canvas.clipRect(rect);
        if (linkedValues[0] == null)
            canvas.drawText("文本框",0,text_y_pix,p);
        else
            canvas.drawText(valuesName[0] + " : "+decimalFormat.format(linkedValues[0].get()),0,text_y_pix,p);
        canvas.restore();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showSettingsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.toy_settings_text);
        AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
}

    @Override
    public void pressed() {

    }

    @Override
    public void dragged() {

    }

    @Override
    public void released() {

    }

    @Override
    public void zoomed(float d, float d_dt) {

    }

    @Override
    public void clicked(Context context) {

    }
}
