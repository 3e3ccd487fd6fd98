/*
 * Runs the pool game's screens and its multiplayer flow. startApp builds the menu, commands,
 * settings form and game canvas, then connects in mode 0 before showing the menu. commandAction
 * handles the menu, plus the Yes and No commands that answer an invitation raised by onHandshake.
 * Shots leave through sendShot and arrive from the session in onMessage. nextTurn credits pocketed
 * balls to the shooter, then either passes the turn or ends the game. Each call to connect
 * replaces the session, including after a game ends or an invitation is refused.
 */
package com.ev.minipool;

import com.ev.minipool.conn.ConnectionFactory;
import com.ev.minipool.conn.Transport;
import com.ev.minipool.multiplayer.HandshakeMessage;
import com.ev.minipool.multiplayer.MultiplayerSession;
import com.ev.minipool.multiplayer.Packet;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet implementation.
 * 
 */
public class PoolMIDlet extends MIDlet implements CommandListener {

	/**
	 * Supplies the version shown in the About form.
	 */
	public static String getVersion() {
		return "0.1.0";
	}
	
	/**
	 * Opens up main application screen.
	 * 
	 * @throws MIDletStateChangeException
	 */
	public void startApp() throws MIDletStateChangeException {
        // test fixed-point
		
		try {
			// Computes the sine of the fixed-point value 3 and prints it; any exception is only
			// printed, so startup goes on.
			final String res = Trig.sin(new Fixed(3)).toString();
			System.out.println(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
		display = Display.getDisplay(this);
		
		// initialize main menu:
		mainMenu = new List("Main menu", List.IMPLICIT);
		// Item order matters: commandAction maps selected indexes 0 to 2 to these entries, and any
		// other index exits.
		mainMenu.append("New game", null);
		mainMenu.append("Connection", null);
		mainMenu.append("About", null);
		mainMenu.append("Exit", null);
		
		// initialize commands:
		yesCommand = new Command("Yes", Command.OK, 2);
		noCommand = new Command("No", Command.CANCEL, 1);
		okCommand = new Command("Ok", Command.OK, 10);
		
		// The settings form gets the menu as its return screen, so it must be built after mainMenu
		// and display exist.
		connectionScreen = new ConnectionSettingsForm(this);
        connectionScreen.setReturnScreen(mainMenu, display);
		
		// initialize game screen:
		gameScreen = new PoolCanvas(this);
		
		mainMenu.setCommandListener(this);

        ConnectionFactory.setDefaultKey("");
        // Opens a mode-0 connection so a session exists before the menu can start a game; it runs
        // after gameScreen is built because session callbacks such as onMessage use it.
        connect(0, "");

		display.setCurrent(mainMenu);
	}

	/**
	 * Shows what information socket should be used. If it is SMS-type socket,
	 * it will be number (or port, or whatever), if it is Internet socket, it
	 * will be host/address.
	 * 
	 * @return
	 */
	public final String getRemoteAddress() {
		return remoteAddress;
	}
	
	/**
	 * Returns current game mode - how other player (or players) is connected
	 * 
	 * @return
	 * @see ConnectionSettingsForm
	 */
	public final int getMode() {
		return mode;
	}
	
	public final MultiplayerSession getSession() {
		return session;
	}
	
    /**
     * Method initiates connection.
     * 
     * @param mode
     * @param address
     */
    public final void connect(final int mode, final String address) {
        // Both values are kept so that nextTurn and onHandshake can reconnect with the same
        // settings.
        remoteAddress = address;
        this.mode = mode;
        
        // A fresh empty shot replaces the old one on every connect; startGame and nextTurn pass
        // this object to bindHandler.
        lastShot = new ShotMessage((byte)0, null, (byte)0, (byte)0);
        
        // The previous session, if any, is reset before the new one replaces it.
        if (session != null) {
            session.reset();
        }

        String baseURL = "";
        
        // Mode 0 builds an sms address from the default key and port 1228; any other mode builds
        // an httprouter address from the given host, with the key in brackets.
        switch (mode) {
        case 0:
            baseURL = "sms://" + ConnectionFactory.getDefaultKey() + ":1228";
            break;
        default:
            baseURL = "httprouter://" + address + "/[" + ConnectionFactory.getDefaultKey() + "]";
        }
        session = new MultiplayerSession(baseURL);
        
        // connect:
        try {
            final Transport transport;
            
            // The transport uses its own URL: mode 0 goes through connectWithDefault, while other
            // modes pass the key as a separate argument.
            switch (mode) {
            case 0:
                transport = ConnectionFactory.connectWithDefault("sms::1228");
                break;
            default:
                transport = ConnectionFactory.connect("httprouter://" + address + "/[]", ConnectionFactory.getDefaultKey());
            }
            transport.open();
            session.addTransport(transport);
            
            session.setListener(this);
        } catch (Exception e) {
            // A failure is only printed, and the new session stays in place without a transport or
            // listener.
            e.printStackTrace();
        }
    }
	
	/**
	 * Pauses current application.
	 * 
	 */
	public void pauseApp() {
	}

	/**
	 * Destroys current application
	 * 
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
	
	/**
	 * Switches to game mode
	 * 
	 */
	public final void startGame(boolean selfTurn) {
        // Resets the balls and this device's score, then makes one zero score per session
        // connection; for example, three connections give {0,0,0}.
        gameScreen.world.setupBalls();
        gameScreen.setScore(0);
        scores = new byte[session.getConnectionCount()];
        for (int i = 0; i < session.getConnectionCount(); i++) {
            scores[i] = 0;
        }
	    
        // The starting player begins the handshake. With more than one connection it shows a wait
        // form and returns, and play starts later when onHandshake gets neither a message nor a
        // reason.
        if (selfTurn) {
            session.startHandshake();
            
            if (session.getConnectionCount() > 1) {
                final Form frm = new Form("Please wait..");
                frm.append("Connecting other players");
                display.setCurrent(frm);
                
                currentPlayer = session.getSelfIndex();
                
                return;
            }
            
            display.setCurrent(gameScreen);
            gameScreen.selectNextBall();
        } else {
            // A joining player sees the table in waiting state and registers lastShot with the
            // session to receive the first shot.
            gameScreen.state = PoolCanvas.ST_WAITING;
            display.setCurrent(gameScreen);
            
            // Ask for turn
            session.bindHandler(lastShot, this);
        }
	}
	
	/**
	 * Performs shot
	 * 
	 * @param force
	 * @param angle
	 * @param ballIndex
	 */
	public final void sendShot(final byte force, final Fixed angle, final byte ballIndex) {
        System.out.println("GP send:id:" + session.getSelfIndex());
        System.out.println("angle:" + angle.toString());
        System.out.println("force:" + force);
        System.out.println("ball:" + ballIndex);
        
        try {
            // The shot carries this device's index so receivers know who shot; any failure is
            // shown as an alert.
            final Packet packet = new ShotMessage(force, angle, ballIndex, session.getSelfIndex());
            
            session.sendPacket(packet);
        } catch (Exception e) {
            ErrorAlert.show(e, this);
        }
	}
	
	/**
	 * Performs the switching of player.
	 * 
	 */
	public final void nextTurn() {
        // Adds this turn's pocketed balls to the shooter's slot, which must be below
        // scores.length. The on-screen score grows only when the shooter is this device.
        scores[currentPlayer] += gameScreen.getPocketedCount();
        if (session.getSelfIndex() == currentPlayer) {
            gameScreen.setScore(gameScreen.getScore() + gameScreen.getPocketedCount());
        }
        
        if (gameScreen.allBallsPocketed()) {
            // Whoops, game is over:
            final Form frm = new Form("Game over!");
            frm.append("Results\n");
            
            final String[] names = new String[session.getConnectionCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = session.getAddressAt(i);
            }
            
            // Exchange sort that swaps names in step, so each name stays with its score. Scores
            // end in ascending order: {3,1,2} becomes {1,3,2} and then {1,2,3}.
            for (int i = 0; i < scores.length; i++) {
                for (int j = i+1; j < scores.length; j++) {
                    if (scores[i] > scores[j]) {
                        final byte t = scores[i];
                        scores[i] = scores[j];
                        scores[j] = t;
                        
                        final String s = names[i];
                        names[i] = names[j];
                        names[j] = s;
                    }
                }
            }
                            
            for (int i = 0; i < scores.length; i++) {
                frm.append(names[i] +  " - " + scores[i]);
            }
            
            frm.addCommand(okCommand);
            frm.setCommandListener(this);
            
            display.setCurrent(frm);
            // Builds a new session with the same mode and address for the next game.
            connect(mode, remoteAddress);
        } else {
            // If the session reports another player's turn, the device waits for that player's
            // shot; otherwise it shoots next.
            if (session.getCurrentIndex() != currentPlayer) {
                session.bindHandler(lastShot, this);
            } else {
                currentPlayer = session.getSelfIndex();
                gameScreen.selectNextBall();
            }
        }        
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		// An implicit list selection arrives as SELECT_COMMAND, and the selected index picks the
		// action.
		if (c == List.SELECT_COMMAND) {
			switch (mainMenu.getSelectedIndex()) {
			case 0: // new game
				display.setCurrent(new SmsConnectionsForm(this, session));
				
				break;
			case 1: // settings
                // Pre-fills the form with the address used by the last connect.
                connectionScreen.setServerAddress(remoteAddress);
				display.setCurrent(connectionScreen);
				
				break;
			case 2: // about
				final Form frm = new Form("About");
				frm.append("evMiniPool v" + getVersion() + "\n");
				frm.append("(C) Sample Author, 2003\n");
				frm.append("author@mail.example\n");
				frm.append("License: GPL\n");
				
				frm.addCommand(okCommand);
				frm.setCommandListener(this);
				
				display.setCurrent(frm);
				
				break;
			default: // end
				// On exit, an exception from destroyApp just ends the callback.
				try {
					destroyApp(true);
					break;
				} catch (Exception e) {
					return;
				}
			}
		} else if (c == yesCommand) {
			// Accepting the invitation joins the game as a waiting player.
			session.acceptHandshake();
			startGame(false);
		} else if (c == noCommand) {
			session.rejectHandshake();
			display.setCurrent(mainMenu);
		} else if (c == okCommand) {
			display.setCurrent(mainMenu);
		}
	}
	
	/**
	 * Responds to move performed by other player
	 * 
	 * @param packet
	 */
	public final void onMessage(final Packet packet) {
	    // Every packet delivered here is cast to ShotMessage. Its sender becomes currentPlayer, so
	    // scoring in nextTurn uses that index.
	    final ShotMessage message = (ShotMessage)packet;

        System.out.println("GamePocketCallback:from:" + message.getPlayerId());

        currentPlayer = message.getPlayerId();
        gameScreen.takeShot(message.getPower(), message.getDirection(), message.getBallIndex());
	}
	
	/**
	 * A message means an incoming invitation, shown with Yes and No. No message and no reason
	 * means the handshake finished, so play starts. A reason means a refusal, which reconnects and
	 * shows a warning before the menu.
	 */
	public final void onHandshake(final HandshakeMessage message, final String reason) {
        // Listener for responses to handshakes:
        if (message != null) {
            System.out.println("HandshakeCallback...");
            final Form frm = new Form("Join game");
            frm.append("You are invited into a new game.");
            frm.append("Do you want to play?");

            frm.addCommand(yesCommand);
            frm.addCommand(noCommand);
            frm.setCommandListener(this);
            
            display.setCurrent(frm);
        } else if (reason == null) {
            display.setCurrent(gameScreen);
            gameScreen.selectNextBall();
        } else if (reason != null) {
            connect(mode, remoteAddress);
            display.setCurrent(new Alert("Refused", "Some player does not want to play", null, AlertType.WARNING), mainMenu);
        }
	}

    private Display display;

    /**
     * Main menu object
     * 
     */
    protected List mainMenu;

    /**
     * Game screen objecce
     * 
     */
    protected PoolCanvas gameScreen;

    /**
     * Connection settings form.
     * 
     */
    protected ConnectionSettingsForm connectionScreen;
    
    /**
     * Currently established multiplayer game session
     * @see #connect(int, String)
     */
    protected MultiplayerSession session;
    
    /**
     * Reference to the last shot made
     */
    protected ShotMessage lastShot;

    /**
     * ID of current player, by using it applications knows, who pockets balls.
     * 
     */
    protected byte currentPlayer;

    /**
     * Command for accepting new game/joining.
     * 
     */
    protected Command yesCommand;

    /**
     * Command for rejecting new game/joining.
     * 
     */
    protected Command noCommand;

    /**
     * Command 'OK'.
     * 
     */
    protected Command okCommand;

	/**
	 * The address last passed to connect, reused for reconnects and the settings form.
	 */
	protected String remoteAddress;
	
	/**
	 * Selects the transport in connect: 0 is SMS, and any other value is httprouter.
	 */
	protected int mode;
	
	/**
	 * One score per session connection, indexed by player index and rebuilt by startGame.
	 */
	protected byte[] scores;
}
