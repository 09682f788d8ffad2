/*
 * In level 0, the soft key opens the options screen. Fire on its first item resumes with the
 * player still at column 20, and the soft key also resumes. The second item turns the sound off
 * and then on again. The third item leads to the menu, from which a new game starts level 0 again
 * at column 2.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

    static void openOptions() {
        press(SOFT);
        assertEquals(GameCanvas.SCR_OPT, GameCanvas.screen);
    }

    @Test
    public void aSoftKeyOpensTheOptionsToResumeToggleTheSoundOrQuit() {
        enterLevel0();
        put(20, 9);
        openOptions();
        press(FIRE);
        assertEquals(GameCanvas.SCR_GAME, GameCanvas.screen);
        assertEquals(20, col());
        openOptions();
        press(SOFT);
        assertEquals(GameCanvas.SCR_GAME, GameCanvas.screen);
        openOptions();
        // Items are resume, sound and quit. DOWN then FIRE toggles the sound, a further FIRE on
        // the same item toggles it back, and DOWN then FIRE on the third item quits.
        press(DOWN, FIRE);
        assertEquals(0, GameCanvas2.soundFlags[0]);
        press(FIRE);
        assertEquals(1, GameCanvas2.soundFlags[0]);
        press(DOWN, FIRE);
        waitForMenu();
        press(FIRE);
        settle("a new game", () -> on(GameCanvas.SCR_QUEST) && GameCanvas.transitionTimer == 0);
        press(FIRE);
        waitFor("level 0 again", () -> on(GameCanvas.SCR_GAME) && GameCanvas.level == 0 && col() == 2);
    }
}
