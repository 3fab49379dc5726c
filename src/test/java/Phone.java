import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The built suite (target/pairs.jad) in MicroEmulator's headless phone, inside the test JVM: the host's
 * MIDlet class loader loads the game and serves its resources, keys go in through the phone's display,
 * and the game's state is read from its own classes as that class loader loaded them.
 */
final class Phone {
    /**
     * The raw key codes the game reads for these keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    static final int KEY_NUM5 = Canvas.KEY_NUM5;

    /** URLs that the game asked the device to open. */
    static final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * MicroEmulator logs this text for a platform request; what follows it is the URL.
     */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    static {
        // Registered once per JVM, so all phones share the list; launch clears it.
        Message.addListener((level, title, text, throwable) -> {
            if (text != null && text.startsWith(REQUEST)) {
                requests.add(text.substring(REQUEST.length()));
            }
        });
    }

    private final Common emulator;
    ClassLoader game;

    /** A new phone with an empty record store, the built suite started on it as the host starts it. */
    Phone() throws Exception {
        this("target/pairs.jad");
    }

    /** A new phone with an empty record store, the suite of the given descriptor started on it. */
    Phone(String jad) throws Exception {
        Headless headless = new Headless();
        // The emulator field of Headless is private, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        // "--rms memory" keeps record stores in memory: each new Phone starts empty, while
        // launching again on the same Phone keeps its store.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", jad));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        launch();
    }

    /** Starts the suite's MIDlet again on this phone, keeping its record store. */
    void launch() throws Exception {
        // A new MIDlet is started only once the thread of the last one is gone.
        waitForMidletThreads();
        requests.clear();
        emulator.initMIDlet(true);
        // Game classes must be looked up through this loader; a class loaded by any other loader
        // would be a separate copy whose statics are not the game's.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // gameScreen is set only once the MIDlet has started.
        waitFor("the game's screen", () -> get("GMidlet", "gameScreen") != null);
        waitScreen(0);
    }

    boolean running() {
        return get("GMidlet", "instance") != null;
    }

    /** Ends the MIDlet the way its own exit does, if it still runs. */
    void stop() throws Exception {
        if (running()) {
            set("MainCanvas", "screenState", -1);
        }
        waitForMidletThreads();
    }

    private static void waitForMidletThreads() throws Exception {
        // MIDlet threads are recognised by their name prefix.
        waitFor("the MIDlet's thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("MIDletThread")));
    }

    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // a key comes a moment after the screen is drawn, as a player's does
            Thread.sleep(100);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // Press and release are spaced apart so each is seen on its own.
            Thread.sleep(160);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            Thread.sleep(160);
        }
    }

    void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    int screen() {
        return (Integer) get("MainCanvas", "screenState");
    }

    int step() {
        return (Integer) get("MainCanvas", "stateStep");
    }

    /** Waits for a screen to be set up (its first step done). */
    void waitScreen(int screen) throws Exception {
        // A step above 0 means the screen's first step has run.
        waitFor("screen " + screen, () -> screen() == screen && step() > 0);
        // the rest of the frame that set it up
        Thread.sleep(100);
    }

    /** The sound question, answered, then the loading screen and the title, to the main menu. */
    void toMenu(boolean sound) throws Exception {
        // FIRE answers yes to sound, SOFT_RIGHT no.
        press(sound ? FIRE : SOFT_RIGHT);
        waitFor("the title's prompt", () -> screen() == 1 && step() == 3);
        press(KEY_NUM5);
        waitScreen(2);
    }

    /** From the main menu: play, the first entry of level select, to the level's intro. */
    void toLevel() throws Exception {
        press(FIRE);
        waitScreen(12);
        press(FIRE);
        waitFor("the level's intro", () -> screen() == 3 && blockState() == 9);
    }

    /** From the level's intro into play. */
    void play() throws Exception {
        press(FIRE);
        waitFor("play", () -> blockState() == 1);
    }

    /** A piece of the game's own class, placed and turned as a restored one is. */
    Object piece(int x, int y, int type, int reversed, int variant, int direction) throws Exception {
        java.lang.reflect.Constructor<?> make = type("Piece").getDeclaredConstructor(int.class, int.class);
        // The constructor may not be public, so access is forced.
        make.setAccessible(true);
        Object piece = make.newInstance(x, y);
        set(piece, "type", (byte) type);
        set(piece, "reversed", (byte) reversed);
        // type and reversed are set before configure, which builds the pattern from them;
        // direction comes after, then resetMove and commitMove make planned and committed
        // positions agree.
        call(piece, "configure", (byte) variant);
        set(piece, "direction", (byte) direction);
        call(piece, "resetMove");
        call(piece, "commitMove");
        return piece;
    }

    /** Puts these pieces on the board, the first one falling. */
    void board(Object falling, Object... stacked) {
        // A Vector of its own, so the game can add to and remove from it.
        java.util.Vector<Object> blocks = new java.util.Vector<Object>(Arrays.asList(stacked));
        set("BlockStack", "blocks", blocks);
        set("BlockStack", "newBlock", falling);
    }

    Object falling() {
        return get("BlockStack", "newBlock");
    }

    int score() {
        return (Integer) get("BlockStack", "score");
    }

    int blockState() {
        return (Byte) get("BlockStack", "state");
    }

    Class<?> type(String name) {
        try {
            // The class is initialised, so its static fields hold their values when read.
            return Class.forName(name, true, game);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's own fields, so the superclasses are searched in
        // turn.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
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

    /** A static field of a game class. */
    Object get(String type, String name) {
        return get(type(type), null, name);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void set(String type, String name, Object value) {
        set(type(type), null, name, value);
    }

    static void set(Object target, String name, Object value) {
        set(target.getClass(), target, name, value);
    }

    private static void set(Class<?> type, Object target, String name, Object value) {
        try {
            // Field.set unboxes and widens but never narrows, so byte fields need Byte values.
            field(type, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a game method; a static one when the target is a class name. */
    Object call(Object target, String name, Object... args) {
        // A String target always means a static call, so a String object cannot be a target.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        try {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    // The first method found with this name and number of parameters is called;
                    // argument types are not matched.
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }

    String text(int index) {
        return ((String[]) get("StringTable", "strings"))[index];
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds at most, checking every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
