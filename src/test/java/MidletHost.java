import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts GMIDlet in-process the way the host does and drives its screens as a user would. */
class MidletHost {
    /** Starts GMIDlet with the JAD attribute that its download requests send. */
    static GMIDlet start() throws Exception {
        File jad = File.createTempFile("slot", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), "MIDlet-Jar-URL: slot.jar\n".getBytes());
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
            jad.getPath(), "GMIDlet"});
        return waitForMainMenu();
    }

    /** Starts the MIDlet again in the same emulator, as its launcher does, keeping the record stores. */
    static GMIDlet restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForMainMenu();
    }

    /**
     * Waits for the main menu and for the canvas's game thread to end (stopGame leaves screen state
     * 5): a new round started during that thread's last pass would be run by both threads.
     */
    static GMIDlet waitForMainMenu() throws Exception {
        waitFor(() -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m instanceof GMIDlet && ((GMIDlet) m).mainMenu != null && ((GMIDlet) m).mainMenu.isShown()
                && get(get(m, "gameCanvas"), "screenState").equals(5);
        });
        return (GMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    static Displayable current(GMIDlet m) {
        return Display.getDisplay(m).getCurrent();
    }

    /** Chooses an item of the list on screen and waits for the screen that it leads to. */
    static void choose(GMIDlet m, int index) throws InterruptedException {
        List list = (List) current(m);
        list.setSelectedIndex(index, true);
        m.commandAction(List.SELECT_COMMAND, list);
        waitFor(() -> !list.isShown());
    }

    /** Fires the screen's command of the given type (Command.BACK, OK, ITEM) and waits for the next screen. */
    static void press(GMIDlet m, int type) throws Exception {
        Displayable d = current(m);
        m.commandAction(command(d, type), d);
        waitFor(() -> !d.isShown());
    }

    static Command command(Displayable d, int type) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d))
            if (((Command) c).getCommandType() == type)
                return (Command) c;
        throw new AssertionError("no command of type " + type);
    }

    /** Opens the game menu with the canvas's Menu command. */
    static void openGameMenu(GMIDlet m, SlotCanvas canvas) throws Exception {
        m.commandAction(command(canvas, Command.ITEM), canvas);
        waitFor(() -> current(m) instanceof List);
    }

    static String alertText(GMIDlet m) throws InterruptedException {
        waitFor(() -> current(m) instanceof Alert);
        return ((Alert) current(m)).getString();
    }

    /** Ends the MIDlet from the main menu. */
    static void exit(GMIDlet m) throws InterruptedException {
        m.mainMenu.setSelectedIndex(5, true);
        m.commandAction(List.SELECT_COMMAND, m.mainMenu);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != m);
    }

    /** Chooses a slot from the slot list on screen and waits for its round to start. */
    static SlotCanvas playSlot(GMIDlet m, int index) throws Exception {
        String name = ((List) current(m)).getString(index);
        choose(m, index);
        SlotCanvas canvas = (SlotCanvas) current(m);
        int credit = slotCredit(name);
        waitFor(() -> canvas.credits == credit - 1);
        return canvas;
    }

    /** Starts a round of the first slot from the main menu. */
    static SlotCanvas startRound(GMIDlet m) throws Exception {
        choose(m, 0);
        return playSlot(m, 0);
    }

    /** Presses a key again and again until the canvas takes it. */
    static void keyDown(SlotCanvas c, int key) throws InterruptedException {
        c.lastKey = 0;
        waitFor(() -> {
            c.keyPressed(key);
            return c.lastKey == key;
        });
    }

    /** Presses a key and waits until the game thread has handled it. */
    static void key(SlotCanvas c, int key) throws InterruptedException {
        keyDown(c, key);
        handled(c);
    }

    /** Waits until the game thread has taken the pending key and left handleKey. */
    static void handled(SlotCanvas c) throws InterruptedException {
        Thread game = (Thread) get(c, "gameThread");
        waitFor(() -> !c.keyPending && game.getState() != Thread.State.RUNNABLE
            && Arrays.stream(game.getStackTrace()).noneMatch(f -> f.getMethodName().equals("handleKey")));
    }

    /** Reads a private field. */
    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a private method. */
    static void call(Object o, String name, Object... args) throws Exception {
        for (Method method : o.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(o, args);
            }
    }

    /** The starting credit that a slot's resource holds, after its mode byte. */
    static int slotCredit(String name) throws Exception {
        try (DataInputStream in = resource(name)) {
            in.readByte();
            return in.readShort();
        }
    }

    static DataInputStream resource(String name) {
        return new DataInputStream(MidletHost.class.getResourceAsStream("/" + name));
    }
}
