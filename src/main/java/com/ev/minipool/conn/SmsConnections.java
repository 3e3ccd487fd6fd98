/*
 * Caches one DatagramConnection per SMS port in a static Hashtable. It opens the connection on
 * first request and returns the same object later, so several transports share a port.
 */
package com.ev.minipool.conn;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;

public final class SmsConnections
{

  protected static Hashtable connections = new Hashtable();

  public static DatagramConnection getConnection(int port) throws IOException
  {
    DatagramConnection result = (DatagramConnection)connections.get(new Integer(port));

    if (result == null)
    {
      result = (DatagramConnection)Connector.open("sms::" + String.valueOf(port), Connector.READ_WRITE, true);
      connections.put(new Integer(port), result);
    }

    return result;
  }
}
