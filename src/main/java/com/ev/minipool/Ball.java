package com.ev.minipool;

import javax.microedition.lcdui.Graphics;

/**
 * The ball.
 */
public final class Ball {
	/**
	 * Radius of ball.
	 */
	public int radius;

	/**
	 * Pointer to physical object
	 */
	protected Table table;

	/**
	 * Colour of ball.
	 */
	public int colour;

	/**
	 * Position of ball.
	 */
	protected Vec2 position;

	/**
	 * Previous position of ball.
	 */
	protected Vec2 previousPosition;

	/**
	 * Velocity of ball.
	 */
	protected Vec2 velocity;

	/**
	 * Constructor.
	 * 
	 * @param ballPosition
	 *            the new ball position
	 * @param ballColor
	 *            the new ball colour
	 * @param ballTable
	 *            the new ball table
	 * @param ballRadius
	 *            the new ball radius
	 */
	public Ball(Vec2 ballPosition, int ballColor, Table ballTable, int ballRadius) {
		// The ball keeps the caller's vector as its position rather than a copy, so later changes
		// to that vector move the ball.
		radius = ballRadius;
		table = ballTable;
		colour = ballColor;
		position = ballPosition;
		// previousPosition gets its own copy, so it and position never share one object at the
		// start.
		previousPosition = new Vec2(0, 0);
		previousPosition.x = ballPosition.x;
		previousPosition.y = ballPosition.y;
		velocity = new Vec2(0, 0);
	}

	/**
	 * Integrates ball velocity to move ball position one unit.
	 */
	public final void step() {
		// Works on a copy so that position is left unchanged if the move is rejected.
		Vec2 possibleNew = new Vec2(position).add(velocity);
		// A rejected move leaves the ball where it is for this step; only the offending velocity
		// components are flipped, and the ball moves again on the next step.
		if (!table.isInside(possibleNew)) {
			// The position is the ball's minimum corner, so the upper limit is size minus radius.
			// With width 6000 and radius 250, any x above 5750 bounces.
			if (possibleNew.x < 0 || possibleNew.x > table.getSize().x
					- radius) {
				velocity.x = -velocity.x;
			}
			if (possibleNew.y < 0 || possibleNew.y > table.getSize().y
					- radius) {
				velocity.y = -velocity.y;
			}
		} else {
			// previousPosition takes the old object and position gets the new one, so the two are
			// never aliased after a move.
			previousPosition = position;
			position = possibleNew;
		}
		// Integer friction of 0.5% per step, truncated toward zero. For example 199 becomes 198,
		// 100 becomes 99 and 1 becomes 0. Any speed at or below 200 drops by at least 1 per step,
		// so every ball eventually stops and the simulation loop ends.
		velocity.x = velocity.x * 995 / 1000;
		velocity.y = velocity.y * 995 / 1000;
	}

	/**
	 * Set the velocity.
	 * 
	 * @param newVelocity
	 *            the new velocity
	 */
	public final void setVelocity(Vec2 newVelocity) {
		velocity.x = newVelocity.x;
		velocity.y = newVelocity.y;
	}

	/**
	 * @return the velocity of the ball
	 */
	public final Vec2 getVelocity() {
		// Returns the live vector; collision code changes it in place.
		return velocity;
	}

	/**
	 * Set position of the ball.
	 * 
	 * @param newPosition
	 *            the new position
	 */
	public final void setPosition(Vec2 newPosition) {
		position = newPosition;
	}

	/**
	 * Get position of ball.
	 * 
	 * @return the position of the ball
	 */
	public final Vec2 getPosition() {
		return position;
	}

	/**
	 * Get previous position of ball.
	 * 
	 * @return the previous position of ball
	 */
	public final Vec2 getPreviousPosition() {
		return previousPosition;
	}

	/**
	 * Check whether the two positions lie closer than this ball's radius on
	 * both axes.
	 * 
	 * @param p1
	 *            first position to check
	 * @param p2
	 *            second position to check
	 * @return true if they do, false if not
	 */
	public final boolean overlaps(Vec2 p1, Vec2 p2) {
		return overlaps(p1, p2, radius);
	}

	/**
	 * Check whether the two positions lie closer than <b>r</b> on both axes.
	 * 
	 * @param p1
	 *            first position to check
	 * @param p2
	 *            second position to check
	 * @param r
	 *            the radius of the ball
	 * @return true if they do, false if not
	 */
	private static boolean overlaps(Vec2 p1, Vec2 p2, int r) {
		// This is a square test on each axis, not a true distance, and touching at exactly r does
		// not count as an overlap.
		if ((Math.max(p1.x, p2.x) - Math.min(p1.x, p2.x)) < r
				&& (Math.max(p1.y, p2.y) - Math.min(p1.y, p2.y)) < r)
			return true;
		else
			return false;
	}

	/**
	 * Common routine for drawing a ball.
	 * 
	 * @param g
	 *            the graphics object to draw on
	 * @param colour
	 *            the ball colour
	 * @param x
	 *            the minimum x value
	 * @param y
	 *            the minimum y value
	 * @param radius
	 *            the radius of the ball
	 * @param scale
	 *            the scale to draw at
	 */
	public static void drawBall(Graphics g, int colour, int x, int y,
			int radius, int scale) {
		g.setColor(colour);
		// scale is fixed point with 8 fraction bits, where 256 means 1:1. With scale 7, x = 6000
		// draws at 164. radius is passed as the arc's width and height.
		g.fillArc(x * scale >> 8, y * scale >> 8, radius * scale >> 8, radius
				* scale >> 8, 0, 360);
		g.setColor(0);
		g.drawArc(x * scale >> 8, y * scale >> 8, radius * scale >> 8, radius
				* scale >> 8, 0, 360);
	}
} // end Ball class
