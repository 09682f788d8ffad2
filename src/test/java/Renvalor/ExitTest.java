package Renvalor;

import static Renvalor.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void item3EndsTheMidlet() {
        startAtMenu();
        press(UP);
        hold(FIRE);
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(GameCanvas2.midlet) == null);
    }
}
