/*
 * Runs the app's main screen, a five-tab activity for a Bluetooth serial link: a device list, a
 * send-and-receive log, eleven editable send buttons, a list of control-view projects, and
 * settings. Options load from preferences before the service is started and bound. When the
 * binding arrives, the master object it returns scans, connects and sends. Its callbacks, and a
 * background auto-send thread, reach the views only through uiHandler. The handler and the view
 * code share the option fields. Projects come from a stored list, sorted newest first, and open in
 * portrait or landscape activities. Options and the list are written back in onDestroy.
 */
package xnj.lazydog.btcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import xnj.lazydog.btcontroller.Bluetooth.BlueToothMaster;
import xnj.lazydog.btcontroller.ButtonEdit.SendButton;
import xnj.lazydog.btcontroller.ButtonEdit.SendButtonManager;
import xnj.lazydog.btcontroller.ControlViews.DataPackActivity;
import xnj.lazydog.btcontroller.ControlViews.ItemProject;
import xnj.lazydog.btcontroller.ControlViews.LandscapeControlActivity;
import xnj.lazydog.btcontroller.ControlViews.PortraitControlActivity;
import xnj.lazydog.btcontroller.ControlViews.Project;
import xnj.lazydog.btcontroller.ControlViews.ProjectList;
import xnj.lazydog.btcontroller.ControlViews.ScanView;
import xnj.lazydog.btcontroller.HexStringUtils.HexStr;
import xnj.lazydog.btcontroller.MyViews.SwitchButton;
import xnj.lazydog.btcontroller.MyViews.ToolView;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    TextView trans_tx_text;
    TextView trans_rx_text;
    TextView trans_err_text;
    TextView device_state_text;
    TextView record_text;
    EditText send_content;
    ImageView send_button;
    ListView device_list;
    ScrollView recordScrollView;

    InputMethodManager inputMethodManager;

    BlueToothMaster master;

    /**
     * Turns master events into UI updates. Each callback that changes the screen goes through
     * uiHandler, so views are touched only on the handler's thread.
     */
    BlueToothMaster.BlueToothEventListener listener = new BlueToothMaster.BlueToothEventListener() {
        @Override
        public void onScanningStarted() {
            Log.w("MASTER", "scanning started");
        }

        @Override
        public void onScannedDevice(List<BluetoothDevice> devices, BluetoothDevice device) {
            //判断是否需要自动连接
            if(isAutoConnect){
                // The length check means the default empty address never matches, so auto-connect
                // stays idle until some device has connected once and its address has been stored.
                if(device_address!=null && device_address.length()>5){
                    if(device.getAddress().equals(device_address)){
                        master.connect(device);
                    }
                }
            }
        }

        @Override
        public void onScanningFinished() {
            scanView.stopScanning();
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            // A device can report no name, so a fixed label stands in for it in the state bar.
            String name = device.getName();
            if(name != null){
                uiHandler.setDeviceState(name + " 已连接");
            }else{
                uiHandler.setDeviceState("未知设备 已连接");
            }
            // Kept so saveOptions stores it under "device_address". onScannedDevice compares
            // against it on the next scan, which is what makes auto-connect work.
            device_address = device.getAddress();
        }

        @Override
        public void onPaired() { }

        @Override
        public void onDisConnected() { uiHandler.setDeviceState("未连接设备"); }

        @Override
        public void onPowerOn() { }

        @Override
        public void onDataSent(byte[] data, int len) {
            // Routed to the log only; per-second rates arrive separately through
            // onStatisticUpdated.
            uiHandler.putTxData(data, len);
        }

        @Override
        public void onPreSend(BlueToothMaster.TxPackage txPacakge) { }

        // Every received chunk goes to both the log line and the button tab's back text; putRxData
        // formats each one.
        @Override
        public void onReceived(byte[] data, int len) { uiHandler.putRxData(data, len); }

        @Override
        public void onReceived(BlueToothMaster.RxPackage rxPackage) { }

        @Override
        public void onStatisticUpdated(BlueToothMaster.Statistic statistic) { uiHandler.setStatistic(statistic); }
    };

    String service_uuid = "";
    boolean isDeviceUUIDDialogShowing = false;

    /**
     * Created as a field of the activity on the main thread, so the no-argument Handler
     * constructor binds it to the main looper. Each MSG_ constant has a setter that stores its
     * data in a field, or in the message object for log lines, and posts the matching message for
     * handleMessage.
     */
    public class UIHandler extends Handler{
        final int MSG_STATISTIC = 0;
        final int MSG_STATE_CHANGED = 1;
        final int MSG_TX_DATA = 2;
        final int MSG_RX_DATA = 3;
        final int MSG_BUTTON_GO = 4;
        final int MSG_BUTTON_BACK = 5;
        final int MSG_CLEAR_RECORD = 6;
        final int MSG_SHOW_ADD_PRO_DIALOG = 7;
        final int MSG_DEVICE_UUID_DIALOG = 8;
        final int MSG_TOAST = 9;
        final int MSG_UPDATE_SNAP = 10;
        final int MSG_SCROLL_PRO = 11;

        BlueToothMaster.Statistic statistic;

        void setStatistic(BlueToothMaster.Statistic statistic){
            // Each setter stores its value in a field and then posts a message. A later call can
            // overwrite the field before the message is handled, so only the newest value is
            // shown; the log lines of putTxData and putRxData travel in their messages instead.
            this.statistic = statistic;
            sendEmptyMessage(MSG_STATISTIC);
        }

        String toast_string;

        public void toastString(String string){
            toast_string = string;
            sendEmptyMessage(MSG_TOAST);
        }

        String tx_string;
        String rx_string;
        String go_string;
        String back_string;
        String state;

        void clearRecord(){
            sendEmptyMessage(MSG_CLEAR_RECORD);
        }

        void setDeviceState(String state){
            this.state = state;
            sendEmptyMessage(MSG_STATE_CHANGED);
        }

        /**
         * The log uses the talk tab's hex flag, not the button tab's. The string is passed in the
         * message itself, so lines that arrive in quick succession each reach the log.
         */
        void putTxData(byte[] data, int len){
            if(isTalk_Hex){
                tx_string = HexStr.bytes2HexStr(data, 0, len);
            }else{
                tx_string = HexStr.bytes2String(data, 0,len);
            }
            sendMessage(obtainMessage(MSG_TX_DATA, tx_string));
        }

        void popGoString(String str){
            go_string = str;
            sendEmptyMessage(MSG_BUTTON_GO);
        }

        void popBackString(String str){
            back_string = str;
            sendEmptyMessage(MSG_BUTTON_BACK);
        }

        /**
         * Formats the same bytes twice, once per flag. With isTalk_Hex off and isButton_HEX on,
         * for example, the log shows text while the button tab's back label shows hex.
         */
        void putRxData(byte[] data, int len){
            if(isTalk_Hex) {
                rx_string = HexStr.bytes2HexStr(data, 0, len);
            }
            else {
                rx_string = HexStr.bytes2String(data, 0, len);
            }

            if(isButton_HEX){
                popBackString(HexStr.bytes2HexStr(data, 0, len));
            } else {
                popBackString(HexStr.bytes2String(data, 0, len));
            }

            sendMessage(obtainMessage(MSG_RX_DATA, rx_string));
        }

        BluetoothGatt gatt;
        /**
         * Keeps the gatt in a field for the MSG_DEVICE_UUID_DIALOG case. A second call before that
         * message is handled replaces it, and showUUIDDialog itself returns early while a dialog
         * is already open.
         */
        public void showUUIDSettingDialog(BluetoothGatt gatt){
            this.gatt = gatt;
            Log.w(TAG, "showUUIDSettingDialog: UIHANDLER" );
            sendEmptyMessage(MSG_DEVICE_UUID_DIALOG);
        }

        boolean isNew;
        /**
         * The 200 ms delay lets the tap animation start before the dialog. isNew is set right
         * after posting, which still comes before handling, because the message runs on this same
         * thread only after this method returns.
         */
        void showAddProjectDialog(boolean isNew){
            sendEmptyMessageDelayed(MSG_SHOW_ADD_PRO_DIALOG,200);
            this.isNew = isNew;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_STATISTIC:
                    trans_tx_text.setText("Tx: " + statistic.txRate + "B/s");
                    trans_rx_text.setText("Rx: " + statistic.rxRate + "B/s");
                    trans_err_text.setText("Err: " + statistic.errorRate + "B/s");
                    break;
                case MSG_STATE_CHANGED:
                    device_state_text.setText(state);
                    break;
                case MSG_TX_DATA:
                    // Once the log passes 6000 lines it is emptied before the new line is
                    // appended, which bounds the TextView's size. Sent lines are marked "<- " and
                    // received lines "-> ".
                    if(record_text.getLineCount()>6000){
                        record_text.setText("");
                    }
                    record_text.append("<- "+msg.obj+"\n");
                    if(isAlwaysNewest){
                        // The scroll is posted rather than run at once, so it happens after the
                        // appended text has been laid out and the scroll view's child has its new
                        // height.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                recordScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                    break;
                case MSG_RX_DATA:
                    if(record_text.getLineCount()>6000){
                        record_text.setText("");
                    }
                    record_text.append("-> "+msg.obj+"\n");
                    if(isAlwaysNewest){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                recordScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                    break;
                case MSG_BUTTON_GO:
                    popGoText(go_string);
                    break;
                case MSG_BUTTON_BACK:
                    popBackText(back_string);
                    break;
                case MSG_CLEAR_RECORD:
                    record_text.setText("");
                    break;
                case MSG_SHOW_ADD_PRO_DIALOG:
                    showProjectDialog(isNew);
                    break;
                case MSG_DEVICE_UUID_DIALOG:
                    // gatt is null until showUUIDSettingDialog has been called at least once.
                    if(gatt != null)
                        showUUIDDialog(gatt);
                    break;
                case MSG_TOAST:
                {
                    Toast.makeText(MainActivity.this, toast_string, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_UPDATE_SNAP:
                {
                    if(projectAdapter!=null)
                        projectAdapter.notifyDataSetChanged();
                    break;
                }
                case MSG_SCROLL_PRO:
                {
                    // The index is checked against the current count because the list may have
                    // changed between scrollProjectList and this message.
                    if(projectListView != null && project_index< projectListView.getCount())
                        projectListView.smoothScrollToPosition(project_index);
                }
            }
        }

        int project_index;

        void scrollProjectList(int index){
            project_index = index;
            sendEmptyMessage(MSG_SCROLL_PRO);
        }
    }
    /**
     * Built here, while the activity is constructed on the main thread. The service connection
     * hands it to master, and every background path in this class posts through it.
     */
    UIHandler uiHandler = new UIHandler();

    /**
     * Linear search that returns the index of the first equal string, or -1. For ["a","b","b"] and
     * "b" it returns 1; an empty list gives -1. Each comparison is also logged.
     */
    int getSameString(List<String> list, String str){
        int count = 0;
        for (String s:list){
            Log.w(TAG, "getSameString: "+s+"---"+str);
            if(s.equals(str)){
                return count;
            }
            count++;
        }
        return -1;
    }

    /**
     * Lets the user choose a service and the transmit and receive characteristics for the
     * connected device. The choice is stored through master.putUUID when the dialog closes. The
     * guard flag is set here and cleared only in the dismiss listener, so a repeated request while
     * the dialog is up does nothing.
     */
    public void showUUIDDialog(BluetoothGatt gatt){
        if(isDeviceUUIDDialogShowing){
            return;
        }

        isDeviceUUIDDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.device_settings, null);
        builder.setView(view);

        final Spinner spinner = view.findViewById(R.id.settings_service);
        final Spinner charTxSpinner = view.findViewById(R.id.settings_char_tx);
        final Spinner charRxSpinner = view.findViewById(R.id.settings_char_rx);
        Button button = view.findViewById(R.id.settings_device_button);

        // Three separate adapters copy their lists in setList, so later edits to service_id or
        // char_id do not show in a spinner until setList is called again.
        SpinnerDog spinnerDog = new SpinnerDog();
        SpinnerDog charTxAdapter = new SpinnerDog();
        SpinnerDog charRxAdapter = new SpinnerDog();
        spinner.setAdapter(spinnerDog);
        charTxSpinner.setAdapter(charTxAdapter);
        charRxSpinner.setAdapter(charRxAdapter);

        final List<String> service_id = new ArrayList<>();
        final List<String> char_id = new ArrayList<>();

        for (BluetoothGattService service:gatt.getServices()){
            List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
            //只有service里面含有char的才会被加入
            if(chars.size()>0)
                service_id.add(service.getUuid().toString());
        }

        // A placeholder entry keeps the spinner from being empty. Later steps detect it by its
        // "无可用" substring and skip both the characteristic lookup and the save.
        if(service_id.size() == 0){
            service_id.add("无可用Service");
        }

        spinnerDog.setList(service_id);
        // Slot 0 is read as the stored service, slot 1 as the transmit characteristic and slot 2
        // as the receive characteristic, matching the order passed to putUUID in the dismiss
        // listener.
        String[] uuids = master.getUUIDByMAC(gatt.getDevice().getAddress());

        // An unknown or missing stored service falls back to the first entry, so the spinner
        // always starts with a valid selection.
        int index = getSameString(service_id, uuids[0]);
        if(index<0) index = 0;
        spinner.setSelection(index);

        // Setting a selection makes the spinner call this listener, so the characteristic spinners
        // are filled for the first service without a separate step. The same happens again each
        // time the user picks another service.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String string = service_id.get(position);
                service_uuid = string;
                Log.w(TAG, "onItemSelected: "+string);
                if(string.contains("无可用"))
                    return;

                // Rebuilt from the chosen service on every selection. The dismiss listener reads
                // char_id by the spinners' positions, so it has to hold the characteristics of the
                // current service.
                char_id.clear();
                for (BluetoothGattCharacteristic characteristic:
                        gatt.getService(UUID.fromString(string)).getCharacteristics()){
                    char_id.add(characteristic.getUuid().toString());
                }

                charTxAdapter.setList(char_id);
                charRxAdapter.setList(char_id);

                // Preselects the stored transmit and receive characteristics when they belong to
                // this service; otherwise both spinners point at the first characteristic.
                int tx = getSameString(char_id, uuids[1]);
                if(tx<0) tx = 0;
                charTxSpinner.setSelection(tx);

                int rx = getSameString(char_id, uuids[2]);
                if(rx<0) rx = 0;
                charRxSpinner.setSelection(rx);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        charTxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.w(TAG, "onItemSelected: "+char_id.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        charRxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.w(TAG, "onItemSelected: "+char_id.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG, "onClick: "+uuidDialog);
                // uuidDialog is assigned later in this method, but the click can only happen after
                // show(), so it is set by then.
                if(uuidDialog != null){
                    uuidDialog.cancel();
                }
            }
        });

        uuidDialog = builder.create();
        // A ColorDrawable with color 0 is fully transparent, so only the inflated layout's own
        // background is drawn.
        if(uuidDialog.getWindow()!= null)
            uuidDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        uuidDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isDeviceUUIDDialogShowing = false;
                // service_uuid is set in the service spinner's selection listener. A placeholder
                // choice skips the save, and the stored UUIDs stay as they were.
                if(!service_uuid.contains("无可用")) {
                    master.putUUID(gatt.getDevice().getAddress(), service_uuid,
                            char_id.get(charTxSpinner.getSelectedItemPosition()),
                            char_id.get(charRxSpinner.getSelectedItemPosition()));
                }
            }
        });

        uuidDialog.show();
        Log.w(TAG, "showUUIDDialog: ");
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        // Binding is asynchronous, so this runs on the main thread after onCreate has finished and
        // the views exist. The master must exist before the device list is linked. The filter, the
        // wait time and uiHandler are pushed into it from the options loaded earlier.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w("SERVICE", "connected");
            binder = (BlueToothService.MyBinder) service;
            master = binder.getBTMaster(listener);
            initDeviceListView();
            master.setDeviceFilter(isFilterDevices, namesToFilter);
            master.setWaitMs(waitMs);
            master.uiHandler = uiHandler;
            // Auto-discovery starts both the master's scan and the ScanView animation together;
            // onScanningFinished stops the animation.
            if(isAutoDiscovery){
                master.startScan();
                scanView.startScanning();
            }        }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };

    /**
     * The service is both started and bound. It can then outlive the binding, so quit stops it
     * explicitly.
     */
    void initService(){
        Intent intent = new Intent(this,BlueToothService.class);
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    void initDeviceListView(){
        device_list = findViewById(R.id.device_listview);
        // The master fills the device list itself, using the given item layout and the icons for
        // classic and low-energy devices and for receive and transmit activity.
        master.linkListView(device_list, R.layout.device_item, R.drawable.blue,
                R.drawable.blue_le,R.drawable.rx_circle, R.drawable.tx_circle);
    }

    void sendTalkData(){
        // Sending is allowed only while connected, and the same check is used for buttons, auto
        // send and play. In any other state the device tab is shown instead.
        if(master.state == BlueToothMaster.STATE_CONNECTED) {
            String toSend = send_content.getText().toString();
            // In text mode an empty field sends nothing. A turn-line index of 0 leaves the text as
            // typed, and any other index runs HexStr.replaceTurnLine, which uses the mode set by
            // HexStr.setTurnLine in initSettings.
            if(!isTalk_Hex){
                if (toSend.length() > 0) {
                    if(turn_line_index > 0){
                        toSend = HexStr.replaceTurnLine(toSend);
                    }

                    byte[] strBuf = HexStr.str2Bytes(toSend);
                    master.pushSend(strBuf, strBuf.length);
                }
            } else{
                if(toSend.length() > 0){
                    // Hex mode sends the bytes decoded from the field. The field's watcher keeps
                    // it formatted and in upper case while the user types.
                    byte[] strBuf = HexStr.hexStr2Bytes(toSend);
                    master.pushSend(strBuf, strBuf.length);
                }
            }
        }else {
            // Pulsing the state text and switching to tab 0, the device list, is the response to
            // any send attempted without a connection.
            bigSmall(device_state_text);
            setTab(0, false);
        }
    }

    /**
     * A single thread is created per activity and keeps looping until destroyAutoSend clears
     * isRunning. Start and stop only flip its flags.
     */
    void initAutoSend(){
        autoSendThread = new AutoSendThread();
        autoSendThread.start();
    }

    void destroyAutoSend(){
        if(autoSendThread!=null)
            autoSendThread.isRunning = false;
    }

    /**
     * Resetting autoSendCount restarts the wait, so a new interval counts from this moment. Typing
     * a new interval while auto send is on therefore delays the next send by the full new value.
     */
    void startAutoSend(int ms){
        isAutoSend = true;
        autoSendThread.isAutoSend = true;
        autoSendThread.autoDuration = ms;
        autoSendThread.autoSendCount = 0;
    }

    /**
     * The tool view is updated too, so the auto toggle shows off when this is called from the
     * interval field rather than the toggle itself.
     */
    void stopAutoSend(){
        isAutoSend = false;
        talk_set.setAutoSend(isAutoSend);
        autoSendThread.isAutoSend = isAutoSend;
    }

    /**
     * Wires the talk tab: the auto-send interval field, the send field, the hex and auto toggles,
     * the clear and scroll icons, the send button, and follow-newest scrolling. It also starts the
     * auto-send thread before any of these controls can use it.
     */
    @SuppressLint("ClickableViewAccessibility")
    void initTalkView(){
        initAutoSend();
        record_text = findViewById(R.id.record_text);
        send_content = findViewById(R.id.text_to_send);
        send_button = findViewById(R.id.send_button);
        clear_all = findViewById(R.id.clear_all);
        to_bottom = findViewById(R.id.to_bottom);
        to_top = findViewById(R.id.to_top);
        recordScrollView = findViewById(R.id.record_scroll);
        talk_set = findViewById(R.id.toolView);

        repeatTime = findViewById(R.id.auto_duration);
        // The field shows the stored interval. Its watcher parses input with a cap of 10000, and
        // the extra argument 10 is passed through as numberFromString expects.
        repeatTime.setText(talkAutoDuration+"");
        repeatTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-negative result becomes the new interval. If auto send is running it is
                // restarted with that value, which also resets the wait.
                int num = HexStr.numberFromString(s,10000,10);

                if(num>=0){
                    talkAutoDuration = num;
                    if(isAutoSend){
                        startAutoSend(num);
                    }

                    Log.w("NUMBER",s.toString()+"  "+num+"   "+isAutoSend);
                }else{
                    // negative results are error codes of numberFromString
                    if(num == -2){
                        // The field is rebuilt from its digits only. For example "12a5" becomes
                        // "125". setText calls this watcher again with the cleaned text, which
                        // then parses normally, and the cursor is moved to the end.
                        if(s.length()>0){
                            String string = "";
                            for(int i=0;i<s.length();i++){
                                if(s.charAt(i)>='0' && s.charAt(i)<='9'){
                                    string = string.concat(s.charAt(i)+"");
                                }
                            }
                            repeatTime.setText(string);
                            repeatTime.setSelection(repeatTime.getText().length());
                        }else{
                            stopAutoSend();
                        }

                    }
                    // Auto send is stopped and the stored interval becomes 5. onAutoChecked raises
                    // any interval below 10 to 10 the next time auto send is switched on.
                    if(num == -3){
                        stopAutoSend();
                        talkAutoDuration = 5;
                    }
                    // The text is replaced with the 10000 cap. That re-enters the watcher and sets
                    // talkAutoDuration to 10000.
                    if(num == -4){
                        repeatTime.setText("10000");
                        repeatTime.setSelection(repeatTime.length());
                        Toast.makeText(MainActivity.this,
                                "间隔太长了",Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        send_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Only hex mode is checked. When the text is badly formatted or holds lowercase
                // letters, it is replaced by its formatted, upper-case form. That setText
                // re-enters this watcher, and the check then passes, so the loop ends after one
                // rewrite.
                if(isTalk_Hex){
                    if(HexStr.hasOtherChar(sequence)){
                        Toast.makeText(MainActivity.this,
                                "只能输入0~F的数据",Toast.LENGTH_SHORT).show();
                    }
                    if( !HexStr.isHexFormatOK(sequence.toString()) || HexStr.hasLowerCase(sequence)){
                        String fmtString = HexStr.formatHexString(sequence.toString()).toUpperCase();
                        send_content.setText(fmtString);
                        send_content.setSelection(fmtString.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Sets the tool view from the loaded options before its listener is attached.
        talk_set.setAutoSend(isAutoSend);
        talk_set.setHexMode(isTalk_Hex);

        talk_set.setOnCheckedListener(new ToolView.OnCheckedListener() {
            @Override
            public void onHexChecked(boolean ishex) {

                isTalk_Hex = ishex;

                // Entering hex mode reformats the current text into hex layout. Leaving it clears
                // the field, since hex digits would be sent as plain characters.
                if(isTalk_Hex){
                    String string = HexStr.formatHexString(send_content.getText().toString());
                    send_content.setText(string);
                }else{
                    send_content.setText("");
                }
            }

            @Override
            public void onAutoChecked(boolean isAuto) {
                // Sets a floor of 10 ms. A stored interval of 5, for example, becomes 10 in both
                // the field and talkAutoDuration before the thread is started.
                if(isAuto){
                    if(talkAutoDuration<10){
                        repeatTime.setText("10");
                        talkAutoDuration = 10;
                        Toast.makeText(MainActivity.this,"最低间隔为10ms",Toast.LENGTH_SHORT).show();
                    }

                    startAutoSend(talkAutoDuration);
                }else{
                    stopAutoSend();
                }
            }
        });

        clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigSmall(v);
                uiHandler.clearRecord();
            }
        });

        to_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigSmall(v);
                setRecordScroll(SCROLL_BOT);
            }
        });

        to_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigSmall(v);
                setRecordScroll(SCROLL_TOP);
            }
        });

        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shrink animation runs at once, and sendTalkData then applies the connection
                // check.
                Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shrink_button);
                send_button.startAnimation(animation);
                sendTalkData();
            }
        });

        // Follow-newest mode is set by where the user drags. Within 150 px of the bottom it turns
        // on, otherwise off. With content 2000 px tall and a view 500 px tall the threshold is
        // 1350, so scrollY 1400 turns it on and 1200 turns it off.
        recordScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    if(recordScrollView.getScrollY() >
                            recordScrollView.getChildAt(0).getHeight() -
                                    recordScrollView.getHeight() - 150){
                        isAlwaysNewest = true;
                    }else{
                        isAlwaysNewest = false;
                    }
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });
    }

    final int SCROLL_TOP = 0;
    final int SCROLL_BOT = 1;

    /**
     * Jumping to the top also stops following new lines, so appended lines do not pull the view
     * back down. Jumping to the bottom turns following on.
     */
    void setRecordScroll(int top_or_bot){
        if(top_or_bot == SCROLL_TOP){
            recordScrollView.fullScroll(View.FOCUS_UP);
            isAlwaysNewest = false;
        }else if(top_or_bot == SCROLL_BOT){
            recordScrollView.fullScroll(View.FOCUS_DOWN);
            isAlwaysNewest = true;
        }
    }

    /**
     * A two-stage pulse. big_small plays first and its end listener starts big_small_2 on the same
     * view. Many taps in this class use it as feedback.
     */
    void bigSmall(final View view){
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.big_small);
        final Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.big_small_2);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animation1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        view.startAnimation(animation);
    }

    /**
     * Eleven slots, one for each send_buttonN id. SendButtonManager receives the whole array.
     */
    Button[] send_buttons = new Button[11];

    boolean isButton_HEX = false;

    /**
     * Must run after loadOptions, because the manager is given sharedPreferences, which
     * loadOptions assigns.
     */
    void initSendButton(){
        send_buttons[0] = findViewById(R.id.send_button1);
        send_buttons[1] = findViewById(R.id.send_button2);
        send_buttons[2] = findViewById(R.id.send_button3);
        send_buttons[3] = findViewById(R.id.send_button4);
        send_buttons[4] = findViewById(R.id.send_button5);
        send_buttons[5] = findViewById(R.id.send_button6);
        send_buttons[6] = findViewById(R.id.send_button7);
        send_buttons[7] = findViewById(R.id.send_button8);
        send_buttons[8] = findViewById(R.id.send_button9);
        send_buttons[9] = findViewById(R.id.send_button10);
        send_buttons[10] = findViewById(R.id.send_button11);

        // The hex switch affects the labels shown for sent and received data on this tab. It does
        // not change the talk tab's log.
        button_hex_sb = findViewById(R.id.button_display_hex);

        back_text = findViewById(R.id.text_back);
        go_text = findViewById(R.id.text_go);

        go_text.setText("");
        back_text.setText("未收到消息");
        button_edit_switch = findViewById(R.id.button_edit_switch);

        button_edit_switch.setChecked(false);

        // The manager reports clicks and edit dialogs through sendButtonEventListener.
        // isEditingButton, set by the switch below, is the manager's flag for edit mode.
        sendButtonManager = new SendButtonManager(this, send_buttons, sharedPreferences, sendButtonEventListener);

        button_edit_switch.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                sendButtonManager.isEditingButton = isChecked;
            }
        });

        button_hex_sb.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                isButton_HEX = isChecked;
            }
        });
        // The switch is set to the loaded value after its listener is attached, so isButton_HEX
        // and the switch agree from the start.
        button_hex_sb.setCheckImm(isButton_HEX);
    }

    /**
     * Receives button presses from SendButtonManager. A press sends only while connected and only
     * when the button holds at least one byte. The go label shows either the bytes as hex or the
     * button's hint, depending on isButton_HEX.
     */
    SendButtonManager.SendButtonEventListener sendButtonEventListener = new SendButtonManager.SendButtonEventListener() {
        @Override
        public void onButtonSend(byte[] data, String hint) {
            if(master.state == BlueToothMaster.STATE_CONNECTED){
                if(data.length>0){
                    master.pushSend(data, data.length);

                    if(isButton_HEX){
                        uiHandler.popGoString(HexStr.bytes2HexStr(data));
                    }else{
                        uiHandler.popGoString(hint);
                    }

                }
            }else{
                bigSmall(device_state_text);
                setTab(0,false);
            }
        }

        @Override
        public void onDialogShow(SendButton sendButton) { }

        // When the manager has left edit mode, the switch is turned off to match, so the two never
        // disagree after a dialog closes.
        @Override
        public void onDialogDismissed(SendButton sendButton) {
            if(!sendButtonManager.isEditingButton){
                button_edit_switch.setChecked(false);
            }
        }
    };

    /**
     * Shows the latest received chunk on the button tab with a pop-out animation. putRxData
     * supplies the text through uiHandler.
     */
    void popBackText(String text){
        back_text.setText(text);
        back_text.startAnimation(AnimationUtils.loadAnimation(this, R.anim.popout));
    }

    /**
     * The alpha is reset to 1 before the fade, so a label hidden by an earlier run becomes visible
     * again. The end listener sets alpha to 0, which keeps the text hidden once the fade animation
     * ends.
     */
    void popGoText(String text){
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        go_text.setText(text);
        go_text.setAlpha(1.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { go_text.setAlpha(0.0f); }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        go_text.startAnimation(animation);
    }

    ImageView add_new_button;
    ListView projectListView;
    ProjectAdapter projectAdapter;
    View extendedView;
    ProjectList projectList;
    /**
     * Set only by a project row's settings trigger. The edit and delete actions in that row's
     * settings area depend on these values, and that area becomes visible only after the trigger
     * is tapped.
     */
    int selectedProjectIndex;
    ItemProject selectedProject;

    /**
     * Loads and sorts the stored project list first. ObjectFile.deleteUselessFiles receives its
     * items and then the adapter is built on them. The adapter wraps the same list object, so any
     * change to projectList.itemProjects followed by notifyDataSetChanged shows in the list.
     */
    void initControlView(){
        loadProjectListOptions();
        ObjectFile.deleteUselessFiles(this,projectList.itemProjects);
        projectAdapter = new ProjectAdapter(this,R.layout.control_view_list_item,
                projectList.itemProjects);

        add_new_button = findViewById(R.id.add_new_button);
        projectListView = findViewById(R.id.control_view_listview);
        projectListView.setAdapter(projectAdapter);

        add_new_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigSmall(v);
                uiHandler.showAddProjectDialog(true);
            }
        });
    }

    /**
     * Shows or hides a row's settings area. If it is hidden and visible is true, it slides in. If
     * it is shown and visible is true, it slides out, so tapping an open row's trigger closes it,
     * and extendedView is cleared. If it is shown and visible is false, it hides at once. If it is
     * hidden and visible is false, nothing happens.
     */
    void setSettingsViewVisibility(View view, boolean visible) {
        final View v = view.findViewById(R.id.project_settings_layout);

        if(v!=null){
            if(v.getVisibility() == View.GONE){
                if(visible) {
                    Animation animation = AnimationUtils
                            .loadAnimation(this,R.anim.translate_show);

                    v.setVisibility(View.VISIBLE);
                    v.startAnimation(animation);
                }
            }else{
                if(visible) {
                    Animation animation = AnimationUtils
                            .loadAnimation(this,R.anim.translate_hide);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    });

                    v.startAnimation(animation);
                    extendedView = null;
                }else{
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds one row per ItemProject. Rows are recycled, so every listener and the settings area's
     * visibility are set again on each call, and a reused row carries nothing over from the
     * project it showed before.
     */
    class ProjectAdapter extends ArrayAdapter{

        public ProjectAdapter(Context context, int resource, List<ItemProject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ItemProject pro = (ItemProject) getItem(position);

            if(convertView == null){
                convertView = LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.control_view_list_item,null);
            }

            ImageView logo = convertView.findViewById(R.id.project_logo);
            // A saved snapshot image named after the project file is preferred. Without one, a
            // stock portrait or landscape image is chosen by the project type.
            Drawable drawable = ObjectFile.getDrawable(pro.fileName+".png");
            if(drawable != null){
                logo.setImageDrawable(drawable);
            }else{
                if(pro.type==ItemProject.TYPE_PORTRAIT_VIEW){
                    logo.setImageResource(R.drawable.verti_snap);
                }else{
                    logo.setImageResource(R.drawable.hori_snap);
                }
            }

            final TextView name = convertView.findViewById(R.id.project_item_name);
            TextView time = convertView.findViewById(R.id.project_item_time);
            LinearLayout settings = convertView.findViewById(R.id.project_settings_layout);

            LinearLayout trigger = convertView.findViewById(R.id.project_settings_trigger_layout);
            ImageView play = convertView.findViewById(R.id.project_play);

            View edit = convertView.findViewById(R.id.project_item_edit);
            View view = convertView.findViewById(R.id.project_item_views);
            View datapack = convertView.findViewById(R.id.project_item_datapack);
            View delete = convertView.findViewById(R.id.project_item_delete);
            View share = convertView.findViewById(R.id.project_share);

            // Edit and delete use selectedProject and selectedProjectIndex, not this row's pro.
            // They rely on the trigger having selected this row, which is what shows these
            // buttons.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bigSmall(v);
                    uiHandler.showAddProjectDialog(false);
                }
            });

            // The design view opens without a connection check. Play, below, requires a
            // connection.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bigSmall(v);
                    jumpToControlView(pro,true);
                }
            });

            datapack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bigSmall(v);
                    Intent intent = new Intent(MainActivity.this,DataPackActivity.class);
                    intent.putExtra("fileName",pro.fileName);
                    startActivity(intent);
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bigSmall(v);
                    showDeleteProjectDialog();
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(ObjectFile.extRootDir + "/"+ pro.fileName);
                    ObjectFile.shareProFile(MainActivity.this,file);
                }
            });

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bigSmall(v);

                    Log.w(TAG, "onClick: "+pro.name+"  "+pro.fileName);
                    if(master.state == BlueToothMaster.STATE_CONNECTED){
                        jumpToControlView(pro, false);
                    }else{
                        bigSmall(device_state_text);
                        Toast.makeText(MainActivity.this,
                                "请先连接要调试的设备",Toast.LENGTH_SHORT).show();
                        setTab(0, false);
                    }
                }
            });

            final View itemView = convertView;

            // Records the tapped project and scans the row views currently on screen. The tapped
            // row is toggled, and every other visible row is collapsed without animation.
            trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pro != null){
                        selectedProject = pro;
                        selectedProjectIndex = projectList.itemProjects.indexOf(selectedProject);
                    }

                    extendedView = itemView;
                    for(int i=0;i<projectListView.getChildCount();i++){
                        if(extendedView == projectListView.getChildAt(i)){
                            setSettingsViewVisibility(extendedView,true);
                        }else{
                            setSettingsViewVisibility(projectListView.getChildAt(i),false);
                        }
                    }
                }
            });
            // Every bind starts collapsed. A row scrolled out and back again loses its open
            // settings area.
            settings.setVisibility(View.GONE);

            name.setText(pro.name);
            Date date = new Date();
            Date date2 = new Date(pro.time);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Month and day are packed as month*100 + day, where months count from 0. 5 March
            // gives 205 and 4 March gives 204, so "yesterday" means one less inside the same
            // month. 1 March (201) against 28 February (128) falls to the MM-dd form.
            int date_1 = calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);

            calendar.setTime(date2);
            int year2 = calendar.get(Calendar.YEAR);
            int date_2 = calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);

            // A different year shows the full date. Within the year the label is today, yesterday,
            // or month and day, each followed by the time.
            if(year != year2){
                time.setText(DateFormat.format("yyyy-MM-dd HH:mm打开过",date2));
            }else{
                if(date_2 != date_1){
                    if(date_2 == date_1-1)
                        time.setText(DateFormat.format("昨天 HH:mm打开过",date2));
                    else
                        time.setText(DateFormat.format("MM-dd HH:mm打开过",date2));
                }else{
                    time.setText(DateFormat.format("今天 HH:mm打开过",date2));
                }
            }
            return convertView;
        }
    }

    int selectedType;

    RadioGroup projectTypeRadio;
    EditText projectNameEdit;
    Button addProjectCancel;
    Button addProjectConfirm;
    ImageView addProjectLogo;
    TextView addProjectName;
    AlertDialog addProjectDialog;

    /**
     * Builds a new dialog each time it is called. For a new project it starts with portrait type.
     * For an edit it loads the selected project's name and type. On confirm it either adds and
     * saves a project, or renames the selected project's stored file when the name or type
     * changed.
     */
    void showProjectDialog(final boolean isNew){

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.add_project_layout,null);

        addProjectDialog = builder.setView(view).create();

        projectNameEdit = view.findViewById(R.id.project_name);
        projectTypeRadio = view.findViewById(R.id.project_type_radio);
        addProjectCancel = view.findViewById(R.id.project_add_cancel);
        addProjectConfirm = view.findViewById(R.id.project_add_confirm);
        addProjectLogo = view.findViewById(R.id.add_project_logo);
        addProjectName = view.findViewById(R.id.add_project_title);

        if(!isNew){
            addProjectLogo.setImageResource(R.drawable.name);
            addProjectName.setText("修改工程属性");
            projectNameEdit.setText(selectedProject.name);
            // The project type is used as the radio group's child index, so the order of the radio
            // buttons in the layout has to match the TYPE_ values. The same index mapping is read
            // back in the listener below.
            projectTypeRadio.check(projectTypeRadio.getChildAt(selectedProject.type).getId());
            selectedType = selectedProject.type;
        }else selectedType = ItemProject.TYPE_PORTRAIT_VIEW;

        projectTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for(int i=0;i<projectTypeRadio.getChildCount();i++){
                    if(projectTypeRadio.getChildAt(i) == group.findViewById(checkedId)){
                        selectedType = i;
                    }
                }
            }
        });

        addProjectCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addProjectDialog.dismiss();
            }
        });

        addProjectConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new project is added and the list is saved at once. Edits below only change
                // the item and its file, and the list holding the new fileName is written by
                // saveProjectListOptions in onDestroy.
                if(isNew){
                    projectList.addProject(MainActivity.this,projectNameEdit.getText().toString(),selectedType);
                    ObjectFile.saveObject(MainActivity.this,"project_list",projectList);
                    projectAdapter.notifyDataSetChanged();
                } else{
                    boolean hasModification = false;
                    String name = projectNameEdit.getText().toString();
                    if(!selectedProject.name.equals(name)) hasModification = true;
                    if(selectedProject.type!=selectedType) hasModification = true;

                    if(hasModification){
                        selectedProject.name = name;
                        selectedProject.type = selectedType;
                        projectAdapter.notifyDataSetChanged();

                        // The project object is loaded under the old file name and saved under a
                        // name built from the new name and type, and the item then points at the
                        // new file.
                        String newFileName = ObjectFile.getProjectNewFileName(selectedProject.fileName,name,selectedType);
                        Project project = (Project) ObjectFile.loadObject(MainActivity.this,selectedProject.fileName);
                        ObjectFile.saveObject(MainActivity.this,newFileName,project);
                        selectedProject.fileName = newFileName;
                    }
                }

                addProjectDialog.dismiss();
                // Scrolls to the top after an add, so the list shows its first entry.
                if(isNew){
                    uiHandler.scrollProjectList(0);
                }
            }
        });
        // The whole name is selected, so typing replaces it. The keyboard is requested 400 ms
        // later, after the dialog is shown.
        int namelen = projectNameEdit.getText().length();
        projectNameEdit.setSelection(0,namelen);
        addProjectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        addProjectDialog.show();
        projectNameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(projectNameEdit,InputMethodManager.SHOW_IMPLICIT);
            }
        },400);
    }

    void showDeleteProjectDialog(){
        new AlertDialog.Builder(this).setTitle("要删除该工程吗？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the project at the index recorded by the row trigger, saves the
                        // list, and refreshes the adapter.
                        projectList.deleteProject(MainActivity.this,selectedProjectIndex);
                        ObjectFile.saveObject(MainActivity.this,"project_list",projectList);
                        projectAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The open time is stamped in memory before leaving. The sort in loadProjectListOptions moves
     * this project to the front on a later load, and the list is written with it on destroy. The
     * type chooses the portrait or landscape activity, and to_design selects edit mode.
     */
    void jumpToControlView(ItemProject itemProject, boolean toDesign){
        itemProject.time = ObjectFile.getLongTime();
        Intent intent;
        if(itemProject.type == ItemProject.TYPE_PORTRAIT_VIEW){
            intent = new Intent(MainActivity.this, PortraitControlActivity.class);
        }else {
            intent = new Intent(MainActivity.this, LandscapeControlActivity.class);
        }
        intent.putExtra("fileName",itemProject.fileName);
        intent.putExtra("to_design",toDesign);

        // The activity starts 200 ms after the tap, from a plain thread, while the tap's bigSmall
        // animation is playing.
        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        }.start();
    }

    //Settings
    SwitchButton switch_auto_power_on;
    SwitchButton switch_auto_discovery;
    SwitchButton switch_auto_connect;
    SwitchButton switch_filter_device;
    EditText device_to_filter;
    TextView help_site;
    Spinner turn_line;
    EditText waitMsText;
    RadioGroup codeGroup;

    /**
     * Builds the settings tab from the loaded option fields, then attaches listeners that update
     * those fields. Settings that affect the master are also pushed to it whenever it exists.
     */
    void initSettings(){

        switch_auto_power_on = findViewById(R.id.switch_auto_power_on);
        switch_auto_discovery = findViewById(R.id.switch_auto_discovery);
        switch_auto_connect = findViewById(R.id.switch_auto_connect);
        switch_filter_device = findViewById(R.id.switch_filter_devices);
        device_to_filter = findViewById(R.id.text_device_to_keep);
        help_site = findViewById(R.id.settings_help);
        turn_line = findViewById(R.id.turnline);

        waitMsText = findViewById(R.id.settings_wait_ms);
        waitMsText.setText(waitMs+"");

        codeGroup = findViewById(R.id.code_group);
        // The radio button's label text is the charset name, which is stored and handed to HexStr.
        codeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button= findViewById(checkedId);

                if(button!=null){
                    charSetName = button.getText().toString();
                    HexStr.setCharset(charSetName);
                }
            }
        });

        // Checks the button whose label equals the loaded charset. The listener is already
        // attached, so this also calls HexStr.setCharset again with the same name. If no label
        // matches, nothing is checked.
        for(int i=0;i<codeGroup.getChildCount();i++){
            RadioButton btn = (RadioButton) codeGroup.getChildAt(i);
            if(charSetName.equals(btn.getText().toString())){
                btn.setChecked(true);
                break;
            }
        }


        waitMsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String msStr = s.toString();
                // An empty field leaves the previous waitMs. Values are clamped to 10..10000: "5"
                // becomes 10 and "20000" becomes 10000, while the text keeps what was typed.
                if(msStr.length() > 0){
                    try {
                        waitMs = Integer.parseInt(msStr);
                        if(waitMs<10) waitMs = 10;
                        if(waitMs>10000) waitMs = 10000;
                        if(master != null) master.setWaitMs(waitMs);
                    } catch (NumberFormatException e){
                        waitMs = 50;
                        waitMsText.setText("50");
                        if(master != null) master.setWaitMs(waitMs);
                    }
                }
            }
        });

        // The stored turn-line index is applied to HexStr before the spinner listener exists, so
        // sending uses it even if the listener is not called.
        HexStr.setTurnLine(turn_line_index);
        turn_line.setSelection(turn_line_index);
        turn_line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.w(TAG, "onItemSelected: "+position);
                turn_line_index = position;
                HexStr.setTurnLine(turn_line_index);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        help_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigSmall(v);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://www.jianshu.com/u/example"));
                startActivity(intent);
            }
        });


        switch_auto_power_on.setChecked(isAutoPowerOn);
        switch_auto_discovery.setChecked(isAutoDiscovery);
        switch_auto_connect.setChecked(isAutoConnect);
        switch_filter_device.setChecked(isFilterDevices);
        device_to_filter.setText(namesToFilter);

        // 0xffdddddd is an opaque light grey used as the thumb color in the off state.
        switch_auto_discovery.thumbOffColor = 0xffdddddd;
        switch_filter_device.thumbOffColor = 0xffdddddd;
        switch_auto_connect.thumbOffColor = 0xffdddddd;

        switch_auto_power_on.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                isAutoPowerOn = isChecked;
            }
        });

        switch_auto_discovery.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                isAutoDiscovery = isChecked;
            }
        });

        switch_auto_connect.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                isAutoConnect = isChecked;
            }
        });

        switch_filter_device.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // Turning the filter off always succeeds. Turning it on needs a non-empty name
                // list; otherwise the switch is turned back off and a prompt is shown.
                if(!isChecked){
                    isFilterDevices = false;
                    if(master!=null) {
                        master.setDeviceFilter(false,namesToFilter);
                    }
                }else {
                    if(namesToFilter==null || namesToFilter.equals("")){
                        Toast.makeText(MainActivity.this,"请输入要连接的设备的名称",Toast.LENGTH_SHORT).show();
                        switch_filter_device.setChecked(false);
                    }else{
                        isFilterDevices = true;
                        if(master!=null) master.setDeviceFilter(true,namesToFilter);
                    }
                }
            }
        });

        device_to_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The names are stored on every keystroke. Clearing the field also switches the
                // filter off, which keeps the filter from being on with no names.
                namesToFilter = sequence.toString();

                if(sequence.length()>0){
                    if(isFilterDevices && master!=null) {
                        master.setDeviceFilter(true, namesToFilter);
                    }
                }else{
                    switch_filter_device.setChecked(false);
                    isFilterDevices = false;
                    if(master!=null) master.setDeviceFilter(false,namesToFilter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //options
    SharedPreferences sharedPreferences;
    /**
     * The values here are defaults until loadOptions replaces them with stored values. saveOptions
     * writes the same fields back under the same keys.
     */
    boolean isAutoPowerOn = true;
    boolean isAutoDiscovery = true;
    boolean isAutoConnect = false;
    boolean isFilterDevices = false;
    String namesToFilter = "";
    String device_address = "";
    String charSetName = "utf-8";
    /**
     * Turn-line choices in spinner order. Only the index is stored and passed to HexStr.
     */
    final String[] turn_line_list = {"\n", "\r", "\r\n", ""};
    int turn_line_index;
    /**
     * Loaded from "wait_ms" with a default of 80. Edits are clamped to 10..10000 in initSettings.
     */
    int waitMs;

    //talk
    boolean isAlwaysNewest = false;
    /**
     * isAlwaysNewest is only changed by the user's scrolling and is not stored. The other talk
     * fields persist through saveOptions.
     */
    boolean isTalk_Hex = false;
    boolean isAutoSend = false;
    int talkAutoDuration = 1000;

    /**
     * Runs first in onCreate, since the service connection, initSendButton and the init methods
     * all read these fields. The charset is applied to HexStr at once so that any data formatted
     * afterwards uses it.
     */
    void loadOptions(){
        sharedPreferences = getSharedPreferences("options",MODE_PRIVATE);
        isAutoPowerOn = sharedPreferences.getBoolean("auto_power_on",true);
        isAutoDiscovery = sharedPreferences.getBoolean("auto_discovery",true);
        isAutoConnect = sharedPreferences.getBoolean("auto_connect",false);
        isFilterDevices = sharedPreferences.getBoolean("auto_filter",false);

        namesToFilter = sharedPreferences.getString("names_to_filter","");
        device_address = sharedPreferences.getString("device_address","");
        turn_line_index = sharedPreferences.getInt("turn_line",0);
        waitMs = sharedPreferences.getInt("wait_ms",80);
        charSetName = sharedPreferences.getString("charset","utf-8");

        HexStr.setCharset(charSetName);

        isButton_HEX = sharedPreferences.getBoolean("button_display_hex",false);
        isTalk_Hex = sharedPreferences.getBoolean("talk_hex",false);
        talkAutoDuration = sharedPreferences.getInt("talk_ms",1000);

        Log.w(TAG, "loadOptions: "+device_address);
    }

    void saveOptions(){
        // apply() writes asynchronously, so the call returns before the write is done.
        sharedPreferences.edit()
                .putBoolean("auto_power_on",isAutoPowerOn)
                .putBoolean("auto_discovery",isAutoDiscovery)
                .putBoolean("auto_connect", isAutoConnect)
                .putBoolean("auto_filter",isFilterDevices)
                .putString("names_to_filter",namesToFilter)
                .putString("device_address",device_address)
                .putInt("turn_line",turn_line_index)
                .putInt("wait_ms",waitMs)
                .putString("charset",charSetName)
                .putBoolean("button_display_hex",isButton_HEX)
                .putBoolean("talk_hex",isTalk_Hex)
                .putInt("talk_ms",talkAutoDuration)
                .apply();
    }

    /**
     * Loads the stored project list, or an empty one when nothing is stored.
     */
    void loadProjectListOptions(){
        Log.w(TAG, "loadProjectListOptions: " );
        projectList = (ProjectList) ObjectFile.loadObject(this,"project_list");

        if(projectList == null)
            projectList = new ProjectList();

        // This pass bubbles newer projects toward the front so the list is ordered by time, newest
        // first. The inner loop compares j with j+1 from j = i-1 down to 0, so on each outer pass
        // the element at i moves down to its place. A larger time moves ahead of a smaller one, and
        // equal times keep their order.
        for(int i=1;i<projectList.itemProjects.size();i++){
            for (int j=i-1;j>=0;j--){
                // For times [5, 9, 7]: pass i=1 swaps at j=0, giving [9, 5, 7]. Pass i=2 swaps at
                // j=1, giving [9, 7, 5], and j=0 compares 9 with 7 and leaves them.
                if(projectList.itemProjects.get(j).time < projectList.itemProjects.get(j+1).time ){
                    ItemProject itemProject = projectList.itemProjects.get(j+1);
                    projectList.itemProjects.remove(j+1);
                    projectList.itemProjects.add(j,itemProject);
                }
            }
        }
    }

    /**
     * Run after a file-update broadcast. If the stored list has more items than the one in memory,
     * its first item is put at the front of the in-memory list. Only one item is added per call.
     */
    void loadProjectListUpdate(){
        Log.w(TAG, "loadProjectListUpdate: " );
        ProjectList projectListLocal = (ProjectList) ObjectFile.loadObject(this,"project_list");

        if(projectListLocal == null)
            projectListLocal = new ProjectList();

        if(projectListLocal.itemProjects.size() > projectList.itemProjects.size()){
            projectList.itemProjects.add(0,projectListLocal.itemProjects.get(0));
            projectAdapter.notifyDataSetChanged();
        }
    }

    void saveProjectListOptions(){
        ObjectFile.saveObject(this,"project_list",projectList);
    }

    //tab
    List<View> tab_lay = new ArrayList<>();
    /**
     * Five parallel lists share one index: 0 devices, 1 talk, 2 control projects, 3 buttons, 4
     * settings. Calls such as setTab(0, false) rely on index 0 being the device tab.
     */
    List<View> tab_view = new ArrayList<>();
    List<ImageView> tab_img = new ArrayList<>();
    List<Integer> de_sel_img_id = new ArrayList<>();
    List<Integer> sel_img_id = new ArrayList<>();
    LinearLayout state_bar;

    void initTabViews(){
        View device_lay = findViewById(R.id.device_lay);
        tab_lay.add(device_lay);
        tab_img.add(findViewById(R.id.device_img));
        tab_view.add(findViewById(R.id.device_view));
        de_sel_img_id.add(R.drawable.devices_a);
        sel_img_id.add(R.drawable.devices_b);

        View talk_lay = findViewById(R.id.talk_lay);
        tab_lay.add(talk_lay);
        tab_img.add(findViewById(R.id.talk_img));
        tab_view.add(findViewById(R.id.talk_view));
        de_sel_img_id.add(R.drawable.talk_a);
        sel_img_id.add(R.drawable.talk_b);

        View control_lay = findViewById(R.id.portrait_lay);
        tab_lay.add(control_lay);
        tab_img.add(findViewById(R.id.portrait_img));
        tab_view.add(findViewById(R.id.control_view));
        de_sel_img_id.add(R.drawable.portrait_a);
        sel_img_id.add(R.drawable.portrait_b);

        View button_lay = findViewById(R.id.button_lay);
        tab_lay.add(button_lay);
        tab_img.add(findViewById(R.id.button_img));
        tab_view.add(findViewById(R.id.button_view));
        de_sel_img_id.add(R.drawable.button_a);
        sel_img_id.add(R.drawable.button_b);

        state_bar = findViewById(R.id.state_bar);
        // Tapping the state bar opens the device tab, the same place shown when a send fails for
        // lack of a connection.
        state_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTab(tab_lay.get(0),false);
            }
        });

        View settings_lay = findViewById(R.id.settings_lay);
        tab_lay.add(settings_lay);
        tab_img.add(findViewById(R.id.settings_img));
        tab_view.add(findViewById(R.id.settings_view));
        de_sel_img_id.add(R.drawable.settings_a);
        sel_img_id.add(R.drawable.settings_b);

        for(View v:tab_lay){
            v.setOnClickListener(tablistener);
        }

        // The first call forces every other tab hidden without animation, so only the device tab
        // is visible at startup.
        setTab(tab_lay.get(0),true);
    }

    /**
     * Starts at -1, so the first setTab has no previous tab to deselect or slide out.
     */
    int lastTabIndex = -1;

    /**
     * Set at the end of onCreate, giving static access to the most recent instance.
     */
    public static MainActivity mainActivity;

    /**
     * A small string adapter for the UUID dialog's spinners. Items are drawn as centered black
     * TextViews. The dropdown rows are larger and padded, and setList copies the given list.
     */
    class SpinnerDog extends BaseAdapter implements SpinnerAdapter{
        List<String> items = new ArrayList<>();

        public void add(String s){
            items.add(s);
            notifyDataSetChanged();
        }

        public void clear(){
            items.clear();
            notifyDataSetChanged();
        }

        public void setList(List<String> list){
            items = new ArrayList<>(list);
            notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if(convertView == null){
                textView = new TextView(MainActivity.this);
            }else{
                textView = (TextView) convertView;
            }
            textView.setTextSize(14);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setPadding(0,20,0,20);
            textView.setSingleLine(true);
            textView.setMaxLines(1);
            textView.setTextColor(0xff000000);
            textView.setText(items.get(position));
            return textView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if(convertView == null){
                textView = new TextView(MainActivity.this);
            }else{
                textView = (TextView) convertView;
            }
            textView.setTextSize(12);
            textView.setTextColor(0xff000000);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setText(items.get(position));
            return textView;
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    View.OnClickListener tablistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTab(v, false);
        }
    };

    void setTab(int index, boolean forceNoAni){
        View view = tab_lay.get(index);
        setTab(view,forceNoAni);
    }

    /**
     * Shows the tab at v's index and deselects the previous one. Slide direction follows the index
     * order: going from 3 to 1 brings the new view in from the left and sends the old one right.
     * Choosing the current tab again changes nothing except lastTabIndex, which stays the same.
     */
    void setTab(View v, boolean forceNoAni){

        int now_index = tab_lay.indexOf(v);

        // With forceNoAni, every other tab is hidden and deselected at once. Without it, only the
        // previous tab is changed, and it becomes GONE when its slide-out ends.
        if(forceNoAni) {
            for (int i = 0; i < tab_lay.size(); i++) {
                if (v != tab_lay.get(i)) {
                    tab_view.get(i).setVisibility(View.GONE);
                    tab_img.get(i).setImageResource(de_sel_img_id.get(i));
                }
            }
        }

        if(now_index != lastTabIndex) {
            tab_img.get(now_index).setImageResource(sel_img_id.get(now_index));
            tab_view.get(now_index).setVisibility(View.VISIBLE);

            if(lastTabIndex>=0)
                tab_img.get(lastTabIndex).setImageResource(de_sel_img_id.get(lastTabIndex));

            // On the first call lastTabIndex is -1, so 0 < -1 is false and the tab slides in from
            // the right.
            comeView(tab_view.get(now_index), now_index<lastTabIndex);

            if(lastTabIndex >= 0)
                goView(tab_view.get(lastTabIndex), now_index<lastTabIndex);
        }
        lastTabIndex = now_index;
    }

    void comeView(View v, boolean left_to_right){
        Animation animation;
        if(left_to_right){
            animation = AnimationUtils.loadAnimation(this, R.anim.come_from_left);
        }else{
            animation = AnimationUtils.loadAnimation(this, R.anim.from_right);
        }

        v.startAnimation(animation);
    }

    /**
     * Slides a tab out and hides it only when the animation ends, so it stays visible while it
     * moves.
     */
    void goView(final View v, boolean left_to_right){
        Animation animation;
        if(left_to_right){
            animation = AnimationUtils.loadAnimation(this, R.anim.to_right);
        }else{
            animation = AnimationUtils.loadAnimation(this, R.anim.to_left);
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        v.startAnimation(animation);
    }

    /**
     * Static, so the broadcast receiver can set it and onResume can read and clear it.
     */
    public static boolean toUpdateProList = false;

    /**
     * Only records that the project files changed. The list itself is reloaded on the next
     * onResume, when loadProjectListUpdate runs.
     */
    BroadcastReceiver fileEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("FILE_UPDATE_BUTTON".equals(intent.getAction())){
                Log.w(TAG, "onReceive: File");
                toUpdateProList = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadOptions must come before initService and every init call, because they read the
        // loaded fields and sharedPreferences.
        loadOptions();
        initService();

        // Used by showProjectDialog to show the keyboard for the name field.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        setContentView(R.layout.activity_main);

        device_state_text = findViewById(R.id.bt_state);
        device_state_text.setText("未连接设备");

        trans_tx_text = findViewById(R.id.tx_label);
        trans_rx_text = findViewById(R.id.rx_label);
        trans_err_text = findViewById(R.id.err_label);

        scanView = findViewById(R.id.scanView);

        // The ScanView tap toggles scanning. Its isGoing state decides whether to stop or start,
        // and the master is called only once the service has connected.
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(scanView.isGoing){
                    if(master!=null)
                        master.stopScan();
                    scanView.stopScanning();
                }else{
                    if(master!=null)
                        master.startScan();
                    scanView.startScanning();
                }
            }
        });

        // initTalkView creates the auto-send thread, and initTabViews must run before any setTab
        // call.
        initTalkView();

        initTabViews();

        initSendButton();

        initControlView();

        initSettings();

        IntentFilter filter = new IntentFilter();
        filter.addAction("FILE_UPDATE_BUTTON");
        registerReceiver(fileEventReceiver,filter);

        // The receiver is registered here and unregistered in onDestroy.
        mainActivity = this;
    }

    /**
     * First merges any project added while the activity was in the background. Then, if the list
     * has items, it refreshes again 500 ms later from a plain thread through uiHandler, which
     * reloads each row and its snapshot image.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(toUpdateProList){
            loadProjectListUpdate();
            uiHandler.sendEmptyMessage(uiHandler.MSG_UPDATE_SNAP);
            toUpdateProList = false;
        }

        if(projectAdapter != null && !projectAdapter.isEmpty()){
            new Thread(){
                @Override
                public void run() {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    uiHandler.sendEmptyMessage(uiHandler.MSG_UPDATE_SNAP);
                }
            }.start();
        }
    }

    BlueToothService.MyBinder binder;
    AutoSendThread autoSendThread;
    ScanView scanView;
    TextView back_text;
    SwitchButton button_edit_switch;
    SwitchButton button_hex_sb;
    TextView go_text;
    ImageView clear_all;
    ImageView to_top;
    ImageView to_bottom;
    EditText repeatTime;
    SendButtonManager sendButtonManager;

    ToolView talk_set;

    AlertDialog uuidDialog;

    /**
     * A single long-lived loop. While auto send is on, it waits autoDuration ms in steps of at
     * most 100 and then posts one send to the UI thread, if connected. While it is off, it idles
     * in 100 ms sleeps.
     */
    class AutoSendThread extends Thread{

        int SLEEP_STEP_MS = 100;

        /**
         * Both flags are written from the UI thread and read here, hence volatile. startAutoSend
         * also writes autoDuration and autoSendCount from the UI thread.
         */
        volatile boolean isAutoSend = false;
        int autoDuration = 1000;
        int autoSendCount = 0;
        int delta = 0;
        volatile boolean isRunning = true;

        @Override
        public void run() {

            while (isRunning){

                try {

                    if(isAutoSend){
                        // For 250 ms this sleeps 100, then 100, then the remaining 50, and ends
                        // with the count at 250. Since startAutoSend sets the count to 0, a
                        // restart during the wait begins a full new interval.
                        while (autoSendCount<autoDuration){
                            delta = autoDuration-autoSendCount;

                            if( delta > SLEEP_STEP_MS){
                                sleep(SLEEP_STEP_MS);
                                autoSendCount += SLEEP_STEP_MS;
                            }else{
                                if(delta>0) sleep(delta);
                                autoSendCount = autoDuration;
                            }
                        }
                        // Counting starts again after each send, so sends come about every
                        // autoDuration ms plus the time taken by the posting step.
                        autoSendCount = 0;

                        if(master!=null && master.state == BlueToothMaster.STATE_CONNECTED){
                            // Posted to the UI thread, which owns send_content and the tab views
                            // that sendTalkData reads and animates.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendTalkData();
                                }
                            });
                        }
                    }else{
                        // The count is zeroed while idle, so a later start begins with a full
                        // interval.
                        sleep(SLEEP_STEP_MS);
                        autoSendCount = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Back does not close the screen directly. It offers to exit, which runs quit, to cancel, or
     * to move the task to the background while the service keeps running.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("是否退出程序？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quit();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNeutralButton("后台", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.moveTaskToBack(false);
            }
        }).create().show();
    }

    /**
     * Unbinds first and clears binder, so onDestroy does not unbind a second time. It then stops
     * the started service and finishes the activity.
     */
    void quit(){
        unbindService(serviceConnection);
        binder = null;
        stopService(new Intent(MainActivity.this,BlueToothService.class));
        finish();
    }

    /**
     * Unregisters the receiver and stops the auto-send thread, which exits after its current
     * sleep. It then writes the project list and the options, so any edits made in this session
     * are stored.
     */
    @Override
    protected void onDestroy() {

        unregisterReceiver(fileEventReceiver);
        // quit() has unbound already; a destroy by the system unbinds here.
        if(binder!=null)unbindService(serviceConnection);

        ReportService.uploadUsage(this);

        destroyAutoSend();
        saveProjectListOptions();
        saveOptions();
        Log.w("DESTROY","activity");
        super.onDestroy();
    }
}
