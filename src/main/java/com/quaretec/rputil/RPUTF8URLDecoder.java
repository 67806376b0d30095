/*
 * Turns a URL-encoded string back into text. A '+' becomes a space, each %XX escape becomes one
 * raw byte, and any other character adds its UTF-8 bytes. All bytes are decoded once at the end,
 * so escapes such as %C3%A9 join into one character (é).
 */
package com.quaretec.rputil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class RPUTF8URLDecoder {
    private RPUTF8URLDecoder() {
        super();
    }

    public static String decode(String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); ) {
            char c = value.charAt(i);
            if (c == '+') {
                bytes.write(' ');
                i++;
                continue;
            } else if (c == '%') {
                // Exactly two hex digits must follow '%'; a truncated or non-hex escape such as
                // "%4" or "%zz" throws out of decode.
                int j = Integer.parseInt(value.substring(i + 1, i + 3), 16);
                if (j > 127)
                    bytes.write((byte) (j - 256));
                else
                    bytes.write((byte) j);
                i += 3;
                continue;
            } else {
                // Other characters, a surrogate pair as one, are written as their UTF-8 bytes.
                int next = value.offsetByCodePoints(i, 1);
                byte[] utf8 = value.substring(i, next).getBytes(StandardCharsets.UTF_8);
                bytes.write(utf8, 0, utf8.length);
                i = next;
            }
        }
        String result;
        try {
            // Bytes that are not valid UTF-8 become replacement characters rather than an error;
            // the catch yields an empty string.
            result = bytes.toString("UTF8");
        } catch (UnsupportedEncodingException e) {
            result = new String();
        }
        return result;

    }
}
