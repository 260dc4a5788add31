package xnj.lazydog.btcontroller.ControlViews;

import java.io.Serializable;

public class Link implements Serializable{
    /**
     * The meaning of each field is given by its trailing comment; together they pick one value
     * slot in the data pack.
     */
    public int dir;     //0 tx方向   1 rx方向
    public int type;    //值类型  0 bool  1 byte  2 short  3 int  4 float
    public int index;   //值下标,  type确定分组， index确定组内元素

    public Link(int dir, int type, int index){
        this.dir = dir;
        this.type = type;
        this.index = index;
    }
}
