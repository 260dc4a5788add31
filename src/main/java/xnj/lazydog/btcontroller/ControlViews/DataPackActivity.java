/*
 * Edits the transmit and receive data-pack layout and the sending settings of one saved Project,
 * whose file name arrives as the "fileName" intent extra. onCreate loads the project, or starts a
 * fresh one when loading returns null, then finds the views, fills them from the project, and only
 * after that attaches listeners. Each handler writes straight into the shared project object and
 * refreshes the byte-count displays. Nothing is written to storage until onDestroy saves the whole
 * project back under the same name.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import xnj.lazydog.btcontroller.MyViews.DataPackView;
import xnj.lazydog.btcontroller.MyViews.PageView;
import xnj.lazydog.btcontroller.MyViews.PercentView;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;
import xnj.lazydog.btcontroller.R;

public class DataPackActivity extends Activity{
    private static final String TAG = "DataPackActivity";
    Project project;
    /**
     * Replaced in onCreate by the intent extra, and used again in onDestroy to save, so the
     * project is written back to the name it was loaded from.
     */
    String file_name = "123.pro";
    PageView pageView;

    ImageView backButton, helpButton;
    PercentView txPercentView, rxPercentView;
    /**
     * Slots 0..4 hold the bool, byte, short, int and float editors, which matches the type index
     * passed to initDataPackView and the label arrays below.
     */
    DataPackView txDataPackViews[] = new DataPackView[5];
    DataPackView rxDataPackViews[] = new DataPackView[5];
    TextView txDataLabels[] = new TextView[5];
    TextView rxDataLabels[] = new TextView[5];
    TextView txDataLength, rxDataLength;
    RadioGroup trans_mode_group;
    /**
     * The position in this array is the stored transMode value: 0 always, 1 listener, 2 on touch.
     */
    RadioButton trans_mode_buttons[] = new RadioButton[3];
    EditText period_always, period_on_touch, times_repeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datapack_layout);
        pageView = new PageView(this, R.id.data_pack_parent, R.id.data_pack_view_parent,
                new int[]{R.drawable.tx_data_pack_b, R.drawable.rx_data_pack_b, R.drawable.set_data_pack_b}, 0);

        file_name = getIntent().getStringExtra("fileName");

        project = (Project) ObjectFile.loadObject(this, file_name);
        // When loading yields null, a new default Project is edited instead, and it is written
        // under file_name on exit.
        if(project == null)
            project = new Project();

        // Order matters here. The views must exist before initViewDatas reads them, and listeners
        // are bound afterward so that filling the fields does not run the text watchers or the
        // radio listener.
        initViews();

        initViewDatas();

        bindEvents();

        // The percent views and label sets are drawn once from the current channel byte counts.
        // Later, the data listeners repeat the same refresh after each add or delete.
        rxPercentView.setData(project.getRxChannelBytes());
        txPercentView.setData(project.getTxChannelBytes());
        updateTxDataLabels();
        updateRxDataLabels();
    }

    void initViews(){
        backButton = (ImageView) findViewById(R.id.data_pack_back_button);
        helpButton = (ImageView) findViewById(R.id.data_pack_help);
        txPercentView = (PercentView) findViewById(R.id.percent_view);
        rxPercentView = (PercentView) findViewById(R.id.rx_percent_view);
        txDataLength = (TextView) findViewById(R.id.tx_data_pack_length);
        rxDataLength = (TextView) findViewById(R.id.rx_data_pack_length);
        period_always = (EditText) findViewById(R.id.trans_always_period);
        period_on_touch = (EditText) findViewById(R.id.trans_on_touch_period);
        times_repeat = (EditText) findViewById(R.id.trans_repeat_times);

        trans_mode_group = (RadioGroup) findViewById(R.id.trans_mode_group);
        trans_mode_buttons[0] = (RadioButton) findViewById(R.id.trans_mode_always);
        trans_mode_buttons[1] = (RadioButton) findViewById(R.id.trans_mode_listener);
        trans_mode_buttons[2] = (RadioButton) findViewById(R.id.trans_mode_on_touch);

        txDataPackViews[0] = (DataPackView) findViewById(R.id.tx_data_pack_view_bool);
        txDataPackViews[1] = (DataPackView) findViewById(R.id.tx_data_pack_view_byte);
        txDataPackViews[2] = (DataPackView) findViewById(R.id.tx_data_pack_view_short);
        txDataPackViews[3] = (DataPackView) findViewById(R.id.tx_data_pack_view_int);
        txDataPackViews[4] = (DataPackView) findViewById(R.id.tx_data_pack_view_float);

        rxDataPackViews[0] = (DataPackView) findViewById(R.id.rx_data_pack_view_bool);
        rxDataPackViews[1] = (DataPackView) findViewById(R.id.rx_data_pack_view_byte);
        rxDataPackViews[2] = (DataPackView) findViewById(R.id.rx_data_pack_view_short);
        rxDataPackViews[3] = (DataPackView) findViewById(R.id.rx_data_pack_view_int);
        rxDataPackViews[4] = (DataPackView) findViewById(R.id.rx_data_pack_view_float);

        txDataLabels[0] = (TextView) findViewById(R.id.tx_data_pack_nn_bool);
        txDataLabels[1] = (TextView) findViewById(R.id.tx_data_pack_nn_byte);
        txDataLabels[2] = (TextView) findViewById(R.id.tx_data_pack_nn_short);
        txDataLabels[3] = (TextView) findViewById(R.id.tx_data_pack_nn_int);
        txDataLabels[4] = (TextView) findViewById(R.id.tx_data_pack_nn_float);

        rxDataLabels[0] = (TextView) findViewById(R.id.rx_data_pack_nn_bool);
        rxDataLabels[1] = (TextView) findViewById(R.id.rx_data_pack_nn_byte);
        rxDataLabels[2] = (TextView) findViewById(R.id.rx_data_pack_nn_short);
        rxDataLabels[3] = (TextView) findViewById(R.id.rx_data_pack_nn_int);
        rxDataLabels[4] = (TextView) findViewById(R.id.rx_data_pack_nn_float);
    }

    void initViewDatas(){
        // Each editor gets its colour, its type index, the project's data list for that type and
        // the matching values array, plus the tx or rx listener. The listener fields are
        // initialised with the instance, so they are already non-null here.
        for(int i=0; i<txDataPackViews.length; i++){
            // Colour index is shifted by one because slot 0 of the percent view's colours is not a
            // data type.
            txDataPackViews[i].initDataPackView(txPercentView.colors[i+1], i, project.txData[i], project.values[ViewOptions.DATA_TX][i], txDataViewListener);
            rxDataPackViews[i].initDataPackView(rxPercentView.colors[i+1], i, project.rxData[i], project.values[ViewOptions.DATA_RX][i], rxDataViewListener);
        }
        // transMode indexes trans_mode_buttons directly, so it must be 0, 1 or 2.
        trans_mode_group.check(trans_mode_buttons[project.transMode].getId());
        // No watcher is attached yet, so these setText calls neither re-validate the values nor
        // rewrite the project.
        period_always.setText(""+project.transPeriodMs);
        period_on_touch.setText(""+project.controlPeriodMs);
        times_repeat.setText(""+project.repeatTimes);
    }

    void bindEvents(){
        for(int i=0; i<3; i++){
            final int index = i;
            trans_mode_buttons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking one radio button also unchecks the previous one, which calls its
                    // listener with false. Only the true call stores the mode, so transMode ends
                    // as the newly checked index.
                    if(b){
                        project.transMode = index;
                    }
                }
            });
        }
        period_always.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is ignored here; the focus listener fills it in when the user leaves
                // the field.
                if("".equals(s.toString()))
                    return;
                // Only a too-large value is rewritten here; a value under 10, or text that is not
                // a number, keeps the field text but leaves transPeriodMs unchanged, so the last
                // valid period stays in effect.
                int ms;
                try {
                    ms = Integer.parseInt(s.toString());
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    return;
                }
                // Example: typing 5 then 0 first sees 5, shows the toast and stores nothing, then
                // sees 50 and stores it.
                if(ms<10){
                    Toast.makeText(DataPackActivity.this, "传输间隔不可小于10毫秒", Toast.LENGTH_SHORT).show();
                    return;
                }else if(ms>10000){
                    Toast.makeText(DataPackActivity.this, "传输间隔不可大于10秒", Toast.LENGTH_SHORT).show();
                    // Rewriting the text calls this watcher again with 10000. That pass falls into
                    // the in-range branch and stores 10000, so the cap is applied through the
                    // nested call.
                    period_always.setText("10000");
                    return;
                }else
                    project.transPeriodMs = ms;

                if(project.elements!=null) {
                        // Plot elements take their per-data interval from the always-send
                        // period, so they are kept in step with it.
                        for (ViewOptions vo : project.elements)
                            if (vo != null && vo.uiType == ViewOptions.UI_TYPE_PLOT) {
                                vo.ms_per_data = ms;
                            }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        period_always.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs when focus leaves the field (b is false). Each replacement setText goes
                // through the text watcher above, so the corrected value also reaches
                // transPeriodMs and the plot elements.
                if(!b){
                    // Empty text becomes 50 first, so the parse below then succeeds.
                    if("".equals(period_always.getText().toString())){
                        period_always.setText("50");
                    }
                    try {
                        // Values under 10 that the watcher ignored are raised to 10 here. Text
                        // that is not a number goes to the catch and becomes 50.
                        if (Integer.parseInt(period_always.getText().toString()) < 10) {
                            period_always.setText("10");
                            Toast.makeText(DataPackActivity.this, "传输间隔不可小于10毫秒", Toast.LENGTH_SHORT).show();
                        }
                    }catch(NumberFormatException e){
                        e.printStackTrace();
                        period_always.setText("50");
                    }
                }
            }
        });
        period_on_touch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Same clean-up as for the always-send period: empty or non-numeric text becomes
                // 50, and a value under 10 becomes 10. Each rewrite reaches controlPeriodMs
                // through the watcher below.
                if(!b){
                    if("".equals(period_on_touch.getText().toString())){
                        period_on_touch.setText("50");
                    }
                    try {
                        if (Integer.parseInt(period_on_touch.getText().toString()) < 10) {
                            period_on_touch.setText("10");
                            Toast.makeText(DataPackActivity.this, "传输间隔不可小于10毫秒", Toast.LENGTH_SHORT).show();
                        }
                    }catch(NumberFormatException e){
                        e.printStackTrace();
                        period_on_touch.setText("50");
                    }
                }
            }
        });
        period_on_touch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same range rules as the always-send period: 10..10000 ms, with values under 10
                // and text that is not a number ignored until focus leaves.
                if("".equals(s.toString()))
                    return;
                int ms;
                try {
                    ms = Integer.parseInt(s.toString());
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    return;
                }
                if(ms<10){
                    Toast.makeText(DataPackActivity.this, "传输间隔不可小于10毫秒", Toast.LENGTH_SHORT).show();
                    return;
                }else if(ms > 10000){
                    Toast.makeText(DataPackActivity.this, "传输间隔不可大于10秒", Toast.LENGTH_SHORT).show();
                    // As above, the rewrite re-enters this watcher with 10000, which then stores
                    // it in controlPeriodMs. Unlike the always-send period, plot elements are not
                    // updated from this value.
                    period_on_touch.setText("10000");
                }else{
                    project.controlPeriodMs = ms;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        times_repeat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On leaving the field, empty or non-numeric text becomes 0. The parse here is
                // only a check; storing happens in the watcher below when the text is rewritten.
                if(!b){
                    if("".equals(times_repeat.getText().toString())){
                        times_repeat.setText("0");
                    }
                    try {
                        Integer.parseInt(times_repeat.getText().toString());
                    }catch(NumberFormatException e){
                        e.printStackTrace();
                        times_repeat.setText("0");
                    }
                }
            }
        });
        times_repeat.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if("".equals(s.toString()))
                    return;
                // Starts at 0 so that a failed parse leads the check below to store 0.
                int repeat = 0;
                try {
                    repeat = Integer.parseInt(s.toString());
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    // This setText re-enters the watcher with "0", which stores 0. The outer call
                    // then also stores 0, so both passes agree.
                    times_repeat.setText("0");
                    repeat = 0;
                }
                // Example: 25 fails the check, the field is rewritten to 20, and that nested call
                // stores 20. A value of 20 itself is accepted.
                if(repeat<=20)
                    project.repeatTimes = repeat;
                else{
                    Toast.makeText(DataPackActivity.this, "重复次数不得超过20次,否则会增加额外消耗", Toast.LENGTH_SHORT).show();
                    times_repeat.setText("20");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing leads to onDestroy, where the edited project is saved.
                DataPackActivity.this.finish();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help screen opens only after the first animation ends.
                bigSmall(view, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DataPackActivity.this, DataPackHelpActivity.class);
                        startActivity(intent);
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Saving happens before super.onDestroy. This is the only place the edited project is
        // written, so every change made while the screen was open is persisted here.
        ObjectFile.saveObject(this, file_name, project);
        super.onDestroy();
    }

    /**
     * Plays big_small on the view. When it ends, big_small_2 is started and the runnable runs
     * straight away, so the action does not wait for the second animation.
     */
    void bigSmall(final View view, final Runnable runnable){
        final Animation a = AnimationUtils.loadAnimation(this, R.anim.big_small);
        final Animation a1 = AnimationUtils.loadAnimation(this, R.anim.big_small_2);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(a1);
                runnable.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(a);
    }

    /**
     * Field initialisers run before onCreate, so both listeners already exist when initViewDatas
     * hands them to the editors.
     */
    DataPackView.DataViewListener txDataViewListener = new DataPackView.DataViewListener() {

        @Override
        public void onAddNewData(int dataType, int index, String newKey) {
            Log.w(TAG, "onAddNewData: type:"+dataType+"  index:"+index+"  str:"+newKey);
            // Recounts the bytes per type and redraws the share bar and labels, so the total
            // matches the new list.
            txPercentView.setData(project.getTxChannelBytes());
            updateTxDataLabels();
        }

        @Override
        public void onDeleteData(int dataType, int deleteIndex) {
            Log.w(TAG, "onDeleteData: type:"+dataType+"  index:"+deleteIndex);
            // After a delete, the displays are refreshed first. Then the link map is adjusted for
            // the removed tx entry, which is identified by its type and index.
            txPercentView.setData(project.getTxChannelBytes());
            updateTxDataLabels();
            //当数据修改之后,更新联动映射表
            project.changeLinkMapAfterDelete(ViewOptions.DATA_TX, dataType, deleteIndex);

        }

        @Override
        public void onEditDataName(int dataType, int index, String newName) {
            // Renaming only logs. Byte counts do not change, so nothing is redrawn.
            Log.w(TAG, "onEditData: type:"+dataType+"  index:"+index+"  str:"+newName);
        }
    };
    /**
     * Mirror of the tx listener, except that it reads getRxChannelBytes, refreshes the rx views
     * and adjusts links with DATA_RX.
     */
    DataPackView.DataViewListener rxDataViewListener = new DataPackView.DataViewListener() {

        @Override
        public void onAddNewData(int dataType, int index, String newKey) {
            Log.w(TAG, "onAddNewData: type:"+dataType+"  index:"+index+"  str:"+newKey);
            rxPercentView.setData(project.getRxChannelBytes());
            updateRxDataLabels();

        }

        @Override
        public void onDeleteData(int dataType, int deleteIndex) {
            Log.w(TAG, "onDeleteData: type:"+dataType+"  index:"+deleteIndex);
            rxPercentView.setData(project.getRxChannelBytes());
            updateRxDataLabels();
            //当数据修改之后,更新联动映射表
            project.changeLinkMapAfterDelete(ViewOptions.DATA_RX, dataType, deleteIndex);
        }

        @Override
        public void onEditDataName(int dataType, int index, String newName) {
            Log.w(TAG, "onEditData: type:"+dataType+"  index:"+index+"  str:"+newName);
        }
    };

    //发送数据提示文本的更新
    void updateTxDataLabels(){
        // bytes must hold at least six entries. Entries 1..5 are the five data types in label
        // order; entry 0 is neither shown nor summed.
        int bytes[] = project.getTxChannelBytes();
        int sum = 3;    //固定开销3字节
        for(int i=0; i<txDataLabels.length; i++){
            txDataLabels[i].setText(DataPackView.DATA_TYPE_NAMES[i].toLowerCase() + "\n" + bytes[i+1] + "字节");
            // Example: type sizes of 1, 2, 0, 4 and 8 bytes give a sum of 3 + 15 = 18, which is
            // shown as the send pack total.
            sum += bytes[i+1];
        }
        txDataLength.setText("发送数据包 -- 共 " + sum + " 字节");
    }
    //接收数据提示文本的更新
    void updateRxDataLabels(){
        // Same layout and 3-byte base as the send side, using the receive channel counts.
        int bytes[] = project.getRxChannelBytes();
        int sum = 3;
        for(int i=0; i<rxDataLabels.length; i++){
            rxDataLabels[i].setText(DataPackView.DATA_TYPE_NAMES[i].toLowerCase() + "\n" + bytes[i+1] + "字节");
            sum += bytes[i+1];
        }
        rxDataLength.setText("接收数据包 -- 共 " + sum + " 字节");
    }
}
