package com.ev.minipool;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The physics world: contains a list of all balls on the table and records
 * frames of ball positions for PoolCanvas to render. Ball class handles
 * movement.
 */
public final class PhysicsWorld extends Table implements Runnable {
	/**
	 * MIDlet instance for interaction with high-level UI methods.
	 */
	protected MIDlet midlet;

	/**
	 * The frames queue
	 */
	protected Vector frames;

	/**
	 * Frame target variable.
	 */
	protected int frameTarget;

	/**
	 * Flag to show a ball is moving.
	 */
	protected boolean moving;

	/**
	 * Number of pocketed balls.
	 */
	public int pocketedCount;

	/**
	 * Constructor.
	 * 
	 * @param worldSize
	 *            the size of the world
	 * @param caller
	 *            MIDlet instance
	 * @param ballRadius
	 *            the radius of balls added to the world
	 */
	public PhysicsWorld(Vec2 worldSize, MIDlet caller, int ballRadius) {
		// Copies the size so that later changes to the caller's vector do not resize the table.
		super(new Vec2(worldSize.x, worldSize.y), ballRadius);
		midlet = caller;
		frames = new Vector();
		setupBalls();
	}

	/**
	 * Seed the board with balls.
	 */
	public final void setupBalls() {
		// Clears the frames and the pocket count so the method can also re-rack a game in
		// progress.
		frames = new Vector();
		pocketedCount = 0;
		// There are 16 slots but only 0 to 10 are filled. Null slots count as absent in every
		// loop, and frames and currentFrame assume exactly 16 entries.
		balls = new Ball[16];
		int startX, startY, xOffset;
		// With a 6000x4000 world and radius 250: xOffset is 3000, startX is 1625 and startY is
		// 2000. Ball 0 starts at (4500, 2000), and the rack grows leftward from x = 2125.
		xOffset = (size.x / 2);
		startX = xOffset / 2 + ballRadius / 2;
		startY = size.y / 2;
		balls[0] = new Ball(new Vec2(xOffset + xOffset / 2, startY), 0x000000,
				this, getBallRadius());
		balls[1] = new Ball(new Vec2(startX + ballRadius * 2, startY),
				0xff0000, this, getBallRadius());
		balls[2] = new Ball(new Vec2(startX + ballRadius, startY - ballRadius
				/ 2), 0x00ff00, this, getBallRadius());
		balls[3] = new Ball(new Vec2(startX + ballRadius, startY + ballRadius
				/ 2), 0x0000ff, this, getBallRadius());
		balls[4] = new Ball(new Vec2(startX, startY), 0xffff00, this,
				getBallRadius());
		balls[5] = new Ball(new Vec2(startX, startY - ballRadius), 0x00ffff,
				this, getBallRadius());
		balls[6] = new Ball(new Vec2(startX, startY + ballRadius), 0xf0f000,
				this, getBallRadius());
		balls[7] = new Ball(new Vec2(startX - ballRadius, startY - ballRadius
				/ 2), 0xf0, this, getBallRadius());
		balls[8] = new Ball(new Vec2(startX - ballRadius, startY - ballRadius
				- ballRadius / 2), 0x0f00f0, this, getBallRadius());
		balls[9] = new Ball(new Vec2(startX - ballRadius, startY + ballRadius
				/ 2), 0xf00000, this, getBallRadius());
		balls[10] = new Ball(new Vec2(startX - ballRadius, startY + ballRadius
				+ ballRadius / 2), 0xf000, this, getBallRadius());
	}

	/**
	 * Set the frame limit.
	 * 
	 * @param newTarget
	 *            the new target
	 */
	public final void setFrameTarget(int newTarget) {
		frameTarget = newTarget;
	}

	/**
	 * Removes balls that are about to enter a pocket.
	 */
	private void checkPockets() {
		// Tests where each ball will be after this step, before it moves. A ball is pocketed when
		// it is near the top or bottom edge and also near a side or within a radius of the middle
		// x.
		for (int i = 0; i < balls.length; i++) {
			if (balls[i] != null) {
				// mid refers to the same object as nextPosition, so the half-radius shift below
				// applies to mid as well.
				Vec2 nextPosition = new Vec2(balls[i].getPosition()).add(
						balls[i].getVelocity()), mid = nextPosition;
				nextPosition.x += getBallRadius() >> 1;
				nextPosition.y += getBallRadius() >> 1;
				if (((mid.y < getBallRadius()) || (mid.y > size.y
						- getBallRadius()))
						&& ((mid.x < getBallRadius())
								|| (mid.x > size.x - getBallRadius()) || Math
								.abs(mid.x - (size.x >> 1)) < getBallRadius())) {
					// got pocketed
					balls[i] = null;
					pocketedCount++;
				}
			}
		}
	}

	/**
	 * Checks for the balls colliding with each other.
	 * 
	 * @return always false
	 */
	private boolean resolveCollisions() {
		for (int i = 0; i < balls.length; i++) {
			if (balls[i] != null) {
				// Starting j at i + 1 means each pair is checked once.
				for (int j = i + 1; j < balls.length; j++) {
					if (balls[j] != null
							&& balls[j].overlaps(balls[i].getPosition(),
									balls[j].getPosition())) {
						/*
						 * Binary-search approach to clean up of ball-ball
						 * collisions.
						 */
						int totalDistanceA = (int) Trig.distance(Vec2.ZERO,
								balls[i].getVelocity()), totalDistanceB = (int) Trig
								.distance(Vec2.ZERO, balls[j].getVelocity());
						Vec2 collisionA = new Vec2(balls[i]
								.getPreviousPosition()), collisionB = new Vec2(
								balls[j].getPreviousPosition());
						int maxDistance = Math.max(totalDistanceA,
								totalDistanceB);
						// If both balls are still, maxDistance is 0, so the loop is skipped
						// (avoiding a division by zero) and both balls fall back to their previous
						// positions.
						int rangeLow = 0, rangeHigh = maxDistance, rangeTest;
						while (rangeLow < rangeHigh) {
							Vec2 testA = new Vec2(0,0);
							Vec2 testB = new Vec2(0,0);
							// Tests positions at rangeTest/maxDistance of the way along this
							// step's velocity, starting from the previous positions.
							rangeTest = (rangeLow + rangeHigh) / 2;
							testA.x = balls[i].getPreviousPosition().x
									+ (balls[i].getVelocity().x * rangeTest / maxDistance);
							testA.y = balls[i].getPreviousPosition().y
									+ (balls[i].getVelocity().y * rangeTest / maxDistance);
							testB.x = balls[j].getPreviousPosition().x
									+ (balls[j].getVelocity().x * rangeTest / maxDistance);
							testB.y = balls[j].getPreviousPosition().y
									+ (balls[j].getVelocity().y * rangeTest / maxDistance);
							if (balls[j].overlaps(testA, testB)) {
								rangeHigh = rangeTest;
							} else {
								// Once the midpoint equals rangeLow, the interval can no longer
								// shrink; breaking out prevents an endless loop.
								if (rangeLow != rangeTest) {
									rangeLow = rangeTest;
									// Records the latest positions found not to overlap; these
									// become the resting points after impact.
									collisionA.x = testA.x;
									collisionA.y = testA.y;
									collisionB.x = testB.x;
									collisionB.y = testB.y;
								} else {
									break; // no further progress
								}
							}
						}
						// angle of the point-of-impact axis
						Fixed perpendicular = Trig.angleBetween(collisionA,
								collisionB);
						// velocity vector angle
						Fixed theta1 = Trig.angleBetween(Vec2.ZERO, balls[i]
								.getVelocity());
						Fixed theta2 = Trig.angleBetween(Vec2.ZERO, balls[j]
								.getVelocity());
						theta1.subtract(perpendicular);
						theta2.subtract(perpendicular);
						// calculate impulse components of balls' velocities
						Fixed v1 = Trig.cos(theta1).multiply(totalDistanceA);
						Fixed v2 = Trig.cos(theta2).multiply(totalDistanceB);
						Vec2 impulseA = new Vec2(Trig.cos(perpendicular)
								.multiplyBy(v1).round(), Trig
								.sin(perpendicular).multiplyBy(v1).round());
						Vec2 impulseB = new Vec2(Trig.cos(perpendicular)
								.multiplyBy(v2).round(), Trig
								.sin(perpendicular).multiplyBy(v2).round());
						Vec2 impulseDelta = new Vec2(impulseA).subtract(
								impulseB);
						// change in momentum
						balls[i].getVelocity().subtract(impulseDelta);
						balls[j].getVelocity().add(impulseDelta);
						// displacement fixes
						balls[i].setPosition(collisionA);
						balls[j].setPosition(collisionB);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Runnable's run member.
	 */
	public final void run() {
		try {
			int totalFrames = 0;
			// Set to true so the loop runs at least once.
			moving = true;
			frames.removeAllElements();
			System.gc();
			while (moving) {
				// The loop ends after a step in which every remaining ball has zero velocity.
				moving = false;
				checkPockets();
				for (int i = 0; i < balls.length; i++) {
					if (balls[i] != null) {
						balls[i].step();
						if (!balls[i].getVelocity().isSame(Vec2.ZERO))
							moving = true;
					}
				}
				resolveCollisions();
				totalFrames++;
				// Copies the positions so that later steps cannot change frames that are already
				// queued.
				Vec2[] output = new Vec2[16];
				for (int i = 0; i < balls.length; i++) {
					output[i] = (balls[i] == null) ? null : (new Vec2(
							balls[i].getPosition()));
				}
				frames.addElement(output);
				// Once frameTarget frames are queued, this wakes the thread blocked in
				// startSimulation so playback can overlap with simulation. It notifies again on
				// every later frame.
				if (totalFrames >= frameTarget) {
					synchronized (this) {
						notifyAll();
					}
				}
			}
			// Covers a shot that stops before frameTarget frames exist; without it the waiting
			// thread would never wake.
			synchronized (this) {
				notifyAll();
			}
		} catch (Exception e) {
			// Errors are reported to the user and end the simulation thread.
			ErrorAlert.show(e, midlet);
		}
	}

	/**
	 * Check to see if there's any frame available.
	 * 
	 * @return true if there are any frames, false if not
	 */
	public final boolean hasFrames() {
		synchronized (frames) {
			return !frames.isEmpty();
		}
	}

	/**
	 * Remove the next frame from the queue, if there is one.
	 */
	public final void removeFrame() {
		synchronized (frames) {
			if (!frames.isEmpty()) {
				frames.removeElementAt(0);
			}
		}
	}

	/**
	 * Accessor method for render-loops.
	 * 
	 * @return the current rendering frame
	 */
	public final Vec2[] currentFrame() {
		// Peeks at the head of the queue without removing it; removeFrame advances the queue.
		Vec2[] frame = null;
		synchronized (frames) {
			if (!frames.isEmpty()) {
				frame = (Vec2[]) frames.firstElement();
			}
		}
		// When the queue is empty, it falls back to a snapshot of the live ball positions.
		if (frame == null) {
			frame = new Vec2[16];
			for (int i = 0; i < 16; i++) {
				frame[i] = balls[i] == null ? null : new Vec2(balls[i]
						.getPosition());
			}
		}
		return frame;
	}
} // end PhysicsWorld class
