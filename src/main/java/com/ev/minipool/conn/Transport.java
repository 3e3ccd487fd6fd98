/*
 * Link to one peer: open() prepares it, send() transmits raw bytes, and setSession() routes
 * incoming bytes to a session, or stops delivery when given null.
 */
package com.ev.minipool.conn;

import java.io.IOException;

import com.ev.minipool.multiplayer.MultiplayerSession;

public interface Transport
{
  public void open() throws IOException;

  public void send(byte[] data) throws IOException;

  public String getAddress();

  public void setSession(MultiplayerSession session);

  public void pause();

  public void resume();

  public void close();
}
