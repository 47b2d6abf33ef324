package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            Common emulator = (Common) f.get(headless);
            emulator.initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
            create.setAccessible(true);
            loader = (MIDletClassLoader) create.invoke(emulator, false);
            loader.addClassURL("unnamed.DataReader");
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }

    /** Makes the files below dir readable to the game as /name resources. */
    static void addResources(File dir) throws Exception {
        ((MIDletClassLoader) loader()).addURL(dir.toURI().toURL());
    }

    static Class type(String name) throws Exception {
        return loader().loadClass("unnamed." + name);
    }

    /** Calls the static or instance method name on target (a class name or an object). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Emu() {
    }
}
