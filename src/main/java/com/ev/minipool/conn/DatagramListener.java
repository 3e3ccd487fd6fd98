/*
 * A background thread blocks on a datagram connection and hands each received payload to a
 * MultiplayerSession, until halt() clears the session field.
 */
package com.ev.minipool.conn;

import java.io.IOException;

import com.ev.minipool.multiplayer.MultiplayerSession;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class DatagramListener extends Thread
{
  public MultiplayerSession session;

  public DatagramListener(MultiplayerSession session, DatagramConnection connection)
  {
    this.connection = connection;
    this.session = session;
  }

  public DatagramConnection connection;

  /**
   * The loop sees the cleared session only after a blocking receive returns, so the thread can
   * stay parked in receive until a message or error arrives.
   */
  public final void halt()
  {
    this.session = null;
  }

  public final void run()
  {
    System.out.println("Listening...");

    while (session != null)
    {
      try
      {
        // A fresh buffer of the connection's maximum length is made for every message.
        Datagram msg = connection.newDatagram(connection.getMaximumLength());

        boolean again;

        do
        {
          System.out.println("Listener(" + this.toString() + "): waiting loop begin...");

          again = false;
          try
          {
            connection.receive(msg);
          }
          catch (IOException ioEx)
          {
            // A failed receive is retried with the same datagram for as long as the session is
            // set.
            again = true;
          }
        }
        while (again && (session != null));

        System.out.println("Listener(" + this.toString() + "): some received...");

        try
        {
          if (session != null) 
            session.onReceive(msg.getData());
        }
        catch (NullPointerException nEx)
        {
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    this.connection = null;

    System.out.println("End listening...");
  }
}
