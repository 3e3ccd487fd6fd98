/*
 * Stand-in for the SMS datagram service of a Siemens phone network, which
 * MicroEmulator does not have. MicroEmulator loads it for the "sms" scheme.
 *
 * Each phone is a MicroEmulator process on this machine, its own number the
 * system property "sms.number". A message sent to sms://NUMBER:PORT travels
 * by loopback UDP to the inbox sms::PORT of the phone with that number.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements DatagramConnection, ConnectionImplementation {

	/**
	 * Longest message carried.
	 */
	private static final int MAX_LENGTH = 1024;

	/**
	 * MicroEmulator's own UDP connection, left unopened: it makes the
	 * datagrams.
	 */
	private final DatagramConnection datagrams = new org.microemu.cldc.datagram.Connection();

	/**
	 * Loopback socket that carries the messages.
	 */
	private DatagramSocket socket;

	/**
	 * UDP port of the inbox messages are sent to.
	 */
	private int targetPort;

	/**
	 * @return the loopback UDP port of the inbox of this number and SMS port
	 */
	private static int udpPort(String number, int smsPort) {
		return 20000 + ((number + ":" + smsPort).hashCode() & 0x7fffffff) % 40000;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		int colon = name.lastIndexOf(':');
		int smsPort = Integer.parseInt(name.substring(colon + 1));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (name.startsWith("sms://")) {
			targetPort = udpPort(name.substring("sms://".length(), colon), smsPort);
			socket = new DatagramSocket();
		} else {
			socket = new DatagramSocket(udpPort(System.getProperty("sms.number", ""), smsPort), loopback);
			// a receive gives up after a second, with an InterruptedIOException
			socket.setSoTimeout(1000);
		}
		return this;
	}

	public void send(Datagram dgram) throws IOException {
		socket.send(new DatagramPacket(dgram.getData(), dgram.getOffset(), dgram.getLength(),
				InetAddress.getLoopbackAddress(), targetPort));
	}

	public void receive(Datagram dgram) throws IOException {
		// fills the datagram's buffer, cutting off what does not fit
		DatagramPacket packet = new DatagramPacket(dgram.getData(), dgram.getOffset(), dgram.getLength());
		socket.receive(packet);
		dgram.setLength(packet.getLength());
	}

	public Datagram newDatagram(int size) throws IOException {
		return newDatagram(new byte[size], size);
	}

	/**
	 * The address is ignored here: datagrams always go to the number this connection was opened
	 * for, unlike DatagramConnection, where it becomes the datagram's address.
	 */
	public Datagram newDatagram(int size, String addr) throws IOException {
		return newDatagram(size);
	}

	public Datagram newDatagram(byte[] buf, int size) throws IOException {
		return datagrams.newDatagram(buf, size, "127.0.0.1:" + targetPort);
	}

	public Datagram newDatagram(byte[] buf, int size, String addr) throws IOException {
		return newDatagram(buf, size);
	}

	public int getMaximumLength() {
		return MAX_LENGTH;
	}

	public int getNominalLength() {
		return MAX_LENGTH;
	}

	public void close() {
		socket.close();
	}
}
