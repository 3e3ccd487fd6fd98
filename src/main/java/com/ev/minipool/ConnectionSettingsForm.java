package com.ev.minipool;

import com.ev.minipool.conn.ConnectionFactory;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * UI for connection settings.
 */
public final class ConnectionSettingsForm extends Form implements
		CommandListener {
	/**
	 * MIDlet instance.
	 */
	protected PoolMIDlet midlet;

	/**
	 * Display pointer to return to when done with form.
	 */
	protected Display display;

	/**
	 * Screen to return to when done with form.
	 */
	protected Displayable returnScreen;

	/**
	 * List of choices for connection type.
	 */
	protected ChoiceGroup connectionType;

	/**
	 * Field for receiving GSM number.
	 */
	protected TextField gsmNumberField;

	/**
	 * Field for HTTP server host address.
	 */
	protected TextField serverAddressField;

	/**
	 * Ok command.
	 */
	protected Command okCommand;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            MIDlet instance the UI relates to
	 */
	public ConnectionSettingsForm(PoolMIDlet owner) {
		// The GSM field starts with the factory's current default key, and the server field starts
		// with the MIDlet's remote address.
		super("Connection settings");
		midlet = owner;
		okCommand = new Command("Ok", Command.OK, 1);
		addCommand(okCommand);
		serverAddressField = new TextField(
				"Server address for HTTP connection", midlet
						.getRemoteAddress(), 128, TextField.URL);
		gsmNumberField = new TextField("Your GSM number", ConnectionFactory.getDefaultKey(),
				20, TextField.PHONENUMBER);
		// The choice order sets the mode index passed to connect: 0 is SMS and 1 is HTTP.
		// SmsConnectionsForm relies on mode 0 meaning SMS.
		connectionType = new ChoiceGroup("Connect via", ChoiceGroup.EXCLUSIVE,
				new String[] { "SMS (Siemens)", "HTTP" }, null);
		append(gsmNumberField);
		append(connectionType);
		append(serverAddressField);
		setCommandListener(this);
	}

	/**
	 * Sets the server host address.
	 * 
	 * @param addr
	 *            the address, as a string
	 */
	public final void setServerAddress(String addr) {
		serverAddressField.setString(addr);
	}

	/**
	 * Sets the Displayable to go back to upon exit from form.
	 * 
	 * @param toReturn
	 *            the form to return to
	 * @param currentDisplay
	 *            current Display object
	 */
	public final void setReturnScreen(Displayable toReturn, Display currentDisplay) {
		returnScreen = toReturn;
		display = currentDisplay;
	}

	/**
	 * Handler function for commands.
	 * 
	 * @param cmd
	 *            command passed to class
	 * @param origin
	 *            displayable which the command emminated from
	 */
	public final void commandAction(Command cmd, Displayable origin) {
		// Only the OK command is handled; any other command is ignored.
		if (cmd == okCommand) {
			// The number is stored as the default key before connect is called, so the connection
			// already sees the new value.
			ConnectionFactory.setDefaultKey(gsmNumberField.getString());
			midlet.connect(connectionType.getSelectedIndex(),
					serverAddressField.getString());
			// setReturnScreen must have been called before OK is pressed; display and returnScreen
			// stay null until then.
			display.setCurrent(returnScreen);
		}
	}
} // end ConnectionSettingsForm class
