package com.quasadex.encoder;

public abstract interface Translator
{
  public abstract int getEncodedBlockSize();

  public abstract int encode(byte[] in, int inOffset, int length, byte[] out, int outOffset);

  public abstract int getDecodedBlockSize();

  public abstract int decode(byte[] in, int inOffset, int length, byte[] out, int outOffset);
}
