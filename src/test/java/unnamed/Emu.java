package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Loads the game's classes the way MicroEmulator loads a MIDlet: through its
 * MIDlet class loader, which rewrites getResourceAsStream, on a headless
 * device. Game classes are reached by reflection, as they live in that loader.
 */
final class Emu {

    private static MIDletClassLoader loader;

    static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            Headless headless = new Headless();
            // Headless keeps its Common emulator in a private field, reached here by reflection.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            List args = new ArrayList();
            // "--rms memory" keeps record stores in memory.
            args.add("--rms");
            args.add("memory");
            Common emulator = (Common) f.get(headless);
            emulator.initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
            create.setAccessible(true);
            loader = (MIDletClassLoader) create.invoke(emulator, false);
            // Adds the class path holding DataReader, so the game's classes are loaded by this
            // loader and not by the test's.
            loader.addClassURL("unnamed.DataReader");
            // Game resource reads then go through this loader, the one addResources extends.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }

    /**
     * Starts the game from its MIDlet on a headless MicroEmulator, which keeps
     * record stores in memory unless the options say "--rms", "file"; returns the canvas shown.
     */
    static Object startGame(String... options) throws Exception {
        List args = new ArrayList(Arrays.asList(options));
        // The options come first; the device size and the MIDlet class name close the argument
        // list.
        args.addAll(Arrays.asList("--resizableDevice", "240", "320", "com.sinaflying.engine.GameMIDlet"));
        Headless.main((String[]) args.toArray(new String[0]));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Switches to the loader running the MIDlet, so that type and get see the live game's
        // statics and not a second copy of its classes.
        loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        Object canvas = null;
        // Polls 100 x 50 ms, about 5 s; null when nothing is shown by then.
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            canvas = Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    static int screenState() throws Exception {
        return type("GameScreen").getField("screenState").getInt(null);
    }

    /** Waits up to seconds for the game to reach the screen state; true when it did. */
    static boolean reach(int state, int seconds) throws Exception {
        // seconds is widened to long before the multiply.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (screenState() == state) {
                return true;
            }
        }
        return false;
    }

    /** Presses and releases a phone key (a MIDP key code) on the canvas, as the emulator does. */
    static void press(Object canvas, int keyCode) throws Exception {
        call(canvas, "keyPressed", keyCode);
        // The pauses let the game's frames see the key first down, then up.
        Thread.sleep(200);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(100);
    }

    /** MIDP key codes as MicroEmulator hands them to the canvas. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Goes from the sound prompt through the title to the main menu; returns the canvas. */
    static Object toMainMenu(Object canvas) throws Exception {
        if (!reach(14, 60)) {
            throw new AssertionError("no sound prompt");
        }
        press(canvas, FIRE);
        if (!reach(31, 10)) {
            throw new AssertionError("no title");
        }
        press(canvas, FIRE);
        if (!reach(2, 10)) {
            throw new AssertionError("no main menu");
        }
        return canvas;
    }

    /** From the main menu through a new game's prologue and loading into play (state 8); returns the canvas. */
    static Object toPlay(Object canvas) throws Exception {
        press(canvas, FIRE);
        if (!reach(27, 10)) {
            throw new AssertionError("no prologue");
        }
        // 48 is the MIDP code of the 0 key.
        press(canvas, 48);
        throughLoading(canvas);
        return canvas;
    }

    /** Through the loading screen (state 12): once its bar is full, 5 goes on into play (state 8). */
    static void throughLoading(Object canvas) throws Exception {
        if (!reach(12, 10)) {
            throw new AssertionError("no loading screen");
        }
        // Waits up to 50 x 100 ms for loadProgress 5; FIRE is pressed either way, and reach(8)
        // then tells whether it was taken.
        for (int i = 0; i < 50 && (Integer) get("GameScene", "loadProgress") < 5; i++) {
            Thread.sleep(100);
        }
        press(canvas, FIRE);
        if (!reach(8, 10)) {
            throw new AssertionError("no play");
        }
    }

    /** In play the left soft key opens the tab bar; down to the tab, 5 opens it (state 18). */
    static void openTab(Object canvas, int tab) throws Exception {
        press(canvas, LEFT_SOFT);
        // At most five downs; if the tab is not reached by then, FIRE opens whatever is selected.
        for (int i = 0; i < 5 && (Integer) get("GameScreen", "subMenuIndex") != tab; i++) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
        if (!reach(18, 5)) {
            throw new AssertionError("no tab");
        }
    }

    /** The right soft key closes the tab, a second one the tab bar: play goes on. */
    static void closeTab(Object canvas) throws Exception {
        press(canvas, RIGHT_SOFT);
        if (!reach(8, 5)) {
            throw new AssertionError("no play");
        }
        press(canvas, RIGHT_SOFT);
        // Read right after press's 100 ms pause, with no further wait.
        if ((Boolean) get("GameScene", "showingTabBar")) {
            throw new AssertionError("the tab bar stays");
        }
    }

    /** The field name of the object, looked up in its class and its superclasses. */
    static Field field(Object o, String name) throws Exception {
        // The first declaring class wins, so a subclass field hides one of the same name above it.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int intField(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    /** The hero's purses (0 gold), the array itself. */
    static int[] currency(Object hero) throws Exception {
        return (int[]) field(hero, "currency").get(hero);
    }

    /** The hero's 42-slot bag, the array itself. */
    static long[] bag(Object hero) throws Exception {
        return (long[]) field(hero, "inventory").get(hero);
    }

    static Object get(String type, String field) throws Exception {
        // Only the named class is searched, not its superclasses as in field.
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Makes the files below dir readable to the game as /name resources. */
    static void addResources(File dir) throws Exception {
        ((MIDletClassLoader) loader()).addURL(dir.toURI().toURL());
    }

    static Class type(String name) throws Exception {
        // The first call builds the loader.
        return loader().loadClass("unnamed." + name);
    }

    /** Calls the static or instance method name on target (a class name or an object). */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A String target names a class, so a String can never be the instance called on.
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with the name and the argument count wins, subclass first;
                // overloads of equal count are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Static methods get a null receiver; boxed arguments are unboxed by invoke.
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Emu() {
    }
}
