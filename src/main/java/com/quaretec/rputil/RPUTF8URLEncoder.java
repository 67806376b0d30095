/*
 * Produces the percent-encoded UTF-8 form of a string, which RPUTF8URLDecoder.decode reverses; the
 * static table is filled once at class load and only read by each encode call.
 */
package com.quaretec.rputil;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * Percent-encodes the UTF-8 bytes of a string, leaving only the characters marked in
 * dontNeedEncoding as they are.
 */
public class RPUTF8URLEncoder {
    static char[] hexes = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Indexed by unsigned byte value 0–255; only ASCII bytes are ever set, so every byte of a
     * multi-byte UTF-8 character is escaped.
     */
    static BitSet dontNeedEncoding = new BitSet(256); // everybody else does
    static {
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set('-'); // ok
        dontNeedEncoding.set('_'); // ok
        dontNeedEncoding.set('.'); // ok
        dontNeedEncoding.set('!'); // ok
        dontNeedEncoding.set('~'); // ok
        dontNeedEncoding.set('*'); // ok
        dontNeedEncoding.set('('); // ok
        dontNeedEncoding.set(')'); // ok
    }

    private RPUTF8URLEncoder() {
        super();
    }

    public static String encode(String value) {
        StringBuffer buffer = new StringBuffer();
        try {
            byte[] pageBytes = value.getBytes("UTF8");
            for (int i = 0; i < pageBytes.length; i++) {
                int c;
                // Java bytes are signed, so bytes 0x80–0xFF arrive negative; adding 256 maps, for
                // example, -23 to 233 so it can index the BitSet and the hex table.
                if (pageBytes[i] < 0) {
                    c = (pageBytes[i] + 256);
                } else {
                    c = pageBytes[i];
                }
                if (dontNeedEncoding.get(c)) {
                    buffer.append((char) c);
                } else {
                    buffer.append('%');
                    // High nibble, then low nibble: 233 (0xE9) gives hexes[14] and hexes[9], i.e.
                    // "%E9"; a space becomes "%20", not '+'.
                    buffer.append(hexes[(c >> 4) & 0x0F]);
                    buffer.append(hexes[c & 0x0F]);
                }
            }
        } catch (UnsupportedEncodingException uee) {
        }
        return buffer.toString();
    }
};
