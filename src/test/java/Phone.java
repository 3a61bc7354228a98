import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The phone for tests: MicroEmulator, headless, set up as org.microemu.app.Headless does, runs the
 * MIDlet from the built JAR (property midlet.jar) through its own MIDlet class loader, with an
 * in-memory record store that outlives restart(). One phone per JVM; all is static.
 */
public final class Phone {
    /** Key codes of MicroEmulator's default device; '0'..'9' are KEY0 + n (48..57). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            KEY0 = 48, STAR = 42, POUND = 35;
    public static final String STORE = "PMJRS";
    private static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    private static Common emu;
    private static ClassLoader loader;

    /** Starts the MIDlet on an empty record store (stopping a running one first). */
    public static void start() {
        stop();
        RMS.deleteStores();
        launch();
    }

    /** Stops the MIDlet and starts it again, from fresh classes, on the same record store. */
    public static void restart() {
        stop();
        launch();
    }

    private static void launch() {
        if (emu == null) {
            emu = (Common) get(Headless.class, "emulator", new Headless());
            emu.setRecordStoreManager(RMS);
            String jar = new File(System.getProperty("midlet.jar", "target/mahjong.jar")).getAbsolutePath();
            emu.initParams(new ArrayList<>(Arrays.asList(jar)), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        emu.initMIDlet(true); // opens the JAR in a new MIDletClassLoader; startApp() runs on this thread
        if (!running()) throw new AssertionError("MIDlet did not start");
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(10000, () -> current() != null); // Display.setCurrent takes effect on the event thread
    }

    /**
     * Ends the MIDlet as the phone's exit does (destroyApp(true)); then, as a phone ending its VM
     * would, stops the threads it made (MicroEmulator turns each new Thread into a MIDletThread).
     */
    @SuppressWarnings("deprecation")
    public static void stop() {
        if (!running()) return;
        MIDletBridge.notifyDestroyed();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof MIDletThread && t.isAlive()) {
                try {
                    t.stop(); // JDK 17 (up to 19)
                } catch (UnsupportedOperationException e) {
                    t.interrupt(); // later JDKs: a thread that ignores it keeps running
                }
                unchecked(() -> { t.join(2000); return null; });
            }
    }

    /** True while the MIDlet (not MicroEmulator's launcher) is the current one. */
    public static boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && !(m instanceof Launcher);
    }

    /** Key events go to the Display's event thread, as the phone's keypad sends them. */
    public static void press(int key) { display().keyPressed(key); }

    public static void release(int key) { display().keyReleased(key); }

    /** A press held as long as a finger holds it, so the game's frame loop sees it. */
    public static void tap(int key) {
        press(key);
        unchecked(() -> { Thread.sleep(120); return null; });
        release(key);
    }

    /** The Displayable on the screen (the game's Canvas), or null. */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    private static DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** A class of the MIDlet from its class loader (the last started MIDlet's, also after stop()). */
    public static Class<?> cls(String name) { return unchecked(() -> Class.forName(name, true, loader)); }

    /** Static field, e.g. get("GameCanvas", "gameState"). */
    public static Object get(String cls, String name) { return get(cls(cls), name, null); }

    public static void set(String cls, String name, Object value) {
        unchecked(() -> { field(cls(cls), name).set(null, value); return null; });
    }

    /** Calls a static method found by name and argument count, on the calling (test) thread. */
    public static Object call(String cls, String name, Object... args) {
        for (Method m : cls(cls).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return unchecked(() -> m.invoke(null, args));
            }
        throw new AssertionError("no method " + cls + "." + name + " with " + args.length + " arguments");
    }

    /** Polls every 10 ms until cond holds; fails the test after timeoutMs. */
    public static void waitFor(long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            unchecked(() -> { Thread.sleep(10); return null; });
        }
    }

    /** A copy of record 1 of PMJRS as the MIDlet saved it, or null if there is none. */
    public static byte[] record() { return record(STORE, 1); }

    public static byte[] record(String store, int id) {
        RecordStoreImpl rs = (RecordStoreImpl) ((Hashtable<?, ?>) get(MemoryRecordStoreManager.class, "recordStores", RMS)).get(store);
        if (rs == null) return null;
        synchronized (rs) {
            byte[] b = (byte[]) ((Hashtable<?, ?>) get(RecordStoreImpl.class, "records", rs)).get(id);
            return b == null ? null : b.clone();
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Class<?> c, String name, Object o) { return unchecked(() -> field(c, name).get(o)); }

    private static <T> T unchecked(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
