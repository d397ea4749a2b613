package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Puts screens on the running MIDlet's display. Mode 4 ends the MIDlet.
 */
public final class GameDisplay {

    public static MIDlet midlet;

    public static void show(Displayable displayable) {
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    public static void setMode(int mode) {
        if (mode == 4) {
            midlet.notifyDestroyed();
        }
    }
}
