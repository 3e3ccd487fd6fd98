package com.ev.minipool;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu ends the MIDlet.
 */
public class ExitTest {
	@Test
	public void exitEndsMidlet() throws Exception {
		PoolMIDlet midlet = Phone.start();
		// Entry 3 of the main menu is Exit, as PoolMIDletTest checks.
		Phone.choose(midlet, 3);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof PoolMIDlet);
	}
}
