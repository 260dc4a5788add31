/*
 * Draws a box showing the linked variable's name and value and, when tapped, opens a dialog for
 * typing a new value. onSizeChanged sizes the text and border from the element's pixel size within
 * millimeter limits, and must run before draw. clicked opens showEditDialog only when a variable
 * is linked. That dialog uses initNumberInputSuite to prefill the field and clamp typing to the
 * range of the variable's type. On confirm it clamps again against MIN_VALUES and MAX_VALUES,
 * writes the value only when data_dir_tx[0] is true, and fires a data event.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import xnj.lazydog.btcontroller.ControlViews.ControlView;
import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.R;

public class ControlEditText extends ControlElement {
    private static final String TAG = "ControlEditText";

    float edge_pix;
    float EDGE_MIN_MM = 0.2f;
    float EDGE_MAX_MM = 2;
    float edge_max_pix, edge_min_pix;
    /**
     * Border width is this fraction of width plus height; 300x100 px gives 4 px before clamping to
     * the millimeter limits.
     */
    float EDGE_RATIO = 0.01f;
    float TEXT_SIZE_RATIO = 0.5f;
    RectF rect = new RectF();
    RectF rRect = new RectF();
    float edge_pix_half;
    /**
     * Shows at most four fraction digits, so 3.14159 is shown as 3.1416, while the integer part is
     * never shortened.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.####");

    public ControlEditText(ViewOptions viewOptions) {
        super(viewOptions);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(THEME_TEXT_DARK_COLOR);
        edge_max_pix = ControlView.mm2Pix(EDGE_MAX_MM);
        edge_min_pix = ControlView.mm2Pix(EDGE_MIN_MM);
        settingsAfterLink = false;
    }

    @Override
    public void showSettingsDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setView(R.layout.toy_settings_edit_text).create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        alertDialog.show();
    }

    @Override
    public void onSizeChanged() {
        // With h_pix 60 the text is 30 px, then held between the inherited min and max. The paint
        // is only updated after a change of more than 8 px.
        text_height_pix = h_pix * TEXT_SIZE_RATIO;//设置文字高度
        if (text_height_pix > max_text_pix) text_height_pix = max_text_pix; //文字过高或过低则限定文字高度
        if (text_height_pix < min_text_pix) text_height_pix = min_text_pix;
        if (Math.abs(text_height_pix - last_text_height_pix) > 8) {    //文字高度改变时，重新设置画笔
            p.setTextSize(text_height_pix);
            last_text_height_pix = text_height_pix;
        }
        // Drawing the baseline this far below center roughly centers the glyphs vertically.
        text_y_pix = text_height_pix * 0.36f;

        rect.left = -w_pix * 0.5f;
        rect.right = w_pix * 0.5f;
        rect.top = -h_pix * 0.5f;
        rect.bottom = h_pix * 0.5f;

        edge_pix = (w_pix + h_pix) * EDGE_RATIO;
        if (edge_pix > edge_max_pix) edge_pix = edge_max_pix;
        if (edge_pix < edge_min_pix) edge_pix = edge_min_pix;
        edge_pix_half = edge_pix * 0.5f;

        // The inner rectangle is inset by half the stroke, so the whole border line stays inside
        // rect and the clip.
        rRect.left = rect.left + edge_pix_half;
        rRect.right = rect.right - edge_pix_half;
        rRect.top = rect.top + edge_pix_half;
        rRect.bottom = rect.bottom - edge_pix_half;
        p.setStrokeWidth(edge_pix);

    }

    @Override
    public void draw(Canvas canvas) {

        canvas.save();//保存当前的画布布局等信息
        canvas.clipRect(rect);//剪切（仅绘制此区域）

        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        canvas.drawRect(rRect.left, rRect.top, rRect.right, rRect.bottom, p);

        p.setColor(THEME_TEXT_DARK_COLOR);
        // Unlinked boxes show a placeholder label instead of a value.
        if (linkedValues[0] == null)
            canvas.drawText("文本框", 0, text_y_pix, p);
        else
            canvas.drawText(valuesName[0] + " : " + decimalFormat.format(linkedValues[0].get()), 0, text_y_pix, p);

        p.setStyle(Paint.Style.STROKE);
        p.setColor(ViewOptions.THEME_EDGE_COLOR);
        canvas.drawRoundRect(rRect, edge_pix, edge_pix, p);

        canvas.restore();//恢复之前的画布布局等信息
    }


    /**
     * Prefills sEdit with the value's current content and attaches a watcher that clamps each edit
     * to the range of the value's type. Labels in sInfo use label as the variable name.
     */
    void initNumberInputSuite(EditText sEdit, final TextView sInfo, Value value, final String label) {
        float max, min;

        // Only the type of this copy is read; it picks the range and the message text.
        final Value value0 = new Value(value.type);
        //区分数据类型
        switch (value0.type) {
            // A bool accepts 0 or 1, and unknown types fall back to the same range.
            case ViewOptions.DATA_BOOL:
            default:
                max = 1;
                min = 0;
                break;
            case ViewOptions.DATA_BYTE:
                max = 127;
                min = -128;
                break;
            case ViewOptions.DATA_SHORT:
                max = 32767;
                min = -32768;
                break;
            case ViewOptions.DATA_INT:
                max = 2147483647;
                min = -2147483648;
                break;
            case ViewOptions.DATA_FLOAT:
                max = Float.MAX_VALUE;
                min = -Float.MAX_VALUE;
                break;
        }
        sInfo.setText("设置" + label + "的值");
        String text;
        // Bools are shown as 1 or 0 rather than as true or false.
        if (value.type > ViewOptions.DATA_BOOL) {
            text = value.get() + "";
        } else {
            text = value.getBoolean() ? "1" : "0";
        }
        sEdit.setText(text);
        sEdit.setSelection(text.length());

        final float finalMAX = max;
        final float finalMIN = min;
        sEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
                String text;
                // An empty field and a lone minus sign are left alone so the user can start typing
                // a negative number.
                if (!charSequence.toString().equals("")) {
                    if (!charSequence.toString().equals("-")) {
                        float f = 0;
                        // Unparsable text clears the field, and f stays 0 for the range checks
                        // below.
                        try {
                            f = Float.parseFloat(charSequence.toString());

                        } catch (NumberFormatException exception) {
                            sEdit.setText("");
                            sEdit.setSelection("".length());
                        }

                        // Text above the range is replaced by the limit, written without a
                        // fraction for integer types. For a byte, typing 200 becomes "127" and the
                        // info line is updated and animated.
                        if (f > finalMAX) {
                            if (value0.type == ViewOptions.DATA_FLOAT)
                                text = finalMAX + "";
                            else
                                text = (int) finalMAX + "";
                            sEdit.setText(text);
                            sEdit.setSelection(text.length());
                            String info = label + "的类型为" + type_name[value0.type] + ",取值不得大于" + text;
                            sInfo.setText(info);
                            ControlView.bigSmall(sInfo);
                        }
                        // Same as above for the lower limit; for a short, typing -40000 becomes
                        // "-32768".
                        if (f < finalMIN) {
                            if (value0.type == ViewOptions.DATA_FLOAT)
                                text = finalMIN + "";
                            else
                                text = (int) finalMIN + "";
                            sEdit.setText(text);
                            sEdit.setSelection(text.length());
                            String info = label + "的类型为" + type_name[value0.type] + ",取值不得小于" + text;
                            sInfo.setText(info);
                            ControlView.bigSmall(sInfo);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Builds the value-entry dialog for the linked variable; clicked calls it only when
     * linkedValues[0] is set.
     */
    void showEditDialog(final Context context) {
        View toy_edit_text_view = LayoutInflater.from(context).inflate(R.layout.toy_edit_text_value, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setView(toy_edit_text_view);
        final AlertDialog alertDialog = alertBuilder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        final TextView value_info = (TextView) toy_edit_text_view.findViewById(R.id.value_info);
        final EditText editText = (EditText) toy_edit_text_view.findViewById(R.id.toy_edit_text);
        Button buttonCancel = (Button) toy_edit_text_view.findViewById(R.id.toy_edit_cancel_button);
        Button buttonConfirm = (Button) toy_edit_text_view.findViewById(R.id.toy_edit_confirm_button);
        initNumberInputSuite(editText, value_info, linkedValues[0], valuesName[0]);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The watcher already clamps while typing, but the limits are checked again here
                // because text such as "-" passes the watcher unparsed.
                float max = MAX_VALUES[linkedValues[0].type];
                float min = MIN_VALUES[linkedValues[0].type];

                float res;
                // Text that cannot be parsed, such as "" or "-", is committed as 0.
                try {
                    res = Float.parseFloat(editText.getText().toString());
                } catch (NumberFormatException e) {
                    res = 0;
                    editText.setText("0");
                }

                if (res > max) {
                    String resStr = max + "";
                    editText.setText(resStr);
                    String s = valuesName[0] + "的类型为" + type_name[linkedValues[0].type] + ",取值不得大于" + max;
                    value_info.setText(s);
                    res = max;
                }

                if (res < min) {
                    String resStr = min + "";
                    editText.setText(resStr);
                    String s = valuesName[0] + "的类型为" + type_name[linkedValues[0].type] + ",取值不得小于" + min;
                    value_info.setText(s);
                    res = min;
                }

                // The value is written only when data_dir_tx[0] is true; otherwise a toast appears
                // and the variable keeps its value.
                if (!data_dir_tx[0]) {
                    Toast.makeText(context, "该控件链接的是接收组变量，因此编辑无效", Toast.LENGTH_SHORT).show();
                } else {
                    linkedValues[0].set(res);
                }
                // The event fires in both cases, including when the write was refused.
                triggerDataEvent();
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * Touch press, drag and release do nothing here; only a click opens the editor.
     */
    @Override
    public void pressed() {
    }


    @Override
    public void clicked(Context context) {
        if (linkedValues[0] != null)
            showEditDialog(context);
        else
            Toast.makeText(context, "该控件没有链接变量", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void dragged() {
    }

    @Override
    public void released() {
    }

    @Override
    public void zoomed(float x, float y) {
    }
}
