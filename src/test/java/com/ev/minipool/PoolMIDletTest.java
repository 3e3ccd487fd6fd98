/*
 * Starts the emulator once for the whole class and drives one shared MIDlet through its screens
 * with the Phone helpers, covering the main menu, the About form, the connection settings and a
 * full solo game from the break to the fresh rack of the next game.
 */
package com.ev.minipool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus, settings and the solo game, driven as a player would.
 */
public class PoolMIDletTest {
	static PoolMIDlet midlet;

	@BeforeClass
	public static void startPhone() throws Exception {
		midlet = Phone.start();
	}

	@Test
	public void startShowsMainMenu() {
		assertEquals(4, midlet.mainMenu.size());
		assertEquals("New game", midlet.mainMenu.getString(0));
		assertEquals("Connection", midlet.mainMenu.getString(1));
		assertEquals("About", midlet.mainMenu.getString(2));
		assertEquals("Exit", midlet.mainMenu.getString(3));
	}

	@Test
	public void aboutShowsVersionAndOkReturns() throws Exception {
		Phone.choose(midlet, 2);
		Form about = (Form) Phone.await(midlet, "About");
		assertTrue(((StringItem) about.get(0)).getText().startsWith("evMiniPool v0.1.0"));
		midlet.commandAction(midlet.okCommand, about);
		Phone.await(midlet, "Main menu");
	}

	@Test
	public void connectionSettingsConnectAndKeepAddress() throws Exception {
		// Mode 1 is HTTP, and the session's first address is the phone's own number as entered.
		ConnectionSettingsForm form = Phone.settings(midlet, "5551", 1, "localhost:8080");
		assertEquals(1, midlet.getMode());
		assertEquals("localhost:8080", midlet.getRemoteAddress());
		assertEquals("5551", midlet.getSession().getAddressAt(0));

		// Clearing the field and reopening the form brings the saved address back, so the form is
		// refilled from the MIDlet's settings when it opens.
		form.serverAddressField.setString("");
		Phone.choose(midlet, 1);
		Phone.await(midlet, "Connection settings");
		assertEquals("localhost:8080", form.serverAddressField.getString());
		Phone.settings(midlet, "5551", 0, "");
		assertEquals(0, midlet.getMode());
	}

	@Test
	public void soloGameShootsPocketsAndEnds() throws Exception {
		Phone.choose(midlet, 0);
		SmsConnectionsForm players = (SmsConnectionsForm) Phone.await(midlet, "SMS connections");
		// With no players added, Ok starts a solo game on the table, with ball 0 selected and
		// waiting to be aimed.
		players.commandAction(players.okCommand, players);
		PoolCanvas table = midlet.gameScreen;
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);
		assertEquals(0, table.selectedIndex);
		Phone.press(table, Canvas.RIGHT);
		assertEquals(1, table.selectedIndex);
		Phone.press(table, Canvas.LEFT);
		assertEquals(0, table.selectedIndex);

		// aim the black ball at the rack: 180 degrees, power 70
		Phone.press(table, Canvas.FIRE);
		// FIRE moves the table from choosing a ball to choosing power.
		assertEquals(PoolCanvas.ST_CHOOSING_POWER, table.state);
		// RIGHT turns the cue one degree, from 180000 to 181000 thousandths, and UP adds one to
		// the power, from 70 to 71; LEFT and DOWN below undo both.
		Phone.press(table, Canvas.RIGHT);
		Phone.press(table, Canvas.UP);
		assertEquals(181000, table.cueVector.value);
		assertEquals(71, table.power);
		Phone.press(table, Canvas.LEFT);
		Phone.press(table, Canvas.DOWN);
		Ball[] balls = table.world.getBalls();
		// The rack ball's position is saved before the shot and compared once the turn has come
		// back to choosing a ball.
		Vec2 rack = new Vec2(balls[1].getPosition());
		Phone.press(table, Canvas.FIRE);
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);
		assertFalse(rack.isSame(balls[1].getPosition()));

		// one ball left, next to the top left pocket
		for (int i = 1; i < balls.length; i++) {
			balls[i] = null;
		}
		// Ball 0 is recreated if the break pocketed it, with the same world and size that the
		// table's balls use.
		if (balls[0] == null) {
			balls[0] = new Ball(new Vec2(), 0, table.world, 250);
		}
		balls[0].setPosition(new Vec2(800, 100));
		table.selectedIndex = 0;
		int score = table.getScore();
		// The two FIRE presses shoot with the aim and power left from the break, 180 degrees
		// towards the nearby pocket at power 70, so the last ball drops and the game ends one
		// point up.
		Phone.press(table, Canvas.FIRE);
		Phone.press(table, Canvas.FIRE);
		Form over = (Form) Phone.await(midlet, "Game over!");
		assertEquals(score + 1, table.getScore());
		assertNotNull(over.get(1));
		midlet.commandAction(midlet.okCommand, over);
		Phone.await(midlet, "Main menu");

		// the next game starts from the full rack, with the score at 0
		Phone.choose(midlet, 0);
		players = (SmsConnectionsForm) Phone.await(midlet, "SMS connections");
		players.commandAction(players.okCommand, players);
		Phone.awaitTable(midlet, PoolCanvas.ST_ROTATING);
		// Eleven balls on the table and a score of zero show that the new game rebuilt the rack
		// and the score rather than keeping the last game's.
		int onTable = 0;
		for (int i = 0; i < table.world.getBalls().length; i++) {
			onTable += table.world.getBalls()[i] == null ? 0 : 1;
		}
		assertEquals(11, onTable);
		assertEquals(0, table.getScore());
		assertEquals(0, table.selectedIndex);
		Phone.press(table, Canvas.FIRE);
		assertEquals(PoolCanvas.ST_CHOOSING_POWER, table.state);
	}
}
