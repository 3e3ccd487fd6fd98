package com.ev.minipool;

import com.ev.minipool.conn.ConnectionFactory;
import com.ev.minipool.conn.Transport;
import com.ev.minipool.multiplayer.MultiplayerSession;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * List of network players displayed and operated from here; helps one add
 * players to a lobby in a networked multiplayer session.
 */
public final class SmsConnectionsForm extends Form implements CommandListener {
	/**
	 * MIDlet object for interaction with.
	 */
	protected PoolMIDlet midlet;

	/**
	 * Current multiplayer session object.
	 */
	protected MultiplayerSession session;

	/**
	 * The OK command is shared by this form and the new-player sub-form; commandAction tells them
	 * apart by origin.
	 */
	protected Command okCommand,
	/**
	 * Command button for adding player to screen list.
	 */
	addPlayerCommand;

	/**
	 * Field for inputing GSM number.
	 */
	protected TextField phoneField;

	/**
	 * Creates form.
	 * 
	 * @param creator
	 *            MIDlet instance managing UI
	 * @param activeSession
	 *            current multiplayer session object
	 */
	public SmsConnectionsForm(PoolMIDlet creator,
			MultiplayerSession activeSession) {
		super("SMS connections");
		midlet = creator;
		session = activeSession;
		okCommand = new Command("Ok", Command.OK, 5);
		addPlayerCommand = new Command("Add player", Command.ITEM, 4);
		// One field is reused for every player. An item can belong to only one form at a time,
		// which is why the sub-form is emptied after each add.
		phoneField = new TextField("Enter phone number:", null, 20,
				TextField.PHONENUMBER);
		addCommand(okCommand);
		addCommand(addPlayerCommand);
		setCommandListener(this);
		append("Players invited:");
	}

	/**
	 * Handler function fro comamnds entered by user.
	 * 
	 * @param cmd
	 *            The Command instance passed to us.
	 * @param origin
	 *            The displayable instance that originated the call.
	 */
	public final void commandAction(Command cmd, Displayable origin) {
		Form subForm;
		if (origin == this) { // original form
			if (cmd == addPlayerCommand) { // option to add player selected
				subForm = new Form("New player");
				subForm.append(phoneField);
				subForm.addCommand(okCommand);
				subForm.setCommandListener(this);
				// A new sub-form is built each time a player is added.
				Display.getDisplay(midlet).setCurrent(subForm);
			} else if (cmd == okCommand) {
				midlet.startGame(true);
			}
		} else { // New player screen
			if (cmd == okCommand) { // number entered
				// add player
				try {
					Transport conn;
					String url;
					// Mode 0 matches the first choice, SMS, in ConnectionSettingsForm.
					if (midlet.getMode() == 0) { // SMS connection
						url = "sms://" + phoneField.getString() + ":1228";
					} else {
						url = "httprouter://" + midlet.getRemoteAddress()
								+ "/[" + phoneField.getString() + "]";
					}
					conn = ConnectionFactory.connect(url, ConnectionFactory.getDefaultKey());
					conn.open();
					session.addConnection(conn);
					// The number is listed only after the connection opens and joins the session.
					// On failure the user stays on the sub-form and sees an alert.
					append(phoneField.getString() + "; ");
					((Form) origin).deleteAll(); // frees phoneField for the next player
					Display.getDisplay(midlet).setCurrent(this);
				} catch (Exception e) {
					ErrorAlert.show(e, midlet);
				}
			}
		}
	}
} // end SmsConnectionsForm class
