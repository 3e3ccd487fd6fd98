/*
 * Base game frame made of 'g','p' and a player id. toBytes emits this three-byte header, and
 * fromBytes checks the magic, reads the id and returns the bytes after it; both methods can be
 * overridden.
 */
package com.ev.minipool.multiplayer;

public class Packet
{
  public Packet(byte playerId)
  {
    setPlayerId(playerId);

    magicA = 'g';
    magicB = 'p';
  }

  protected byte playerId;

  protected byte magicA;
  
  protected byte magicB;

  public final void setPlayerId(byte playerId)
  {
    this.playerId = playerId;
  }

  public final byte getPlayerId()
  {
    return playerId;
  }

  public byte[] toBytes()
  {
    byte[] data = new byte[3];

    data[0] = magicA;
    data[1] = magicB;
    data[2] = playerId;

    return data;
  }

  public byte[] fromBytes(byte[] data) throws Exception
  {
    if ((data[0] != magicA) || (data[1] != magicB))
      throw new Exception("Wrong pocket format");

    byte[] packetData;

    playerId = data[2];
    // data must hold at least the three header bytes.
    packetData = new byte[data.length - 3];
    System.arraycopy(data, 3, packetData, 0, packetData.length);

    return packetData;
  }
}
