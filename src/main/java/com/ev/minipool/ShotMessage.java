package com.ev.minipool;

import com.ev.minipool.multiplayer.Packet;

/**
 * Holds encoded shot messages. Provides toBytes and fromBytes methods for
 * compatibility with other Packet code.
 */
public final class ShotMessage extends Packet {
	/**
	 * Shot power.
	 */
	protected byte power;

	/**
	 * Index of the ball the shot was taken with.
	 */
	protected byte ballIndex;

	/**
	 * The shot direction.
	 */
	protected Fixed direction;

	/**
	 * Accessor method.
	 * 
	 * @return the shot power
	 */
	public final byte getPower() {
		return power;
	}

	/**
	 * Accessor method.
	 * 
	 * @return the shot direction
	 */
	public final Fixed getDirection() {
		return direction;
	}

	/**
	 * Accessor method.
	 * 
	 * @return the index of the ball the shot was taken with
	 */
	public final byte getBallIndex() {
		return ballIndex;
	}

	/**
	 * Constructor.
	 * 
	 * @param shotPower
	 *            shot strength, between 0 and 100
	 * @param shotDirection
	 *            shot direction
	 * @param shotBallIndex
	 *            index of the ball the shot was taken with
	 * @param sender
	 *            source host id
	 */
	public ShotMessage(byte shotPower, Fixed shotDirection, byte shotBallIndex,
			byte sender) {
		super(sender);
		power = shotPower;
		direction = shotDirection;
		ballIndex = shotBallIndex;
		// The two marker bytes identify this packet type to the shared Packet code.
		magicA = 'm';
		magicB = 'p';
	}

	/**
	 * Flatten a raw ShotMessage packet.
	 * 
	 * @return the ShotMessage packet data, as a byte array
	 */
	public final byte[] toBytes() {
		byte[] rawBase = super.toBytes();
		byte[] directionPart = direction.toBytes();
		// Layout is the base packet, then power, then ballIndex, then the direction bytes.
		byte[] result = new byte[rawBase.length + directionPart.length + 2];
		System.arraycopy(rawBase, 0, result, 0, rawBase.length);
		result[rawBase.length] = power;
		result[rawBase.length + 1] = ballIndex;
		System.arraycopy(directionPart, 0, result, 2 + rawBase.length,
				directionPart.length);
		return result;
	}

	/**
	 * Load out the data from a ShotMessage packet in byte array form.
	 * 
	 * @param rawData
	 *            flattened ShotMessage packet data
	 * @return data remaining after the ShotMessage fields
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public final byte[] fromBytes(byte[] rawData) throws Exception {
		byte[] overflowData;
		overflowData = super.fromBytes(rawData);
		power = overflowData[0];
		ballIndex = overflowData[1];
		// fromBytes reads exactly 5 direction bytes, so direction.toBytes must produce 5 for a
		// message to round-trip.
		byte[] directionBytes = new byte[5];
		System.arraycopy(overflowData, 2, directionBytes, 0, 5);
		direction = Fixed.fromBytes(directionBytes);
		// Returns whatever follows the 7 shot bytes. Input shorter than that throws instead of
		// returning.
		byte[] newOverflow = new byte[overflowData.length - 7];
		System.arraycopy(overflowData, 7, newOverflow, 0, newOverflow.length);
		return newOverflow;
	}
} // end ShotMessage class
