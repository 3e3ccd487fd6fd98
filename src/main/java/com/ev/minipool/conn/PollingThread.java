/*
 * A low-priority thread asks its HttpRouterConnection for new bytes every two seconds and passes
 * any non-null result to the session, until detach() clears the session.
 */
package com.ev.minipool.conn;

import java.io.IOException;

import com.ev.minipool.multiplayer.MultiplayerSession;

public final class PollingThread extends Thread
{
  public PollingThread(MultiplayerSession session, HttpRouterConnection ownerConn)
  {
    source = ownerConn;
    this.session = session;
    paused = false;
    this.setPriority(Thread.MIN_PRIORITY);
  }

  public final void pause()
  {
    paused = true;
  }

  public final void unpause()
  {
    paused = false;
  }

  public final void detach()
  {
    session = null;
  }

  protected boolean paused;

  HttpRouterConnection source;

  MultiplayerSession session;

  public final void run()
  {
    while (session != null)
    {
      try
      {
        while (session != null)
        {
          try
          {
            byte[] buffer;

            sleep(2000);
            // While paused, the thread still sleeps each cycle, so unpause takes effect within
            // about two seconds.
            if ((!paused) && ((buffer = source.receive()) != null))
            {
              System.out.println("http:some received:" + new String(buffer) + " [length=" + buffer.length + "]");

              session.onReceive(buffer);
            }

          }
          catch (IOException ioEx)
          {
          }
          catch (NullPointerException nullEx)
          {
          }
        }
      }
      catch (Exception ex)
      {
        // Exceptions other than IOException and NullPointerException end up here; after printing,
        // polling continues through the outer loop while a session is set.
        ex.printStackTrace();
      }
    }
  }
}
