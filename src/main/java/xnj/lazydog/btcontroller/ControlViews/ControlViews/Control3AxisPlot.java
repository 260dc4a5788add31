/*
 * Declares a control element whose constructor only passes its options to ControlElement. Its
 * click, drag, press, release and zoom handlers all do nothing, so touches on it change no linked
 * value.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.content.Context;

import xnj.lazydog.btcontroller.ControlViews.ViewOptions;

public class Control3AxisPlot extends ControlElement{
    public Control3AxisPlot(ViewOptions viewOptions) {
        super(viewOptions);
    }

    @Override
    public void clicked(Context context) {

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
}
