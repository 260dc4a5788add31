/*
 * Stores one number in one of five representations: the type field picks which private field is
 * live. Every setter converts its argument into that representation, and every getter converts
 * back out. Narrowing to byte or short clamps to the target range instead of wrapping, and any
 * non-boolean value counts as true only when it is above 0.5 or a given threshold.
 */
package xnj.lazydog.btcontroller.ControlViews;

import java.io.Serializable;

/**
 * For an unknown type, setters do nothing and getters return 0 or false.
 */
public class Value implements Serializable {
    public int type = 0;
    private boolean booleanValue;
    private byte byteValue;
    private short shortValue;
    private int intValue;
    private float floatValue;
    /**
     * Scratch holders used only during clamping; as non-transient fields they are serialized with
     * the value.
     */
    private int tmpInt;
    private float tmpFloat;

    public Value(final int valueType) {
        type = valueType;
    }

    /**
     * For numeric types, true stores 1 and false stores 0.
     */
    public void set(boolean value) {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                booleanValue = value;
                break;
            case ViewOptions.DATA_BYTE:
                byteValue = (byte) (value ? 1 : 0);
                break;
            case ViewOptions.DATA_SHORT:
                shortValue = (short) (value ? 1 : 0);
                break;
            case ViewOptions.DATA_INT:
                intValue = (value ? 1 : 0);
                break;
            case ViewOptions.DATA_FLOAT:
                floatValue = (value ? 1 : 0);
                break;
        }
    }

    public void set(byte v) {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                // For DATA_BOOL only positive bytes count as true, so -1 stores false.
                booleanValue = v > 0.5f;
                break;
            case ViewOptions.DATA_BYTE:
                byteValue = v;
                break;
            case ViewOptions.DATA_SHORT:
                shortValue = (short) v;
                break;
            case ViewOptions.DATA_INT:
                intValue = v;
                break;
            case ViewOptions.DATA_FLOAT:
                floatValue = v;
                break;
        }
    }

    public void set(short v) {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                booleanValue = v > 0.5f;
                break;
            case ViewOptions.DATA_BYTE:
                // Narrowing clamps to the byte range instead of wrapping: 300 stores 127, where a
                // plain cast would give 44.
                tmpInt=v;
                if(tmpInt>127)tmpInt=127;
                if(tmpInt<-128)tmpInt=-128;
                byteValue = (byte)tmpInt;
                break;
            case ViewOptions.DATA_SHORT:
                shortValue = v;
                break;
            case ViewOptions.DATA_INT:
                intValue = v;
                break;
            case ViewOptions.DATA_FLOAT:
                floatValue = v;
                break;
        }
    }

    public void set(int v) {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                booleanValue = v > 0.5f;
                break;
            case ViewOptions.DATA_BYTE:
                tmpInt=v;
                if(tmpInt>127)tmpInt=127;
                if(tmpInt<-128)tmpInt=-128;
                byteValue = (byte)tmpInt;
                break;
            case ViewOptions.DATA_SHORT:
                // Clamps to the short range, so 40000 stores 32767 and -40000 stores -32768.
                tmpInt=v;
                if(tmpInt>32767)tmpInt=32767;
                if(tmpInt<-32768)tmpInt=-32768;
                shortValue = (short)tmpInt;
                break;
            case ViewOptions.DATA_INT:
                intValue = v;
                break;
            case ViewOptions.DATA_FLOAT:
                floatValue = v;
                break;
        }
    }

    public void set(float v) {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                booleanValue = v > 0.5f;
                break;
            case ViewOptions.DATA_BYTE:
                // Clamps in float before casting, and the cast truncates toward zero: -3.7 stores
                // -3 and 200.5 stores 127. NaN fails both checks and casts to 0.
                tmpFloat=v;
                if(tmpFloat>127)tmpFloat=127;
                if(tmpFloat<-128)tmpFloat=-128;
                byteValue = (byte)tmpFloat;
                break;
            case ViewOptions.DATA_SHORT:
                tmpFloat=v;
                if(tmpFloat>32767)tmpFloat=32767;
                if(tmpFloat<-32768)tmpFloat=-32768;
                shortValue = (short)tmpFloat;
                break;
            case ViewOptions.DATA_INT:
                // No clamp here, because Java's float-to-int cast already saturates: 1e10 becomes
                // 2147483647.
                intValue = (int)v;
                break;
            case ViewOptions.DATA_FLOAT:
                floatValue = v;
                break;
        }
    }

    /**
     * Non-boolean types count as true only above 0.5, so 0 and every negative value are false.
     */
    public boolean getBoolean() {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                return booleanValue;
            case ViewOptions.DATA_BYTE:
                return (byteValue > 0.5f);
            case ViewOptions.DATA_SHORT:
                return (shortValue > 0.5f);
            case ViewOptions.DATA_INT:
                return (intValue > 0.5f);
            case ViewOptions.DATA_FLOAT:
                return (floatValue > 0.5f);
            default:
                return false;
        }
    }

    /**
     * thresh is ignored for DATA_BOOL, which returns the stored flag as is.
     */
    public boolean getBoolean(float thresh) {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                return booleanValue;
            case ViewOptions.DATA_BYTE:
                return (byteValue > thresh);
            case ViewOptions.DATA_SHORT:
                return (shortValue > thresh);
            case ViewOptions.DATA_INT:
                return (intValue > thresh);
            case ViewOptions.DATA_FLOAT:
                return (floatValue > thresh);
            default:
                return false;
        }
    }

    public byte getByte() {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                return (byte) (booleanValue ? 1 : 0);
            case ViewOptions.DATA_BYTE:
                return byteValue;
            case ViewOptions.DATA_SHORT:
                tmpInt=shortValue;
                if(tmpInt>127)tmpInt=127;
                if(tmpInt<-128)tmpInt=-128;
                return (byte) tmpInt;
            case ViewOptions.DATA_INT:
                tmpInt=intValue;
                if(tmpInt>127)tmpInt=127;
                if(tmpInt<-128)tmpInt=-128;
                return (byte) (tmpInt);
            case ViewOptions.DATA_FLOAT:
                // Truncates first, then clamps: 127.9 gives 127 and -500.2 gives -128.
                tmpInt=(int) floatValue;
                if(tmpInt>127)tmpInt=127;
                if(tmpInt<-128)tmpInt=-128;
                return (byte) tmpInt;
            default:
                return 0;
        }
    }

    public short getShort() {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                return (short) (booleanValue ? 1 : 0);
            case ViewOptions.DATA_BYTE:
                return byteValue;
            case ViewOptions.DATA_SHORT:
                return shortValue;
            case ViewOptions.DATA_INT:
                tmpInt=intValue;
                if(tmpInt>32767)tmpInt=32767;
                if(tmpInt<-32768)tmpInt=-32768;
                return (short)tmpInt;
            case ViewOptions.DATA_FLOAT:
                tmpInt=(int) floatValue;
                if(tmpInt>32767)tmpInt=32767;
                if(tmpInt<-32768)tmpInt=-32768;
                return (short)tmpInt;
            default:
                return 0;
        }
    }

    public int getInt() {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                return (booleanValue ? 1 : 0);
            case ViewOptions.DATA_BYTE:
                return byteValue;
            case ViewOptions.DATA_SHORT:
                return shortValue;
            case ViewOptions.DATA_INT:
                return intValue;
            case ViewOptions.DATA_FLOAT:
                return (int) floatValue;
            default:
                return 0;
        }
    }

    public float getFloat() {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                return (booleanValue ? 1 : 0);
            case ViewOptions.DATA_BYTE:
                return byteValue;
            case ViewOptions.DATA_SHORT:
                return shortValue;
            case ViewOptions.DATA_INT:
                return intValue;
            case ViewOptions.DATA_FLOAT:
                return floatValue;
            default:
                return 0;
        }
    }

    /**
     * Boxes the live field. DATA_BOOL comes back as an Integer 1 or 0, not a Boolean, so callers
     * can treat every type as a number.
     */
    public Object get() {
        switch (type) {
            case ViewOptions.DATA_BOOL:
                return (booleanValue ? 1 : 0);
            case ViewOptions.DATA_BYTE:
                return byteValue;
            case ViewOptions.DATA_SHORT:
                return shortValue;
            case ViewOptions.DATA_INT:
                return intValue;
            case ViewOptions.DATA_FLOAT:
                return floatValue;
            default:
                return 0;
        }
    }


}
