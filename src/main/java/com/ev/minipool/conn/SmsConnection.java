/*
 * SMS Transport. open() resolves the address to a DatagramConnection, shared per port through
 * SmsConnections when a port is given, and send() writes each byte array as one datagram. Incoming
 * messages reach the session through a DatagramListener started by setSession(), and pause and
 * resume do nothing.
 */
package com.ev.minipool.conn;

import java.io.IOException;

import com.ev.minipool.multiplayer.MultiplayerSession;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class SmsConnection implements Transport
{
  public SmsConnection(String to) throws IOException
  {
    address = to;
    listener = null;
  }

  public final void pause()
  {
  }

  public final void resume()
  {
  }

  public final void open() throws IOException
  {
    int index;

    index = address.indexOf("::");
    if (index != -1)
      connection = SmsConnections.getConnection(Integer.parseInt(address.substring(index + 2)));
    else
    {
      index = address.indexOf("://:");
      if (index != -1)
        connection = SmsConnections.getConnection(Integer.parseInt(address.substring(index + 4)));
      else
        connection = (DatagramConnection)Connector.open(address, Connector.READ_WRITE, true);
    }
  }

  protected DatagramConnection connection;

  public final void send(byte[] data) throws IOException
  {
    Datagram nextMsg = connection.newDatagram(data, data.length);
    connection.send(nextMsg);
  }

  protected String address;

  protected DatagramListener listener;

  public final void setSession(MultiplayerSession session)
  {
    if (listener != null)
    {
      if (session == null)
        listener.halt();
      else
        listener.session = session;
    }
    else if (session != null)
    {
      // The listener reads from the connection made by open(), so open() must come before the
      // first non-null session.
      listener = new DatagramListener(session, connection);
      listener.setPriority(Thread.MIN_PRIORITY);
      listener.start();
    }
  }

  public final void close()
  {
    listener.halt();
    try
    {
      // Only the reference is dropped and the connection is not closed here, so a pooled port
      // connection stays cached for reuse.
      this.connection = null;
    }
    catch (Exception ioEx)
    {
      System.out.println("Error while closing connection...");
      ioEx.printStackTrace();
    }
    System.out.println("Disconnected...");
  }

  public final String getAddress()
  {
    return address;
  }
}
