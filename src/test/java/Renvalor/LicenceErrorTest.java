/*
 * freePort closes its socket again, so nothing listens at the proxy port. The lock must show its
 * connection error and never create the game canvas.
 */
package Renvalor;

import static Renvalor.LicenceRefusedTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LicenceErrorTest {

    @Test
    public void withNothingAtTheProxyTheConnectionErrorIsShown() throws Exception {
        startLock(freePort());
        assertEquals("HATA: BAĞLANTI KURULAMADI!", shown());
        assertNull(MainMidlet.canvas);
    }
}
