/*
 * Renders a project's control elements as toys on a canvas and routes touches to them, in either a
 * run mode or a design mode. generateToys builds one ControlElement per project element and binds
 * each of its six link slots to a Value, padding the project's value lists when a link points past
 * their end. onDraw updates, positions, rotates and draws every toy, then calls invalidate() to
 * draw again unless isDialogShowing is set; in design mode it adds a pulsing selection outline and
 * a fading property panel. onTouched sorts events into press, drag, click, release and two-finger
 * pinch, which either operate the toys or, in design mode, select one and move, scale or rotate it
 * according to editMode. Millimetre and pixel sizes convert through a static factor that initPIXMM
 * sets in the constructor.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.btcontroller.ControlViews.ControlViews.ControlElement;
import xnj.lazydog.btcontroller.R;

public class ControlView extends View {
    private static final String TAG = "ControlView";
    /**
     * Callbacks a toy can raise; initToyValueListener hands one instance to every toy currently in
     * the list.
     */
    public interface ToyListener {
        void onToyValueChanged();
        void onShowLink(ControlElement tempToy);
        void onPicture(boolean has_toy);
    }
    /**
     * Static, so the most recently constructed ControlView supplies the context used by bigSmall
     * and by run-mode clicks.
     */
    public static Context context;
    public static Resources resources;

    ControlElement selectedToy;
    int selectedIndex = -1;
    /**
     * Kept in the same order as project.elements; drawing runs first to last, so hit tests scan
     * from the end to find the toy drawn on top.
     */
    List<ControlElement> toys = new ArrayList<ControlElement>();
    public float w, h;
    /**
     * When true, touches select and edit toys and the selection outline and property panel are
     * drawn; when false, touches operate the toys.
     */
    boolean isForDesign = false; //This view is for design view.
    /**
     * When true, onDraw adds a rounded frame around the whole view.
     */
    boolean isForSnap = false;
    Project project;

    boolean isToyTouched;


    /**
     * Chooses what a design-mode drag does: 0 moves, 1 resizes, 2 rotates the selected toy.
     */
    public int editMode = 0;
    /**
     * While true, onDraw stops calling invalidate(), so the per-frame redraw loop halts.
     */
    public boolean isDialogShowing = false;


    RectF select_rect = new RectF();
    float select_rect_padding_pix;
    /**
     * Phase of the selection outline's pulse, advanced by 0.1 per frame and reset by selectToy.
     */
    float alpha_p = 0;
    /**
     * Pixels per millimetre, shared by all instances through mm2Pix and pix2MM.
     */
    static float mm2pix_k;
    //info
    float info_x_pix, info_height_pix;
    float info_y_pix;
    RectF rectF;
    Paint paint;
    /**
     * Property panel opacity from 0 to 1, eased each frame in onDraw.
     */
    float info_alpha = 0;
    /**
     * Last shown properties; they are kept after deselection so the panel fades out still showing
     * them.
     */
    int info_x = 0;
    int info_y = 0;
    int info_w = 0;
    int info_h = 0;
    int info_deg = 0;

    /**
     * Plays big_small on the view and, when it ends, big_small_2; relies on the static context, so
     * a ControlView must have been constructed first.
     */
    public static void bigSmall(final View view){
        final Animation bigAnim = AnimationUtils.loadAnimation(context, R.anim.big_small);
        final Animation smaAnim = AnimationUtils.loadAnimation(context, R.anim.big_small_2);
        bigAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(smaAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(bigAnim);

    }

    public ControlView(Context context, AttributeSet attrs){
        super(context, attrs);
        // initPIXMM must run before the mm2Pix calls below, which need mm2pix_k; it also sets h to
        // the display height that anchors the panel.
        initPIXMM();
        ControlView.context = context;
        resources = getResources();
        info_x_pix = mm2Pix(2);
        info_height_pix = mm2Pix(3);
        // Places five 3 mm text rows so that the last baseline sits 1.5 mm above the display's
        // bottom edge.
        info_y_pix = h - mm2Pix(1.5f) - info_height_pix * 5;
        // Panel background spans 1 mm to 18 mm across, from 0.4 mm below the panel top to 0.5 mm
        // above the bottom.
        rectF = new RectF(info_x_pix * 0.5f, info_y_pix + mm2Pix(0.4f), mm2Pix(18), h - mm2Pix(0.5f));
        paint = new Paint();
        // Text fills 70% of a row, leaving a gap between lines.
        paint.setTextSize(info_height_pix * 0.7f);
        paint.setAntiAlias(true);
    }
    public void init(Project project){
        generateToys(project);
    }

    /**
     * Relies on toys being empty on entry, because toys.get(i) must be the toy just built from
     * element i.
     */
    public void generateToys(Project project){
        this.project = project;
        for (int i = 0; i < project.elements.size(); i++) { //Generate all toys
            toys.add(ControlElement.newInstance(project.elements.get(i)));
            toys.get(i).updatePix();
            // Each element has six link slots; a null slot is left unbound.
            for(int j = 0; j < 6; j++){ //Link value to toy
                if(project.elements.get(i).links[j] != null) {
                    Link link = project.elements.get(i).links[j];
                    //Toy links a value.
                    if(project.values[link.dir][link.type].size() > link.index){
                        toys.get(i).linkedValues[j] = project.values[link.dir][link.type].get(link.index);

                        // The slot's display name comes from txData or rxData by link direction,
                        // and data_dir_tx records that direction.
                        if(link.dir == ViewOptions.DATA_TX){
                            toys.get(i).valuesName[j] = project.txData[link.type].get(link.index);
                        }else {
                            toys.get(i).valuesName[j] = project.rxData[link.type].get(link.index);
                        }
                        toys.get(i).data_dir_tx[j] = link.dir == ViewOptions.DATA_TX;
                        Log.w(TAG, "link value" +i + "  "+ j + " "+ toys.get(i).linkedValues[j].type);
                    }else { // Cannot find value list , create one.
                        // The short value list is padded with new Values of the link's type up to
                        // the length of the matching name list. Example: 4 tx names, 1 value,
                        // link.index 2 gives 3 new Values, so index 2 exists. If the name list is
                        // itself too short, nothing is added and the slot stays unbound.
                        if(link.dir == ViewOptions.DATA_TX){
                            if(project.txData[link.type].size() > link.index) { //Tx
                                int count = project.txData[link.type].size() - project.values[ViewOptions.DATA_TX][link.type].size();
                                for (int k = 0; k < count; k++) {
                                    project.values[ViewOptions.DATA_TX][link.type].add(new Value(link.type));
                                }
                            }
                        }else {
                            if(project.rxData[link.type].size() > link.index) { //Rx
                                int count = project.rxData[link.type].size() - project.values[ViewOptions.DATA_RX][link.type].size();
                                for (int k = 0; k < count; k++) {
                                    project.values[ViewOptions.DATA_RX][link.type].add(new Value(link.type));
                                }
                            }
                        }
                        // The slot is linked to the value just created, as above.
                        if(project.values[link.dir][link.type].size() > link.index){
                            toys.get(i).linkedValues[j] = project.values[link.dir][link.type].get(link.index);
                            toys.get(i).valuesName[j] = (link.dir == ViewOptions.DATA_TX ? project.txData : project.rxData)[link.type].get(link.index);
                            toys.get(i).data_dir_tx[j] = link.dir == ViewOptions.DATA_TX;
                        }
                    }
                }
            }
        }
        // In design mode a freshly built view starts with nothing selected.
        if(isForDesign){
            if(toys.size() > 0){
                selectToy(-1); //Cancel selection
            }
        }

    }

    /**
     * The options object is added to project.elements before the toy is built from it; removeToy
     * later removes it through the toy's options.
     */
    void addNewToy(ViewOptions options){
        options = addLayoutOptions(options);//Check postion
        project.elements.add(options);
        configureOptions(options); //Configure other options of new toy.
        toys.add(ControlElement.newInstance(options));
        selectToy(toys.size() - 1);
        // Right after placement the new toy is drawn at the screen centre, and update() then eases
        // it to the x/y chosen by addLayoutOptions.
        selectedToy.setPositionImm(sw_mm/2, sh_mm/2);
        for (ControlElement toy :
                toys) {
            Log.w(TAG, "Toy: " + toy.options.uiType);
        }
    }

    /**
     * Gives each new toy its UI type's default on and off values; the stick also gets on_en false
     * and the plot a threshold of 100. Types not listed keep what the options already hold.
     */
    void configureOptions(ViewOptions options){
        switch (options.uiType){
            case ViewOptions.UI_TYPE_BUTTON:
                options.on_value = 1;
                options.off_value = 0;
                break;
            case ViewOptions.UI_TYPE_SWITCH:
                options.on_value = 1;
                options.off_value = 0;
                break;
            case ViewOptions.UI_TYPE_VALUE_BAR:
                options.on_value = 127;
                options.off_value = -128;
                break;
            case ViewOptions.UI_TYPE_VALUE_DRAG_BAR:
                options.on_value = 127;
                options.off_value = -128;
                break;
            case ViewOptions.UI_TYPE_2AXIS_STICK:
                options.on_value = 127;
                options.off_value = -128;
                options.on_en = false;
                break;
            case ViewOptions.UI_TYPE_2AXIS_PLOT:
                options.on_value = 127;
                options.off_value = -128;
                break;
            case ViewOptions.UI_TYPE_PLOT:
                options.on_value = 1000;
                options.off_value = -1000;
                options.threshold = 100;
                break;
            case ViewOptions.UI_TYPE_VALUE_BUTTON:
                options.on_value = 0.5f;
                break;
        }
    }

    /**
     * After removal the last toy becomes selected. When none remain, the selection is cleared.
     */
    public void removeToy(){
        // Does nothing without a selection; both the toy and its options are removed, so
        // generateToys would not rebuild it.
        if(selectedToy != null ){
            toys.remove(selectedToy);
            project.elements.remove(selectedToy.options);
            if(toys.size() > 0){
                selectToy(toys.size() - 1);
            }else {
                selectToy(-1);
            }
        }
    }

    /**
     * Size and angle start from the per-type defaults but are copied from existing toys of the
     * same type, the last such toy in the list winning.
     */
    ViewOptions addLayoutOptions(ViewOptions options){ //Find best position and size to draw new toy
        options.deg = 0;
        options.w = ViewOptions.DEFAULT_WIDTH[options.uiType];
        options.h = ViewOptions.DEFAULT_HEIGHT[options.uiType];
        float x = 0;
        float y = 0;
        for (ControlElement toy:
             toys) {
            x += toy.options.x;
            y += toy.options.y;
            if(options.uiType == toy.options.uiType){
                options.deg = toy.options.deg;
                options.w = toy.options.w;
                options.h = toy.options.h;
            }
        }
        // The new toy goes to the mirror image of the existing toys' mean position through the
        // screen centre, landing opposite where they cluster. Example: sw_mm 60 and toys at x 30
        // and 50 give mean 40, so x = 30 - (40 - 30) = 20.
        if(toys.size() > 0){
            options.x = sw_mm/2 - ((int)(x / toys.size()) - sw_mm/2);
            options.y = sh_mm/2 - ((int)(y / toys.size()) - sh_mm/2);
        }else{ //First toy .add to center
            options.x = sw_mm/2;
            options.y = sh_mm/2;
        }
        return options;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // View size is read each frame; w and h size the snapshot frame below.
        w = getWidth();
        h = getHeight();
        for (ControlElement tempToy:
             toys) {
            tempToy.update();
            canvas.save();
            // Toys draw around their own centre: the canvas is moved to the toy's pixel position
            // and rotated by its degree, and restore() undoes both before the next toy.
            canvas.translate(tempToy.x_pix, tempToy.y_pix);

            canvas.rotate(tempToy.degree);

            tempToy.draw(canvas);

            if(isForDesign && tempToy == selectedToy){ //Draw selected rect

                // Outline alpha is sin(alpha_p) * 127 + 127, cycling between 0 and 254; at 0.1 per
                // frame one cycle takes about 63 frames.
                alpha_p += 0.1f;
                paint.setARGB((int)(Math.sin(alpha_p) * 127) + 127, 125, 125, 125);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(select_rect_padding_pix * 0.3f);
                // Recomputed every frame so a resize shows at once; the outline sits one padding
                // outside the toy's half-width and half-height on each side.
                select_rect.left = - selectedToy.w_pix * 0.5f - select_rect_padding_pix;
                select_rect.right = selectedToy.w_pix * 0.5f + select_rect_padding_pix;
                select_rect.top = - selectedToy.h_pix * 0.5f - select_rect_padding_pix;
                select_rect.bottom = selectedToy.h_pix * 0.5f + select_rect_padding_pix;

                canvas.drawRoundRect(select_rect, select_rect_padding_pix, select_rect_padding_pix, paint);
            }
            canvas.restore();
        }
        if(isForDesign){ //Draw property info
            if(selectedToy != null){
                // Eases toward full opacity by 20% of the gap per frame (0, 0.2, 0.36, …) and
                // fades out by 10% per frame.
                info_alpha = info_alpha + (1.0f - info_alpha) * 0.2f;
                info_x = selectedToy.options.x; info_y = selectedToy.options.y;
                info_w = selectedToy.options.w; info_h = selectedToy.options.h; info_deg = selectedToy.options.deg;
            }else { //Fade out
                info_alpha = info_alpha + (- info_alpha) * 0.1f;
            }
            // Below 0.02 the panel counts as gone and is skipped.
            if(info_alpha > 0.02f){
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB((int)( 155 * info_alpha), 55, 55, 55);
                canvas.drawRoundRect(rectF, info_x_pix * 0.5f, info_x_pix * 0.5f, paint);

                paint.setARGB((int)( 255 * info_alpha), 250, 250, 250);
                canvas.drawText("X坐标: " + info_x + "mm", info_x_pix, info_y_pix + info_height_pix * 1, paint);
                canvas.drawText("Y坐标: " + info_y + "mm", info_x_pix, info_y_pix + info_height_pix * 2, paint);
                canvas.drawText("宽度 : " + info_w + "mm", info_x_pix, info_y_pix + info_height_pix * 3, paint);
                canvas.drawText("高度 : " + info_h + "mm", info_x_pix, info_y_pix + info_height_pix * 4, paint);
                canvas.drawText("角度 : " + info_deg + "°", info_x_pix, info_y_pix + info_height_pix * 5, paint);
            }

        }
        if(isForSnap){ //Draw snapshot frame
            paint.setColor(0xff2ea7e0);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke is 1% of the view width and the corner radius ten times that: at w = 1080
            // that is 10.8 px and 108 px.
            float th = w * 0.01f;
            float r = th * 10;
            paint.setStrokeWidth(th);
            select_rect.left = 0;
            select_rect.right = w;
            select_rect.top = 0;
            select_rect.bottom = h;

            canvas.drawRoundRect(select_rect, r, r, paint);
        }
        // Invalidating from onDraw redraws every frame, which drives toy updates and the selection
        // pulse.
        if(!isDialogShowing)
            invalidate();
    }
    /**
     * isZoomed lasts until the finger lifts so a pinch is never taken as a click;
     * isDirectlyDragging means the drag started on the selected toy.
     */
    boolean isDragging, isZooming, isZoomed, isDirectlyDragging;
    float p1x, p1y;
    float f_sx, f_sy; //for zooming initiation 起始相对
    /**
     * isOnConfiguration blocks design-mode selection on drag and all click handling.
     */
    public void onTouched(MotionEvent event, boolean isOnConfiguration){
        px = event.getX(0);
        py = event.getY(0);
        // Pinch applies only in run mode with a second pointer down.
        if(!isForDesign && event.getPointerCount() > 1){ //Zoom mode
            p1x = event.getX(1);
            p1y = event.getY(1);
            isZoomed = true;
            // On the first pinch frame the initial finger spans are stored and the topmost toy
            // under the midpoint is chosen; a span wider than tall sets zoomMode 1, otherwise 2.
            if(!isZooming){ //First zoom
                f_sx = Math.abs(p1x - px);
                f_sy = Math.abs(p1y - py);

                for (int i = toys.size() - 1; i >= 0; i--) { //Set first zoom toy
                    if(toys.get(i).isInArea((px + p1x) * 0.5f, (py+p1y)*0.5f, false)){
                        if(f_sx > f_sy){
                            toys.get(i).zoomMode = 1;
                        }else {
                            toys.get(i).zoomMode = 2;

                        }
                        toys.get(i).zoom_started();
                        break;
                    }
                }
            }else {
                // Later frames pass span ratios: a horizontal span growing from 200 px to 300 px
                // gives sx = 1.5.
                zoomed(Math.abs(p1x - px) / f_sx, Math.abs(p1y - py) / f_sy);
            }
            isZooming = true;
        }else {
            // Any frame without a pinch clears every toy's zoomMode, so the next pinch picks a toy
            // again.
            for (int i = toys.size() - 1; i >= 0; i--) {
                if(toys.get(i).zoomMode > 0){
                    toys.get(i).zoomMode = 0;
                }
            }
            isZooming = false;
        }

        // Press, drag, click and release run only for single-pointer events, so a second finger's
        // down or up is not handled here.
        if(event.getPointerCount() == 1){
            if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                isDirectlyDragging = false;
                isDragging = false;
                // Origin for the drag threshold and base of design-mode drag offsets.
                fx = px; fy = py;
                pressed();
            }
            if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
                // A move becomes a drag only once the finger is more than 20 px from the origin;
                // before that, lifting still counts as a click.
                if(((px - fx) * (px - fx) + (py - fy) * (py - fy)) > 20 * 20){ //On dragging
                    // On the first drag move in design mode the topmost toy under the finger is
                    // selected and the origin and baseline reset to this point, so it then follows
                    // the finger directly. If nothing is hit, the existing selection is dragged
                    // indirectly.
                    if(isForDesign && !isDragging && !isOnConfiguration){ //　Choose toy
                        for (int i = toys.size() - 1; i >= 0; i--) {
                            isToyTouched = toys.get(i).isInArea(px, py, true);
                            if(isToyTouched){
                                selectToy(i); //Select 选择玩偶
                                fx = px; fy = py;
                                isDirectlyDragging = true;
                                toy_fx = selectedToy.options.x;
                                toy_fy = selectedToy.options.y;
                                toy_fw = selectedToy.options.w;
                                toy_fh = selectedToy.options.h;
                                toy_f_deg = selectedToy.options.deg;
                                break;
                            }
                        }

                    }
                    isDragging = true;
                }
                if(isDragging){
                    dragged();
                }
            }
            if(event.getActionMasked() == MotionEvent.ACTION_UP){
                // A click needs neither a drag nor a pinch during the gesture.
                if(!isDragging && !isZoomed){ //No drag or zoom
                    clicked(isOnConfiguration);
                }
                released();
                isZoomed = false; isDragging = false; isDirectlyDragging = false;
            }
        }
    }
    /**
     * Only the first toy from the end with a zoomMode receives the scales.
     */
    void zoomed(float sx, float sy){
        for (int i = toys.size() - 1; i >= 0; i--) {
            if(toys.get(i).zoomMode > 0){
                toys.get(i).zoomed(sx, sy);
                break;
            }
        }
    }
    float px, py, fx, fy;
    int toy_fx, toy_fy, toy_fw, toy_fh, toy_f_deg; //toy start position before tourching.
    /**
     * Run mode presses only the topmost toy under the finger. Design mode stores the selected
     * toy's position, size and angle as the baseline dragged() offsets from, and marks a direct
     * drag when the press lands on that toy.
     */
    void pressed(){
        if(!isForDesign){
            for (int i = toys.size() - 1; i >= 0; i--) {
                isToyTouched = toys.get(i).isInArea(px, py, false);
                if(isToyTouched){
                    toys.get(i).isPressed = true;
                    toys.get(i).pressed();
                    break;
                }
            }
        }else{ // Config mode,
            if(selectedToy != null){
                if(selectedToy.isInArea(px, py, true)){
                    isDirectlyDragging = true;
                }
                toy_fx = selectedToy.options.x;
                toy_fy = selectedToy.options.y;
                toy_fw = selectedToy.options.w;
                toy_fh = selectedToy.options.h;
                toy_f_deg = selectedToy.options.deg;
            }
        }
    }
    /**
     * Every pressed toy gets released() and every flag is cleared, so no toy stays pressed after
     * the gesture.
     */
    void released(){
        for (int j = 0; j < toys.size(); j++) {
            if(toys.get(j).isPressed){
                toys.get(j).released();
            }
            toys.get(j).isPressed = false;
        }
    }
    /**
     * Design edits are offsets from the baseline stored at press time, not from the previous move,
     * so rounding does not accumulate.
     */
    void dragged(){
        if(isForDesign){
            if(selectedToy != null){
                switch (editMode){
                    case 0: //Dragging
                        int x1, y1;
                        // Direct drags follow the finger one to one; indirect ones move at a
                        // quarter of finger speed. At 16 px per mm, a 160 px move shifts the toy
                        // 10 mm directly or 2 mm indirectly (2.5 truncated).
                        if(isDirectlyDragging){
                            x1 = toy_fx + (int)pix2MM(px - fx);
                            y1 = toy_fy + (int)pix2MM(py - fy);
                        }else {
                            x1 = toy_fx + (int)pix2MM((px - fx) * 0.25f);
                            y1 = toy_fy + (int)pix2MM((py - fy) * 0.25f);
                        }
                        // The centre is held within 0..sw_mm and 0..sh_mm.
                        if(x1 < 0)x1 = 0;
                        if(y1 < 0)y1 = 0;
                        if(x1 > sw_mm)x1 = sw_mm;
                        if(y1 > sh_mm)y1 = sh_mm;
                        selectedToy.setPosition(x1, y1);

                        break;
                    case 1: //Scaling
                        int w1, h1;
                        // Direct scaling rotates the centre-to-finger vector by minus the toy's
                        // angle into the toy's own axes and doubles it, since centre to edge is
                        // half the size. At 0° and 16 px per mm, a finger 80 px right and 48 px
                        // below centre gives w1 = 10, h1 = 6.
                        if(isDirectlyDragging){

                            w1 = (int)pix2MM((float)((px - selectedToy.x_pix) * Math.cos(- Math.toRadians(selectedToy.degree)) - (py - selectedToy.y_pix) * Math.sin(- Math.toRadians(selectedToy.degree))) * 2);
                            h1 = (int)pix2MM((float)((px - selectedToy.x_pix) * Math.sin(- Math.toRadians(selectedToy.degree)) + (py - selectedToy.y_pix) * Math.cos(- Math.toRadians(selectedToy.degree))) * 2);
                        }else { //No directly drag
                            // Indirect scaling adds a quarter of the finger's travel, measured
                            // along the toy's axes, to the baseline size.
                            w1 = toy_fw + (int)(pix2MM((float)((px - fx) * Math.cos(- Math.toRadians(selectedToy.degree)) - (py - fy) * Math.sin(- Math.toRadians(selectedToy.degree)))) * 0.25f);
                            h1 = toy_fh + (int)(pix2MM((float)((px - fx) * Math.sin(- Math.toRadians(selectedToy.degree)) + (py - fy) * Math.cos(- Math.toRadians(selectedToy.degree)))) * 0.25f);
                        }

                        // Sizes are floored at the type's minimum, which also catches negative
                        // results when the finger crosses the centre.
                        if(w1 < ViewOptions.MIN_WIDTH[selectedToy.options.uiType])
                            w1 = ViewOptions.MIN_WIDTH[selectedToy.options.uiType];
                        if(h1 < ViewOptions.MIN_HEIGHT[selectedToy.options.uiType])
                            h1 = ViewOptions.MIN_HEIGHT[selectedToy.options.uiType];

                        selectedToy.setScale(w1, h1);
                        break;
                    case 2: //Rotating
                        int deg1;
                        // Direct rotation points the toy at the finger; screen y grows downward,
                        // so positive angles turn clockwise, as canvas.rotate does. Indirect
                        // rotation adds one degree per millimetre of horizontal travel.
                        if(isDirectlyDragging){
                            deg1 = (int)Math.toDegrees(Math.atan2(py - selectedToy.y_pix, px - selectedToy.x_pix));
                        }else {
                            deg1 = toy_f_deg + (int)pix2MM(px - fx);
                        }
                        // Integer division snaps to 5° steps, truncating toward zero: 37 becomes
                        // 35 and -37 becomes -35.
                        selectedToy.setRotation(deg1 / 5 * 5);
                        break;
                }
            }
        }else{ //Running.
            // Run-mode moves reach only toys pressed at ACTION_DOWN; isInArea is called with the
            // current point before dragged(), and its result is not used.
            for (int j = 0; j < toys.size(); j++) {
                if(toys.get(j).isPressed){
                    toys.get(j).isInArea(px, py, false);
                    toys.get(j).dragged();
                }
            }
        }
    }
    /**
     * In design mode the topmost toy under a tap becomes selected, and a tap on empty space clears
     * the selection.
     */
    void clicked(boolean isOnConfiguration){
        if(isForDesign){
            if(!isOnConfiguration){
                for (int i = toys.size() - 1; i >= 0; i--) {
                    isToyTouched = toys.get(i).isInArea(px, py, true);
                    if(isToyTouched){
                        selectToy(i);
                        break;
                    }
                }
                if(!isToyTouched){
                    selectToy(-1);
                }
            }
        }else { //Running mode
            // In run mode only the topmost toy under the tap is clicked, with the static context.
            if(!isOnConfiguration) {
                for (int i = toys.size() - 1; i >= 0; i--) {
                    isToyTouched = toys.get(i).isInArea(px, py, true);
                    if(isToyTouched){
                        toys.get(i).clicked(context);
                        break;
                    }
                }
            }
        }
    }
    /**
     * A negative index clears the selection; otherwise the outline rectangle is sized for the
     * chosen toy.
     */
    void selectToy(int i){
        if(i >= 0){
            selectedIndex = i;
            selectedToy = toys.get(i);
            select_rect_padding_pix = mm2Pix(ControlElement.SELECT_RECT_PADDING_MM);
            select_rect.left = - selectedToy.w_pix * 0.5f - select_rect_padding_pix;
            select_rect.right = selectedToy.w_pix * 0.5f + select_rect_padding_pix;
            select_rect.top = - selectedToy.h_pix * 0.5f - select_rect_padding_pix;
            select_rect.bottom = selectedToy.h_pix * 0.5f + select_rect_padding_pix;

            // 1.57 is about π/2, where the sine peaks, so a new selection starts at full outline
            // alpha.
            alpha_p = 1.57f;
        }else {
            selectedIndex = i;
            selectedToy = null;
        }
    }


    /**
     * Display size in whole millimetres, used to centre new toys and clamp moves.
     */
    int sw_mm, sh_mm;
    void initPIXMM(){
        // The factor comes from applyDimension with millimetre units against the display metrics.
        // Without a window manager, 1080×1920 px at 16 px per mm is assumed, giving sw_mm 67 (67.5
        // truncated) and sh_mm 120.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            mm2pix_k = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, metrics);
            w = metrics.widthPixels;
            h = metrics.heightPixels;
        }else {
            w = 1080;
            h = 1920;
            mm2pix_k = 16.0f;
        }
        sw_mm = (int)pix2MM(w); sh_mm = (int)pix2MM(h);
    }
    /**
     * Both conversions use the shared static factor, so they are meaningful only after some
     * ControlView has run initPIXMM.
     */
    public static float mm2Pix(float nm) {
        return nm * mm2pix_k;
    }
    public static float pix2MM(float pix) {
        return pix / mm2pix_k;
    }


    /**
     * Only toys already in the list get the listener; addNewToy does not assign it, so call this
     * again after adding toys.
     */
    public void initToyValueListener(ToyListener mListener){
        for (int i = 0; i < toys.size(); i++) {
            toys.get(i).toyListener = mListener;
        }
    }
}
