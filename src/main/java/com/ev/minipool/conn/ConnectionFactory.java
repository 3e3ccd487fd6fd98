/*
 * Builds an unopened Transport from an address string and picks the type by substring.
 * connectWithDefault supplies a process-wide key that stays null until setDefaultKey is called.
 */
package com.ev.minipool.conn;

import java.io.IOException;

public final class ConnectionFactory
{
  protected static String defaultKey = null;

  public static void setDefaultKey(String key)
  {
    defaultKey = key;
  }

  public static String getDefaultKey()
  {
    return defaultKey;
  }

  public static Transport connect(String connection, String key) throws IOException
  {
    Transport object = null;

    System.out.println("Connecting:" + connection);

    // "sms" is tested first, so an address containing both markers becomes an SmsConnection, and
    // an address with neither yields null.
    if (connection.indexOf("sms") != -1)
      object = new SmsConnection(connection);
    else if (connection.indexOf("httprouter") != -1)
      object = new HttpRouterConnection(connection, key);

    return object;
  }

  public static Transport connectWithDefault(String connection) throws IOException
  {
    return connect(connection, defaultKey);
  }
}
