/*
 * Runs the test router as a separate JVM on a free local port before each test and destroys it
 * after, then exchanges real HTTP messages through it: one test pairs two HttpRouterConnection
 * clients directly, the other drives the MIDlet as player 111 through a refusal, an acceptance, an
 * exchange of shots and the router going away.
 */
package com.ev.minipool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ev.minipool.conn.HttpRouterConnection;
import com.ev.minipool.multiplayer.HandshakeMessage;

/**
 * Two players through the message router stand-in: the game is player 111,
 * the test plays 222 through HttpRouterConnection.
 */
public class HttpMultiplayerTest {
	private Process router;

	private int port;

	@Before
	public void startRouter() throws Exception {
		// Binding to port 0 lets the system pick a free port, and the socket is closed again so
		// the router process can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		router = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/stubs", "router.MessageRouter", String.valueOf(port))
				.redirectOutput(new File("target/router.log")).redirectErrorStream(true).start();
		// The router starts in the background, so this polls every 50 ms, for up to 30 seconds,
		// until a TCP connection to its port succeeds.
		Phone.until("the router", () -> {
			try {
				new Socket("localhost", port).close();
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
	}

	@After
	public void stopRouter() {
		router.destroy();
	}

	/** Waits for the next message to this player. */
	private static byte[] receive(HttpRouterConnection player) throws Exception {
		// The one-element array lets the lambda hand back the received bytes, and an IOException
		// counts as nothing received yet.
		byte[][] got = new byte[1][];
		Phone.until("a message", () -> {
			try {
				return (got[0] = player.receive()) != null;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		return got[0];
	}

	@Test
	public void everyByteTravelsToItsKey() throws Exception {
		HttpRouterConnection alice = new HttpRouterConnection("httprouter://localhost:" + port + "/[bob]", "alice");
		alice.open();
		assertEquals("httprouter://localhost:" + port + "/[bob]", alice.getAddress());
		HttpRouterConnection bob = new HttpRouterConnection("httprouter://localhost:" + port + "/[]", "bob");
		bob.open();
		// Nothing is queued for bob yet, so receive answers null.
		assertNull(bob.receive());
		// All 256 byte values, followed by the percent, ampersand and equals signs that have a
		// meaning in a query string, must arrive unchanged and in the order they were sent.
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		alice.send(all);
		alice.send(new byte[] { '%', '&', '=' });
		assertArrayEquals(all, bob.receive());
		assertArrayEquals(new byte[] { '%', '&', '=' }, bob.receive());
		assertNull(bob.receive());
	}

	@Test
	public void invitationsShotsRefusalAndNoRouter() throws Exception {
		PoolMIDlet midlet = Phone.start();
		Phone.settings(midlet, "111", 1, "localhost:" + port);
		HttpRouterConnection player = new HttpRouterConnection("httprouter://localhost:" + port + "/[111]", "222");
		player.open();

		// 111 invites 222, who refuses
		Phone.invite(midlet, "222");
		HandshakeMessage invitation = new HandshakeMessage();
		invitation.parse(receive(player));
		// The invitation lists the game's own address first and points at index 1, the invited
		// player.
		assertEquals("httprouter://localhost:" + port + "/[111]", invitation.getNames()[0]);
		assertEquals(1, invitation.getCurrentIndex());
		// A reply ending in 0 refuses, while the reply the game sends when it accepts ends in 1,
		// as asserted below.
		player.send(new byte[] { 'h', 'r', 1, 0 });
		Phone.await(midlet, "Refused");

		// 222 invites 111, who accepts, replays 222's shot and answers it
		HandshakeMessage hello = new HandshakeMessage(new String[] { "httprouter://localhost:" + port + "/[222]",
				"httprouter://localhost:" + port + "/[111]" }, (byte) 1, (byte) 2);
		player.send(hello.toBytes());
		midlet.commandAction(midlet.yesCommand, Phone.await(midlet, "Join game"));
		assertArrayEquals(new byte[] { 'h', 'r', 1, 1 }, receive(player));
		// After joining, the game waits for 222's shot, and replaying that shot hands the turn to
		// 111, where two FIRE presses choose power and then shoot.
		Phone.awaitTable(midlet, PoolCanvas.ST_WAITING);
		player.send(new ShotMessage((byte) 70, new Fixed(180), (byte) 0, (byte) 0).toBytes());
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);
		Phone.press(midlet.gameScreen, Canvas.FIRE);
		Phone.press(midlet.gameScreen, Canvas.FIRE);
		ShotMessage shot = new ShotMessage((byte) 0, null, (byte) 0, (byte) 0);
		shot.fromBytes(receive(player));
		// The game sits at index 1 in 222's handshake, so its shot carries player id 1.
		assertEquals(1, shot.getPlayerId());
		assertEquals(70, shot.getPower());

		// with the router gone, the next shot is an error
		Phone.awaitTable(midlet, PoolCanvas.ST_WAITING);
		player.send(new ShotMessage((byte) 50, new Fixed(90), shot.getBallIndex(), (byte) 0).toBytes());
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);
		// waitFor makes sure the router has stopped before the game tries to send its shot.
		router.destroy();
		router.waitFor();
		Phone.press(midlet.gameScreen, Canvas.FIRE);
		Phone.press(midlet.gameScreen, Canvas.FIRE);
		Phone.await(midlet, "Error");
	}
}
