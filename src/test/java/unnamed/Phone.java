/*
 * Runs MicroEmulator without a window, once per JVM, with record stores kept in memory, and drives
 * the game as a player and the host would. start must come first in each test: it boots the
 * emulator, ends the previous game, resets shared statics, rewrites the store and waits for the
 * menu. The other helpers send or hold keys on the canvas, poll for a condition, and reach private
 * fields and a Displayable's commands by reflection.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The phone for the tests: MicroEmulator without a window, with the memory record store, and the player's hands. */
final class Phone {

    /**
     * Negative key codes that press hands to the canvas unchanged, since press treats any positive
     * value as a game action.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * ready makes boot run once per JVM. last is the previous test's game, kept so start can stop
     * it.
     */
    private static boolean ready;
    private static Hero_N60 last;

    private static synchronized void boot() {
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        // The memory record store outlives a test within the JVM, which is why start empties it,
        // but nothing reaches disk.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        new Common(context).initParams(params,
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        ready = true;
    }

    /** The game as the host starts it, over a "Street" store holding just these records; returns at the menu. */
    static Hero_N60 start(ScoreRecord... records) throws Exception {
        boot();
        // The game before ends its threads; the statics start as in a new VM.
        if (last != null && last.canvas != null) {
            // The old canvas is stopped and its level paused so their threads do not run on
            // against the statics reset below.
            last.canvas.stop();
            if (last.canvas.level != null) {
                last.canvas.level.pause();
            }
        }
        MainCanvas.bestScore = 0;
        GameScreen.soundEnabled = true;
        GameScreen.canAdvance = false;
        // The game before left the store open, so its records are deleted one by one.
        RecordStore store = RecordStore.openRecordStore("Street", true);
        // keepUpdated false fixes the list of record ids when the enumeration is made, so deleting
        // while stepping through it does not change what it yields.
        for (RecordEnumeration old = store.enumerateRecords(null, null, false); old.hasNextElement(); ) {
            store.deleteRecord(old.nextRecordId());
        }
        for (ScoreRecord record : records) {
            byte[] data = record.toBytes();
            store.addRecord(data, 0, data.length);
        }
        // Closed so that the game opens the store itself and finds exactly the given records.
        store.closeRecordStore();
        Hero_N60 hero = new Hero_N60();
        last = hero;
        // Registered as the emulator's current MIDlet before startApp, so the platform calls made
        // while starting resolve to it.
        MIDletBridge.setCurrentMIDlet(hero);
        hero.startApp();
        waitFor(() -> hero.canvas != null && hero.canvas.menuActive);
        return hero;
    }

    static Displayable current(Hero_N60 hero) {
        return Display.getDisplay(hero).getCurrent();
    }

    static void waitFor(Check check) throws Exception {
        // Polls every 10 ms for up to 30 s. fail throws an AssertionError, and an exception from
        // the check ends the wait with that exception.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** A key pressed and let go on the display's event thread, as the host delivers it: a game action or a soft key. */
    static void press(MainCanvas canvas, int key) throws Exception {
        // A game action such as Canvas.FIRE becomes the canvas's key code for it, while LEFT_SOFT
        // and RIGHT_SOFT pass through unchanged.
        int code = key > 0 ? canvas.getKeyCode(key) : key;
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the press and release behind pending display events. The latch holds
        // the test until both handlers have returned, so the game's state is settled when press
        // returns.
        Display.getDisplay(canvas.midlet).callSerially(() -> {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            done.countDown();
        });
        done.await();
    }

    static void select(MainCanvas canvas, int item) throws Exception {
        // The menu wraps, so repeated DOWN reaches any index from 0 to 6. Any other item is never
        // reached, and the loop does not end.
        while (canvas.menu.getSelected() != item) {
            press(canvas, Canvas.DOWN);
        }
    }

    /** From the menu, "开始游戏" to the level's text, then FIRE into play. */
    static GameScreen play(MainCanvas canvas) throws Exception {
        select(canvas, 0);
        press(canvas, Canvas.FIRE);
        waitFor(() -> canvas.levelActive && canvas.level.getState() == 4);
        press(canvas, Canvas.FIRE);
        waitFor(() -> canvas.level.getState() == 2);
        return canvas.level;
    }

    /** Holds FIRE and keeps the crosshair on a live enemy until the level has that many kills. */
    static void kill(MainCanvas canvas, int kills) throws Exception {
        GameScreen level = canvas.level;
        // FIRE stays held. Each pass aims for 5 ms at every enemy not dying, until the reflected
        // kills count reaches the goal or passes it.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        while ((Integer) get(level, "kills") < kills) {
            for (Enemy enemy : level.enemies) {
                if (!enemy.dying) {
                    level.crosshair.x = enemy.x + 4;
                    level.crosshair.y = enemy.y + 10;
                    Thread.sleep(5);
                }
            }
        }
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
    }

    /** Plays level 1 until time is up and FIRE leaves the score screen for the upload prompt. */
    static void gameOver(MainCanvas canvas) throws Exception {
        GameScreen level = play(canvas);
        set(level, "timeLeft", 0);
        // Waits on the canvas's own levelState rather than the level's, then FIRE leaves the score
        // screen.
        waitFor(() -> canvas.levelState == 5 && GameScreen.canAdvance);
        press(canvas, Canvas.FIRE);
        waitFor(() -> canvas.showUpload);
    }

    static Command command(Displayable screen, String label) throws Exception {
        // getCommands is not public in Displayable, so it is called by reflection. The first
        // command whose label matches is returned, and null when none does, which tests use to see
        // that a command was removed.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, and throws
        // NoSuchFieldException for a name it lacks.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // A boxed Integer passed for an int field is unwrapped by Field.set.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
