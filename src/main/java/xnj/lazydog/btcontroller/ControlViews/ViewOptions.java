/*
 * Describes one placed control: its UI type, position and size, label, on and off values, sampling
 * settings, and up to six links to project data entries. The static tables give defaults and
 * minimum sizes by UI type, and the theme colours are shared by every instance. Project calls
 * removeLinkAuto and remapLinkAuto to keep links valid after a data entry is deleted.
 */
package xnj.lazydog.btcontroller.ControlViews;

import java.io.Serializable;

public class ViewOptions implements Serializable{
    //data type
    public static final int
            DATA_TX = 0,
            DATA_RX = 1;
    // value type
    public static final int
            DATA_BOOL = 0,
            DATA_BYTE = 1,
            DATA_SHORT = 2,
            DATA_INT = 3,
            DATA_FLOAT = 4;
    //ui type
    public static final int
            UI_TYPE_BUTTON = 0,
            UI_TYPE_SWITCH = 1,
            UI_TYPE_TEXT = 2,
            UI_TYPE_EDIT_TEXT = 3,
            UI_TYPE_VALUE_BAR = 4,
            UI_TYPE_VALUE_DRAG_BAR = 5,
            UI_TYPE_2AXIS_STICK = 6,
            UI_TYPE_2AXIS_PLOT = 7,
            UI_TYPE_PLOT = 8,
            UI_TYPE_VALUE_BUTTON = 9,
            UI_TYPE_3AXIS_PLOT = 19,
            UI_TYPE_BITMAP = 20;

    /**
     * These tables have ten entries and are indexed by uiType 0 to 9. For example,
     * UI_TYPE_VALUE_BAR (4) defaults to 5 by 20, with a minimum of 3 by 10, and receives
     * DATA_SHORT.
     */
    public static final int[] DEFAULT_WIDTH = {10, 10, 20, 20, 5, 20, 20, 20, 20,20};
    public static final int[] DEFAULT_HEIGHT = {6, 6, 6, 6, 20, 5, 20, 20, 20,6};
    public static final int[] DEFAULT_DATA_DIR = {DATA_TX, DATA_TX, DATA_RX, DATA_TX, DATA_RX, DATA_TX, DATA_TX, DATA_RX, DATA_RX,DATA_TX};
    public static final int[] DEFAULT_DATA_TYPE = {DATA_BOOL, DATA_BOOL, DATA_SHORT, DATA_SHORT, DATA_SHORT,DATA_SHORT, DATA_BYTE, DATA_SHORT, DATA_SHORT,DATA_FLOAT};
    public static final int[] MIN_WIDTH = {5, 5, 10, 10, 3, 10, 10, 10, 10,10};
    public static final int[] MIN_HEIGHT = {3, 3, 3, 3, 10, 3, 10, 10, 10,3};

    /**
     * ARGB colours that are static and not final, so a change affects every control at once.
     */
    public static int THEME_FRONT_COLOR = 0xffffffff;
    public static int THEME_TEXT_COLOR = 0xffffffff;
    public static int THEME_BACK_COLOR = 0xffBBBBBB;
    public static int THEME_EDGE_COLOR = 0xff4EB7F0;
    public static int THEME_SELECT_COLOR = 0xffffffff;
    public static int THEME_TEXT_BACK_COLOR = 0xff444444;


    public int uiType = UI_TYPE_BUTTON;
    public int x;
    public int y;
    public int w;
    public int h;
    public int deg;

    public float sx;
    public float sy;
    /**
     * Each slot is null or holds a Link whose dir is DATA_TX or DATA_RX, whose type is a value
     * type, and whose index is a position in that project list.
     */
    Link[] links = new Link[6];

    public int sample_point_size = 50;
    public float threshold = 0.5f;

    public boolean on_en = true;
    public boolean off_en = true;
    public float on_value = 1;
    public float off_value = 0;

    public String label;
    /**
     * Copies Project.DEFAULT_TRANS_MS when the object is created; later changes to that static
     * value do not reach existing instances.
     */
    public float ms_per_data=Project.DEFAULT_TRANS_MS;


    public ViewOptions() {

    }

    public ViewOptions(final int uiType) {
        this.uiType = uiType;
    }

    public void setLink(int i, int dir, int type, int index) {
        links[i] = new Link(dir, type, index);
    }

    public void removeLink(int i) {
        links[i] = null;
    }

    /**
     * Clears every slot matching dir, type and id, so several slots linked to the same entry are
     * all removed.
     */
    public void removeLinkAuto(int dir, int type, int id) {
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null)
                if (links[i].dir == dir && links[i].type == type && links[i].index == id)
                    links[i] = null;
        }
    }

    /**
     * Decrements matching slots by one. Each call handles a single index, so the caller loops over
     * the indices above a deleted entry.
     */
    public void remapLinkAuto(int dir, int type, int id) {
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null)
                if (links[i].dir == dir && links[i].type == type && links[i].index == id)
                    links[i].index--;
        }
    }


}
