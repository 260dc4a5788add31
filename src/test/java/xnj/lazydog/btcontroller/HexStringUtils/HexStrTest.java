/*
 * Checks HexStr's static helpers: hex formatting and checking, hex, byte and text conversion under
 * a chosen charset, line-ending replacement, and number parsing with error codes. The charset and
 * line-ending mode are static settings shared by every test, so reset() puts them back after each
 * one.
 */
package xnj.lazydog.btcontroller.HexStringUtils;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HexStrTest {
    @After
    public void reset() {
        HexStr.setCharset("utf-8");
        HexStr.setTurnLine(0);
    }

    @Test
    public void formattedTextIsAlwaysAcceptedByTheWatchers() {
        // Inputs include empty text, letters outside hex, stray spaces and non-ASCII characters;
        // each must format to text the checker accepts, with no lower case, and formatting it
        // again must change nothing.
        String[] inputs = {"", "a", "ab", "abc", "ab ", "AB CD ", "a b c d e", "xyz12g3", "1 2 3", "  ff  ee ", "\u0663\u00e9F"};
        for (String s : inputs) {
            String formatted = HexStr.formatHexString(s).toUpperCase();
            assertTrue(s, HexStr.isHexFormatOK(formatted));
            assertFalse(s, HexStr.hasLowerCase(formatted));
            assertEquals(s, formatted, HexStr.formatHexString(formatted));
        }
        // Characters outside hex are dropped and the rest split into space-separated pairs; a lone
        // last digit may stand alone, but three digits without a space or a double space fail the
        // check.
        assertEquals("AB C", HexStr.formatHexString("A-B C"));
        assertFalse(HexStr.isHexFormatOK("ABC"));
        assertFalse(HexStr.isHexFormatOK("AB  CD"));
    }

    @Test
    public void hexAndTextRoundTrips() {
        byte[] data = {0x00, 0x0A, (byte) 0xFF, 0x7F};
        assertEquals("00 0A FF 7F", HexStr.bytes2HexStr(data));
        assertEquals("0A FF", HexStr.bytes2HexStr(data, 1, 2));
        assertArrayEquals(data, HexStr.hexStr2Bytes("00 0A FF 7F"));
        // A lone trailing digit becomes a whole byte: "C" gives 0x0C.
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x0C}, HexStr.hexStr2Bytes("AB C"));

        // The character takes three bytes in UTF-8 and two in GBK; str2Bytes and bytes2String both
        // follow the charset set last.
        byte[] utf8 = HexStr.str2Bytes("中");
        assertEquals(3, utf8.length);
        assertEquals("中", HexStr.bytes2String(utf8, 0, utf8.length));
        HexStr.setCharset("gbk");
        assertEquals(2, HexStr.str2Bytes("中").length);
        assertEquals("中", HexStr.bytes2String(HexStr.str2Bytes("中"), 0, 2));
    }

    @Test
    public void lineEndingsFollowTheSetting() {
        // Mode 0 leaves line breaks alone, mode 2 turns each \n or \r into \r\n, and mode 3
        // removes them.
        assertEquals("a\r\nb", HexStr.replaceTurnLine("a\r\nb"));
        HexStr.setTurnLine(2);
        assertEquals("a\r\nb\r\nc", HexStr.replaceTurnLine("a\nb\rc"));
        HexStr.setTurnLine(3);
        assertEquals("ab", HexStr.replaceTurnLine("a\r\nb"));
    }

    @Test
    public void otherCharactersAndNumberCodes() {
        assertTrue(HexStr.hasOtherChar("AB G"));
        assertFalse(HexStr.hasOtherChar("ab 0F"));
        // Arguments are text, maximum and minimum: 500 comes back as is, empty or non-digit text
        // gives -2, 5 is under the minimum 10 and gives -3, and 10001, or text too long to be a
        // number, gives -4.
        assertEquals(500, HexStr.numberFromString("500", 10000, 10));
        assertEquals(-2, HexStr.numberFromString("", 10000, 10));
        assertEquals(-2, HexStr.numberFromString("5a", 10000, 10));
        assertEquals(-3, HexStr.numberFromString("5", 10000, 10));
        assertEquals(-4, HexStr.numberFromString("10001", 10000, 10));
        assertEquals(-4, HexStr.numberFromString("99999999999999999999", 10000, 10));
    }
}
