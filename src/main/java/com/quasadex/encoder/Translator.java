/*
 * Block contract that converts between byte arrays at given offsets and reports a block size for
 * each direction.
 */
package com.quasadex.encoder;

public interface Translator
{
  public int getEncodedBlockSize();

  public int encode(byte[] in, int inOffset, int length, byte[] out, int outOffset);

  public int getDecodedBlockSize();

  public int decode(byte[] in, int inOffset, int length, byte[] out, int outOffset);
}
