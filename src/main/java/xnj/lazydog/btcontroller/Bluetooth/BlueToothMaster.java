/*
 * Manages one Bluetooth link, classic RFCOMM or BLE GATT: it scans, connects, frames outgoing data
 * and parses incoming bytes, and reports every event through a BlueToothEventListener. The
 * constructor starts three threads that share this object's fields. ManagerThread turns the
 * adapter on, starts scans and moves the connection state from the toScan and toConnect flags that
 * the public methods set. TxThread either flushes queued raw chat data or asks the listener to
 * fill a TxPackage on a timer, and RxThread reads the classic socket and flushes buffered chat
 * text. BLE events arrive through gattCallback, whose write and notify callbacks pace send and
 * feed readBLE, and onDestroy must be called to stop the threads and unregister the receiver.
 */
package xnj.lazydog.btcontroller.Bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import xnj.lazydog.btcontroller.MainActivity;
import xnj.lazydog.btcontroller.R;

public class BlueToothMaster{
    /**
     * Name fragments for the scan filter, split from setDeviceFilter's text on single spaces;
     * while this is still null, canPassFilter rejects every device.
     */
    String [] namesToFilter;
    ListView lv;
    /**
     * Frame delimiters: readToBuffer accepts a frame only when the byte at its start equals
     * PACK_HEAD and the byte packLength-1 later equals PACK_TAIL, and TxPackage.pack writes the
     * same pair around each outgoing frame.
     */
    private static final byte PACK_HEAD = (byte)(0xA5);
    private static final byte PACK_TAIL = (byte)(0x5A);
    /**
     * ManagerThread sleeps this many milliseconds per pass and adds the same amount to
     * statisticCount, so it is also the step of the statistics timer.
     */
    private static final int MANAGE_PERIOD = 200;
    /**
     * statisticCount must exceed this before updateStatistic runs; with 200 ms steps the counter
     * goes 200, 400 ... 1000, 1200, so statistics update on every seventh connected pass.
     */
    private static final int STATISTIC_PERIOD = 1000;
    /**
     * Milliseconds a BLE chunk write may wait for onCharacteristicWrite before ManagerThread wakes
     * the sender so it moves on.
     */
    private static final int SEND_OVER_TIME = 300;

    /**
     * Size of the circular receive buffer rxBuffer; readToBuffer drops any single chunk longer
     * than this.
     */
    private static final int MAX_BUFFER_SIZE = 20480;
    private static final int MAX_PACK_SIZE = 8192;
     /**
      * Chat sends queued raw bytes and hands received bytes straight to the listener; control
      * sends a frame every tx_period; silent sends nothing; triggered sends the number of frames
      * set by trigger. Every mode other than chat parses received bytes as frames.
      */
     public static final int MODE_CHAT = 0;
    public static final int MODE_CONTROL = 1;
    public static final int MODE_SILENT = 2;
    public static final int MODE_TRIGGERED = 3;
    private int mode = MODE_CHAT;
    /**
     * Connection state, read and written by all three threads, gattCallback and the receiver; only
     * STATE_CONNECTED lets send, pushSend and RxThread move data.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public int state = STATE_IDLE;
    /**
     * Largest payload for one BLE characteristic write. It starts at 20, onMtuChanged replaces it
     * with mtu-3, and readBLE keeps this much headroom in its chat buffer.
     */
    private int MAX_BLE_BUFFER_LENGTH = 20;
    /**
     * Whether the adapter was already on at construction; onDestroy switches it off only when this
     * is false.
     */
    private boolean isPastPowerOn = true;
    /**
     * Set by startScan and cleared by ManagerThread once it has started discovery and the LE scan,
     * so a scan request is served on the next 200 ms pass.
     */
    private boolean toScan = false;
    /**
     * When true and arrayAdapter exists, found devices are added through the adapter, which wraps
     * the same devices list, so the linked ListView refreshes; otherwise they go straight into
     * devices.
     */
    public boolean runWithArrayAdapter = false;
    private long startTime = 0;
    private BlueToothEventListener listener;
    /**
     * True while send waits for a BLE write callback; ManagerThread uses it with lastSendTime to
     * spot a write that has not completed in time.
     */
    private boolean isWritingBusy = false;
    /**
     * Monitor for the BLE write handshake: send waits on it after each chunk, and
     * onCharacteristicWrite or the ManagerThread timeout notifies it.
     */
    private final Object sendLock = new Object();
    /**
     * Orders writes to the classic output stream against disconnectDevice closing the socket.
     */
    private final Object socket_out_lock = new Object();
    /**
     * Milliseconds between frames in control and triggered modes, kept within 10..10000 by
     * setTxPeriod.
     */
    private int tx_period = 200;
    /**
     * Number of delayed flush messages posted by recHandler that have not fired yet; the classic
     * chat buffer is flushed only when this returns to zero.
     */
    private int read_stack = 0;
    /**
     * Absolute byte counts into rxBuffer: recvIndex counts bytes written and readIndex counts
     * bytes consumed. Positions are taken modulo MAX_BUFFER_SIZE, and the gap between the two is
     * the unparsed data.
     */
    private long readIndex = 0;
    private long recvIndex = 0;
    private byte[] rxBuffer = new byte[MAX_BUFFER_SIZE];
    /**
     * Default received layout: 8 booleans, 1 byte, 1 short, 2 ints and 3 floats give 1+1+2+8+12 =
     * 24 payload bytes and a 27-byte frame.
     */
    private PackageStructure rxStructure = new PackageStructure(8,1,1,2,3);
    /**
     * Rebuilt by each TxPackage.pack from the counts of the values just added.
     */
    private PackageStructure txStructure = new PackageStructure(0,0,0,0,0);
    BlueToothDeviceAdapter arrayAdapter;
    /**
     * Turns name filtering of scan results on; it is set together with the name list in
     * setDeviceFilter.
     */
    boolean isFilterDevice = false;
    /**
     * Frames still to send in triggered mode; TxThread overwrites it on each pass, with 1 in
     * control mode and 0 in silent mode.
     */
    private int leftTxTimes = 0;
    public MainActivity.UIHandler uiHandler;
    /**
     * Set by a tap on a device's settings icon and cleared by a tap on its connect view. When
     * true, onServicesDiscovered passes the GATT client to uiHandler.showUUIDSettingDialog and
     * drops the link instead of opening it.
     */
    boolean toShowUUIDDialog = false;
    /**
     * Chat data waiting for TxThread; guarded by its own monitor and capped at 10 entries by
     * pushSend.
     */
    private List<TxData> txDataQueue = new ArrayList<>();
    private BluetoothGattService service;
    /**
     * Holds the service, tx and rx characteristic UUIDs for each device address; opened by
     * initUUIDList in the constructor.
     */
    private SharedPreferences uuidPreference;
    /**
     * Whether a link is wanted: ManagerThread opens one while this is true and tears any open link
     * down once it is false.
     */
    private boolean toConnect = false;
    private Context context;
    /**
     * Resolved in onServicesDiscovered from the UUIDs stored for the device; send writes
     * tx_characteristic, and notifications are enabled on rx_characteristic.
     */
    private BluetoothGattCharacteristic tx_characteristic,rx_characteristic;
    private final int RX_BLE_DATA_BUFFER_SIZE = 4096;
    /**
     * BLE chat receive buffer; it also serves as the lock between readBLE on the GATT callback
     * thread and RxThread's idle flush.
     */
    private byte [] rxBLEDataBuffer = new byte[RX_BLE_DATA_BUFFER_SIZE];
    private int rxBLEDataLength = 0;
    /**
     * Time of the last BLE notification; RxThread flushes the chat buffer once waitMs has passed
     * since then.
     */
    private long lastBLERxTime = 0;
    private TxThread txThread;
    private RxThread rxThread;
    private RxPackage rxPackage;
    private TxPackage txPackage;
    private ManagerThread managerThread;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Set<BluetoothDevice> bondedDevices;
    private long lastSendTime;
    /**
     * Set by connect when a different device is chosen while a link is up. ManagerThread then
     * drops the current link and returns to idle, and on the next pass it connects to
     * deviceToConnect and clears the flag.
     */
    private boolean new_device = false;
    /**
     * Scan results in discovery order, without duplicates under BluetoothDevice equality; also the
     * backing list of arrayAdapter.
     */
    public List<BluetoothDevice> devices;
    /**
     * deviceToConnect is the target chosen by connect. deviceConnected is set by ManagerThread
     * when it starts a connection and keeps its value after the link ends.
     */
    BluetoothDevice deviceToConnect,deviceConnected;
    /**
     * context must be an Activity, because it is cast to one to finish the screen when no adapter
     * exists. In that case the constructor returns before the receiver is registered and before
     * any thread starts.
     */
    public BlueToothMaster(Context context, BlueToothEventListener listener){
        mode = MODE_CHAT;
        this.context = context;
        this.listener = listener;
        // From API 23 on, coarse location is requested at runtime through the main activity with
        // request code 12; the constructor does not wait for the answer.
        if(Build.VERSION.SDK_INT>=23){
            if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                MainActivity.mainActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 12);
            }
        }
        initUUIDList(context);
        // Prefers the BluetoothManager's adapter and falls back to the default adapter. The LE
        // scanner can still be null while Bluetooth is off, so ManagerThread fetches it again
        // before scanning.
        manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(manager != null)
            adapter = manager.getAdapter();
        if(adapter != null){
            scanner = adapter.getBluetoothLeScanner();
        }
        else {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter != null)
                scanner = adapter.getBluetoothLeScanner();

        }
        if (adapter == null) {
            Toast.makeText(context, "手机蓝牙状态异常", Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
            return;
        }
        isPastPowerOn = adapter.isEnabled();
        devices = new ArrayList<>();
        BluetoothAdapter.LeScanCallback oldCallBack = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
                return;
            }
        };
        // Handles LE scan results: devices of unknown type and devices already listed are skipped,
        // and with filtering on a device must also match a name fragment. Each new device is then
        // added and reported to the listener together with the whole list.
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BluetoothDevice device = result.getDevice();
                if(device==null ){
                    return;
                }
                if(device.getType()!=BluetoothDevice.DEVICE_TYPE_UNKNOWN){
                    if(!devices.contains(device)) {
                        if(isFilterDevice && (!canPassFilter(device.getName()))){
                            return;
                        }
                        if(runWithArrayAdapter && (arrayAdapter != null))
                            arrayAdapter.add(device);
                        else
                            devices.add(device);
                        int rssi = result.getRssi();
                        if (BlueToothMaster.this.listener != null) {
                            BlueToothMaster.this.listener.onScannedDevice(devices, device);
                        }
                    }
                }
            }
        };
        // Handles classic discovery results the same way as the LE callback, ends both scans when
        // classic discovery finishes, and reports bonding results.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())){
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(device==null)return;
                    if(device.getType()!=BluetoothDevice.DEVICE_TYPE_UNKNOWN){
                        if(!devices.contains(device)){
                            if(!isFilterDevice || canPassFilter(device.getName())){
                                if(runWithArrayAdapter && (arrayAdapter != null))
                                    arrayAdapter.add(device);
                                else
                                    devices.add(device);
                                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,(short)0);
                                Log.w("SCAN",device.getName()+"   "+rssi+"  "+isFilterDevice+"  ");
                                if (BlueToothMaster.this.listener != null){
                                    BlueToothMaster.this.listener.onScannedDevice(devices,device);
                                }
                            }
                        }
                    }
                }
                // Classic discovery ends on its own, and its end also stops the LE scan that
                // ManagerThread started alongside it, returns state to idle and reports the scan
                // finished.
                if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())){
                    adapter.getBluetoothLeScanner().stopScan(callback);
                        for(BluetoothDevice device:devices){
                            Log.w("DEVICE",device.getName()+"  "+device.getAddress()+"  "+device.getType());
                        }
                    state = STATE_IDLE;
                    if(BlueToothMaster.this.listener != null){
                        BlueToothMaster.this.listener.onScanningFinished();
                    }
                }
                // Bond changes follow requestBondDevice. Only BOND_NONE and BOND_BONDED are acted
                // on, so BOND_BONDING passes silently, and after onPaired the caller has to call
                // connect again to open the link.
                if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())){
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondState = device.getBondState();
                    if(bondState == BluetoothDevice.BOND_NONE)Toast.makeText(context, "配对失败", Toast.LENGTH_SHORT).show();
                    if(bondState == BluetoothDevice.BOND_BONDED){
                        BlueToothMaster.this.listener.onPaired();
                        Toast.makeText(context, "配对成功", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // The receiver stays registered until onDestroy unregisters it with the same context.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        // The packages are reused for every frame, so a listener must copy values out of rxPackage
        // before the next frame is parsed.
        txPackage = new TxPackage();
        rxPackage = new RxPackage();
        managerThread = new ManagerThread();
        txThread = new TxThread();
        rxThread = new RxThread();
        // The threads start last, after every field they read has been set.
        managerThread.start();
        txThread.start();
        rxThread.start();
    }
    /**
     * Only meaningful in triggered mode. times counts the repeats after the operation's own frame,
     * which is the +1; sending stops when the count reaches zero.
     */
    public void trigger(int times){
        if(mode == MODE_TRIGGERED){
            leftTxTimes = times+1;
        }
    }
    private ScanCallback callback;
    private BroadcastReceiver receiver;
    /**
     * Returns the service, tx characteristic and rx characteristic UUID strings for the address,
     * in that order. Each one falls back to its default when putUUID has stored nothing for it.
     */
    public String[] getUUIDByMAC(String MAC){
        String [] str = {
                uuidPreference.getString(MAC+".service","0000ffe0-0000-1000-8000-00805f9b34fb"),
                uuidPreference.getString(MAC+".tx_char","0000ffe1-0000-1000-8000-00805f9b34fb"),
                uuidPreference.getString(MAC+".rx_char","0000ffe1-0000-1000-8000-00805f9b34fb")
        };
        Log.w("BlueToothMaster", "getUUIDByMAC: "+str[0]+"\n"+str[1]+"\n"+str[2]);
        return str;
    }
    /**
     * Stores the three UUIDs under the address-prefixed keys that getUUIDByMAC reads. apply writes
     * to disk asynchronously, but a read right after still sees the new values in memory.
     */
    public void putUUID(String MAC,String service_uuid,String tx_uuid,String rx_uuid){
        Log.w("BlueToothMaster", "putUUID: "+MAC+"\n"+service_uuid+"\n"+tx_uuid+"\n"+rx_uuid);
        uuidPreference.edit().putString(MAC+".service",service_uuid).putString(MAC+".tx_char",tx_uuid)
                .putString(MAC+".rx_char",rx_uuid).apply();
    }
    private void initUUIDList(Context context) {
        uuidPreference = context.getSharedPreferences("uuid_list",Context.MODE_PRIVATE);
    }



    /**
     * Splits on single spaces, so two spaces in a row give an empty fragment that canPassFilter
     * skips. A null or empty string keeps the previous fragments but still changes isFilterDevice.
     */
    public void setDeviceFilter(boolean isFilterDevice,String str) {
        this.isFilterDevice = isFilterDevice;
        Log.w("BlueToothMaster", "setDeviceFilter: "+isFilterDevice );
        if(str!=null && (str.length()>0)){
            namesToFilter = str.split(" ");
            for (String filter:namesToFilter
                 ) {
                Log.w("BlueToothMaster", "setDeviceFilter:"+filter+"   "+filter.length());
            }
        }
    }

    /**
     * Matches case-insensitively on substrings: the name "Robot Arm" passes the fragment "ARM".
     * Returns false when filtering is off, the name is null or no fragments are set, so unnamed
     * devices never pass an active filter.
     */
    private boolean canPassFilter(String name){
        if(!isFilterDevice || name==null || namesToFilter==null || namesToFilter.length<=0)return false;

        for (String forFilter:namesToFilter
        ) {
            if((forFilter.length())>0 && name.toUpperCase().contains(forFilter.toUpperCase())){
                return true;
            }
        }
        return false;
    }
    /**
     * Changes the frame layout that readToBuffer and unpack expect; the sender must use the same
     * counts, because the frame length and the checksum position follow from them.
     */
    public void setRxStructure(int numBoolean, int numByte, int numShort, int numInteger, int numFloat) {
        this.rxStructure = new PackageStructure(numBoolean,numByte,numShort,numInteger,numFloat);
    }

    public void setListener(BlueToothMaster.BlueToothEventListener listener){
        this.listener = listener;
    }
    public BlueToothEventListener getListener(){return this.listener;}
    /**
     * Moves scan results into a new adapter over devices and shows them in lv. item_layout_id
     * inflates each row, while the rows find their views by fixed ids.
     */
    public void linkListView(ListView lv,int item_layout_id,int bt_classic_id,int bt_le_id,int connect_id,int disconnect_id){
        arrayAdapter = new BlueToothDeviceAdapter(item_layout_id,bt_classic_id,bt_le_id,connect_id,disconnect_id);
        runWithArrayAdapter = true;
        lv.setDividerHeight(0);
        lv.setAdapter(arrayAdapter);
        this.lv = lv;
    }
    /**
     * Plays big_small and then big_small_2 on the view, chaining them through the first
     * animation's end callback.
     */
    void bigSmall(final View view){
        final Animation a = AnimationUtils.loadAnimation(MainActivity.mainActivity,R.anim.big_small);
        final Animation a2 = AnimationUtils.loadAnimation(MainActivity.mainActivity,R.anim.big_small_2);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(a2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(a);
    }
    public Statistic getStatistic(){
        return  this.statistic;
    }
    /**
     * Clears the list, keeps the connected device in it so it can be picked again, tears the link
     * down and sets toScan. ManagerThread starts the scan on its next pass.
     */
    public void startScan(){
        startTime = SystemClock.uptimeMillis();
        if(!toScan){
            toScan = true;
        }
        if(runWithArrayAdapter && (arrayAdapter != null))
            arrayAdapter.clear();
        else
            devices.clear();
        if(state == STATE_CONNECTED){
            if(runWithArrayAdapter && (arrayAdapter != null))
                arrayAdapter.add(deviceConnected);
            else
                devices.add(deviceConnected);
            disconnectDevice(deviceConnected);
        }
        disconnect();
        scanState = SCANNING;
    }

    /**
     * createBond returns at once; the outcome arrives as ACTION_BOND_STATE_CHANGED in the
     * receiver.
     */
    private void requestBondDevice(BluetoothDevice device){
        Log.w("DEVICE","bond:"+device.getName());
        device.createBond();
    }
    /**
     * LE devices and bonded classic devices are handed to ManagerThread through toConnect and
     * deviceToConnect, and scanning stops. An unbonded classic device instead drops any wanted
     * link and starts bonding, so the caller must call connect again after onPaired.
     */
    public void connect(BluetoothDevice device){
        if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE ||device.getBondState()==BluetoothDevice.BOND_BONDED) {
            toConnect = true;
            // new_device is raised only when a different device replaces one that is connected;
            // the devices are compared by reference.
            if (state == STATE_CONNECTED && deviceToConnect != null && deviceToConnect != device) {
                new_device = true;
            }
            deviceToConnect = device;
            stopScan();
        }else{
            disconnect();
            requestBondDevice(device);
        }
        Log.w("CON","new connection");
    }
    /**
     * Only clears toConnect. ManagerThread closes the link and reports onDisConnected on its next
     * pass, so the link can stay up for about one MANAGE_PERIOD.
     */
    public void disconnect(){
        Log.w("DIS","cancel");
        toConnect = false;
    }
    /**
     * Stops both scans: classic discovery if it is running, and the LE scan that uses the shared
     * callback.
     */
    public void stopScan(){
        if(adapter!=null && adapter.isDiscovering()){
            adapter.cancelDiscovery();
        }
        if(scanner!=null){
            scanner.stopScan(callback);
        }
    }
    /**
     * Queues data for TxThread, which sends it within about 50 ms. Data is accepted only while
     * connected in chat mode with fewer than 10 entries waiting, and is otherwise dropped
     * silently. The array is kept by reference until sent, so the caller must not refill it before
     * onDataSent.
     */
    public void pushSend(byte[] data,int length) {

        synchronized (txDataQueue){
            if(state == STATE_CONNECTED &&  txDataQueue.size()<10 && mode == MODE_CHAT)
            txDataQueue.add(new TxData(data,length));
        }
    }
    public void setMode(int mode){
        this.mode = mode;
    }
    /**
     * Writes synchronously. Over BLE the data goes in chunks of at most MAX_BLE_BUFFER_LENGTH, one
     * write in flight at a time, so 45 bytes at the default 20 go as 20, 20 and 5. Over classic
     * the whole range goes to the socket stream in one write.
     */
    private void send(byte [] data,int length){
        long curTime = SystemClock.uptimeMillis();
        // Clamps length to the array so an overstated length cannot read past its end.
        if(data.length<length)length = data.length;
        if(state == STATE_CONNECTED) {
            // txCount feeds the transmit totals and rate in updateStatistic.
            txCount += length;
            if(deviceConnected==null)return;
            if (deviceConnected.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                if (tx_characteristic != null) {
                    // Holding sendLock across the loop keeps one chunk in flight. wait releases
                    // the lock so the callback or ManagerThread can notify, and the loop resumes
                    // after that notification.
                    synchronized (sendLock){
                    int offset = 0;
                    while (offset<length){
                        isWritingBusy = true;
                        lastSendTime = SystemClock.uptimeMillis();
                        int pack_length = length-offset;
                        if(pack_length>MAX_BLE_BUFFER_LENGTH)pack_length = MAX_BLE_BUFFER_LENGTH;
                        byte [] toSend = new byte[pack_length];
                        System.arraycopy(data,offset,toSend,0,pack_length);
                        tx_characteristic.setValue(toSend);
                        gatt.writeCharacteristic(tx_characteristic);
                        try {
                            sendLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isWritingBusy = false;
                        offset+=pack_length;
                    }
                }

                }
            } else {
                synchronized (socket_out_lock) {
                    // The lock shared with disconnectDevice keeps the socket from being closed
                    // between this check and the write.
                    if (outputStream != null && socket.isConnected()) {
                        try {
                            outputStream.write(data, 0, length);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }
    /**
     * Runs on the GATT callback thread for each notification. In chat mode the bytes collect in
     * rxBLEDataBuffer and reach the listener when the buffer nears full, or through RxThread after
     * waitMs of silence; other modes feed the frame parser.
     */
    private void readBLE(byte[] data,int length){
        rxCount += length;
        if(mode==MODE_CHAT){
            // RxThread flushes the same buffer after a pause, so both hold its lock.
            synchronized (rxBLEDataBuffer){
            // If the new chunk would overflow the buffer, the held bytes are delivered first so
            // the chunk starts a fresh buffer.
            if(rxBLEDataLength>0 && rxBLEDataLength+length>RX_BLE_DATA_BUFFER_SIZE){
                listener.onReceived(rxBLEDataBuffer,rxBLEDataLength);
                rxBLEDataLength = 0;
            }
            // Appends only while at least one chunk of headroom remains and the chunk fits; a
            // chunk larger than the whole buffer is dropped.
            if(rxBLEDataLength<=(RX_BLE_DATA_BUFFER_SIZE-MAX_BLE_BUFFER_LENGTH)
                    && rxBLEDataLength+length<=RX_BLE_DATA_BUFFER_SIZE){
                System.arraycopy(data,0,rxBLEDataBuffer,rxBLEDataLength,length);
                rxBLEDataLength+=length;
            }
            // Delivers once less than one chunk of space is left: with 20-byte chunks, 4070 held
            // plus 20 new gives 4090, which is past 4076, so all 4090 bytes go out.
            if(rxBLEDataLength>(RX_BLE_DATA_BUFFER_SIZE-MAX_BLE_BUFFER_LENGTH)){
                listener.onReceived(rxBLEDataBuffer,rxBLEDataLength);
                rxBLEDataLength = 0;
            }
            }
        }else {
            readToBuffer(data,length);
        }
    }
    /**
     * For LE, connectGatt with autoConnect set returns at once, and the rest happens in
     * gattCallback. For classic, an RFCOMM socket is opened with the serial port profile UUID;
     * socket.connect blocks ManagerThread until it succeeds or fails, and a connected socket is
     * picked up in STATE_CONNECTING.
     */
    private boolean connectDevice(BluetoothDevice device){
        boolean result = false;
        if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE){
            Log.w("BEL","connect");
            gatt = device.connectGatt(context,true,gattCallback);
        }else{
            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                if(socket==null){
                    Log.w("Connct","error");
                }else {
                    socket.connect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The attempt failed: its socket is closed and the link ends, as when it drops.
                try {
                    if(socket!=null)socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Clearing toConnect through disconnect keeps ManagerThread from retrying the
                // failed device.
                state = STATE_IDLE;
                listener.onDisConnected();
                disconnect();
            }
        }
        return result;
    }
    /**
     * Grows by 100 for each BLE write that ManagerThread gives up on, shrinks by 5 per pass while
     * a write is pending, and resets to 0 when no write is pending.
     */
    int noResponseTime;
    /**
     * Releases the current link. For LE, notifications are turned off and the GATT client closed;
     * for classic, the socket is closed under socket_out_lock so no write is in progress at that
     * moment.
     */
    private boolean disconnectDevice(BluetoothDevice device){
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE){
            if(rx_characteristic!=null)
                gatt.setCharacteristicNotification(rx_characteristic,false);
            gatt.close();
            gatt.disconnect();
        }else {
            synchronized (socket_out_lock){
                if(socket!=null && socket.isConnected()){
                    try {
                        socket.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }
    /**
     * GATT events for the current LE link, delivered on a framework thread rather than on
     * ManagerThread.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.w("GATT", "connect--" + newState);
            // A new link is unusable until its services are known, so discovery starts here and
            // state changes only in onServicesDiscovered.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            if (newState == BluetoothGatt.STATE_CONNECTING) {
                state = STATE_CONNECTING;
            }
            // Covers both a remote drop and a local teardown: the client is closed, the listener
            // is told, and disconnect clears toConnect so ManagerThread does not reconnect.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if(rx_characteristic!=null)
                    gatt.setCharacteristicNotification(rx_characteristic,false);
                gatt.close();
                state = STATE_IDLE;
                listener.onDisConnected();
                disconnect();

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            Log.w(">>----", "-----");
            for (BluetoothGattService in : services) {
                List<BluetoothGattCharacteristic> characteristics = in.getCharacteristics();
                Log.w("GATT", "service--" + in.getUuid());
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    Log.w("GATT", "   characteristic---" + characteristic.getUuid());
                }
            }
            Log.w("----", "-----<<");
            // The settings icon asked for the service list, so the GATT client goes to uiHandler
            // and the link is dropped without becoming connected.
            if(toShowUUIDDialog){
                uiHandler.showUUIDSettingDialog(gatt);
                disconnect();
            }
            else {
                // Uses the UUIDs saved for this address. A missing service or characteristic also
                // goes to uiHandler.showUUIDSettingDialog so other UUIDs can be chosen, and the
                // link is dropped.
                String[] temp = getUUIDByMAC(gatt.getDevice().getAddress());
                service = gatt.getService(UUID.fromString(temp[0]));
                if (service == null) {
                    uiHandler.showUUIDSettingDialog(gatt);
                    disconnect();
                } else {
                    tx_characteristic = service.getCharacteristic(UUID.fromString(temp[2]));
                    rx_characteristic = service.getCharacteristic(UUID.fromString(temp[1]));
                    if (tx_characteristic == null || rx_characteristic == null) {
                        uiHandler.showUUIDSettingDialog(gatt);
                        disconnect();
                        return;
                    } else {
                        // Notifications need both the local flag and a write of the standard
                        // Client Characteristic Configuration descriptor, where {1, 0} enables
                        // notifications. The link is marked connected before that descriptor write
                        // completes.
                        boolean result = gatt.setCharacteristicNotification(rx_characteristic, true);
                        state = STATE_CONNECTED;
                        BluetoothGattDescriptor BGD = rx_characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        byte[] value = new byte[]{1, 0};
                        if (BGD != null) {
                            BGD.setValue(value);
                            Log.w("BlueToothMaster", "onServicesDiscovered: " + result + "  " + gatt.writeDescriptor(BGD));
                        }
                        listener.onConnected(deviceConnected);
                    }
                }
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The timestamp lets RxThread tell when the sender has gone quiet in chat mode.
            lastBLERxTime = SystemClock.uptimeMillis();
            readBLE(characteristic.getValue(),characteristic.getValue().length);
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Wakes send so it writes the next chunk, whatever the status, so a failed chunk is
            // not retried.
            synchronized (sendLock){
                sendLock.notify();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.w("MTU",""+"mtu: "+mtu);
            // The ATT header takes 3 bytes of each packet, so the default MTU of 23 matches the
            // 20-byte default payload.
            MAX_BLE_BUFFER_LENGTH = mtu-3;
        }
    };

    /**
     * Zeroes the published totals and rates; counts gathered since the last update are kept and
     * added on the next update.
     */
    public void clearStatistic(){
        statistic.tx = statistic.rx = statistic.txRate = statistic.rxRate = statistic.error = statistic.errorRate = 0;
    }
    int statisticCount = 0;
    long lastStatisticTime = 0;
    int txCount = 0;
    int rxCount = 0;
    int errCount = 0;
    /**
     * Adds the counts gathered since the previous call to the totals and moves each per-second
     * rate halfway toward the new value, with integer truncation: a rate of 100 with 600 bytes in
     * 2000 ms (300/s) becomes 200. A new rate of zero resets the rate at once, and the first call
     * only records the time.
     */
    private void updateStatistic(){
        long curTime = SystemClock.uptimeMillis();
        if(lastStatisticTime != 0){
            int delta = (int)(curTime-lastStatisticTime);
            statistic.tx += txCount;
            statistic.rx += rxCount;
            statistic.error += errCount;
            if(delta > 0){
                int newTxRate = txCount*1000/delta;
                statistic.txRate += (newTxRate-statistic.txRate)/2;
                if(newTxRate == 0)statistic.txRate = 0;
                int newRxRate = rxCount*1000/delta;
                statistic.rxRate += (newRxRate-statistic.rxRate)/2;
                if(newRxRate == 0)statistic.rxRate = 0;
                int newErrorRate = errCount*1000/delta;
                statistic.errorRate += (newErrorRate-statistic.errorRate)/2;
                if(newErrorRate == 0)statistic.errorRate = 0;
            }
            if(listener != null){
                listener.onStatisticUpdated(statistic);
            }
            txCount = rxCount = errCount = 0;
        }
        lastStatisticTime = curTime;
    }
    /**
     * Clamped to 10..10000 ms, so 5 becomes 10; TxThread uses the new period from its next
     * comparison.
     */
    public void setTxPeriod(int period){
        this.tx_period = period;
        if(this.tx_period < 10)this.tx_period = 10;
        if(this.tx_period > 10000)this.tx_period = 10000;
    }
    /**
     * Quiet time in milliseconds before buffered chat data is delivered; RxThread uses it for BLE
     * and recHandler uses it for classic, and the value is not clamped.
     */
    public void setWaitMs(int waitMs) {
        this.waitMs = waitMs;
    }
    /**
     * Closes any connected link, unregisters the receiver and stops the LE scan. It then clears
     * each thread's loop flag and joins all three, so it returns only after each thread finishes
     * its current pass.
     */
    public void onDestroy(Context context){
        if(state==STATE_CONNECTED&& deviceConnected!=null){
            disconnectDevice(deviceConnected);
        }
        context.unregisterReceiver(receiver);
        if(scanner!=null)scanner.stopScan(callback);
        managerThread.isr = false;
        txThread.isr = false;
        rxThread.isr = false;
        try {
            txThread.join();
            rxThread.join();
            managerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(!isPastPowerOn && adapter!=null)adapter.disable();
    }
    /**
     * Appends a chunk to the ring buffer and parses every complete frame it can. A frame is the
     * head, packDataLength payload bytes, a checksum (the low 8 bits of the payload's byte sum)
     * and the tail. When head and tail match, the checksum decides between delivery and an error
     * count, and the whole frame is skipped either way; otherwise one byte is skipped and counted
     * as an error, so parsing realigns on a later head.
     */
    private void readToBuffer(byte[]data,int length){
        if(length>MAX_BUFFER_SIZE){
            return ;
        }
        int copyLength1 = length,copyLength2=0;
        // Writes with wrap-around: at position 20470 a 20-byte chunk goes as 10 bytes at the end
        // and 10 at the start.
        if(((int)(recvIndex%MAX_BUFFER_SIZE)) + length < MAX_BUFFER_SIZE){
            System.arraycopy(data,0,rxBuffer,(int)(recvIndex%MAX_BUFFER_SIZE),length);
        }
        else{
            copyLength1 = MAX_BUFFER_SIZE-(int)(recvIndex%MAX_BUFFER_SIZE);
            copyLength2 = length-copyLength1;
            System.arraycopy(data,0,rxBuffer,(int)(recvIndex%MAX_BUFFER_SIZE),copyLength1);
            System.arraycopy(data,copyLength1,rxBuffer,0,copyLength2);
        }
        recvIndex+=length;
        // Loops while a whole frame of unread bytes exists; a partial frame waits for the next
        // chunk.
        while ((recvIndex-readIndex)>=rxStructure.packLength){
            if(rxBuffer[(int)(readIndex%MAX_BUFFER_SIZE)] == PACK_HEAD &&
                    rxBuffer[(int)((readIndex+rxStructure.packLength-1)%MAX_BUFFER_SIZE)] == PACK_TAIL){
                // The payload starts one byte after the head. idx wraps at the buffer end so a
                // frame split across the boundary is summed correctly, and after the loop it sits
                // on the checksum byte.
                int offset = (int)((1+readIndex)%MAX_BUFFER_SIZE);
                int idx = offset;
                int sum = 0;
                String logStr = "";
                for(int n=0;n<rxStructure.packDataLength;++n){
                    logStr+=String.format(Locale.getDefault()," %2X" , rxBuffer[idx] & 0xFF);
                    sum+=(rxBuffer[idx++] & 0xff);
                    if(idx>=MAX_BUFFER_SIZE)idx-=MAX_BUFFER_SIZE;
                }
                if((sum&0xff) == (rxBuffer[idx] & 0xff)){
                // getData copies across the boundary when needed, and unpack decodes the payload
                // for the listener, all on the calling thread.
                rxPackage.getData(rxBuffer,offset,rxStructure.packDataLength);
                rxPackage.unpack();
                listener.onReceived(rxPackage);
                    readIndex += rxStructure.packLength;
                }
                else {
                    errCount++;
                    readIndex += rxStructure.packLength;
                }
            }
            else {
                errCount++;
                readIndex++;
            }
        }
    }
    int SCANNING = 1;
    int SCAN_NOT = 0;
    int scanState = SCAN_NOT;
    /**
     * Assigned in the constructor from the system service; when it is null the default adapter is
     * used.
     */
    final BluetoothManager manager;
    int waitMs = 50;//确定上行通信的等待时间
    /**
     * Every 10 ms while connected: for LE it only delivers buffered BLE chat data after waitMs of
     * silence. For classic it blocks on a socket read, then collects the bytes in tmpRxBuffer in
     * chat mode or passes them to readToBuffer otherwise.
     */
    class RxThread extends Thread{
        /**
         * tmpRxBuffer holds classic chat bytes up to TMP_RX_BUFFER, and once more than
         * TMP_RX_THRES are held they are delivered without waiting; dRxBuffer receives each raw
         * read.
         */
        final int TMP_RX_BUFFER = 8192;
        int TMP_RX_THRES = 4096;
        byte [] tmpRxBuffer = new byte[TMP_RX_BUFFER];
        byte[] dRxBuffer = new byte[TMP_RX_BUFFER];
        /**
         * Loop flag; onDestroy clears it to end the thread.
         */
        boolean isr = true;
        int length = 0;
        int dLength = 0;
        /**
         * Delivers and empties the held chat bytes; an empty buffer is still delivered, with
         * length 0.
         */
        void onChatRecv(){
            // Called from this thread and from recHandler on the main thread.
            synchronized (tmpRxBuffer){
                listener.onReceived(tmpRxBuffer,length);
                length = 0;
            }
        }
        @Override
        public void run() {
            while (isr){
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(state == STATE_CONNECTED && deviceConnected != null) {
                    if(deviceConnected.getType() == BluetoothDevice.DEVICE_TYPE_LE){
                        synchronized (rxBLEDataBuffer){
                        if ((mode == MODE_CHAT) && (rxBLEDataLength > 0) && ((SystemClock.uptimeMillis() - lastBLERxTime) > waitMs)){
                            listener.onReceived(rxBLEDataBuffer,rxBLEDataLength);
                            rxBLEDataLength = 0;
                        }
                        }
                    }else {
                        dLength = 0;
                        if (inputStream != null && socket.isConnected()) {
                            try {
                                // Posts the silence timer before the read blocks; if no data
                                // follows within waitMs, recHandler flushes what earlier reads
                                // collected.
                                recHandler.readStarted(SystemClock.uptimeMillis());
                                dLength = inputStream.read(dRxBuffer);
                                rxCount += dLength;
                            } catch (IOException e) {
                                e.printStackTrace();
                                state = STATE_IDLE;
                                listener.onDisConnected();
                                Log.w("CONN", "lost");
                                if(!new_device)
                                    disconnect();
                            }
                        }
                        else { state = STATE_IDLE;
                            listener.onDisConnected();Log.w("CONN", "lost");}
                        // dLength stays 0 when no read happened, and only a positive count is
                        // copied or parsed.
                        if (dLength > 0) {
                            if (mode == MODE_CHAT){
                                synchronized (tmpRxBuffer){
                                // Flushes first when the read would not fit, so the copy below
                                // stays in bounds; a read is at most 8192 bytes, so it then fits
                                // the emptied buffer.
                                if(length+dLength>TMP_RX_BUFFER)onChatRecv();
                                System.arraycopy(dRxBuffer,0,tmpRxBuffer,length,dLength);
                                length+=dLength;
                                if(length>TMP_RX_THRES)onChatRecv();
                                }
                            }
                            else
                                readToBuffer(dRxBuffer,dLength);
                        }
                    }
                }
            }
        }
    }
    /**
     * tx and rx are totals in bytes and error counts parse errors; the rates are smoothed
     * per-second values. getStatistic returns this same object, which updateStatistic keeps
     * changing.
     */
    public class Statistic{
        public int tx = 0;
        public int rx = 0;
        public int error = 0;
        public int txRate = 0;
        public int rxRate = 0;
        public int errorRate = 0;
    }
    Statistic statistic = new Statistic();
    /**
     * The no-argument Handler binds to the constructing thread's looper, and message 1 is the chat
     * flush timer for classic reads. readStarted and handleMessage are synchronized so read_stack
     * stays consistent between RxThread and the handler thread.
     */
    @SuppressLint("HandlerLeak")
    class DelayHandler extends Handler{

        long start_time;
        /**
         * Chat mode only: each read start adds one pending timer. With waitMs 50, reads at 0, 30
         * and 60 ms fire at 50, 80 and 110, and only the last one brings read_stack to zero and
         * flushes.
         */
        synchronized void readStarted(long time){
            if(mode == MODE_CHAT){
                read_stack++;
                start_time = time;
                sendEmptyMessageDelayed(1,waitMs);
            }
        }
        void sendStarted(){
            sendEmptyMessageDelayed(2,SEND_OVER_TIME);
        }
        @Override
        public synchronized void handleMessage(Message msg) {
            if(msg.what == 1){
                read_stack--;
                if(read_stack == 0){
                    rxThread.onChatRecv();
                }
            }
        }

    }
    private DelayHandler recHandler = new DelayHandler();
    /**
     * In chat mode it drains txDataQueue every 50 ms. In other modes it counts time in steps of at
     * most max_step ms, so mode and period changes are noticed quickly, and sends one frame each
     * time tx_period has passed while leftTxTimes is positive.
     */
    class TxThread extends Thread{
        boolean isr = true;
        int tx_count = 0;
        int max_step = 50;
        int delta = 0;

        /**
         * Asks the listener to fill a freshly cleared package, then packs and sends it; with
         * nothing added, the frame is still head, checksum 0 and tail.
         */
        void sendPackage(){
            txPackage.clear();
            listener.onPreSend(txPackage);
            txPackage.pack();
            if(txPackage.pack_length>0)send(txPackage.pack_data,txPackage.pack_length);
        }
        /**
         * Sends every queued entry in order while holding the queue lock, so pushSend waits while
         * a BLE send is in progress; the queue is cleared afterwards.
         */
        void sendQueue(){
            synchronized (txDataQueue){
                if(txDataQueue.size()>0){
                for (TxData data : txDataQueue) {
                    send(data.data,data.length);
                    if(listener!=null)
                        listener.onDataSent(data.data,data.length);
                }
                txDataQueue.clear();
            }
            }
        }
        @Override
        public void run() {
            while (isr){
                    // Control mode re-arms one frame on every pass, which makes sends periodic;
                    // silent cancels any count; triggered keeps the count set by trigger.
                    if(mode != MODE_CHAT) {
                        switch (mode) {
                            case MODE_SILENT:
                                leftTxTimes = 0;
                                break;
                            case MODE_CONTROL:
                                leftTxTimes = 1;
                                break;
                        }
                        if (leftTxTimes > 0) {
                            // Time still to wait: with tx_period 120 the thread sleeps 50, 50 and
                            // 20 ms, then sends.
                            delta = tx_period - tx_count;
                            if (delta > 0) {
                                try {
                                    if (delta <= max_step) {
                                        sleep(delta);
                                        tx_count += delta;
                                    } else {
                                        sleep(max_step);
                                        tx_count += max_step;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // continue restarts the loop so the mode is checked again before
                                // the next step.
                                continue;
                            } else {
                                // The frame counts against leftTxTimes even when no link is up.
                                if(state == STATE_CONNECTED)sendPackage();
                                tx_count = 0;
                                leftTxTimes--;
                            }
                        }else {
                            try {
                                sleep(max_step);
                                // Marks the period as already elapsed so a later trigger sends on
                                // the next pass without waiting.
                                tx_count = tx_period;
                            } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        }
                } else {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (state == STATE_CONNECTED) {
                        sendQueue();
                    }
                    }
                }

        }
    }
    /**
     * Controls power, scanning and the connection, one pass every MANAGE_PERIOD ms. While
     * toConnect is set it moves state from idle to connecting to connected and watches the live
     * link; once toConnect is cleared it resets the statistics and closes any link.
     */
    class ManagerThread extends Thread{
        boolean isr = true;

        @Override
        public void run() {

            while (isr){
                if(adapter.isEnabled()){
                    // Read once per master, so pairings made later do not appear in bondedDevices.
                    if(bondedDevices == null)bondedDevices = adapter.getBondedDevices();
                    if(toScan){
                        if(scanner == null)scanner = adapter.getBluetoothLeScanner();
                        // Classic discovery and the LE scan run together, and the receiver stops
                        // both when discovery finishes.
                        adapter.startDiscovery();
                        scanner.startScan(callback);
                        toScan = false;
                        if(listener!=null){
                            listener.onScanningStarted();
                        }
                    }
                    if(toConnect){
                        if(deviceToConnect !=null) {
                            if (state == STATE_CONNECTED) {
                                if(statisticCount>STATISTIC_PERIOD){
                                    updateStatistic();
                                    statisticCount = 0;
                                }else
                                    statisticCount+=MANAGE_PERIOD;
                                if (deviceConnected != null) {
                                    if (deviceConnected.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                        // Write watchdog: if a BLE chunk has waited more than
                                        // SEND_OVER_TIME, send is woken and carries on with the
                                        // next chunk.
                                        if (isWritingBusy) {
                                            if((SystemClock.uptimeMillis() - lastSendTime)>SEND_OVER_TIME){
                                                isWritingBusy = false;
                                                synchronized (sendLock){
                                                    sendLock.notify();
                                                    Log.w("Conn","give up");
                                                }
                                                noResponseTime+=MANAGE_PERIOD/2;
                                            }else {
                                                if(noResponseTime>=5)noResponseTime-=5;
                                            }

                                        } else {
                                            noResponseTime = 0;
                                        }
                                    } else {
                                        // Classic links are polled for a dropped socket. toConnect
                                        // stays set, so the next pass reconnects.
                                        if (!socket.isConnected()) {
                                            state = STATE_IDLE;
                                            listener.onDisConnected();
                                            Log.w("Conn", "lost");
                                        }
                                    }
                                }
                                // Switching devices: the old link is closed and state set to idle,
                                // so the next pass connects to deviceToConnect.
                                if (new_device) {
                                    disconnectDevice(deviceConnected);
                                    Log.w("Conn", "disconnect"+deviceConnected.getName());
                                    state = STATE_IDLE;
                                }
                            } else if (state == STATE_IDLE) {
                                // deviceConnected is set as soon as connecting begins, so
                                // gattCallback's onConnected and the link checks refer to this
                                // device.
                                state = STATE_CONNECTING;
                                Log.w("Conn", "connecting"+deviceToConnect.getName());
                                connectDevice(deviceToConnect);
                                deviceConnected = deviceToConnect;
                                new_device = false;
                            }
                            else if (state == STATE_CONNECTING) {
                                // For classic, a socket that connect left connected gets its
                                // streams here, which lets RxThread and send use it; LE reaches
                                // STATE_CONNECTED in onServicesDiscovered instead.
                                if (deviceToConnect.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                                    if(socket!=null && socket.isConnected()){
                                        try {
                                            outputStream = socket.getOutputStream();
                                            inputStream = socket.getInputStream();
                                            state = STATE_CONNECTED;
                                            listener.onConnected(deviceConnected);
                                            Log.w("Conn", "connected");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.w("Conn", "error");
                                        }
                                    }
                                }
                            }
                        }
                    }else {
                        // Statistics are cleared once after the link is no longer wanted, with a
                        // single listener report.
                        if(statistic.tx != 0 || statistic.rx != 0 ||statistic.error!=0){
                            statistic.rxRate = 0;
                            statistic.txRate = 0;
                            statistic.errorRate = 0;
                            statistic.tx = 0;
                            statistic.rx = 0;
                            statistic.error = 0;
                            if(listener!=null)
                                listener.onStatisticUpdated(statistic);
                        }
                        // Teardown after disconnect; it also covers a link that is still
                        // connecting.
                        if ((state == STATE_CONNECTED || state==STATE_CONNECTING) && deviceConnected != null) {
                            disconnectDevice(deviceConnected);
                            state = STATE_IDLE;
                            listener.onDisConnected();
                            Log.w("Conn", "disconnect"+deviceConnected.getName());
                        }
                    }
                }else {
                    // Turns the adapter on and blocks this loop until it is enabled or the master
                    // is stopped. onDestroy turns it back off only if it was off at start.
                    adapter.enable();
                    try {
                        while (isr && !adapter.isEnabled()){
                            sleep(500);
                        }
                        if(adapter.isEnabled())listener.onPowerOn();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    sleep(MANAGE_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Callbacks arrive on several threads: scan and bond events from the scan callback or
     * receiver, onPreSend and onDataSent on TxThread, received data on RxThread, the GATT thread
     * or recHandler, and most of the rest on ManagerThread. Implementations must therefore post UI
     * work to the main thread.
     */
    public interface BlueToothEventListener{
        void onScannedDevice(List<BluetoothDevice> list,BluetoothDevice newAdd);
        void onPreSend(TxPackage txPackage);
        void onReceived(BlueToothMaster.RxPackage rxPackage);
        void onReceived(byte[] data,int length);
        void onScanningStarted();
        void onScanningFinished();
        void onConnected(BluetoothDevice device);
        void onDataSent(byte[] data,int length);
        void onDisConnected();
        void onStatisticUpdated(Statistic statistic);
        void onPowerOn();
        void onPaired();
    }
    /**
     * Frame layout: counts of each value type and the sizes derived from them. Booleans are packed
     * eight per byte, shorts take 2 bytes, ints and floats take 4, and packLength adds head,
     * checksum and tail; for example, 9 booleans and 1 float give 2+4 = 6 payload bytes and a
     * 9-byte frame.
     */
    public class PackageStructure{
        int numBoolean = 0,numInteger = 0,numByte = 0,numShort = 0,numFloat = 0;
        int packLength = 3;
        int packDataLength = 0;
        public PackageStructure(int numBoolean, int numByte, int numShort, int numInteger, int numFloat) {
            this.numBoolean = numBoolean;
            this.numByte = numByte;
            this.numShort = numShort;
            this.numInteger = numInteger;
            this.numFloat = numFloat;
            this.packDataLength = ((numBoolean+7)/8) + numByte + numShort*2 +numInteger*4 +numFloat*4;
            this.packLength = packDataLength+3;
        }
        /**
         * Same as the counting constructor, with counts in the order boolean, byte, short, int,
         * float; the array needs at least five entries.
         */
        public PackageStructure(int[] numbers){
            this.numBoolean = numbers[0];
            this.numByte = numbers[1];
            this.numShort= numbers[2];
            this.numInteger = numbers[3];
            this.numFloat = numbers[4];
            this.packDataLength = ((numbers[0]+7)/8) + numbers[1] + numbers[2]*2 +numbers[3]*4 +numbers[4]*4;
            this.packLength = this.packDataLength +3;
        }
    }
    /**
     * Decoded received frame, reused for every frame. Values are read through the getters, which
     * return false or 0 for an index at or past the end.
     */
    public class RxPackage{
        byte [] pack_data = new byte[MAX_PACK_SIZE];
        int pack_length = 0;
        List<Boolean> booleans = new ArrayList<>();
        List<Byte> bytes = new ArrayList<>();
        List<Short> shorts = new ArrayList<>();
        List<Integer> integers = new ArrayList<>();
        List<Float> floats = new ArrayList<>();

        void clear(){
            booleans.clear();
            bytes.clear();
            shorts.clear();
            integers.clear();
            floats.clear();
        }
        public boolean getBoolean(int index){
            if(index<booleans.size())return booleans.get(index);
            else return false;
        }
        public byte getByte(int index){
            if(index<bytes.size())return bytes.get(index);
            else return 0;
        }
        public short getShort(int index){
            if(index<shorts.size())return shorts.get(index);
            else return 0;
        }
        public int getInteger(int index){
            if(index<integers.size())return integers.get(index);
            else return 0;
        }
        public float getFloat(int index){
            if(index<floats.size())return floats.get(index);
            else return 0;
        }
        /**
         * Copies a frame's payload out of the ring buffer, wrapping to the start when it runs past
         * the end; an offset outside data leaves the previous payload in place.
         */
        void getData(byte [] data,int offset,int length){
            if(offset + length<= data.length){
                System.arraycopy(data,offset,pack_data,0,length);
                pack_length = length;
            }
            else if(offset<data.length){
                int thisLength = data.length-offset;
                System.arraycopy(data,offset,pack_data,0,thisLength);
                System.arraycopy(data,0,pack_data,thisLength,length-thisLength);
                pack_length = length;
            }
        }
        /**
         * Decodes according to rxStructure, and a payload of a different length leaves all lists
         * empty. Values are little-endian: bytes 0x34, 0x12 give short 0x1234, and four bytes form
         * an int or the raw bits of a float.
         */
        void unpack(){
            this.clear();
            if(this.pack_length != rxStructure.packDataLength)return;
            indexInPack = 0;
            int packed_bool_index = 0;
            if(rxStructure.numBoolean>0){
                for (int n = 0;n<rxStructure.numBoolean;++n){
                    packed_bool_index = n/8;
                    int index_in_py = n%8;
                    booleans.add(0!=( pack_data[packed_bool_index]&(1<<index_in_py)));
                }
                // Skips the boolean bytes, which number the last n/8 plus one: 8 booleans take 1
                // byte and 9 take 2, matching (numBoolean+7)/8.
                indexInPack += packed_bool_index+1;
            }
            for(int n=0;n<rxStructure.numByte;++n){
                bytes.add(pack_data[indexInPack++]);
            }
            for (int n=0;n<rxStructure.numShort;++n){
                short v1 =(short)(pack_data[indexInPack++]&0xFF);
                short v2 =(short)((pack_data[indexInPack++]&0xFF)<<8);
                shorts.add((short)(v1|v2));

            }
            for (int n=0;n<rxStructure.numInteger;++n){
                int i1 =pack_data[indexInPack++]&0xFF;
                int i2 =(pack_data[indexInPack++]&0xFF)<<8;
                int i3 =(pack_data[indexInPack++]&0xFF)<<16;
                int i4 =(pack_data[indexInPack++]&0xFF)<<24;
                integers.add((i1|i2|i3|i4));
            }
            for (int n=0;n<rxStructure.numFloat;++n){
                int i1 =pack_data[indexInPack++]&0xFF;
                int i2 =(pack_data[indexInPack++]&0xFF)<<8;
                int i3 =(pack_data[indexInPack++]&0xFF)<<16;
                int i4 =(pack_data[indexInPack++]&0xFF)<<24;
                floats.add(Float.intBitsToFloat(i1|i2|i3|i4));
            }
        }
        /**
         * Read cursor into pack_data during unpack.
         */
        int indexInPack = 0;
    }
    /**
     * Outgoing frame filled by onPreSend through the add overloads. pack lays the values out by
     * type (booleans, bytes, shorts, ints, floats), not in the order they were added.
     */
    public class TxPackage{
        byte [] pack_data = new byte[MAX_PACK_SIZE];
        int pack_length = 0;
        List<Boolean> booleans = new ArrayList<>();
        List<Byte> bytes = new ArrayList<>();
        List<Short> shorts = new ArrayList<>();
        List<Integer> integers = new ArrayList<>();
        List<Float> floats = new ArrayList<>();
        void clear(){
            booleans.clear();
            bytes.clear();
            shorts.clear();
            integers.clear();
            floats.clear();
        }
        /**
         * Java picks the overload by static type, so an int literal goes to integers; byte and
         * short values need a cast to land in their own lists.
         */
        public void add(boolean addendum){
            booleans.add(addendum);
        }
        public void add(byte addendum){
            bytes.add(addendum);
        }
        public void add(short addendum){
            shorts.add(addendum);
        }
        public void add(int addendum){
            integers.add(addendum);
        }
        public void add(float addendum){
            floats.add(addendum);
        }

        /**
         * Builds head, payload, checksum and tail into pack_data. Booleans true, false, true and
         * short 0x1234 give A5 05 34 12 4B 5A, where the checksum 0x4B is 0x05+0x34+0x12, and
         * pack_length becomes 6.
         */
        void pack(){
            pack_data[0] = PACK_HEAD;
            int index = 1,packed_boolean_index=-1;
            txStructure = new PackageStructure(booleans.size(),bytes.size(),shorts.size(),integers.size(),floats.size());
            for(int i=0;i<booleans.size();++i){
                int packed_bool_index = i/8;
                int index_in_py = i%8;
                // Each boolean byte is zeroed at its first bit, since pack_data is reused from the
                // previous frame.
                if(index_in_py==0)pack_data[1+packed_bool_index] =0 ;
                if(booleans.get(i))pack_data[1+packed_bool_index]|=(1<<index_in_py);
                packed_boolean_index = packed_bool_index;
            }
            // packed_boolean_index stays -1 with no booleans, so nothing is added; otherwise this
            // adds the number of boolean bytes.
            index+=1+packed_boolean_index;
            for(int i=0;i<bytes.size();++i){
                pack_data[index++] = bytes.get(i);
            }
            for(int i=0;i<shorts.size();++i){
                pack_data[index++] = (byte)(shorts.get(i)&0xFF);
                pack_data[index++] = (byte)((shorts.get(i)>>8)&0xFF);
            }
            for(int i=0;i<integers.size();++i){
                pack_data[index++] = (byte)(integers.get(i)&0xFF);
                pack_data[index++] = (byte)((integers.get(i)>>8)&0xFF);
                pack_data[index++] = (byte)((integers.get(i)>>16)&0xFF);
                pack_data[index++] = (byte)((integers.get(i)>>24)&0xFF);
            }
            for(int i=0;i<floats.size();++i){
                int i1 = Float.floatToRawIntBits(floats.get(i));
                pack_data[index++] = (byte)(i1&0xFF);
                pack_data[index++] = (byte)((i1>>8)&0xFF);
                pack_data[index++] = (byte)((i1>>16)&0xFF);
                pack_data[index++] = (byte)((i1>>24)&0xFF);
            }
            int sum = 0;
            for(int i=1;i<index;++i){
                sum+=(pack_data[i]&0xFF);
            }
            pack_data[index++] = (byte)(sum&0xff);
            pack_data[index++] = PACK_TAIL;
            pack_length = index;
        }
    }
    /**
     * One pushSend entry: the caller's array, kept by reference, and how many of its bytes to
     * send.
     */
    class TxData{
        byte [] data;
        int length;

        private TxData(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }
    /**
     * Lists scan results over the shared devices list. Each row shows the name or a placeholder,
     * the address and a classic or LE icon. The settings icon, shown only for LE devices, connects
     * with toShowUUIDDialog set, and the connect view connects, switches or disconnects.
     */
    class BlueToothDeviceAdapter extends ArrayAdapter{
        int item_layout_id,bt_classic_id,bt_le_id,connect_id,disconnect_id;
        BlueToothDeviceAdapter(int item_layout_id,int bt_classic_id,int bt_le_id,int connect_id,int disconnect_id){
            super(BlueToothMaster.this.context, item_layout_id,devices);
            this.item_layout_id = item_layout_id;this.bt_classic_id = bt_classic_id;this.bt_le_id = bt_le_id;this.connect_id = connect_id;this.disconnect_id = disconnect_id;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BluetoothDevice device = (BluetoothDevice) this.getItem(position);
            View view = convertView;
            // Reuses the recycled row when one is given; the listeners are set again below on
            // every call, so they refer to this row's position.
            if(view == null){
                view = LayoutInflater.from(BlueToothMaster.this.context).inflate(this.item_layout_id,parent,false);
            }
            TextView tv_name = (TextView)view.findViewById(R.id.name);
            TextView tv_address = (TextView)view.findViewById(R.id.address);
            ImageView iv = (ImageView)view.findViewById(R.id.device_set);
            ImageView img_bt = (ImageView)view.findViewById(R.id.icon);
            // The row's DeviceConnectView gets the master and this row's device.
            DeviceConnectView con = (DeviceConnectView)view.findViewById(R.id.con);
            con.master = BlueToothMaster.this;
            con.device = device;
            if(device!=null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE){
                img_bt.setImageResource(this.bt_le_id);
                iv.setVisibility(View.VISIBLE);
            }
            else{
                img_bt.setImageResource(this.bt_classic_id);
                iv.setVisibility(View.GONE);
            }
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bigSmall(v);
                    toShowUUIDDialog = true;
                    // With toShowUUIDDialog set, the connection ends in onServicesDiscovered
                    // handing the services to uiHandler; this starts only when no link is up.
                    if(state!=STATE_CONNECTED)
                    connect((BluetoothDevice)getItem(position));
                    else uiHandler.toastString("请先断开连接");
                }
            });
            con.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toShowUUIDDialog = false;
                    // A device other than the last connected one is connected to, which switches
                    // links if needed; the same device connects when no link is up and disconnects
                    // when one is.
                    if (device!= null&& device.getAddress()!=null && deviceConnected!=null
                            && !device.getAddress().equals(deviceConnected.getAddress())) {
                        connect((BluetoothDevice)getItem(position));
                    } else if (state != STATE_CONNECTED) {
                        connect((BluetoothDevice)getItem(position));
                    } else {
                        disconnect();
                    }
                }
            });
            if(device != null){
                String name_str = device.getName();
                if(name_str != null)
                    tv_name.setText(name_str);
                else
                    tv_name.setText("未知设备");
                tv_address.setText(device.getAddress());
            }
            return view;

        }
    }
}
