/*
 * Runs stubs/SlotServer.java in a separate Java process on a free local port, once for the whole
 * class, and points http.proxyHost and http.proxyPort at it before each test starts a fresh
 * GMIDlet, so that the main menu's item 6 talks to that process. The tests check that a listed
 * slot downloads, plays with its file's credit and thresholds, and is then kept and can be loaded
 * from the local slot list. They also check that ImageLoader reads a slot the same however its
 * bytes arrive, and which alerts follow when nothing answers or the server lacks the slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Slots from the main menu's last item, served by the download server's stand-in. */
public class DownloadTest {
    private static Process server;
    private static int port;
    private GMIDlet midlet;

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SlotServer.java",
            String.valueOf(port)).inheritIO().start();
        // Polls until a TCP connect succeeds, so no test reaches the server before it listens.
        MidletHost.waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void start() throws Exception {
        // Set before the MIDlet starts, so its first download request already goes to the server
        // process.
        proxyTo(port);
        midlet = MidletHost.start();
    }

    @Test
    public void aServersSlotIsDownloadedPlayedAndThenListedAndLoadedFromTheStore() throws Exception {
        // The server's list is expected to be exactly these file names in sorted order.
        String[] held = new File("stubs/slots").list();
        Arrays.sort(held);
        SlotCanvas canvas = serverList();
        assertEquals(Arrays.asList(held), items());

        // Reads the header of the second file: a mode byte, the starting credit, a skipped short,
        // then the number of thresholds.
        DataInputStream slot = new DataInputStream(new FileInputStream("stubs/slots/" + held[1]));
        slot.readByte();
        int credit = slot.readShort();
        slot.readShort();
        short[] thresholds = new short[slot.readShort()];
        for (int i = 0; i < thresholds.length; i++)
            thresholds[i] = (short) (slot.readShort() * 10);
        slot.close();
        MidletHost.choose(midlet, 1);
        // Starting a round takes a bet of 1, so a slot with credit 60 shows 59.
        MidletHost.waitFor(() -> canvas.credits == credit - 1);
        assertEquals(held[1], canvas.panel.slotName);
        assertArrayEquals(thresholds, canvas.panel.thresholds);

        MidletHost.openGameMenu(midlet, canvas);
        MidletHost.choose(midlet, 0);
        // Game menu item 0 ends the round and returns to the main menu, whose item 0 opens the
        // local slot list.
        MidletHost.waitForMainMenu();
        MidletHost.choose(midlet, 0);
        java.util.List<String> names = items();
        // The list holds the built-in names counted by the first short of sez, plus the downloaded
        // slot, which comes last.
        assertEquals(MidletHost.resource("sez").readShort() + 1, names.size());
        assertEquals(held[1], names.get(names.size() - 1));
        // With credits zeroed first, the wait below can only pass once the stored slot's round
        // restarts with its own credit.
        canvas.credits = 0;
        MidletHost.choose(midlet, names.size() - 1);
        MidletHost.waitFor(() -> canvas.credits == credit - 1);
        assertArrayEquals(thresholds, canvas.panel.thresholds);
    }

    @Test
    public void aSlotArrivingAByteAtATimeIsReadAsWhenItArrivesWhole() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("stubs/slots/Hvezdy"));
        // Hands out at most one byte per bulk read, so a reader that expects one read to fill its
        // buffer would end up with different arrays.
        InputStream trickle = new ByteArrayInputStream(file) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        ImageLoader whole = new ImageLoader(midlet, 14);
        ImageLoader inBytes = new ImageLoader(midlet, 14);
        // Both loaders store the same file through the private readAndStore, and their parsed
        // arrays must then match part by part.
        MidletHost.call(whole, "readAndStore", new DataInputStream(new ByteArrayInputStream(file)), false);
        MidletHost.call(inBytes, "readAndStore", new DataInputStream(trickle), false);
        for (String part : new String[] {"labelOffsets", "labelColors", "imagePositions"})
            assertArrayEquals((byte[]) MidletHost.get(whole, part), (byte[]) MidletHost.get(inBytes, part));
        assertArrayEquals((Object[]) MidletHost.get(whole, "imageData"),
            (Object[]) MidletHost.get(inBytes, "imageData"));
    }

    @Test
    public void withNoServerAnsweringTheLoadAlertLeadsToTheMainMenu() throws Exception {
        // The proxy now names a port where nothing listens, so the request fails and strings[17]
        // is shown.
        proxyTo(freePort());
        MidletHost.choose(midlet, 6);
        assertEquals(midlet.strings[17], MidletHost.alertText(midlet));
        MidletHost.waitForMainMenu();
    }

    @Test
    public void aSlotThatTheServerDoesNotHoldBringsTheServersMessage() throws Exception {
        serverList();
        // As if the server had dropped the slot since it sent its list.
        ((List) MidletHost.current(midlet)).set(0, "Nic", null);
        // The item now names a slot that the server does not hold, and the alert carries the text
        // that the server sent back.
        MidletHost.choose(midlet, 0);
        assertEquals("Automat Nic na serveru není", MidletHost.alertText(midlet));
        MidletHost.waitFor(() -> MidletHost.current(midlet) instanceof List);
        // After the alert the slot list comes back, strings[24] being its title.
        assertEquals(midlet.strings[24], MidletHost.current(midlet).getTitle());
    }

    /** Opens the server's slot list from the main menu and waits for the thread that fetched it. */
    private SlotCanvas serverList() throws Exception {
        SlotCanvas canvas = (SlotCanvas) MidletHost.get(midlet, "gameCanvas");
        MidletHost.choose(midlet, 6);
        // Returns once the list is on screen and the panel's names have been cleared.
        MidletHost.waitFor(() -> MidletHost.current(midlet) instanceof List && canvas.panel.names == null);
        return canvas;
    }

    private java.util.List<String> items() {
        List list = (List) MidletHost.current(midlet);
        java.util.List<String> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            items.add(list.getString(i));
        return items;
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and its number is read before the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
