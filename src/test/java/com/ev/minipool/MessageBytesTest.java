/*
 * Round-trips shot and handshake messages through their byte forms and checks that each parser
 * rejects the other kind: shots begin with 'm','p', handshakes with 'h','p' and handshake replies
 * with 'h','r'.
 */
package com.ev.minipool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ev.minipool.multiplayer.HandshakeMessage;

/**
 * The bytes of the shots and handshakes sent between phones.
 */
public class MessageBytesTest {
	@Test
	public void shotRoundTripsThroughBytes() throws Exception {
		Fixed angle = new Fixed(-135);
		byte[] bytes = new ShotMessage((byte) 70, angle, (byte) 4, (byte) 1).toBytes();
		assertEquals('m', bytes[0]);
		assertEquals('p', bytes[1]);
		// One extra byte after the shot shows that fromBytes reads only its own bytes and returns
		// the rest, here the single byte 9.
		byte[] more = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, more, 0, bytes.length);
		more[bytes.length] = 9;

		ShotMessage read = new ShotMessage((byte) 0, null, (byte) 0, (byte) 0);
		byte[] rest = read.fromBytes(more);
		assertEquals(70, read.getPower());
		assertEquals(4, read.getBallIndex());
		assertEquals(1, read.getPlayerId());
		// The negative angle survives, -135 degrees coming back as -135000 thousandths.
		assertEquals(-135000, read.getDirection().value);
		assertEquals(1, rest.length);
		assertEquals(9, rest[0]);
	}

	@Test
	public void otherPacketsAreRefused() {
		byte[] handshake = { 'h', 'r', 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Any exception counts as a refusal, and only parsing without one fails the test.
		try {
			new ShotMessage((byte) 0, null, (byte) 0, (byte) 0).fromBytes(handshake);
			fail("a handshake reply read as a shot");
		} catch (Exception expected) {
		}
	}

	@Test
	public void handshakeRoundTripsThroughBytes() throws Exception {
		HandshakeMessage sent = new HandshakeMessage(new String[] { "sms://111:1228", "sms://222:1228", "sms://333:1228" }, (byte) 0, (byte) 3);
		sent.setCurrentIndex((byte) 2);
		sent.setPrevIndex((byte) 1);
		sent.setNextIndex((byte) 0);
		byte[] bytes = sent.toBytes();
		assertEquals('h', bytes[0]);
		assertEquals('p', bytes[1]);

		HandshakeMessage read = new HandshakeMessage();
		// When the bytes hold exactly one handshake, parse leaves nothing over.
		assertEquals(0, read.parse(bytes).length);
		assertEquals(3, read.getCount());
		assertEquals(2, read.getCurrentIndex());
		assertEquals(1, read.getPrevIndex());
		assertEquals("sms://333:1228", read.getNames()[2]);
		try {
			read.parse(new ShotMessage((byte) 1, new Fixed(1), (byte) 1, (byte) 1).toBytes());
			fail("a shot read as a handshake");
		} catch (Exception expected) {
		}
	}
}
