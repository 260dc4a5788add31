/*
 * Binds an array of Android buttons to stored press and release payloads and lets the user edit
 * them. The constructor reads each button's name, hex flag and two strings from SharedPreferences
 * under keys ending in its array index. It then installs a touch listener that sends the press
 * payload on down and the release payload on up through the SendButtonEventListener. While
 * isEditingButton is set, a release opens an edit dialog instead. The dialog's confirm button
 * writes the fields back to the same SendButton and to preferences, and every dismissal is
 * reported to the listener.
 */
package xnj.lazydog.btcontroller.ButtonEdit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.btcontroller.HexStringUtils.HexStr;
import xnj.lazydog.btcontroller.MyViews.SwitchButton;
import xnj.lazydog.btcontroller.R;

public class SendButtonManager {
    /**
     * Parallel to bts: entry i holds the settings for bts[i], so one index serves the list, the
     * array and the preference keys.
     */
    List<SendButton> sbs = new ArrayList<>();
    SendButton sendButton;
    SharedPreferences sp;
    Context context;
    Button confirm, finish;
    EditText upText, downText;
    SwitchButton hex_button;
    private EditText nameEdit;
    TextView hex_press, hex_release;
    Button[] bts;
    SendButtonEventListener listener;
    /**
     * While true, touches open the edit dialog instead of sending; the touch listener reads this
     * flag on every event.
     */
    public boolean isEditingButton = false;

    @SuppressLint("ClickableViewAccessibility")
    public SendButtonManager(Context context, Button[] buttons, SharedPreferences sp, SendButtonEventListener l) {
        this.sp = sp;
        this.context = context;
        bts = buttons;
        listener = l;
        if (sbs.size() > 0)
            sbs.clear();
        for (int i = 0; i < buttons.length; i++) {
            sendButton = new SendButton();
            sendButton.button = buttons[i];
            // The sentinel default marks a name that was never saved, so the button keeps the text
            // it already has.
            String name = sp.getString("button_name" + i, "no---name");
            if (!"no---name".equals(name))
                sendButton.button.setText(name);
            sendButton.isHex = sp.getBoolean("button_hex" + i, false);
            Log.w("SENDBUTTON", "SendButtonManager: " + sendButton.isHex);
            sendButton.up_text = sp.getString("button_up" + i, "");
            // Unsaved press strings default to one letter per index: 65 + i gives "A" for button 0
            // and "C" for button 2.
            sendButton.down_text = sp.getString("button_down" + i, "" + (char) (65 + i));
            sbs.add(sendButton);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending and editing are handled by the touch listener
                }
            });
            buttons[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The press payload goes out on the down event; hex strings are parsed as hex
                    // digits, and other text goes through replaceTurnLine and then to bytes.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!isEditingButton) {
                            int index = getButtonIndex(v);
                            if (index >= 0) {
                                byte[] p = sbs.get(index).isHex ?
                                        HexStr.hexStr2Bytes(sbs.get(index).down_text) :
                                        HexStr.str2Bytes(HexStr.replaceTurnLine(sbs.get(index).down_text));
                                listener.onButtonSend(p, sbs.get(index).down_text);
                            }
                        }
                    }
                    // A press that the system cancels still sends its release.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || (event.getAction() == MotionEvent.ACTION_CANCEL && !isEditingButton)) {
                        // In edit mode only the release opens the dialog, so one tap opens it
                        // once; a cancel in edit mode matches neither branch and does nothing.
                        if (isEditingButton) {
                            int index = getButtonIndex(v);
                            if (index >= 0) {
                                showButtonEditDialog(sbs.get(index));
                                listener.onDialogShow(sbs.get(index));
                            }
                        } else {
                            int index = getButtonIndex(v);
                            if (index >= 0) {
                                byte[] p = sbs.get(index).isHex ?
                                        HexStr.hexStr2Bytes(sbs.get(index).up_text) :
                                        HexStr.str2Bytes(HexStr.replaceTurnLine(sbs.get(index).up_text));
                                listener.onButtonSend(p, sbs.get(index).up_text);
                            }
                        }
                    }
                    // Returning false leaves the event unconsumed, so the Button's own touch
                    // handling, such as its pressed state, still runs.
                    return false;
                }
            });
        }
    }

    /**
     * Normalises hex input through formatHexString and upper case; setText moves the cursor to the
     * start, so it is put back at the end.
     */
    void formatText(EditText ev) {
        String s = HexStr.formatHexString(ev.getText().toString()).toUpperCase();
        ev.setText(s);
        ev.setSelection(s.length());
    }

    /**
     * Shows in tv, as a hex string, the bytes that ev's text would send, converted the same way as
     * in the touch listener.
     */
    void updateRawData(boolean isHex, EditText ev, TextView tv) {
        String s = ev.getText().toString();
        if (!isHex)
            tv.setText(HexStr.bytes2HexStr(HexStr.str2Bytes(HexStr.replaceTurnLine(s))));
        else tv.setText(HexStr.bytes2HexStr(HexStr.hexStr2Bytes(s)));
    }

    /**
     * Builds a new dialog on each call and repoints the shared view fields at it, so those fields
     * refer to the most recently opened dialog.
     */
    void showButtonEditDialog(final SendButton sb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams")
        final View dialog_view = LayoutInflater.from(context).inflate(R.layout.button_edit_layout, null);
        final AlertDialog dialog = builder.setView(dialog_view).create();
        // Color 0 is fully transparent, letting the layout draw its own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        hex_button = dialog_view.findViewById(R.id.button_hex_button);
        nameEdit = dialog_view.findViewById(R.id.button_name);
        upText = dialog_view.findViewById(R.id.up_text);
        downText = dialog_view.findViewById(R.id.down_text);
        confirm = dialog_view.findViewById(R.id.confirm_button);
        finish = dialog_view.findViewById(R.id.finish_button);
        hex_press = dialog_view.findViewById(R.id.raw_button_press_data);
        hex_release = dialog_view.findViewById(R.id.raw_button_release_data);
        nameEdit.setText(sb.button.getText());
        upText.setText(sb.up_text);
        downText.setText(sb.down_text);

        // Set before its listener is attached below, so the initial state runs no handler.
        hex_button.setCheckImm(sb.isHex);
        updateRawData(sb.isHex, downText, hex_press);
        updateRawData(sb.isHex, upText, hex_release);
        hex_button.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // The flag changes on the shared SendButton at once, so sends use the new mode
                // even before confirm; it reaches preferences only through confirm.
                sb.isHex = isChecked;
                if (isChecked) {
                    // Switching to hex normalises both fields; switching back leaves the text as
                    // it is and only refreshes the byte previews.
                    formatText(upText);
                    formatText(downText);
                }
                updateRawData(isChecked, downText, hex_press);
                updateRawData(isChecked, upText, hex_release);
            }
        });
        downText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sb.isHex) {
                    // formatText calls setText, which re-enters this watcher; the recursion ends
                    // once the formatted text passes both checks.
                    if (!HexStr.isHexFormatOK(s.toString()) || HexStr.hasLowerCase(s)) {
                        formatText(downText);
                    }
                }
                // Runs after any reformatting, so the preview reflects the final text.
                updateRawData(sb.isHex, downText, hex_press);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        upText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sb.isHex) {
                    if (!HexStr.isHexFormatOK(s.toString()) || HexStr.hasLowerCase(s)) {
                        formatText(upText);
                    }
                }
                updateRawData(sb.isHex, upText, hex_release);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without copying the text fields back; only the hex flag, already written
                // to sb, keeps its change.
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the edited fields into the shared SendButton, so the touch listener sends
                // them right away, then persists them.
                sb.up_text = upText.getText().toString();
                sb.down_text = downText.getText().toString();
                sb.button.setText(nameEdit.getText());
                // The index is found because sb.button came from the bts array in the constructor.
                saveButtonOption(getButtonIndex(sb.button));
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires for finish, confirm and any other dismissal, so the listener hears of
                // every close.
                listener.onDialogDismissed(sb);
            }
        });
        dialog.show();
    }

    /**
     * Writes button i's four settings under the same index-suffixed keys the constructor reads;
     * apply() saves in the background without blocking the UI.
     */
    private void saveButtonOption(int i) {
        sp.edit().putString("button_up" + i, sbs.get(i).up_text)
                .putString("button_down" + i, sbs.get(i).down_text)
                .putString("button_name" + i, sbs.get(i).button.getText().toString())
                .putBoolean("button_hex" + i, sbs.get(i).isHex)
                .apply();
    }

    private void copyToClipBoard(String content) {
        // Puts content on the system clipboard as plain text and does nothing if the clipboard
        // service is unavailable.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("text", content);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Matches by reference, not equality; returns -1 for a view not in bts, which callers skip.
     */
    private int getButtonIndex(View v) {
        for (int i = 0; i < bts.length; i++) {
            if (bts[i] == v)
                return i;
        }
        return -1;
    }

    /**
     * Callbacks to the owner: onButtonSend gets the encoded bytes plus the string they came from,
     * and the two dialog callbacks bracket each edit session.
     */
    public interface SendButtonEventListener {
        void onButtonSend(byte[] data, String s);

        void onDialogShow(SendButton sb);

        void onDialogDismissed(SendButton sb);
    }
}
