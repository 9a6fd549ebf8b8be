import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts Sib once in MicroEmulator (headless, in this JVM, with the phone's device
 * profile and MicroEmulator's own MIDlet class loader), sends key codes through the emulator's
 * display, and reads or sets the game's fields, which live in the MIDlet's class loader.
 */
final class Emu {

    static MIDlet midlet;

    static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--device", "device/siemens130.xml", "--rms", "memory", "Sib" });
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    static Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(String name) throws Exception {
        Field f = type("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas());
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        assign(field(name), canvas(), value);
    }

    /** Sets a field, narrowing or widening an int to the field's own integral type. */
    static void assign(Field f, Object owner, Object value) throws Exception {
        Class<?> t = f.getType();
        if (value instanceof Integer && t != int.class && t != Integer.class && t != Object.class) {
            int v = (Integer) value;
            value = t == short.class ? (Object) (short) v : t == byte.class ? (Object) (byte) v : (Object) (long) v;
        }
        f.set(owner, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : type("GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Member of a Sprite. */
    static Object member(Object sprite, String name) throws Exception {
        Field f = sprite.getClass().getDeclaredField(name);
        return f.get(sprite);
    }

    /** Runs the change between two frames, while the frame loop is held. */
    static void between(Step step) throws Exception {
        set("paused", true);
        waitFor(() -> !inFrame());
        try {
            step.run();
        } finally {
            set("paused", false);
        }
    }

    /** Whether the frame loop is inside a frame (it waits for the frame's paint there). */
    static boolean inFrame() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getMethodName().equals("serviceRepaints")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the frame loop has begun n more frames, however slow the machine is. */
    static void frames(int n) throws Exception {
        long last = (Long) get("frameStamp");
        for (int seen = 0, i = 0; seen < n && i < 6000; i++) {
            Thread.sleep(5);
            long now = (Long) get("frameStamp");
            if (now != last) {
                last = now;
                seen++;
            }
        }
    }

    /** A press and release of one key, as the phone sends it, each held for a few frames. */
    static void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            key(code, true);
            frames(3);
            key(code, false);
            frames(3);
        }
    }

    static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        }
    }

    /** Waits until the check holds, then until the frame that may have made it hold is over. */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 6000 && !check.ok(); i++) {
            Thread.sleep(5);
        }
        for (int i = 0; i < 6000 && inFrame(); i++) {
            Thread.sleep(5);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    interface Step {
        void run() throws Exception;
    }

    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SOFT_LEFT = -1, SOFT_RIGHT = -4, CENTRE = -26;
}
