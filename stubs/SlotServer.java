/*
 * Stand-in for the slot download server at the URL fixed in ImageLoader.requestData, which can't
 * be reached. Started from the project's root with `java stubs/SlotServer.java <port>`; the
 * emulator's JVM reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. It holds the
 * slot files in stubs/slots: for slot "/" it answers their list, for a slot that it holds that
 * file, and for any other name an error message.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SlotServer {
    private static final File SLOTS = new File("stubs/slots");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/wap/d.x", SlotServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // The request body, in the order ImageLoader.requestData writes it.
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readUTF(); // "Slot"
        in.readUTF(); // device model
        in.readShort();
        in.readByte();
        in.readByte();
        String slot = in.readUTF();
        in.readUTF(); // MIDlet-Jar-URL
        in.readUTF(); // "SET610"
        in.readUTF(); // IMEI

        String[] names = SLOTS.list();
        Arrays.sort(names);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (slot.equals("/")) {
            // The names, then an icon for each as ImageLoader.readStringArray reads them; size 0
            // is no icon.
            out.writeByte(0);
            out.writeShort(names.length);
            for (String name : names)
                out.writeUTF(name);
            for (String name : names)
                out.writeShort(0);
        } else if (Arrays.asList(names).contains(slot)) {
            out.writeByte(0);
            out.write(Files.readAllBytes(new File(SLOTS, slot).toPath()));
        } else {
            out.writeByte(1);
            out.writeUTF("Automat " + slot + " na serveru není");
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(body.toByteArray());
        }
    }
}
