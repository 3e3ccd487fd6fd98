/*
 * Coordinates a multiplayer game across per-player transports. The initiating side lists peers in
 * connections, keeps a placeholder Object in its own slot, and startHandshake sends each peer a
 * HandshakeMessage. A peer sees the message in onReceive, and its PoolMIDlet listener decides what
 * to do; acceptHandshake then rebuilds the list from the message and replies 'h','r',index,1. Once
 * handshakeDone is set, received bytes are decoded by the bound Packet framer and passed to a
 * one-shot callback, or queued until bindHandler is called.
 */
package com.ev.minipool.multiplayer;

import com.ev.minipool.PoolMIDlet;
import com.ev.minipool.conn.ConnectionFactory;
import com.ev.minipool.conn.Transport;

import java.io.IOException;
import java.util.Vector;

public final class MultiplayerSession
{
  protected String localUrl;

  /**
   * This player's slot in connections; the slot holds a placeholder and is skipped when sending.
   */
  protected byte selfIndex = 0;

  /**
   * Send-side links indexed by player number. transports holds the receiving links, which are
   * paused, resumed and closed together.
   */
  protected Vector connections;

  protected byte pendingCount;

  public MultiplayerSession(String localUrl)
  {
    this.localUrl = localUrl;
    connections = new Vector();
    connections.addElement(new Object());
    pendingMessages = new Vector();
    currentIndex = 0;
    handshakeDone = false;
    handshaking = false;
    awaitingReply = false;
    midlet = null;
    listener = null;
    transports = new Vector();
    pendingHandshake = null;
  }

  public final void reset()
  {
    connections.removeAllElements();
    connections.addElement(new Object());
    pendingMessages.removeAllElements();
    currentIndex = 0;
    handshakeDone = false;
    handshaking = false;
    awaitingReply = false;
    midlet = null;
    listener = null;
    for (int i = 0; i < transports.size(); i++)
      ((Transport)transports.elementAt(i)).close();

    transports.removeAllElements();
    pendingHandshake = null;

    System.gc();
  }

  public final String getAddressAt(int index)
  {
    String connUrl;

    // The own slot holds a plain Object rather than a Transport, so localUrl is used for it.
    connUrl = index == selfIndex ? localUrl : ((Transport)connections.elementAt(index)).getAddress();

    int from, to;

    if (connUrl.startsWith("sms"))
    {
      from = connUrl.indexOf("//") + 2;
      to = connUrl.indexOf("/", from);

      if (to == -1)
      {
        to = connUrl.indexOf(":", from);
        if (to == -1)
          to = connUrl.length();
      }
    }
    else
    {
      from = connUrl.indexOf("[") + 1;
      to = connUrl.indexOf("]");
    }

    return connUrl.substring(from, to);
  }

  protected byte currentIndex;

  public final byte getCurrentIndex()
  {
    return currentIndex;
  }

  public final int getConnectionCount()
  {
    return connections.size();
  }

  public final void addConnection(Transport conn)
  {
    connections.addElement(conn);
    currentIndex = (byte)(connections.size() - 1);
  }

  public final void sendPacket(Packet p) throws IOException
  {
    broadcast(p.toBytes());
  }

  private void broadcast(byte[] data) throws IOException
  {
    // Stops at the first failing send and propagates its IOException, so the remaining peers do
    // not get this packet.
    for (int i = 0; i < connections.size(); i++)
      if (i != selfIndex)
        ((Transport)connections.elementAt(i)).send(data);
  }

  public final byte getSelfIndex()
  {
    return selfIndex;
  }

  protected boolean handshakeDone;

  protected boolean handshaking;

  protected boolean awaitingReply;

  protected PoolMIDlet listener;

  public final void setListener(PoolMIDlet midlet)
  {
    listener = midlet;
  }

  public final void startHandshake()
  {
    System.out.println("Beginning handshake...");

    String[] urls = new String[connections.size()];
    urls[0] = localUrl;
    
    for (int i = 1; i < connections.size(); i++)
      urls[i] = ((Transport)connections.elementAt(i)).getAddress();

    HandshakeMessage m = new HandshakeMessage(urls, (byte)0, (byte)connections.size());
    for (int i = 1; i < connections.size(); i++)
    {
      m.setCurrentIndex((byte)i);
      m.setPrevIndex((byte)(i - 1));
      // With three slots, peer 1 gets prev 0 and next 2, and peer 2 gets prev 1 and next 0, which
      // closes the ring.
      m.setNextIndex((byte)((i + 1) % connections.size()));

      try
      {
        sendTo(m.toBytes(), (byte)i);
      }
      catch (IOException ioEx)
      {
      }
    }
    pendingCount = (byte)(connections.size() - 1);
    handshaking = true;
  }

  private void sendTo(byte[] data, byte recipientId) throws IOException
  {
    ((Transport)connections.elementAt(recipientId)).send(data);
    System.gc();
  }

  /**
   * One-shot receiver for decoded game packets, cleared each time a packet is delivered; listener
   * receives handshake events instead.
   */
  protected PoolMIDlet midlet;

  protected Packet framer;

  /**
   * Drains queued raw messages from the front, decoding each into packetFramer and discarding any
   * that fail. The first success is delivered at once and the handler is not kept. If all fail,
   * the recursive call finds the queue empty and stores the handler. For example, the queue [bad,
   * good, x] drops bad, delivers good, and leaves x queued.
   */
  public final synchronized void bindHandler(Packet packetFramer, PoolMIDlet callBackMidlet)
  {
    if (pendingMessages.size() > 0)
    {
      boolean pending = true;
      while (pending && pendingMessages.size() > 0)
      {
        pending = false;
        try
        {
          packetFramer.fromBytes((byte[])pendingMessages.firstElement());
        }
        catch (Exception ioEx)
        {
          pending = true;
        }
        pendingMessages.removeElementAt(0);
      }
      if (!pending)
        callBackMidlet.onMessage(packetFramer);
      else
        bindHandler(packetFramer, callBackMidlet);
    }
    else
    {
      framer = packetFramer;
      this.midlet = callBackMidlet;
    }
  }

  protected Vector transports;

  protected Vector pendingMessages;

  /**
   * setSession starts the transport's receiving thread, which then calls onReceive.
   */
  public final void addTransport(Transport transport)
  {
    transports.addElement(transport);
    transport.setSession(this);
  }

  public final void pauseAll()
  {
    for (int i = 0; i < transports.size(); i++)
      ((Transport)transports.elementAt(i)).pause();
  }

  public final void resumeAll()
  {
    for (int i = 0; i < transports.size(); i++)
      ((Transport)transports.elementAt(i)).resume();
  }

  /**
   * Replies 'h','r',index,0 through a new transport to the first listed address, because
   * connections has not been rebuilt, then clears state so another invitation can be accepted.
   */
  public final void rejectHandshake()
  {
    if (pendingHandshake != null)
    {
      byte[] answer = new byte[4];
      answer[0] = 'h';
      answer[1] = 'r';
      answer[2] = pendingHandshake.getCurrentIndex();
      answer[3] = 0;

      try
      {
        Transport conn = ConnectionFactory.connectWithDefault(pendingHandshake.getNames()[0]);
        conn.open();
        conn.send(answer);
      }
      catch (IOException ioEx)
      {
        ioEx.printStackTrace();
      }

      pendingHandshake = null;
      handshakeDone = false;
      awaitingReply = false;
    }
  }

  protected HandshakeMessage pendingHandshake;

  public final void acceptHandshake()
  {
    if (pendingHandshake != null)
    {
      // Slots are rebuilt in the message's name order, so indices match the initiating side's
      // numbering; the own slot gets a placeholder.
      connections.removeAllElements();
      selfIndex = pendingHandshake.getCurrentIndex();
      currentIndex = pendingHandshake.getPrevIndex();
      String[] names = pendingHandshake.getNames();
      for (int i = 0; i < pendingHandshake.getCount(); i++)
        if (i != selfIndex)
          try
          {
            // The transport is added before open(), so a peer whose open fails still occupies its
            // slot and later indices stay aligned.
            connections.addElement(ConnectionFactory.connectWithDefault(names[i]));
            ((Transport)connections.lastElement()).open();
          }
          catch (IOException ioEx)
          {
            System.out.println(ioEx.toString());
          }
        else
          connections.addElement(new Object());
      byte[] answer = new byte[4];
      answer[0] = 'h';
      answer[1] = 'r';
      answer[2] = selfIndex;
      answer[3] = 1;

      try
      {
        sendTo(answer, (byte)0);
      }
      catch (IOException ioEx)
      {
        ioEx.printStackTrace();
      }

      pendingHandshake = null;
      handshakeDone = true;
      awaitingReply = false;

      System.out.println("Handshake done");
    }
  }

  public final void onReceive(byte[] data)
  {
    System.gc();

    boolean ok ;

    if (handshakeDone)
    {
      // Shares the monitor with bindHandler, so a handler cannot be stored while a message is
      // being queued or delivered.
      synchronized (this)
      {
        ok = true;

        try
        {
          // Before any bindHandler call, framer is null and the resulting exception is caught, so
          // early data is queued.
          framer.fromBytes(data);
        }
        catch (Exception ex)
        {
          ok = false;
        }

        if ((midlet != null) && ok)
        {
          PoolMIDlet midletRef = midlet;
          // Cleared before the call so the handler is used once; another bindHandler call is
          // needed to receive the next packet.
          midlet = null;
          midletRef.onMessage(framer);
        }
        else
          pendingMessages.addElement(data);
      }

      System.out.println("Received data:" + new String(data));
    }
    else if (handshaking)
    {
      // Replies are 'h','r', the sender's index and an accept flag; other data is dropped while
      // handshaking.
      if ((data[0] == 'h') && (data[1] == 'r'))
      {
        // A flag of 1 counts toward completion, and any other flag reports the address of the
        // declining peer at index data[2].
        if (data[3] == 1)
        {
          pendingCount--;
          if ((pendingCount == 0) && (listener != null))
          {
            handshakeDone = true;
            handshaking = false;
            listener.onHandshake(null, null);
          }
        }
        else
          listener.onHandshake(null, ((Transport)connections.elementAt(data[2])).getAddress());
      }
    }
    else if (!awaitingReply)
    {
      // Reached only when no invitation is awaiting an answer, so data arriving while
      // awaitingReply is set is dropped.
      HandshakeMessage hsh = new HandshakeMessage();
      ok = true;

      try
      {
        hsh.parse(data);
      }
      catch (Exception ex)
      {
        ok = false;
      }

      if ((listener != null) && ok)
      {
        awaitingReply = true;
        pendingHandshake = hsh;
        listener.onHandshake(hsh, null);
      }
    }
  }
}
