/*
 * Drives GMIDlet from its main menu in the emulator, with a fresh start for each test. The tests
 * cover the menu's layout, the slot list and a round's first bet, saving a round and resuming it
 * with Continue after a restart, the help and about texts, options that survive a restart, and
 * exit. Restarts go through MidletHost.restart, which keeps the record stores, so what one run
 * saves the next run reads. The resources sez, he and ab are read here in the form the MIDlet
 * shows them: a short count, then that many UTF strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GMIDletTest {
    private GMIDlet midlet;

    @Before
    public void start() throws Exception {
        midlet = MidletHost.start();
    }

    @Test
    public void startShowsTheMainMenuWithSevenItems() {
        assertEquals(7, midlet.mainMenu.size());
        assertEquals(midlet.strings[0], midlet.mainMenu.getTitle());
        assertEquals(midlet.strings[1], midlet.mainMenu.getString(0));
        assertEquals(midlet.strings[5], midlet.mainMenu.getString(5));
        // The last item shows strings[15], so menu positions do not follow string indexes past
        // item 5.
        assertEquals(midlet.strings[15], midlet.mainMenu.getString(6));
    }

    @Test
    public void slotListStartsARoundWithTheSlotsCredit() throws Exception {
        MidletHost.choose(midlet, 0);
        List slots = (List) MidletHost.current(midlet);
        assertEquals(midlet.strings[24], slots.getTitle());
        // The slot list must show the names of sez in the same order.
        String[] names = readStrings("sez");
        assertEquals(names.length, slots.size());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], slots.getString(i));

        SlotCanvas canvas = MidletHost.playSlot(midlet, 1);
        assertEquals(names[1], canvas.panel.slotName);
        // The round starts with a bet of 1 already taken from the slot's credit.
        assertEquals(MidletHost.slotCredit(names[1]) - 1, canvas.credits);
        assertEquals(1, canvas.bet);
    }

    @Test
    public void continueResumesTheSavedSlotAndScore() throws Exception {
        MidletHost.choose(midlet, 1);
        // With nothing saved, Continue only shows strings[21] and then returns to the main menu.
        assertEquals(midlet.strings[21], MidletHost.alertText(midlet));
        MidletHost.waitForMainMenu();

        MidletHost.choose(midlet, 0);
        SlotCanvas canvas = MidletHost.playSlot(midlet, 0);
        String slot = canvas.panel.slotName;
        int credit = MidletHost.slotCredit(slot);
        // A spin always moves the score away from the slot's credit: a loss charges the bet, a win
        // adds coins. Keys are taken once the round's first message is gone.
        MidletHost.waitFor(() -> {
            canvas.keyPressed(Canvas.KEY_NUM5);
            // Right after the start, credits + bet + coins equals the slot's credit, for example
            // 59 + 1 + 0 = 60; a lost spin gives 58 + 1 + 0 = 59, so the loop ends.
            return canvas.credits + canvas.bet + canvas.coins != credit;
        });
        MidletHost.waitFor(() -> {
            // Key code 22 is sent again and again until the canvas gives way to the game menu
            // list.
            if (!(MidletHost.current(midlet) instanceof List))
                canvas.keyPressed(22);
            return MidletHost.current(midlet) instanceof List;
        });
        int score = canvas.credits + canvas.bet + canvas.coins;
        // Game menu item 1 saves the round and confirms with strings[14]; item 0 then ends the
        // round.
        MidletHost.choose(midlet, 1);
        assertEquals(midlet.strings[14], MidletHost.alertText(midlet));
        MidletHost.waitFor(() -> MidletHost.current(midlet) instanceof List);
        MidletHost.choose(midlet, 0);
        MidletHost.exit(midlet);

        // The restart keeps the saved round in the record stores.
        GMIDlet next = MidletHost.restart();
        MidletHost.choose(next, 1);
        SlotCanvas resumed = (SlotCanvas) MidletHost.current(next);
        // Resuming takes a fresh bet of 1 from the saved score.
        MidletHost.waitFor(() -> resumed.credits == score - 1);
        assertEquals(slot, resumed.panel.slotName);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        MidletHost.choose(midlet, 2);
        assertEquals(midlet.strings[3], MidletHost.current(midlet).getTitle());
        // Each line of he ends with a newline, the last one too.
        assertEquals(readText("he"), formText());
        MidletHost.press(midlet, Command.BACK);
        assertTrue(midlet.mainMenu.isShown());

        MidletHost.choose(midlet, 3);
        assertEquals(midlet.strings[4], MidletHost.current(midlet).getTitle());
        assertEquals(readText("ab"), formText());
    }

    @Test
    public void optionsAreSavedOnBackAndReadOnTheNextStart() throws Exception {
        MidletHost.choose(midlet, 4);
        List options = (List) MidletHost.current(midlet);
        // Option 1 is music and starts on; clearing it and pressing Back stores the choice.
        assertTrue(options.isSelected(1));
        options.setSelectedIndex(1, false);
        MidletHost.press(midlet, Command.BACK);
        assertFalse(midlet.musicOn);
        assertTrue(midlet.mainMenu.isShown());

        MidletHost.exit(midlet);
        GMIDlet next = MidletHost.restart();
        assertNotSame(midlet, next);
        // Only music was changed, so messages and vibrate stay on.
        assertFalse(next.musicOn);
        assertTrue(next.messagesOn);
        assertTrue(next.vibrateOn);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MidletHost.exit(midlet);
        // After exit the bridge holds neither this MIDlet as the current one nor a context for it.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    private String formText() {
        // Help and about put their text in the form's first item.
        return ((StringItem) ((Form) MidletHost.current(midlet)).get(0)).getText();
    }

    private static String[] readStrings(String name) throws Exception {
        try (DataInputStream in = MidletHost.resource(name)) {
            String[] result = new String[in.readShort()];
            for (int i = 0; i < result.length; i++)
                result[i] = in.readUTF();
            return result;
        }
    }

    private static String readText(String name) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : readStrings(name))
            text.append(line).append('\n');
        return text.toString();
    }
}
