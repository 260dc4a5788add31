/*
 * Portrait control screen that reuses ControlActivity unchanged; onCreate only calls the parent.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.os.Bundle;

public class PortraitControlActivity extends ControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
