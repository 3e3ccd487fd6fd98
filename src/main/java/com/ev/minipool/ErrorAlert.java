/*
 * Shows an exception's text in an error alert that stays until dismissed, returns to the
 * previously current screen, and prints the stack trace.
 */
package com.ev.minipool;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ErrorAlert
{
  public static void show(Exception e, MIDlet midlet)
  {
    Alert error = new Alert("Error", e.toString(), null, AlertType.ERROR);
    error.setTimeout(Alert.FOREVER);
    
    Display.getDisplay(midlet).setCurrent(error, Display.getDisplay(midlet).getCurrent());

    e.printStackTrace();
  }
}
