package com.ev.minipool;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The table rendered onscreen; handles input and packaging up of shots for
 * transmission over-the-network, or local processing of same.
 */
final class PoolCanvas extends Canvas implements Tickable {
	/*
	 * Input states.
	 */
	protected static final int ST_NONE = 0;

	/**
	 * During playback; handleAction ignores keys in this state.
	 */
	protected static final int ST_MOVING = 1;

	protected static final int ST_ROTATING = 2;

	protected static final int ST_CHOOSING_POWER = 3;

	/**
	 * Set when playback ends; keys are ignored until selectNextBall is called.
	 */
	protected static final int ST_WAITING = 4;

	/**
	 * X offset of table on-screen.
	 */
	private static int boardX = 4;

	/**
	 * Y offset of table on-screen.
	 */
	private static int boardY = 13;

	/**
	 * Scaling used on-screen.
	 */
	private static int scale;

	/**
	 * MIDlet object for top-level interactions.
	 */
	protected PoolMIDlet midlet;

	/**
	 * Object representing the table's physics.
	 */
	protected PhysicsWorld world;

	/**
	 * Update loop class for running the simulation at regular intervals.
	 */
	protected UpdateLoop updater;

	/**
	 * Thread that computes the simulation of the balls (when shots are kicked
	 * off).
	 */
	protected Thread simThread;

	/**
	 * Current on-screen buffer.
	 */
	protected Image buffer;

	/**
	 * Current graphics object paired to <b>buffer</b>.
	 */
	protected Graphics bufferGraphics;

	/**
	 * Flag indicating if memory resources should be shown on-screen.
	 */
	protected boolean showFrees;

	/**
	 * Colours of onscreen balls.
	 */
	protected int[] ballColors;

	/**
	 * Index of the ball currently selected for moving.
	 */
	protected int selectedIndex;

	/**
	 * Rotation of cue vector.
	 */
	protected Fixed cueVector;

	/**
	 * Current power of shot.
	 */
	protected int power;

	/**
	 * Score of this phone's player in the current game.
	 */
	protected int score;

	/**
	 * Current input state (one of the ST_ constants).
	 */
	public int state;

	/**
	 * Set the current score.
	 * 
	 * @param newScore
	 *            the new score
	 */
	public final void setScore(int newScore) {
		score = newScore;
	}

	/**
	 * @return the score of this phone's player in the current game
	 */
	public final int getScore() {
		return this.score;
	}

	/**
	 * Returns number of balls potted in last shot.
	 * 
	 * @return the number of balls potted
	 */
	public final int getPocketedCount() {
		return world.pocketedCount;
	}

	/**
	 * Takes a shot, either played locally or received remotely.
	 * 
	 * @param shotPower
	 *            an int between 100 and 0 detailing the strength of the shot
	 * @param shotVector
	 *            a Fixed indicating the direction the shot was taken in
	 * @param shotIndex
	 *            the ball array index the shot was taken with
	 */
	public final void takeShot(int shotPower, Fixed shotVector, int shotIndex) {
		// An invalid vector or index sets no velocity, but the simulation still runs so the turn
		// completes.
		System.gc();
		Ball[] ballArray = world.getBalls();
		if (shotVector != null && shotIndex >= 0
				&& shotIndex < ballArray.length
				&& ballArray[shotIndex] != null) {
			if (shotPower < 0) {
				shotPower = 0;
			} else if (shotPower > 100) {
				shotPower = 100;
			}
			// Speed is power percent of the inner radius, so power 50 gives half of
			// getInnerRadius().
			ballArray[shotIndex]
					.setVelocity(new Vec2(
							Trig.cos(new Fixed(shotVector)).multiply(
									shotPower * world.getInnerRadius() / 100)
									.round(),
							Trig.sin(new Fixed(shotVector)).multiply(
									shotPower * world.getInnerRadius() / 100)
									.round()));
		}
		startSimulation(); // kick off the physics engine
	}

	/**
	 * Checks if all balls are gone from the table.
	 * 
	 * @return true if every ball slot is empty, false if not.
	 */
	public final boolean allBallsPocketed() {
		boolean result = true;
		Ball[] ballArray = world.getBalls(); // cache value for speed!
		int i = 0;
		// Stops at the first occupied slot.
		while (i < ballArray.length && result == true) {
			result = (ballArray[i] == null);
			i++;
		}
		return result;
	}

	/**
	 * Test if the world thread is running.
	 * 
	 * @return true if the world physics thread is running, false if not
	 */
	private boolean isSimulationRunning() {
		if (simThread == null) {
			return false;
		} else {
			return simThread.isAlive();
		}
	}

	/**
	 * Listener for the UpdateLoop class' 'tick' event.
	 */
	public final void tick() {
		// Playback is finished only when the thread has exited and the queue is drained. Then the
		// timer stops, the session resumes and the turn passes on.
		if (!isSimulationRunning() && !world.hasFrames()) {
			updater.pause();
			midlet.getSession().resumeAll();
			state = ST_WAITING;
			midlet.nextTurn();
		} else {
			if (!world.hasFrames()) {
				// Waits in 100 ms slices for the simulation to produce a frame, and gives up if
				// the thread dies.
				while (world.hasFrames() == false && isSimulationRunning()) {
					synchronized (world) {
						try {
							world.wait(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}
			world.removeFrame();
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Start up the simulation thread in PhysicsWorld.
	 */
	private void startSimulation() {
		// The session stays paused for the whole shot and is resumed in tick.
		midlet.getSession().pauseAll();
		state = ST_MOVING;
		// Reset so that getPocketedCount reports only this shot.
		world.pocketedCount = 0;
		simThread = new Thread(world);
		world.setFrameTarget(10);
		simThread.setPriority(Thread.NORM_PRIORITY);
		showBusy();
		// The thread is started while this thread holds the world's monitor. run's notifyAll
		// cannot proceed until wait releases the monitor, so the wake-up cannot be missed.
		synchronized (world) {
			simThread.start();
			try {
				// Blocks until 10 frames are queued or the simulation ends.
				world.wait();
			} catch (Exception e) {
			}
		}
		hideBusy();
		updater.unpause();
	}

	/**
	 * Step through the balls, allowing user to select next one they want to
	 * play with.
	 */
	public final void selectNextBall() {
		if (state != ST_ROTATING) {
			state = ST_ROTATING;
			// Selects the lowest occupied slot; if every slot is empty, selectedIndex ends at the
			// array length.
			for (selectedIndex = 0; selectedIndex < world.getBalls().length
					&& world.getBalls()[selectedIndex] == null; selectedIndex++);
		} else {
			state = ST_CHOOSING_POWER;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Key depressed.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyPressed(int keyCode) {
		// A fresh press resets the acceleration built up by keyRepeated.
		keyStep = 1;
		handleAction(keyCode);
	}

	/**
	 * Shows the free-memory indicator and repaints.
	 */
	private void showBusy() {
		showFrees = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Hides the free-memory indicator.
	 */
	private void hideBusy() {
		showFrees = false;
	}

	/**
	 * Handler function that fires off state-specific events.
	 * 
	 * @param keyCode
	 *            the key code of the key pressed
	 */
	private void handleAction(int keyCode) {
		Ball[] ballArray = world.getBalls(); // cache value for speed
		switch (state) {
		case ST_ROTATING: {
			int delta = 0;
			midlet.getSession().pauseAll();
			switch (getGameAction(keyCode)) {
			case UP:
			case RIGHT:
				delta = 1;
				break;
			case LEFT:
			case DOWN:
				delta = -1;
				break;
			case FIRE:
				System.gc();
				// Aiming starts at 180 whole units with power 70.
				cueVector.setWhole(180);
				power = 70;
				state = ST_CHOOSING_POWER;
				break;
			}
			if (delta != 0) {
				// Adding the length keeps the left operand non-negative for delta -1, because
				// Java's % can return a negative value. At least one ball must remain on the
				// table, or this loop never ends.
				do {
					selectedIndex = (selectedIndex + ballArray.length + delta)
							% ballArray.length;
				} while (ballArray[selectedIndex] == null);
			}
			break;
		}
		case ST_CHOOSING_POWER:
			switch (getGameAction(keyCode)) {
			case UP:
				power += keyStep;
				if (power > 100)
					power = 100;
				break;
			case DOWN:
				power -= keyStep;
				if (power < 0)
					power = 0;
				break;
			case LEFT:
				cueVector.subtractWhole(keyStep);
				break;
			case RIGHT:
				cueVector.addWhole(keyStep);
				break;
			case FIRE:
				System.gc();
				// Same speed formula as takeShot, so the local and remote simulations start from
				// the same velocity.
				ballArray[selectedIndex]
						.setVelocity(new Vec2(
								Trig
										.cos(new Fixed(cueVector))
										.multiply(
												power * world.getInnerRadius()
														/ 100).round(),
								Trig
										.sin(new Fixed(cueVector))
										.multiply(
												power * world.getInnerRadius()
														/ 100).round()));
				// Sent before startSimulation, which blocks. Power 0 to 100 fits in a byte.
				midlet.sendShot((byte) power, cueVector, (byte) selectedIndex);
				startSimulation(); // kick off the physics engine
				break;
			}
			break;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Step applied per key event; grows while a key is held down.
	 */
	private int keyStep = 1;

	/**
	 * Key repeated.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyRepeated(int keyCode) {
		// The step grows 1, 3, 5 and so on up to a maximum of 31.
		if (keyStep < 30) {
			keyStep += 2;
		}
		handleAction(keyCode);
	}

	/**
	 * Key released.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyReleased(int keyCode) {
	}

	/**
	 * Pointer pressed.
	 * 
	 * @param x
	 *            the horizontal coordinate of the pointer
	 * @param y
	 *            the vertical coordinate of the pointer
	 */
	protected final void pointerPressed(int x, int y) {
	}

	/**
	 * Pointer released.
	 * 
	 * @param x
	 *            the horizontal coordinate of the pointer
	 * @param y
	 *            the vertical coordinate of the pointer
	 */
	protected final void pointerReleased(int x, int y) {
	}

	/**
	 * Pointer dragged.
	 * 
	 * @param x
	 *            the horizontal coordinate of the pointer
	 * @param y
	 *            the vertical coordinate of the pointer
	 */
	protected final void pointerDragged(int x, int y) {
	}

	/**
	 * Convenience method. Scales the value of <b>x</b> to a suitable on-screen
	 * scale.
	 * 
	 * @param x
	 *            the original value
	 * @return the scaled value
	 */
	private static int scaled(int x) {
		// Fixed point with 8 fraction bits; see scale.
		return x * scale >> 8;
	}

	/**
	 * Constructor.
	 * 
	 * @param creator
	 *            the MIDlet instance
	 */
	public PoolCanvas(PoolMIDlet creator) {
		super();
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		boardX = 2;
		boardY = getHeight() / 5;
		int textOffset = bufferGraphics.getFont().getHeight() + 8;
		// Fits the 6000x4000 world into the screen. For width 176: (172<<8)/6000 = 7, so the table
		// is drawn 164 pixels wide. The smaller of the width and height fits is used.
		scale = ((getWidth() - 4) << 8) / 6000;
		scale = Math.min(scale, ((getHeight() - textOffset - 2) << 8) / 4000);
		System.out.println("Width<<8:" + (getWidth() << 8) + "\nWidth:"
				+ getWidth() + "\nHeight:" + getHeight() + "\nScale:" + scale);
		// Centres the board, keeping at least 2 pixels for the left wall.
		boardX = Math.max(2, (getWidth() - scaled(6000)) / 2);
		boardY = textOffset
				+ Math.max((getHeight() - textOffset - 2 - scaled(4000)) / 2, 0);
		midlet = creator;
		showFrees = false;
		cueVector = new Fixed(0);
		// The 6000 and 4000 here must match the sizes used in drawing and scaling.
		world = new PhysicsWorld(new Vec2(6000, 4000), midlet, 250);
		// Colours are cached by slot because frames carry only positions. Slots stay stable
		// because pocketed balls just become null.
		ballColors = new int[world.getBalls().length];
		for (int i = 0; i < ballColors.length; i++) {
			if (world.getBalls()[i] != null) {
				ballColors[i] = world.getBalls()[i].colour;
			}
		}
		updater = new UpdateLoop(50);
		updater.addListener(this);
		// Playback stays paused until the first shot.
		updater.pause();
		updater.start();
		state = ST_NONE;
		score = 0;
	}

	/**
	 * Renders the game on-screen.
	 * 
	 * @param graphics
	 *            Graphics pipe.
	 */
	public final void paint(Graphics graphics) {
		try {
			// Reset translation to the origin.
			bufferGraphics.translate(-bufferGraphics.getTranslateX(),
					-bufferGraphics.getTranslateY());
			bufferGraphics.setColor(0xffff00);
			bufferGraphics.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.fillRect(boardX, boardY, scaled(6000),
					scaled(4000)); // background
			bufferGraphics.setColor(0x0000ff);
			bufferGraphics.fillRect(boardX - 2, boardY - 2, 2,
					scaled(4000) + 4); // leftwall
			bufferGraphics.fillRect(boardX, boardY - 2, scaled(6000) + 2, 2); // topwall
			bufferGraphics.fillRect(boardX + scaled(6000), boardY, 2,
					scaled(4000) + 2); // rightwall
			bufferGraphics.fillRect(boardX, boardY + scaled(4000),
					scaled(6000), 2); // bottomwall
			// ballSize2 is one and a half balls wide and sizes the corner pockets.
			int ballSize = scaled(world.getBallRadius()),
			ballSize2 = ballSize + ballSize / 2;
			bufferGraphics.setColor(0x0000ff);
			bufferGraphics.fillArc(boardX - ballSize2 / 2, boardY
					- ballSize2 / 2, ballSize2, ballSize2, 270, 90);
			bufferGraphics.fillArc(boardX - ballSize2 / 2, boardY
					+ scaled(4000) - ballSize2 / 2, ballSize2, ballSize2, 0, 90);
			bufferGraphics.fillArc(boardX + scaled(6000) - ballSize2 / 2,
					boardY - ballSize2 / 2, ballSize2, ballSize2, 180, 90);
			bufferGraphics.fillArc(boardX + scaled(6000) - ballSize2 / 2,
					boardY + scaled(4000) - ballSize2 / 2, ballSize2, ballSize2,
					90, 90);
			bufferGraphics.fillArc(boardX + scaled(6000) / 2 - ballSize / 2,
					boardY - ballSize / 2, ballSize, ballSize, 180, 180);
			bufferGraphics.fillArc(boardX + scaled(6000) / 2 - ballSize / 2,
					boardY + scaled(4000) - ballSize / 2, ballSize, ballSize, 0,
					180);
			bufferGraphics.setColor(0x0000ff);
			bufferGraphics.drawString("Score:" + String.valueOf(score), 20,
					0, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.setColor(0x000000);
			// Ball coordinates are relative to the board origin; the reset at the top of paint
			// undoes this translation on the next paint.
			bufferGraphics.translate(boardX, boardY);
			Vec2[] frame = world.currentFrame();
			for (int i = 0; i < frame.length; i++) {
				if (frame[i] != null) {
					Ball.drawBall(bufferGraphics, ballColors[i], frame[i].x,
							frame[i].y, world.getBallRadius(), scale);
				}
			}
			switch (state) {
			case ST_NONE:
				break;
			case ST_ROTATING:
				// Assumes the selected slot holds a ball in the frame being shown.
				Vec2 point = frame[selectedIndex];
				bufferGraphics.setColor(0xff0000);
				bufferGraphics.drawLine(scaled(point.x) - ballSize / 2,
						scaled(point.y) - ballSize / 2,
						scaled(point.x) + ballSize2,
						scaled(point.y) + ballSize2);
				bufferGraphics.drawLine(scaled(point.x) - ballSize / 2,
						scaled(point.y) + ballSize2,
						scaled(point.x) + ballSize2,
						scaled(point.y) - ballSize / 2);
				break;
			case ST_CHOOSING_POWER:
				point = frame[selectedIndex];
				bufferGraphics.setColor(0x0);
				// Two lines at the cue angle plus and minus 2 whole units, 5 balls long, drawn
				// from the ball centre away from the shot direction.
				bufferGraphics
						.drawLine(
								scaled(point.x) + ballSize / 2,
								scaled(point.y) + ballSize / 2,
								scaled(point.x)
										+ ballSize
										/ 2
										- Trig
												.cos(
														new Fixed(cueVector)
																.subtractWhole(2))
												.multiply(ballSize * 5).round(),
								scaled(point.y)
										+ ballSize
										/ 2
										- Trig
												.sin(
														new Fixed(cueVector)
																.subtractWhole(2))
												.multiply(ballSize * 5).round());
				bufferGraphics
						.drawLine(
								scaled(point.x) + ballSize / 2,
								scaled(point.y) + ballSize / 2,
								scaled(point.x)
										+ ballSize
										/ 2
										- Trig
												.cos(
														new Fixed(cueVector)
																.addWhole(2))
												.multiply(ballSize * 5).round(),
								scaled(point.y)
										+ ballSize
										/ 2
										- Trig
												.sin(
														new Fixed(cueVector)
																.addWhole(2))
												.multiply(ballSize * 5).round());
				// The power bar sits just above the board and spans the full table width at power
				// 100.
				bufferGraphics.fillRect(0, -7, scaled(power * 6000 / 100), 4);
				break;
			case ST_MOVING:
				break;
			case ST_WAITING:
				bufferGraphics.drawString("Waiting...", getWidth() / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
				break;
			}
			if (showFrees)
				bufferGraphics.drawString("Free:" + Runtime.getRuntime().freeMemory(), getWidth() / 2, 20,
						Graphics.HCENTER | Graphics.TOP);
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
			// Errors are only printed, and the screen keeps its previous contents.
			e.printStackTrace();
		}
	}
}
