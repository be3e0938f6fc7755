package app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Hero_N60;

/**
 * Starts the game once, puts its screens on the MIDlet's display and ends the MIDlet.
 */
public final class Navigator {

    /**
     * Must be set before any method here runs, since each one finds the display through this
     * MIDlet.
     */
    public static Hero_N60 midlet;

    // startApp resumes this: the first call starts the game, a call after a pause shows its canvas again.
    public static final Navigator intro = new Navigator();

    public void resume() {
        if (midlet.canvas == null) {
            midlet.startGame();
        } else {
            show(midlet.canvas);
        }
    }

    public static void show(Displayable screen) {
        Display.getDisplay(midlet).setCurrent(screen);
    }

    // Queued behind the screens already asked for: the host shows an alert at once but queues setCurrent(Displayable).
    public static void show(final Alert alert, final Displayable next) {
        final Display display = Display.getDisplay(midlet);
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }

    public static void exit(int code) {
        // The code is ignored; the host only learns that the MIDlet has ended.
        midlet.notifyDestroyed();
    }
}
