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
	protected byte kind;

	/**
	 * Index of the ball the shot was taken with.
	 */
	protected byte more;

	/**
	 * The shot direction.
	 */
	protected Fixed vector;

	/**
	 * Accessor method.
	 * 
	 * @return the shot power
	 */
	public final byte getKind() {
		return kind;
	}

	/**
	 * Accessor method.
	 * 
	 * @return the shot direction
	 */
	public final Fixed getVector() {
		return vector;
	}

	/**
	 * Accessor method.
	 * 
	 * @return the index of the ball the shot was taken with
	 */
	public final byte getAngle() {
		return more;
	}

	/**
	 * Constructor.
	 * 
	 * @param shotKind
	 *            shot strength, between 0 and 100
	 * @param shotVector
	 *            shot direction
	 * @param shotAngle
	 *            index of the ball the shot was taken with
	 * @param sender
	 *            source host id
	 */
	public ShotMessage(byte shotKind, Fixed shotVector, byte shotAngle,
			byte sender) {
		super(sender);
		kind = shotKind;
		vector = shotVector;
		more = shotAngle;
		magicA = (byte) 'm';
		magicB = (byte) 'p';
	}

	/**
	 * Flatten a raw ShotMessage packet.
	 * 
	 * @return the ShotMessage packet data, as a byte array
	 */
	public final byte[] toBytes() {
		byte[] rawBase = super.toBytes();
		byte[] vectorPart = vector.toBytes();
		byte[] result = new byte[rawBase.length + vectorPart.length + 2];
		System.arraycopy(rawBase, 0, result, 0, rawBase.length);
		result[rawBase.length] = kind;
		result[rawBase.length + 1] = more;
		System.arraycopy(vectorPart, 0, result, 2 + rawBase.length,
				vectorPart.length);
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
		kind = overflowData[0];
		more = overflowData[1];
		byte[] vectorBytes = new byte[5];
		System.arraycopy(overflowData, 2, vectorBytes, 0, 5);
		vector = Fixed.fromBytes(vectorBytes);
		byte[] newOverflow = new byte[overflowData.length - 7];
		System.arraycopy(overflowData, 7, newOverflow, 0, newOverflow.length);
		return newOverflow;
	}
} // end ShotMessage class
