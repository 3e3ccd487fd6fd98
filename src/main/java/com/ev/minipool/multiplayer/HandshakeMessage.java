/*
 * Handshake invitation that tells a peer the player list and its place in the ring. toBytes writes
 * the magic bytes 'h' and 'p', then count, prevIndex, nextIndex and currentIndex, then each name
 * as a length byte followed by its bytes. parse reads the same layout back and returns whatever
 * bytes follow the names.
 */
package com.ev.minipool.multiplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class HandshakeMessage
{
  public HandshakeMessage()
  {
    magicA = 'h';
    magicB = 'p';
  }

  public HandshakeMessage(String[] names, byte currentIndex, byte count)
  {
    this.names = names;
    this.currentIndex = currentIndex;
    this.count = count;

    magicA = 'h';
    magicB = 'p';
  }

  protected String[] names;

  protected byte magicA;

  protected byte magicB;

  protected byte count;

  protected byte currentIndex;

  protected byte nextIndex;

  protected byte prevIndex;

  public final String[] getNames()
  {
    return names;
  }

  public final int getCount()
  {
    return count;
  }

  public final void setNextIndex(byte nextIndex)
  {
    this.nextIndex = nextIndex;
  }

  public final void setPrevIndex(byte prevIndex)
  {
    this.prevIndex = prevIndex;
  }

  public final void setCurrentIndex(byte currentIndex)
  {
    this.currentIndex = currentIndex;
  }

  public final byte getPrevIndex()
  {
    return this.prevIndex;
  }

  public final byte getCurrentIndex()
  {
    return this.currentIndex;
  }

  public final byte[] parse(byte[] data) throws Exception
  {
    ByteArrayInputStream byte_in = new ByteArrayInputStream(data);

    // The magic bytes are read in order, and the first mismatch throws an Exception.
    if (((byte)byte_in.read() != magicA) || ((byte)byte_in.read() != magicB))
      throw new Exception("Pocket format exception");

    count = (byte)byte_in.read();
    prevIndex = (byte)byte_in.read();
    nextIndex = (byte)byte_in.read();
    currentIndex = (byte)byte_in.read();

    // count is a signed byte, so at most 127 names can round-trip.
    names = new String[count];

    for (int i = 0; i < count; i++)
    {
      int len;

      byte[] buff = new byte[(len = byte_in.read())];
      byte_in.read(buff, 0, len);

      names[i] = new String(buff);
    }

    byte[] rest_data = new byte[byte_in.available()];
    byte_in.read(rest_data, 0, byte_in.available());

    try
    {
      byte_in.close();
    }
    catch (Exception e)
    {
    }

    return rest_data;
  }

  public final byte[] toBytes()
  {
    ByteArrayOutputStream byte_out = new ByteArrayOutputStream();

    try
    {
      byte_out.write(magicA);
      byte_out.write(magicB);
      byte_out.write(count);
      byte_out.write(prevIndex);
      byte_out.write(nextIndex);
      byte_out.write(currentIndex);

      byte[] buff;

      for (int i = 0; i < count; i++)
      {
        // getBytes uses the platform default encoding, and parse decodes with the same default.
        buff = names[i].getBytes();
        // write(int) keeps only the low eight bits, so each name must encode to fewer than 256
        // bytes. For example, names {"a","bc"} with count 2 serialize as
        // 'h','p',2,prev,next,current,1,'a',2,'b','c'.
        byte_out.write(buff.length);
        byte_out.write(buff, 0, buff.length);
      }
    }
    catch (Exception e)
    {
    }

    byte[] data = byte_out.toByteArray();

    try
    {
      byte_out.close();
    }
    catch (Exception e)
    {
    }

    return data;
  }

}
