package com.ev.minipool;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PoolMIDlet headless in MicroEmulator, in the test's own JVM, and waits
 * for its screens.
 */
final class Phone {
	/**
	 * Starts the MIDlet and waits for its main menu.
	 * 
	 * @return the running MIDlet
	 */
	static PoolMIDlet start() throws InterruptedException {
		// The MIDlet must load through the system class loader, or the cast to PoolMIDlet below
		// would fail.
		Headless.main(new String[] { "--usesystemclassloader",
				"com.ev.minipool.PoolMIDlet" });
		// The MIDlet may be current before its menu shows, so wait for both.
		until("the main menu", () -> MIDletBridge.getCurrentMIDlet() instanceof PoolMIDlet
				&& current(MIDletBridge.getCurrentMIDlet()) == ((PoolMIDlet) MIDletBridge.getCurrentMIDlet()).mainMenu);
		return (PoolMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * @return the screen the MIDlet shows
	 */
	static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Waits up to 30 seconds for a condition.
	 */
	static void until(String what, BooleanSupplier done)
			throws InterruptedException {
		// 600 tries of 50 ms make the 30 seconds; the check comes before each sleep, so a
		// condition already true returns at once.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 600) {
				fail("waited in vain for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until the MIDlet shows a screen with this title.
	 * 
	 * @return that screen
	 */
	static Displayable await(MIDlet midlet, String title)
			throws InterruptedException {
		// getCurrent may be null before the first screen is set.
		until(title, () -> current(midlet) != null
				&& title.equals(current(midlet).getTitle()));
		return current(midlet);
	}

	/**
	 * Waits until the game screen shows, in this input state.
	 */
	static void awaitTable(PoolMIDlet midlet, int state)
			throws InterruptedException {
		until("table in state " + state, () -> current(midlet) == midlet.gameScreen
				&& midlet.gameScreen.state == state);
	}

	/**
	 * Picks an entry of the main menu.
	 */
	static void choose(PoolMIDlet midlet, int index) {
		// Selecting alone does nothing; the MIDlet reacts to SELECT_COMMAND on the list.
		midlet.mainMenu.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.mainMenu);
	}

	/**
	 * Presses the key of a game action on the game screen.
	 */
	static void press(PoolCanvas canvas, int gameAction) {
		// Goes through the key code of the action, as a real key would.
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	/**
	 * Connection settings: this phone's number, SMS (0) or HTTP (1), the
	 * router's address, then Ok.
	 */
	static ConnectionSettingsForm settings(PoolMIDlet midlet, String number,
			int mode, String address) throws InterruptedException {
		choose(midlet, 1);
		ConnectionSettingsForm form = (ConnectionSettingsForm) await(midlet, "Connection settings");
		form.gsmNumberField.setString(number);
		form.connectionType.setSelectedIndex(mode, true);
		form.serverAddressField.setString(address);
		// Ok is sent as if pressed; waiting for the main menu makes sure the form was taken.
		form.commandAction(form.okCommand, form);
		await(midlet, "Main menu");
		return form;
	}

	/**
	 * New game, Add player with each number and Ok, then Ok.
	 */
	static void invite(PoolMIDlet midlet, String... numbers)
			throws InterruptedException {
		choose(midlet, 0);
		SmsConnectionsForm players = (SmsConnectionsForm) await(midlet, "SMS connections");
		for (String number : numbers) {
			// Each number goes through its own New player form, back to the list before the next
			// one.
			players.commandAction(players.addPlayerCommand, players);
			Form form = (Form) await(midlet, "New player");
			players.phoneField.setString(number);
			players.commandAction(players.okCommand, form);
			await(midlet, "SMS connections");
		}
		// The last Ok starts the game with the listed players; with none listed it is a solo game.
		players.commandAction(players.okCommand, players);
	}
}
