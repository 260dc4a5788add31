/*
 * Shows a static help layout for the data-pack screen. Its only behaviour is the back image, which
 * finishes this activity and returns to the screen that started it.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import xnj.lazydog.btcontroller.R;

public class DataPackHelpActivity extends Activity {
    ImageView exit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_pack_help_layout);
        exit = (ImageView) findViewById(R.id.data_pack_help_back_button);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataPackHelpActivity.this.finish();
            }
        });

    }
}
