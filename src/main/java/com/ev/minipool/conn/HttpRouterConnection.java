/*
 * Transport over an HTTP relay. send() issues a GET carrying the client key, the target key and
 * the percent-encoded payload, and a PollingThread started by setSession() calls receive() to
 * fetch bytes queued for this client. open() must run before either of them, because it derives
 * baseUrl and targetKey from the address.
 */
package com.ev.minipool.conn;

import java.io.DataInputStream;
import java.io.IOException;

import com.ev.minipool.multiplayer.MultiplayerSession;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRouterConnection implements Transport
{
  protected PollingThread poller;

  public final byte[] receive() throws IOException
  {
    System.out.println("http:receiving:" + clientKey);
    HttpConnection conn = (HttpConnection)Connector.open(baseUrl +
                                                         "router.receive.php?clientkey=" + clientKey);
    conn.setRequestMethod("GET");

    DataInputStream input = conn.openDataInputStream();

    byte[] result = null;

    // getLength() is -1 when the server omits the length; in that case, as with an empty body,
    // null is returned.
    if (conn.getLength() > 0)
    {
      result = new byte[(int)conn.getLength()];
      input.read(result);
    }

    input.close();
    conn.close();

    return result;
  }

  private static String toPercentEncoded(byte[] input)
  {
    StringBuffer builder = new StringBuffer();
    for (int i = 0; i < input.length; i++)
    {
      // Masking with 0xFF maps signed bytes to 0..255, so -1 becomes "%ff" and 10 becomes "%0a".
      String val = Integer.toHexString(input[i] & 0xFF);
      if (val.length() < 2)
        val = "0" + val;
      builder.append("%" + val);
    }
    return builder.toString();
  }

  public final void send(byte[] data) throws IOException
  {
    System.out.println("http:sending to " + targetKey + " [" + new String(data) + "]");

    HttpConnection conn = (HttpConnection)Connector.open(baseUrl + "router.send.php?clientkey=" + clientKey +
                                                         "&targetkey=" + targetKey + "&data=" + toPercentEncoded(data));
    conn.setRequestMethod("GET");

    // Opening the input stream moves the connection to the connected state, which sends the
    // request; the response body is not read.
    DataInputStream input = conn.openDataInputStream();
    input.close();
    conn.close();
  }

  public HttpRouterConnection(String connection, String key) throws IOException
  {
    this.routerUrl = connection;
    this.clientKey = key;
    poller = null;
  }

  /**
   * The previous poller is detached before a replacement starts, so a replaced session stops
   * receiving polled data; a null session just stops polling.
   */
  public final void setSession(MultiplayerSession session)
  {
    if (poller != null)
      poller.detach();
    poller = null;

    if (session != null)
    {
      poller = new PollingThread(session, this);
      poller.setPriority(Thread.MIN_PRIORITY);
      poller.start();
    }
  }

  public final void close()
  {
    poller.detach();
  }

  public final void open() throws IOException
  {
    int firstSq = this.routerUrl.indexOf('[');
    int lastSq = this.routerUrl.lastIndexOf(']');

    // The text between the first '[' and the last ']' is the target key, and empty brackets give
    // "".
    if ((lastSq - firstSq) > 1)
      targetKey = this.routerUrl.substring(firstSq + 1, lastSq);
    else
      targetKey = "";

    baseUrl = "http:" + this.routerUrl.substring(11, firstSq);

    System.out.println("http:parsed:httpConn:(" + baseUrl + ") targetkey:(" + targetKey + ")");
  }

  protected String routerUrl;

  protected String clientKey;

  protected String targetKey;

  protected String baseUrl;

  public final String getAddress()
  {
    return routerUrl;
  }

  public final void pause()
  {
    if (poller != null)
      poller.pause();
  }

  public final void resume()
  {
    if (poller != null)
      poller.unpause();
  }
}
