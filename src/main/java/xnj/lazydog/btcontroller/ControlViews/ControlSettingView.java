/*
 * A ControlView subclass that only passes context and attributes to its parent constructor.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.content.Context;
import android.util.AttributeSet;

public class ControlSettingView extends ControlView {
    public ControlSettingView(Context c, AttributeSet as) {
        super(c, as);
    }
}
