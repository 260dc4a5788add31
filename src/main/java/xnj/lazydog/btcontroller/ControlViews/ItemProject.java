/*
 * Serializable record for one saved project: display name, orientation type, creation time and a
 * derived file name. The constructor stamps the time, formats it as yyyyMMdd-HHmmss and builds the
 * name from the filtered title, an _H_ or _V_ marker, and .pro.
 */
package xnj.lazydog.btcontroller.ControlViews;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;

public class ItemProject implements Serializable{

    public static final int TYPE_PORTRAIT_VIEW = 0;
    public static final int TYPE_LANDSCAPE_VIEW = 1;

    public String name = "";
    public String fileName = "";
    public int type = TYPE_PORTRAIT_VIEW;
    public long time = 0;

    public ItemProject(String name, int type){
        this.name = name;
        this.type = type;
        this.time = ObjectFile.getLongTime();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String dateStr = s.format(new Date(time));
        if(type == TYPE_LANDSCAPE_VIEW)
            fileName = filterFileName(name) + "_H_" + dateStr + ".pro";
        else
            fileName = filterFileName(name) + "_V_" + dateStr + ".pro";
    }

    /**
     * Each character in a is replaced by the one at the same position in b. Because underscore is
     * among them, the only underscores left in the file name are those of the marker.
     */
    String filterFileName(String str){
        String a[]={"<", ">", "\\", ":", "*", "\"", "|", "/", "_", "?"};
        String b[]={"《", "《", "！", "：", "※", "”", "！", "の", "-", "？"};
        for(int i=0;i<a.length;i++)
            str = str.replace(a[i], b[i]);
        return str;
    }
}
