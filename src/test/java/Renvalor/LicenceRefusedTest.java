package Renvalor;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** lock_gprs asks the licence server through the JVM's HTTP proxy, here the stand-in in stubs/. */
public class LicenceRefusedTest {

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts lock_gprs with the test JAD's ID and Device, its HTTP proxy at the port. */
    static void startLock(int proxyPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/test/resources/lock_gprs.jad",
            "Renvalor.lock_gprs"});
    }

    /** Waits for the form the lock shows after its first one, and returns its title and text. */
    static String shown() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Phone.waitFor("the lock's answer", () -> display.getCurrent() != null && !text(display).startsWith("SUNUCUYA"));
        return display.getCurrent().getTitle() + ": " + text(display);
    }

    static String text(Display display) {
        return ((StringItem) ((Form) display.getCurrent()).get(0)).getText();
    }

    @Test
    public void theRefusalIsShownAndTheGameDoesNotStart() throws Exception {
        int port = freePort();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/licence-server/LicenceServer.java", String.valueOf(port)).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            assertTrue(out.readLine().startsWith("licence server stand-in"));
            startLock(port);
            assertEquals("GET http://service.example/u2.aspx?KEY=U&ID=4242&DEVICE=TESTPHONE HTTP/1.1", out.readLine());
            assertEquals("LİSANS: LISANS ONAYLANMADI", shown());
            assertNull(MainMidlet.canvas);
        } finally {
            server.destroy();
        }
    }
}
