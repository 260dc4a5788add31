package xnj.lazydog.btcontroller;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import xnj.lazydog.btcontroller.Bluetooth.BlueToothMaster;

/**
 * Holds the app's one BlueToothMaster, so the main screen and a control panel share the link.
 */
public class BlueToothService extends Service {
    BlueToothMaster master;
    MyBinder binder = new MyBinder();

    public class MyBinder extends Binder {
        /**
         * Creates the master with this listener on the first call and returns the same master
         * afterwards.
         */
        public BlueToothMaster getBTMaster(BlueToothMaster.BlueToothEventListener listener) {
            // Only the first caller's listener is used; later callers get the shared master and
            // set their own listener on it, as ControlActivity does.
            if (master == null)
                master = new BlueToothMaster(BlueToothService.this, listener);
            return master;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // master is still null if no client ever asked for it.
        if (master != null)
            master.onDestroy(this);
        super.onDestroy();
    }
}
