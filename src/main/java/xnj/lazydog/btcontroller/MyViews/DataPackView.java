/*
 * Draws a horizontally scrollable row of named values of one data type under a top bar, which
 * holds a color swatch, the type title, a count label and add, edit and delete icons.
 * initDataPackView has to run before the first draw, because onDraw reads the type and values.
 * onDraw is a self-repeating animation loop: it eases the icon scales toward scale_set, lets the
 * scroll velocity fade, and stops invalidating once both settle. onTouchEvent sets the scale
 * targets and drags scrollX, and on a tap it runs add, edit or delete or selects an item. Those
 * three methods change values and valueList at the same index and report each change through
 * DataViewListener.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.R;

public class DataPackView extends View {
    private static final String TAG = "DataPackView";
    /**
     * Type codes index DATA_TYPE_NAMES and DATA_TYPE_INFO, so a type outside 0..4 makes those
     * array lookups throw.
     */
    public static final int DATA_TYPE_BOOL = 0, DATA_TYPE_BYTE = 1, DATA_TYPE_SHORT = 2, DATA_TYPE_INT = 3, DATA_TYPE_FLOAT = 4;
    public static final String[] DATA_TYPE_NAMES = new String[]{"BOOL", "BYTE", "SHORT", "INT", "FLOAT"};
    public static final String[] DATA_TYPE_INFO = new String[]{"逻辑值", "字节值", "短整形", "整形值", "浮点数"};

    int type, tIndex, color;
    String title;
    InputMethodManager inputMethodManager;
    Paint p;
    /**
     * values and valueList are parallel lists: add and delete change both at the same index, while
     * edit renames only valueList.
     */
    List<Value> values;
    List<String> valueList;
    float w, h, px, py;
    /**
     * The bar takes 30% of the view height and each icon 21%. With h=200 the bar is 60 px and an
     * icon 42 px.
     */
    float bar_ratio = 0.3f, bmp_ratio = bar_ratio * 0.7f, bar_height, bmp_size;
    /**
     * scrollX is the content offset and is clamped to at most 0 each frame. fScrollX is the offset
     * at touch-down, lScrollX the offset at the previous move event, and scrolldX the smoothed
     * per-event velocity.
     */
    float scrollX = 0, lScrollX, scrolldX = 0, fScrollX;
    int selectedIndex = 0;
    /**
     * Index 0, 1 and 2 are the add, edit and delete icons. scale is the drawn value, scale_set the
     * target, and scale_dot the gap left in the current frame.
     */
    float[] scale = new float[]{0, 0, 0}, scale_set = new float[]{1, 1, 1}, scale_dot = new float[3];
    /**
     * Each icon slot is bmp_unit_ratio icon widths wide. Slots are counted from the right edge,
     * and the same boundaries are used for drawing and for touch hit-tests.
     */
    float bmp_unit_ratio = 2;
    /**
     * Item pitch as a multiple of the circle diameter. With h=200 the diameter is 140*0.45=63 px
     * and the pitch is 157.5 px.
     */
    float value_item_ratio = 2.5f;
    float value_item_size, value_item_px, value_item_x;
    float value_circle_ratio = 0.45f, value_circle_radius, value_circle_center_y;
    float value_number_text_size, value_number_bot_y;
    float value_text_text_size, value_text_bot_y;
    RectF color_rect = new RectF(0, 0, 0, 0);
    /**
     * isDrawing keeps onDraw calling invalidate. isDragging becomes true once the finger moves
     * more than 20 px from where it touched down.
     */
    boolean isDrawing = true, isDragging = false;
    float scale_err_sum;
    float fx,fy;

    DataViewListener listener;

    public DataPackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        p = new Paint();
        p.setFlags(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        valueList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list references, so later adds, renames and deletes change the caller's
     * lists directly.
     */
    public void initDataPackView(int color, int type, List<String> valueList, List<Value> values, DataViewListener listener) {
        this.color = color;
        this.type = type;
        this.values = values;
        this.title = DATA_TYPE_INFO[type];
        this.valueList = valueList;
        this.listener = listener;
    }

    /**
     * Posts a redraw only when the loop has stopped; while it runs, onDraw re-invalidates itself.
     */
    void start() {
        if (!isDrawing) {
            isDrawing = true;
            postInvalidate();
        }
    }

    void stop() {
        isDrawing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        w = getWidth();
        h = getHeight();
        // All layout sizes are worked out again from the current size on every frame, so the view
        // follows size changes.
        bmp_size = h * bmp_ratio;
        bar_height = h * bar_ratio;

        value_item_size = (h - bar_height) * value_circle_ratio;
        value_item_px = value_item_size * value_item_ratio;
        // The icon bitmaps are static and scaled only once, to the bmp_size of the first view that
        // draws. Later views and later size changes reuse them as they are.
        if (add == null) {
            add = IDBitmap.getBitmapScaled(getResources(), R.drawable.add_data, bmp_size, bmp_size, IDBitmap.BMP_MODE_WRAP);
            edit = IDBitmap.getBitmapScaled(getResources(), R.drawable.edit_name_button, bmp_size, bmp_size, IDBitmap.BMP_MODE_WRAP);
            delete = IDBitmap.getBitmapScaled(getResources(), R.drawable.delete, bmp_size, bmp_size, IDBitmap.BMP_MODE_WRAP);
        }

        scale_err_sum = 0;
        // Exponential easing: each frame closes 30% of the gap while growing and 10% while
        // shrinking. For example, going from 1 to 1.4 the first frame adds 0.12.
        for (int i = 0; i < scale.length; i++) {
            scale_dot[i] = scale_set[i] - scale[i];
            scale_err_sum += Math.abs(scale_dot[i]);
            if (scale_dot[i] < 0)
                scale[i] += scale_dot[i] * 0.1f;
            else
                scale[i] += scale_dot[i] * 0.3f;
        }
        // Once the total gap falls below 0.001 the scales snap to their targets and the loop is
        // stopped. The velocity check below can restart it.
        if (scale_err_sum < 0.001f) {
            stop();
            for (int i = 0; i < scale.length; i++) {
                scale[i] = scale_set[i];
            }
        }

        // Fling: after release, each frame moves the content by 0.433 of the velocity. The
        // velocity then shrinks by 3% per frame while above 15, and by 20% per frame below that.
        if (!isDragging) {
            scrollX += scrolldX * 0.433f;
        }
        if (Math.abs(scrolldX) > 15) {
            scrolldX *= 0.97f;
        } else
            scrolldX *= 0.8f;
        // Keeps the loop running while the fling still moves, overriding any stop() above.
        if (Math.abs(scrolldX) > 0.001f)
            isDrawing = true;
        // The left limit puts the last item's right edge at the view's right edge. The 0 check
        // runs second, so a list narrower than the view stays pinned at 0: 3 items at 157.5 px in
        // a 1080 px view give a limit of +607.5, which is then set to 0.
        if(scrollX < -valueList.size() * value_item_px + w){
            scrollX = -valueList.size() * value_item_px + w;
        }
        if(scrollX > 0){
            scrollX = 0;
        }

        //bar
        p.setARGB(255, 233, 233, 233);
        canvas.drawRect(0, 0, w, h * bar_ratio, p);

        //data type
        color_rect.left = bmp_size * 0.5f;
        color_rect.right = bmp_size * 1.5f;
        color_rect.top = (bar_height - bmp_size) * 0.5f;
        color_rect.bottom = (bar_height + bmp_size) * 0.5f;
        p.setColor(color);
        canvas.drawRoundRect(color_rect, bmp_size * 0.2f, bmp_size * 0.2f, p);

        //data type title
        p.setTextSize(bmp_size * 0.7f);
        p.setARGB(255, 44, 44, 44);
        if (title == null)
            title = "null";
        p.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(title, bmp_size * 2, color_rect.bottom - bmp_size * 0.25f, p);
        p.setTextAlign(Paint.Align.RIGHT);
        p.setColor(0xff333333);
        // The count label, such as "3*float", is right-aligned just left of the three icon slots.
        canvas.drawText(valueList.size() + "*" + DATA_TYPE_NAMES[this.type].toLowerCase(),
                w - bmp_size * bmp_unit_ratio * 3, color_rect.bottom - bmp_size * 0.25f, p);

        //add data
        canvas.save();
        // The canvas is translated to the slot center before scaling, so each icon grows about its
        // own center. Centers sit 2.5, 1.5 and 0.5 slot widths from the right edge.
        canvas.translate(w - bmp_size * bmp_unit_ratio * 2.5f, bar_height * 0.5f);
        canvas.scale(scale[0], scale[0]);
        canvas.drawBitmap(add, -bmp_size * 0.5f, -bmp_size * 0.5f, p);
        canvas.restore();

        //edit data name
        canvas.save();
        canvas.translate(w - bmp_size * bmp_unit_ratio * 1.5f, bar_height * 0.5f);
        canvas.scale(scale[1], scale[1]);
        canvas.drawBitmap(edit, -bmp_size * 0.5f, -bmp_size * 0.5f, p);
        canvas.restore();

        //delete data
        canvas.save();
        canvas.translate(w - bmp_size * bmp_unit_ratio * 0.5f, bar_height * 0.5f);
        // The delete icon is drawn at 80% of its animated scale.
        canvas.scale(scale[2] * 0.8f, scale[2] * 0.8f);
        canvas.drawBitmap(delete, -bmp_size * 0.5f, -bmp_size * 0.5f, p);
        canvas.restore();

        //data value items
        p.setTextAlign(Paint.Align.CENTER);
        value_circle_center_y = bar_height + (h - bar_height) * 0.4f;
        value_number_bot_y = bar_height + (h - bar_height) * 0.4f + value_item_size * 0.177f;
        value_text_bot_y = bar_height + (h - bar_height) * 0.7f + value_item_size * 0.4f;
        value_circle_radius = value_item_size * 0.5f;
        value_number_text_size = value_item_size * 0.45f;
        value_text_text_size = value_item_size * 0.4f;

        // Each item is clipped to its own slot, so a long name cannot draw over its neighbors. The
        // selected item is shown as a white circle with a dark index.
        for (int i = 0; i < valueList.size(); i++) {
            value_item_x = scrollX + (i + .5f) * value_item_px;
            canvas.save();
            canvas.clipRect(scrollX + i * value_item_px, 0, scrollX + (i + 1) * value_item_px, h);

            //value_circle
            if (selectedIndex == i)
                p.setARGB(255, 255, 255, 255);
            else
                p.setARGB(255, 100, 100, 100);
            canvas.drawCircle(value_item_x, value_circle_center_y, value_circle_radius, p);

            if (selectedIndex == i)
                p.setARGB(255, 22, 22, 22);
            else
                p.setARGB(255, 255, 255, 255);
            p.setTextSize(value_number_text_size);
            canvas.drawText(i + "", value_item_x, value_number_bot_y, p);

            p.setTextSize(value_text_text_size);
            p.setARGB(255, 55, 55, 55);
            canvas.drawText(valueList.get(i), value_item_x, value_text_bot_y, p);
            canvas.restore();
        }

        // Schedules the next frame of the animation loop.
        if (isDrawing)
            invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        px = event.getX();
        py = event.getY();

        // On touch-down, the icon under the finger gets a target scale of 1.4 as press feedback.
        // ACTION_UP tests the same slots.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            start();
            isDragging = false;

            if (py < bar_height) {
                if (px > w - bmp_size * bmp_unit_ratio) {
                    //delete
                    scale_set[2] = 1.4f;
                } else if (px > w - bmp_size * bmp_unit_ratio * 2) {
                    //edit
                    scale_set[1] = 1.4f;
                } else if (px > w - bmp_size * bmp_unit_ratio * 3) {
                    //add
                    scale_set[0] = 1.4f;
                }
            }

            fx = px; fy = py;
            // Both scroll anchors start from the current offset, so a new drag continues from
            // where the content is.
            lScrollX = fScrollX = scrollX;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            start();

            // 400 is 20 px squared, which avoids a square root.
            if((px - fx) * (px - fx) + (py - fy) * (py - fy) > 400){
                isDragging = true;
            }
            // The content follows the finger from touch-down even before the drag threshold.
            // Velocity is low-pass filtered, moving 20% of the way toward the latest per-event
            // delta.
            scrollX = fScrollX + (px - fx);
            scrolldX += ((scrollX - lScrollX) - scrolldX) * .2f;
            lScrollX = scrollX;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            start();
            // Actions run only for a tap, and the release position decides which one. A press that
            // starts on one icon can therefore fire a different one.
            if (!isDragging) {
                if (py < bar_height) {
                    if (px > w - bmp_size * bmp_unit_ratio) {
                        //delete
                        delete();
                    } else if (px > w - bmp_size * bmp_unit_ratio * 2) {
                        //edit
                        edit();
                    } else if (px > w - bmp_size * bmp_unit_ratio * 3) {
                        //add
                        add();
                    }
                } else {
                    //value item handling
                    tIndex = (int) ((px - scrollX) / value_item_px);
                    if (tIndex >= 0 && tIndex < valueList.size())
                        selectedIndex = tIndex;
                }

            }
            // Every icon target returns to 1 on release, whichever icon was pressed.
            for (int i = 0; i < scale.length; i++) {
                scale_set[i] = 1;
            }
            isDragging = false;
        }

        // Takes every event so that MOVE and UP keep coming to this view.
        return true;
    }

    /**
     * Shows a dialog whose default name is the type name plus the current count, for example
     * "INT3". On confirm it appends to both lists, then selects and centers the new item, then
     * tells the listener the new index.
     */
    void add() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.data_pack_new_data, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        TextView title = (TextView) v.findViewById(R.id.new_value_type_title);
        final EditText name = (EditText) v.findViewById(R.id.new_value_name);
        ImageView logo = (ImageView) v.findViewById(R.id.new_value_logo);
        logo.setImageResource(R.drawable.add_data);
        Button confirm_button = (Button) v.findViewById(R.id.new_value_confirm);
        Button cancel_button = (Button) v.findViewById(R.id.new_value_cancel);
        title.setText("添加一个" + DATA_TYPE_NAMES[type] + "变量");
        String name_default = DATA_TYPE_NAMES[type] + valueList.size();
        name.setText(name_default);
        // Preselects the whole default name so that typing replaces it.
        name.setSelection(0, name_default.length());

        confirm_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                valueList.add(name.getText().toString());
                values.add(new Value(type));
                selectedIndex = valueList.size() - 1;
                scroll(selectedIndex);
                dialog.dismiss();
                start();
                if (listener != null)
                    listener.onAddNewData(type, selectedIndex, valueList.get(selectedIndex));
            }
        });

        cancel_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                start();
            }
        });

        dialog.show();

        // Asks for the soft keyboard on the name field 400 ms after the dialog is shown.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 400);
    }

    /**
     * If the selection is out of range it is reset to 0 and no dialog opens. Confirming renames
     * only valueList.
     */
    void edit() {
        if (selectedIndex < 0 || selectedIndex >= valueList.size()) {
            selectedIndex = 0;
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.data_pack_new_data, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        if (dialog != null)
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        ImageView logo = (ImageView) v.findViewById(R.id.new_value_logo);
        logo.setImageResource(R.drawable.edit_name_button);
        TextView title = (TextView) v.findViewById(R.id.new_value_type_title);
        final EditText name = (EditText) v.findViewById(R.id.new_value_name);
        Button confirm_button = (Button) v.findViewById(R.id.new_value_confirm);
        Button cancel_button = (Button) v.findViewById(R.id.new_value_cancel);
        title.setText("修改变量名称");
        name.setText(valueList.get(selectedIndex));
        name.setSelection(0, valueList.get(selectedIndex).length());

        confirm_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses selectedIndex as it is when confirm is clicked.
                valueList.set(selectedIndex,name.getText().toString());
                dialog.dismiss();
                if (listener != null)
                    listener.onEditDataName(type, selectedIndex, valueList.get(selectedIndex));
                start();
            }
        });

        cancel_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                start();
            }
        });

        dialog.show();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 400);
    }

    /**
     * Deletes at once, with no confirmation, from both lists and reports the removed index. The
     * selection then moves to the new last item when needed, or to -1 when the list is empty. With
     * -1, the next edit or delete resets it to 0 and does nothing.
     */
    void delete() {
        if (selectedIndex >= valueList.size() || selectedIndex < 0) {
            selectedIndex = 0;
            return;
        }
        values.remove(selectedIndex);
        valueList.remove(selectedIndex);
        if (listener != null)
            listener.onDeleteData(type, selectedIndex);
        // Runs before the selection is clamped, so after deleting the last item the index equals
        // size and the scroll does nothing.
        scroll(selectedIndex);
        if (selectedIndex >= valueList.size())
            selectedIndex = valueList.size() - 1;
    }

    /**
     * Centers item i. With w=1080, a pitch of 157.5 and i=2: 540-393.75=146.25. The next frame
     * clamps that to 0.
     */
    void scroll(int i) {
        if (i >= 0 && i < valueList.size())
            scrollX = w * .5f - value_item_px * (i + .5f);
    }

    /**
     * Shared by all instances and loaded lazily in onDraw.
     */
    public static Bitmap add, edit, delete;

    /**
     * Each callback fires after the lists have already been changed.
     */
    public interface DataViewListener {
        void onAddNewData(int type, int index, String name);

        void onEditDataName(int type, int index, String name);

        void onDeleteData(int type, int index);
    }

}
