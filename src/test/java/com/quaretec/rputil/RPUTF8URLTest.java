/*
 * Checks that the encoder and decoder round-trip UTF-8 text and that the decoder reads "+" as a
 * space.
 */
package com.quaretec.rputil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RPUTF8URLTest {

  @Test
  public void encodesUtf8AndReservedCharactersAndDecodesThemBack() {
    String text = "Grüße & 1+1=2 / ~*()!_.-€";
    String encoded = RPUTF8URLEncoder.encode(text);
    // Space becomes %20, not "+"; multibyte characters become their UTF-8 bytes; and ~*()!_.- pass
    // through unchanged.
    assertEquals("Gr%C3%BC%C3%9Fe%20%26%201%2B1%3D2%20%2F%20~*()!_.-%E2%82%AC", encoded);
    assertEquals(text, RPUTF8URLDecoder.decode(encoded));
  }

  @Test
  public void decodesPlusAsSpace() {
    assertEquals("a b", RPUTF8URLDecoder.decode("a+b"));
  }
}
