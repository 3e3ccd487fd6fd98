/*
 * Runs balls on a 6000 by 4000 table by editing the world's own ball array to set up each case;
 * since getBalls hands out that same array, a pocketed ball shows up as a null entry in it.
 */
package com.ev.minipool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Ball steps, collisions and pockets on the 6000 x 4000 table.
 */
public class PhysicsWorldTest {
	private final PhysicsWorld world = new PhysicsWorld(new Vec2(6000, 4000), null, 250);

	/** Leaves only the given balls on the table. */
	private Ball[] only(int[] indexes) {
		// Nulls every slot, then puts the kept balls back at their own indexes so the index
		// numbers stay as the game uses them.
		Ball[] balls = world.getBalls();
		Ball[] kept = new Ball[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			kept[i] = balls[indexes[i]];
		}
		for (int i = 0; i < balls.length; i++) {
			balls[i] = null;
		}
		for (int i = 0; i < indexes.length; i++) {
			balls[indexes[i]] = kept[i];
		}
		return balls;
	}

	@Test
	public void ballStepsSlowsAndBouncesOffCushions() {
		Ball ball = new Ball(new Vec2(1000, 1000), 0, world, 250);
		ball.setVelocity(new Vec2(200, -100));
		// One step adds the velocity to the position, 1000+200 and 1000-100, then takes 1 off the
		// size of each component, 200 to 199 and -100 to -99.
		ball.step();
		assertTrue(new Vec2(1200, 900).isSame(ball.getPosition()));
		assertTrue(new Vec2(199, -99).isSame(ball.getVelocity()));

		// From x 5700, a move of 100 would reach 5800, beyond the 5749 that isInside still
		// accepts, so the ball stays put and its velocity reverses, slowing to -99.
		ball.setPosition(new Vec2(5700, 1000));
		ball.setVelocity(new Vec2(100, 0));
		ball.step();
		assertEquals(5700, ball.getPosition().x);
		assertEquals(-99, ball.getVelocity().x);
		assertFalse(world.isInside(0, 1000));
		assertFalse(world.isInside(5750, 1000));
		assertTrue(world.isInside(5749, 3749));
	}

	@Test
	public void ballsDropIntoCornerAndMiddlePockets() {
		Ball[] balls = only(new int[] { 0, 1, 2 });
		balls[0].setPosition(new Vec2(800, 100)); // to the top left corner
		balls[0].setVelocity(new Vec2(-150, 0));
		balls[1].setPosition(new Vec2(3000, 3800)); // into the bottom middle pocket
		balls[1].setVelocity(new Vec2(0, 100));
		balls[2].setPosition(new Vec2(2000, 3500)); // off the bottom cushion
		balls[2].setVelocity(new Vec2(-100, 0));
		world.setFrameTarget(10);
		world.run();
		assertNull(balls[0]);
		assertNull(balls[1]);
		assertEquals(2, world.pocketedCount);
		assertTrue(balls[2].getVelocity().isSame(Vec2.ZERO));
		assertTrue(world.hasFrames());
	}

	@Test
	public void collisionHandsTheSpeedOn() {
		Ball[] balls = only(new int[] { 0, 1 });
		balls[0].setPosition(new Vec2(1000, 2000));
		balls[0].setVelocity(new Vec2(60, 0));
		balls[1].setPosition(new Vec2(1600, 2000));
		world.run();
		// Ball 0 stops 250 short of ball 1's starting point, and ball 1 moves on along the same
		// row.
		assertEquals(1350, balls[0].getPosition().x); // stopped where they met
		assertTrue(balls[1].getPosition().x > 2500);
		assertEquals(2000, balls[1].getPosition().y);
	}
}
