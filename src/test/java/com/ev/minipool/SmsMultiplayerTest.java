package com.ev.minipool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.ev.minipool.multiplayer.HandshakeMessage;

/**
 * Two phones over SMS: the game is phone 111, the test plays phone 222
 * through the SMS stand-in.
 */
public class SmsMultiplayerTest {
	private PoolMIDlet midlet;

	/** Phone 222: its inbox, and its line to phone 111. */
	private DatagramConnection inbox, toGame;

	private void send(byte[] data) throws Exception {
		toGame.send(toGame.newDatagram(data, data.length));
	}

	private byte[] receive() throws Exception {
		Datagram msg = inbox.newDatagram(inbox.getMaximumLength());
		// The stub's receive gives up after a second, so this waits about 20 seconds.
		for (int i = 0; i < 20; i++) {
			try {
				inbox.receive(msg);
				// Only the received length counts; the buffer is getMaximumLength long.
				return java.util.Arrays.copyOf(msg.getData(), msg.getLength());
			} catch (java.io.InterruptedIOException e) {
				// nothing yet
			}
		}
		throw new AssertionError("phone 222 got nothing");
	}

	@Test
	public void invitationsShotsAndRefusal() throws Exception {
		// The stub reads sms.number at open: the game must open its inbox as 111 before this JVM
		// switches to 222.
		System.setProperty("sms.number", "111");
		midlet = Phone.start();
		System.setProperty("sms.number", "222");
		inbox = (DatagramConnection) Connector.open("sms::1228", Connector.READ_WRITE, true);
		toGame = (DatagramConnection) Connector.open("sms://111:1228", Connector.READ_WRITE, true);
		Phone.settings(midlet, "111", 0, "");
		Thread.sleep(1500); // the listener of the old session gives up the inbox

		// 111 invites 222 and 333; 222 refuses
		Phone.invite(midlet, "222", "333");
		Phone.await(midlet, "Please wait..");
		HandshakeMessage invitation = new HandshakeMessage();
		invitation.parse(receive());
		// Names are full sms addresses, the inviter first.
		assertArrayEquals(new String[] { "sms://111:1228", "sms://222:1228", "sms://333:1228" }, invitation.getNames());
		assertEquals(1, invitation.getCurrentIndex());
		send(new byte[] { 'h', 'r', 1, 0 });
		Phone.await(midlet, "Refused");

		// 222 invites 111, who accepts and waits for the first shot
		HandshakeMessage hello = new HandshakeMessage(new String[] { "sms://222:1228", "sms://111:1228" }, (byte) 1, (byte) 2);
		hello.setPrevIndex((byte) 0);
		send(hello.toBytes());
		midlet.commandAction(midlet.yesCommand, Phone.await(midlet, "Join game"));
		assertArrayEquals(new byte[] { 'h', 'r', 1, 1 }, receive());
		Phone.awaitTable(midlet, PoolCanvas.ST_WAITING);

		// 222's shot is replayed as 222 played it: black ball, 180 degrees, power 70
		send(new ShotMessage((byte) 70, new Fixed(180), (byte) 0, (byte) 0).toBytes());
		PhysicsWorld played = new PhysicsWorld(new Vec2(6000, 4000), null, 250);
		// Power 70 at 180 degrees sets the black ball going at (-174, 0); the replay must match
		// this table ball for ball.
		played.getBalls()[0].setVelocity(new Vec2(-174, 0));
		played.run();
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);
		Ball[] replayed = midlet.gameScreen.world.getBalls();
		for (int i = 0; i < replayed.length; i++) {
			// The same balls dropped and the same positions, so both phones keep one table.
			assertEquals(played.getBalls()[i] == null, replayed[i] == null);
			if (replayed[i] != null) {
				assertTrue(played.getBalls()[i].getPosition().isSame(replayed[i].getPosition()));
			}
		}

		// 111 shoots; 222's answer, sent while 111's balls still roll, waits for its turn
		PoolCanvas table = midlet.gameScreen;
		Phone.press(table, Canvas.FIRE);
		Phone.press(table, Canvas.FIRE);
		ShotMessage shot = new ShotMessage((byte) 0, null, (byte) 0, (byte) 0);
		shot.fromBytes(receive());
		assertEquals(1, shot.getPlayerId());
		assertEquals(180000, shot.getDirection().value);
		assertEquals(70, shot.getPower());
		// The answer must hit a ball still on the table, so take the first one left.
		int next = 0;
		while (replayed[next] == null) {
			next++;
		}
		final int ball = next;
		Vec2 before = new Vec2(replayed[ball].getPosition());
		send(new ShotMessage((byte) 100, new Fixed(90), (byte) ball, (byte) 0).toBytes());
		// The ball has moved or dropped: the answer was played.
		Phone.until("the answer replayed", () -> !before.isSame(replayed[ball].getPosition())
				|| replayed[ball] == null);
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);

		// 111 shoots again; a stray handshake reply comes while the balls roll, the answer after them
		Phone.press(table, Canvas.FIRE);
		Phone.press(table, Canvas.FIRE);
		shot.fromBytes(receive());
		// A stray accept reply during play must be ignored, not taken for a shot.
		send(new byte[] { 'h', 'r', 1, 1 });
		Phone.awaitTable(midlet, PoolCanvas.ST_WAITING);
		Thread.sleep(500); // 111 asks for the next shot
		// Searched again, since the last shots may have dropped the ball found before.
		for (next = 0; replayed[next] == null; next++);
		send(new ShotMessage((byte) 100, new Fixed(90), (byte) next, (byte) 0).toBytes());
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);
	}
}
