/*
 * Contract for encoding bytes and for decoding bytes or a String, writing the output to a stream
 * and returning an int.
 */
package com.quasadex.encoder;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
  public int encode(byte[] data, int offset, int length, OutputStream out)
    throws IOException;

  public int decode(byte[] data, int offset, int length, OutputStream out)
    throws IOException;

  public int decode(String data, OutputStream out)
    throws IOException;
}
