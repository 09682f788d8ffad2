/*
 * Enters level 4, presses fire once, then puts the player on cells (26,5) and (38,9) in turn. It
 * checks the finish screen's dialog text and a yellow pixel, then checks that fire returns to the
 * menu.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class FinishTest {

    @Test
    public void afterLevel4TheFinishScreenLeadsToTheMenu() {
        enterLevel(4);
        press(FIRE);
        put(26, 5);
        put(38, 9);
        waitFor("the finish screen", () -> on(GameCanvas.SCR_FINISH) && GameCanvas.charIndex > 2);
        assertEquals(ScriptEngine.resourceId("txtFinish"), GameCanvas.dialogId);
        assertEquals(0xFFFF88, pixel(88, 20));
        press(FIRE);
        waitForMenu();
    }
}
