package xnj.lazydog.btcontroller.HexStringUtils;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Text and hex conversions for the talk tab and the send buttons. The charset and the line ending
 * are the ones picked in settings.
 */
public class HexStr {
    /**
     * setTurnLine's index picks from this array, so the order matters; index 3 removes line
     * breaks.
     */
    private static final String[] TURN_LINES = {"\n", "\r", "\r\n", ""};
    private static String charsetName = "utf-8";
    /**
     * 0 means no replacement, so \r and \r\n stay as typed even though entry 0 is \n.
     */
    private static int turnLineIndex = 0;

    public static void setCharset(String name) {
        charsetName = name;
    }

    /**
     * Index into the same four line endings as MainActivity.turn_line_list.
     */
    public static void setTurnLine(int index) {
        if (index >= 0 && index < TURN_LINES.length)
            turnLineIndex = index;
    }

    private static Charset charset() {
        try {
            // An unknown or illegal name throws a RuntimeException and falls back to utf-8; the
            // lookup runs on every call.
            return Charset.forName(charsetName);
        } catch (RuntimeException e) {
            return Charset.forName("utf-8");
        }
    }

    /**
     * Swaps each line break (\r\n, \r or \n) for the chosen ending; index 0 leaves the text as it is.
     */
    public static String replaceTurnLine(String s) {
        if (s == null || turnLineIndex == 0) return s;
        // \r\n is tried first so a CRLF becomes one ending, not two.
        return s.replaceAll("\r\n|\r|\n", TURN_LINES[turnLineIndex]);
    }

    public static byte[] str2Bytes(String s) {
        if (s == null) return new byte[0];
        return s.getBytes(charset());
    }

    public static String bytes2String(byte[] data, int off, int len) {
        return new String(data, off, len, charset());
    }

    public static String bytes2HexStr(byte[] data) {
        return bytes2HexStr(data, 0, data.length);
    }

    /**
     * Upper-case hex pairs separated by single spaces, e.g. "0A FF".
     */
    public static String bytes2HexStr(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            if (i > off) sb.append(' ');
            // & 0xFF keeps a negative byte to two digits: -1 gives "FF", not "FFFFFFFF".
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The bytes of the hex pairs in the text, spaces ignored; a last lone digit counts as one byte.
     */
    public static byte[] hexStr2Bytes(String s) {
        String digits = s.replace(" ", "");
        // Rounds up: "ABC" gives 2 bytes, 0xAB and 0x0C.
        byte[] out = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < out.length; i++) {
            int end = Math.min(digits.length(), i * 2 + 2);
            // Only spaces are stripped, so any other non-hex character throws
            // NumberFormatException.
            out[i] = (byte) Integer.parseInt(digits.substring(i * 2, end), 16);
        }
        return out;
    }

    /**
     * Keeps the hex digits and groups them in pairs separated by a space, e.g. "abc" gives "ab c".
     */
    public static String formatHexString(String s) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // c > 'f' drops non-ASCII digits that Character.digit still accepts, such as fullwidth
            // ones.
            if (Character.digit(c, 16) < 0 || c > 'f') continue;
            if (count > 0 && count % 2 == 0) sb.append(' ');
            sb.append(c);
            count++;
        }
        return sb.toString();
    }

    /**
     * True for upper- or lower-case hex digits in pairs with one space between pairs; the last
     * group may be a single digit.
     */
    public static boolean isHexFormatOK(String s) {
        return s.matches("([0-9A-Fa-f]{2} )*[0-9A-Fa-f]{0,2}");
    }

    public static boolean hasLowerCase(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLowerCase(s.charAt(i))) return true;
        }
        return false;
    }

    /**
     * True when the text holds anything but hex digits and spaces.
     */
    public static boolean hasOtherChar(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Same test as formatHexString, so the two agree on what counts as hex.
            if (c != ' ' && (Character.digit(c, 16) < 0 || c > 'f')) return true;
        }
        return false;
    }

    /**
     * The number in the text, or -2 for empty text or text with non-digits, -3 for a number below
     * min, -4 for one above max or too long to read.
     */
    public static int numberFromString(CharSequence s, int max, int min) {
        if (s.length() == 0) return -2;
        for (int i = 0; i < s.length(); i++) {
            // Only digits pass, so a number read is never negative and cannot clash with the
            // codes.
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return -2;
        }
        long num;
        try {
            // A long holds at most 19 digits; longer input throws and is reported as above max.
            num = Long.parseLong(s.toString());
        } catch (NumberFormatException e) {
            return -4;
        }
        if (num < min) return -3;
        if (num > max) return -4;
        return (int) num;
    }
}
