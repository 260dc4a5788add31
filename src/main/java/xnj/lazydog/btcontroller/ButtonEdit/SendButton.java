/*
 * Holds one button's press and release strings, a hex flag and its view; getRawData converts the
 * release or press string into data.
 */
package xnj.lazydog.btcontroller.ButtonEdit;

import android.widget.Button;

import xnj.lazydog.btcontroller.HexStringUtils.HexStr;

public class SendButton {
    public String up_text, down_text;
    Button button;
    public boolean isHex;

    public byte[] data;

    public void getRawData(boolean isUp) {
        if (isUp)
            data = HexStr.str2Bytes(up_text);
        else data = HexStr.str2Bytes(down_text);
    }

}
