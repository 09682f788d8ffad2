/*
 * Stand-in for the licence server, which cannot be had: a small HTTP server on loopback that
 * refuses every request. It prints the request line it got and answers with a refusal.
 *
 *     java stubs/licence-server/LicenceServer.java [port]        (port 8080 by default)
 *
 * The game's licence request names its own host; the emulator's JVM reaches this server as its
 * HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenceServer {

    static final String REFUSAL = "LISANS ONAYLANMADI";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("licence server stand-in on 127.0.0.1:" + port + ", refusing every request");
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                    String request = in.readLine();
                    for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                        // the headers are read and left alone
                    }
                    System.out.println(request);
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + REFUSAL.length()
                            + "\r\nConnection: close\r\n\r\n" + REFUSAL).getBytes("ISO-8859-1"));
                    out.flush();
                }
            }
        }
    }
}
