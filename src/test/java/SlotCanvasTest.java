/*
 * Plays SlotCanvas from keys and commands, reading and setting its private fields through
 * MidletHost, and checks the score arithmetic. Most tests start a round on the first slot and send
 * keys through MidletHost.key, which waits for the game thread to finish each key before any
 * assertion. Key 5 spins, 4 steps the bet, 1 to 3 hold reels, 7 switches five-line mode, 6 moves
 * coins to credits while held, and 0 shows the picture. The last three tests call scoreLine,
 * chargeBet and evaluateHolds directly, without a round.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The game on the canvas, played from keys and commands in a round started from the menus. */
public class SlotCanvasTest {
    private GMIDlet midlet;

    @Before
    public void start() throws Exception {
        midlet = MidletHost.start();
    }

    @Test
    public void theActionCommandSpinsAndScoresTheMiddleRow() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        int credits = canvas.credits;
        // The OK command spins just as key 5 does.
        midlet.commandAction(MidletHost.command(canvas, Command.OK), canvas);
        MidletHost.handled(canvas);
        SlotReel[] reels = reels(canvas);
        // In single-line mode only the middle row counts, paid at bet times that line's score.
        int win = canvas.bet * canvas.scoreLine(reels[0].currentSymbol(), reels[1].currentSymbol(),
            reels[2].currentSymbol());
        if (win > 0) {
            assertEquals(win, canvas.coins);
            assertEquals(credits, canvas.credits);
            // A win leaves credits as they were and shows strings[10] followed by the amount; a
            // loss takes the bet of 1 from credits.
            assertEquals(midlet.strings[10] + win, MidletHost.get(canvas, "message"));
        } else {
            assertEquals(0, canvas.coins);
            assertEquals(credits - 1, canvas.credits);
        }
    }

    @Test
    public void key4CyclesTheBetAndWrapsIt() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        int credits = canvas.credits;
        for (int bet : new int[] {2, 3, 1}) {
            // Each step moves one unit from credits into the bet, so credits + bet keeps its
            // starting value; from 3 the bet wraps to 1.
            MidletHost.key(canvas, Canvas.KEY_NUM4);
            assertEquals(bet, canvas.bet);
            assertEquals(credits + 1, canvas.credits + canvas.bet);
        }

        // Five-line mode draws on coins; entering it here gives a bet of 7 and leaves 95 coins.
        canvas.coins = 100;
        MidletHost.key(canvas, Canvas.KEY_NUM7);
        for (int bet : new int[] {12, 17, 22, 27, 32, 7}) {
            MidletHost.key(canvas, Canvas.KEY_NUM4);
            // In five-line mode the bet steps by 5 taken from coins, so a bet of 12 leaves 90
            // coins, and it wraps from 32 back to 7.
            assertEquals(bet, canvas.bet);
            assertEquals(102, canvas.coins + canvas.bet);
        }
    }

    @Test
    public void holdsKeepAtMostTwoReelsForOneSpin() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        int credits;
        // Holds are offered only after a lost spin, and credits drop only on a loss, so the spins
        // repeat until one loses.
        do {
            credits = canvas.credits;
            MidletHost.key(canvas, Canvas.KEY_NUM5);
        } while (canvas.credits == credits);
        MidletHost.key(canvas, Canvas.KEY_NUM1);
        MidletHost.key(canvas, Canvas.KEY_NUM2);
        MidletHost.key(canvas, Canvas.KEY_NUM3);
        // The third hold is refused, since at most two reels may be held.
        assertEquals(Arrays.asList(true, true, false), holds(canvas));

        SlotReel[] reels = reels(canvas);
        Object first = MidletHost.get(reels[0], "position");
        Object second = MidletHost.get(reels[1], "position");
        MidletHost.key(canvas, Canvas.KEY_NUM5);
        // Held reels keep their positions through the spin, and all holds clear afterwards.
        assertEquals(first, MidletHost.get(reels[0], "position"));
        assertEquals(second, MidletHost.get(reels[1], "position"));
        assertEquals(Arrays.asList(false, false, false), holds(canvas));
        // Holds are not offered again for the spin after a held one.
        MidletHost.key(canvas, Canvas.KEY_NUM1);
        assertEquals(Arrays.asList(false, false, false), holds(canvas));
    }

    @Test
    public void key7EntersAndLeavesFiveLineModeWhoseSpinsScoreFiveLines() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        canvas.coins = 100;
        int credits = canvas.credits;
        MidletHost.key(canvas, Canvas.KEY_NUM7);
        // Entering five-line mode raises the bet from 1 to 7, taking 5 coins and 2 credits.
        assertEquals(7, canvas.bet);
        assertEquals(95, canvas.coins);
        assertEquals(credits - 2, canvas.credits);
        assertEquals(false, MidletHost.get(canvas, "singleLine"));

        MidletHost.key(canvas, Canvas.KEY_NUM5);
        SlotReel[] r = reels(canvas);
        // Each of the five lines pays 2 coins per unit of score: the three rows and the two
        // diagonals through the middle symbol.
        int win = 2 * (canvas.scoreLine(r[0].previousSymbol(), r[1].previousSymbol(), r[2].previousSymbol())
            + canvas.scoreLine(r[0].currentSymbol(), r[1].currentSymbol(), r[2].currentSymbol())
            + canvas.scoreLine(r[0].nextSymbol(), r[1].nextSymbol(), r[2].nextSymbol())
            + canvas.scoreLine(r[0].previousSymbol(), r[1].currentSymbol(), r[2].nextSymbol())
            + canvas.scoreLine(r[0].nextSymbol(), r[1].currentSymbol(), r[2].previousSymbol()));
        if (win > 0) {
            // A winning spin costs nothing, so the 2 credits expected to go are added back; a loss
            // takes 5 coins and 2 credits, for example 95 coins down to 90.
            assertEquals(95 + win, canvas.coins);
            credits += 2;
        } else
            assertEquals(90, canvas.coins);
        assertEquals(credits - 4, canvas.credits);

        int coins = canvas.coins;
        // Leaving the mode returns 5 coins and 2 credits and sets the bet back to 1.
        MidletHost.key(canvas, Canvas.KEY_NUM7);
        assertEquals(1, canvas.bet);
        assertEquals(coins + 5, canvas.coins);
        assertEquals(credits - 2, canvas.credits);
        assertEquals(true, MidletHost.get(canvas, "singleLine"));
    }

    @Test
    public void key6HeldMovesCoinsToCreditsUntilReleasedOrOut() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        canvas.coins = 300;
        int total = canvas.coins + canvas.credits;
        // While 6 is held, coins keep moving to credits, and the total stays the same at every
        // step.
        MidletHost.keyDown(canvas, Canvas.KEY_NUM6);
        MidletHost.waitFor(() -> canvas.coins < 290);
        canvas.keyReleased(Canvas.KEY_NUM6);
        MidletHost.handled(canvas);
        assertTrue(canvas.coins > 0);
        assertEquals(total, canvas.coins + canvas.credits);

        // Pressed and waited on with no release, the move runs until coins reach 0, so all of them
        // end up in credits.
        MidletHost.key(canvas, Canvas.KEY_NUM6);
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(0, canvas.coins);
        assertEquals(total, canvas.credits);

        // The release after the coins ran out does not stop the next hold.
        canvas.coins = 10;
        MidletHost.keyDown(canvas, Canvas.KEY_NUM6);
        // Coins move again, so the earlier release did not block this hold.
        MidletHost.waitFor(() -> canvas.coins < 10);
        canvas.keyReleased(Canvas.KEY_NUM6);
    }

    @Test
    public void key0ShowsThePictureForTheScoreWithoutABubbleAndKey0AgainClosesIt() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        MidletHost.key(canvas, Canvas.KEY_NUM0);
        // Ovoce's thresholds are 1000, 500 and 200 and it has pictures 1 to 4: a score below them
        // all shows the last one, a score of 500 or more the second.
        assertEquals(Arrays.asList(), paint(canvas));
        // The picture index is chosen while painting, so it is read after the paint.
        assertEquals(4, MidletHost.get(canvas.panel, "currentIndex"));
        // Raising credits by 500 lifts the score to 500 or more but below 1000, which gives
        // picture 2.
        canvas.credits += 500;
        paint(canvas);
        assertEquals(2, MidletHost.get(canvas.panel, "currentIndex"));

        MidletHost.key(canvas, Canvas.KEY_NUM0);
        // A second key 0 returns to screen state 1 with splashing off.
        assertEquals(1, MidletHost.get(canvas, "screenState"));
        assertEquals(false, MidletHost.get(canvas, "splashing"));
    }

    @Test
    public void key0ShowsAModeZeroSlotKeptInTheStore() throws Exception {
        // Kept as a download leaves it: one position byte, one threshold (500) whose overlay is
        // picture 2, placed by the extra data.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Writes the header: the name, mode 0, credit 60, a zero short, one threshold of 50 (shown
        // as 500), three blocks each led by their length, then a byte and a short.
        DataOutputStream out = new DataOutputStream(header);
        out.writeUTF("Noc");
        out.writeByte(0);
        out.writeShort(60);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(50);
        for (int count : new int[] {2, 4, 4}) {
            out.writeShort(count);
            out.write(new byte[count]);
        }
        out.writeByte(10);
        out.writeShort(3);
        // The header is the store's first record, followed by three copies of s0 as the pictures.
        RecordStore store = RecordStore.openRecordStore("Obrazky", true);
        store.addRecord(header.toByteArray(), 0, header.size());
        byte[] picture = Files.readAllBytes(Paths.get("src/main/resources/s0"));
        for (int i = 0; i < 3; i++)
            store.addRecord(picture, 0, picture.length);
        store.closeRecordStore();

        MidletHost.choose(midlet, 0);
        MidletHost.choose(midlet, 2);
        // Slot list item 2 opens the stored Noc, whose round starts at 60 - 1 = 59 credits.
        SlotCanvas canvas = (SlotCanvas) MidletHost.current(midlet);
        MidletHost.waitFor(() -> canvas.credits == 59);
        MidletHost.key(canvas, Canvas.KEY_NUM0);
        assertEquals(Arrays.asList(), paint(canvas));
        // Below its single threshold the panel shows picture 1.
        assertEquals(1, MidletHost.get(canvas.panel, "currentIndex"));
    }

    @Test
    public void theGameMenuSavesOpensHelpAndOptionsAndEndsTheRound() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        MidletHost.openGameMenu(midlet, canvas);
        // Back from the game menu returns to the canvas.
        MidletHost.press(midlet, Command.BACK);
        MidletHost.waitFor(canvas::isShown);

        MidletHost.openGameMenu(midlet, canvas);
        MidletHost.choose(midlet, 2);
        assertEquals(midlet.strings[3], MidletHost.current(midlet).getTitle());
        MidletHost.press(midlet, Command.BACK);
        // Back from help and from options returns to the game menu, titled strings[0].
        assertEquals(midlet.strings[0], MidletHost.current(midlet).getTitle());
        MidletHost.choose(midlet, 3);
        assertEquals(midlet.strings[8], MidletHost.current(midlet).getTitle());
        MidletHost.press(midlet, Command.BACK);
        assertEquals(midlet.strings[0], MidletHost.current(midlet).getTitle());

        // With credits at 0, saving confirms with strings[20] rather than the strings[14] seen
        // with a score.
        canvas.credits = 0;
        MidletHost.choose(midlet, 1);
        assertEquals(midlet.strings[20], MidletHost.alertText(midlet));
        MidletHost.waitFor(() -> MidletHost.current(midlet) instanceof List);
        MidletHost.choose(midlet, 0);
        MidletHost.waitForMainMenu();
        // Ending the round clears the panel's slot name.
        MidletHost.waitFor(() -> canvas.panel.slotName == null);
    }

    @Test
    public void aRoundEndsBelowZeroCreditsAndPast99000() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        // A lost spin that neither credits nor coins can pay; a won one is tried again.
        do {
            canvas.credits = 0;
            canvas.coins = 0;
            MidletHost.key(canvas, Canvas.KEY_NUM5);
        } while (canvas.credits == 0);
        // The spin left credits at -1, which ends the round with strings[19].
        assertEquals(-1, canvas.credits);
        assertEquals(midlet.strings[19], MidletHost.alertText(midlet));
        MidletHost.waitForMainMenu();

        MidletHost.startRound(midlet);
        canvas.credits = 99001;
        // Above 99000 credits the next key ends the round with strings[26], and the bet key
        // changes nothing first.
        MidletHost.key(canvas, Canvas.KEY_NUM4);
        assertEquals(99001, canvas.credits);
        assertEquals(midlet.strings[26], MidletHost.alertText(midlet));
        MidletHost.waitForMainMenu();
    }

    @Test
    public void theDemoStartsWhenIdleAndAKeyEndsItAsItWas() throws Exception {
        SlotCanvas canvas = MidletHost.startRound(midlet);
        int credits = canvas.credits;
        long start = System.currentTimeMillis();
        MidletHost.waitFor(() -> MidletHost.get(canvas, "nextState").equals(3));
        // The demo, next state 3, begins only after more than 25 seconds without a key.
        assertTrue(System.currentTimeMillis() - start > 25000);
        Thread.sleep(2000);
        canvas.keyPressed(Canvas.KEY_NUM4);
        // A key sets the next state back to 1; the demo leaves credits and bet untouched, and the
        // key that ends it does not step the bet.
        MidletHost.waitFor(() -> MidletHost.get(canvas, "nextState").equals(1) && !canvas.keyPending);
        Thread.sleep(500);
        assertEquals(credits, canvas.credits);
        assertEquals(1, canvas.bet);
    }

    @Test
    public void clipsPlayOnlyWithMusicOnAndTheVibrateOptionPicksTheMelody() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to see whether /b-off or /b-on gets printed.
        System.setOut(new PrintStream(printed, true));
        try {
            setMusicAndVibrate(false);
            SlotCanvas canvas = MidletHost.startRound(midlet);
            MidletHost.key(canvas, Canvas.KEY_NUM5);
            // With music off, no player is current and no sound is started.
            assertNull(MidletHost.get(canvas, "currentPlayer"));
            for (Object sound : (Object[]) MidletHost.get(canvas, "sounds"))
                assertNotEquals(Player.STARTED, ((Player) sound).getState());
            assertTrue(printed.toString().contains("/b-off"));
            assertFalse(printed.toString().contains("/b-on"));

            // This time the options are reached from the game menu, at its item 3.
            MidletHost.openGameMenu(midlet, canvas);
            setMusicAndVibrate(true);
            MidletHost.press(midlet, Command.BACK);
            MidletHost.waitFor(canvas::isShown);
            MidletHost.key(canvas, Canvas.KEY_NUM5);
            Player player = (Player) MidletHost.get(canvas, "currentPlayer");
            assertTrue(Arrays.asList((Object[]) MidletHost.get(canvas, "sounds")).contains(player));
            // With music on, the spin starts one of the canvas's sounds.
            assertEquals(Player.STARTED, player.getState());
            MidletHost.waitFor(() -> printed.toString().contains("/b-on"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void scoreLinePaysThreesMixesOf678AndZeroLinesOnlyInSingleLineMode() throws Exception {
        SlotCanvas canvas = (SlotCanvas) MidletHost.get(midlet, "gameCanvas");
        // Each row holds three symbols and the expected score: threes pay 25 to 150, 0 0 9 pays
        // 10, 0 9 0 pays 5, any mix of 6, 7 and 8 pays 80, and anything else pays 0.
        int[][] singleLine = {{0, 0, 0, 25}, {1, 1, 1, 50}, {2, 2, 2, 50}, {3, 3, 3, 50}, {4, 4, 4, 60},
            {5, 5, 5, 70}, {6, 6, 6, 80}, {7, 7, 7, 90}, {8, 8, 8, 100}, {9, 9, 9, 150}, {0, 0, 9, 10},
            {0, 9, 0, 5}, {6, 7, 8, 80}, {8, 8, 6, 80}, {6, 7, 5, 0}, {9, 0, 0, 0}, {1, 1, 2, 0}};
        // In five-line mode the 0 and 9 lines pay nothing, while threes and 6-7-8 mixes still pay.
        int[][] fiveLine = {{0, 0, 9, 0}, {0, 9, 0, 0}, {0, 0, 0, 25}, {7, 6, 7, 80}};
        MidletHost.set(canvas, "singleLine", true);
        for (int[] c : singleLine)
            assertEquals(Arrays.toString(c), c[3], canvas.scoreLine(c[0], c[1], c[2]));
        MidletHost.set(canvas, "singleLine", false);
        for (int[] c : fiveLine)
            assertEquals(Arrays.toString(c), c[3], canvas.scoreLine(c[0], c[1], c[2]));
    }

    @Test
    public void chargeBetExchangesCoinsOnlyWhenCreditsRunShort() throws Exception {
        SlotCanvas canvas = (SlotCanvas) MidletHost.get(midlet, "gameCanvas");
        // credits, coins, bet, amount, then the credits, coins and bet expected
        int[][] cases = {{5, 20, 3, 3, 5, 20, 3}, {3, 12, 3, 3, 10, 2, 3}, {2, 7, 2, 2, 9, 0, 2},
            {3, 2, 3, 3, 2, 2, 1}};
        for (int[] c : cases) {
            canvas.credits = c[0];
            canvas.coins = c[1];
            canvas.bet = c[2];
            MidletHost.call(canvas, "chargeBet", c[3]);
            assertArrayEquals(Arrays.toString(c), Arrays.copyOfRange(c, 4, 7),
                new int[] {canvas.credits, canvas.coins, canvas.bet});
        }
    }

    @Test
    public void fiveLinesPayEachLineAndLightOnlyThoseThatPaid() throws Exception {
        SlotCanvas canvas = (SlotCanvas) MidletHost.get(midlet, "gameCanvas");
        // Reel positions 2, 3 and 4 give the rows 6 6 2, 6 2 2 and 2 2 2: the bottom row and the
        // rising diagonal pay 50 each, at 2 a line for a bet of 7.
        SlotReel[] reels = reels(canvas);
        for (int i = 0; i < 3; i++)
            MidletHost.set(reels[i], "position", i + 2);
        MidletHost.set(canvas, "singleLine", false);
        canvas.bet = 7;
        canvas.coins = 10;
        canvas.credits = 50;
        boolean[] lit = new boolean[5];
        // evaluateHolds runs on its own thread so that this thread can sample paylineHits
        // meanwhile, marking each line that is lit at any sample.
        Thread spin = new Thread(() -> {
            try {
                MidletHost.call(canvas, "evaluateHolds");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        spin.start();
        while (spin.isAlive()) {
            boolean[] hits = (boolean[]) MidletHost.get(canvas, "paylineHits");
            for (int i = 0; i < 5; i++)
                lit[i] |= hits[i];
            Thread.sleep(10);
        }
        assertArrayEquals(new boolean[] {false, false, true, false, true}, lit);
        // 10 coins plus 2 × 50 for each of the two lines gives 210, and credits stay at 50.
        assertEquals(210, canvas.coins);
        assertEquals(50, canvas.credits);
    }

    private static SlotReel[] reels(SlotCanvas canvas) {
        return (SlotReel[]) MidletHost.get(canvas, "reels");
    }

    private static java.util.List<Object> holds(SlotCanvas canvas) {
        return Arrays.asList(MidletHost.get(canvas, "hold0"), MidletHost.get(canvas, "hold1"),
            MidletHost.get(canvas, "hold2"));
    }

    private void setMusicAndVibrate(boolean on) throws Exception {
        // The options item is 4 on the main menu and 3 on the game menu; options 1 and 2 are music
        // and vibrate.
        MidletHost.choose(midlet, midlet.mainMenu.isShown() ? 4 : 3);
        List options = (List) MidletHost.current(midlet);
        options.setSelectedIndex(1, on);
        options.setSelectedIndex(2, on);
        MidletHost.press(midlet, Command.BACK);
    }

    /** Paints the canvas and returns the texts that it drew. */
    private static java.util.List<Object> paint(SlotCanvas canvas) {
        java.util.List<Object> texts = new ArrayList<>();
        // Only drawString records anything; the other overridden calls do nothing, so painting
        // needs no real screen.
        canvas.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }
        });
        return texts;
    }
}
