import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts GMIDlet in-process the way the host does and drives its screens as a user would. */
class MidletHost {
    static GMIDlet start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GMIDlet"});
        return waitForMainMenu();
    }

    /** Starts the MIDlet again in the same emulator, as its launcher does, keeping the record stores. */
    static GMIDlet restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForMainMenu();
    }

    static GMIDlet waitForMainMenu() throws Exception {
        waitFor(() -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m instanceof GMIDlet && ((GMIDlet) m).mainMenu != null && ((GMIDlet) m).mainMenu.isShown();
        });
        return (GMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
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

    /** Fires the screen's command of the given type (Command.BACK, OK, ITEM). */
    static void press(GMIDlet m, int type) throws Exception {
        Displayable d = current(m);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d))
            if (((Command) c).getCommandType() == type) {
                m.commandAction((Command) c, d);
                waitFor(() -> !d.isShown());
                return;
            }
        throw new AssertionError("no command of type " + type);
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
