package unnamed;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/** The phone for the tests: MicroEmulator without a window, with the memory record store. */
final class Phone {

    interface Check {
        boolean ok() throws Exception;
    }

    private static boolean ready;

    static synchronized void boot() {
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
            public boolean platformRequest(String url) { return false; }
        };
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        new Common(context).initParams(params,
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        ready = true;
    }

    /** A new game as the host starts it, on an empty "Street" store; returns once the intro has led to the menu. */
    static Hero_N60 start() throws Exception {
        boot();
        try {
            RecordStore.deleteRecordStore("Street");
        } catch (Exception none) {
        }
        final Hero_N60 hero = new Hero_N60();
        hero.startApp();
        waitFor(new Check() { public boolean ok() { return hero.canvas != null && hero.canvas.menuActive; } });
        return hero;
    }

    static Displayable current(Hero_N60 hero) {
        return Display.getDisplay(hero).getCurrent();
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A key pressed and let go; a game action (Canvas.UP ... Canvas.FIRE) or a soft key's code (-6, -7). */
    static void press(MainCanvas canvas, int key) {
        int code = key > 0 ? canvas.getKeyCode(key) : key;
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }
}
