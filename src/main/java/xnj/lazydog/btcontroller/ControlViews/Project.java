/*
 * Holds one saved controller layout: transmit settings, name lists for sent and received data
 * split by value type, the placed UI elements, and Value lists split the same way. When a data
 * entry is deleted, changeLinkMapAfterDelete keeps every element's links pointing at the right
 * entries. The two byte-count methods size each section of a packet from the lengths of those
 * lists.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Project implements Serializable {
    public int theme = 0;

    public static final int TRANS_MODE_SEND_ALWAYS = 0;
    public static final int TRANS_MODE_LISTENER = 1;
    public static final int TRANS_MODE_SEND_ON_CONTROL = 2;

    public static int DEFAULT_TRANS_MS = 50;

    public int transMode = TRANS_MODE_SEND_ALWAYS;
    public int transPeriodMs = DEFAULT_TRANS_MS;    //ms
    public int controlPeriodMs = 30;  //ms
    public int repeatTimes = 2;

    /**
     * Index 0 to 4 is the value type, DATA_BOOL through DATA_FLOAT, and each list holds the
     * entries of that type in order.
     */
    List<String>[] txData = new List[5];
    List<String>[] rxData = new List[5];
    List<ViewOptions> elements = new ArrayList<ViewOptions>();
    List<Value>[][] values;  //List item is instance of Value, first index 0:tx 1:rx

    public Project() {
        values = new ArrayList[2][5];
        for (int i = 0; i < 5; i++) {
            txData[i] = new ArrayList<String>();
            rxData[i] = new ArrayList<String>();
            values[ViewOptions.DATA_TX][i] = new ArrayList<Value>();
            values[ViewOptions.DATA_RX][i] = new ArrayList<Value>();
        }
    }

    /**
     * Clears every element link that points at the deleted entry, then shifts links above it down
     * by one. Running j upward matters: a link moved from j to j-1 is not matched again by a later
     * pass.
     */
    void changeLinkMapAfterDelete(int dataType, int dataId, int index) { //remove all link reference to this item
        List<String> data[];
        if (dataType == ViewOptions.DATA_TX)
            data = txData;
        else
            data = rxData;
        Log.w("DELETE", "index:" + index + "  length:" + data[dataId].size());
        for (int i = 0; i < elements.size(); i++) {
            ViewOptions ele = elements.get(i);
            ele.removeLinkAuto(dataType, dataId, index);
            for (int j = index; j < data[dataId].size(); j++)
                ele.remapLinkAuto(dataType, dataId, j);
            for(Link l:ele.links)
            if(l!=null)
                Log.w("DELETE", "link:" + l.dir + "-" + l.type + "-" + l.index);
                else
            Log.w("DELETE", "link: null");
        }
    }

    int[] getTxChannelBytes() {
        // Bytes per section, with the DATA_BOOL to DATA_FLOAT lists between fixed counts of 1 and
        // 2. Bools pack eight to a byte, rounded up, so 9 bools give (9+7)/8 = 2, and 3 floats
        // give 12.
        int bytes[] = {1, (txData[0].size() + 7) / 8, txData[1].size(), txData[2].size() * 2, txData[3].size() * 4,
                txData[4].size() * 4, 2};
        return bytes;
    }

    int[] getRxChannelBytes() {
        // Same layout as getTxChannelBytes, taken from the receive lists.
        int bytes[] = {1, (rxData[0].size() + 7) / 8, rxData[1].size(), rxData[2].size() * 2, rxData[3].size() * 4,
                rxData[4].size() * 4, 2};
        return bytes;
    }
}
