/*
 * Fills each pool slot that has neither an image nor pixels with the dummy buffer. Loading the
 * portraits then finds no free slot, and the test waits for the MIDlet to be destroyed.
 */
package Renvalor;

import static Renvalor.Phone.*;

import org.junit.Test;

public class FullPoolTest {

    @Test
    public void aSpriteThatFindsThePoolFullEndsTheMidlet() {
        startAtMenu();
        for (Sprite s : Sprite.pool) {
            if (s.image == null && s.pixels == null) {
                s.pixels = Sprite.dummyBuffer;
            }
        }
        Sprite.load(ScriptEngine.resourceId("portraits"), 0);
        waitForTheEnd();
    }
}
