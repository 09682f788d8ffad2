/*
 * Drives one MainMidlet session in name order, so each test starts at the menu where the previous
 * one left it. The tests cover the splash, moving and wrapping the selection, the sound toggle on
 * item 1, paging through the help text on item 2, pause and resume during the help, and finally
 * item 0's quest screen.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens a player meets before a level, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        start("Renvalor.MainMidlet");
    }

    static void select(int item) {
        while (GameCanvas.menuSelection != item) {
            press(DOWN);
        }
    }

    static void openHelp() {
        select(2);
        press(FIRE);
        // charIndex above 2 shows that the help text has begun typing on a screen that is already
        // set up.
        waitFor("help typing", () -> on(GameCanvas.SCR_INFO) && GameCanvas.charIndex > 2);
    }

    @Test
    public void a_splashThenMenu() {
        waitFor("the splash drawn", () -> on(GameCanvas.SCR_SPLASH) && pixel(88, 4) == 0x203060);
        waitForMenu();
        assertEquals(0x000040, pixel(4, 4));
        assertEquals(4, ScriptEngine.slots[0].actor.mapHeight);
    }

    @Test
    public void b_upAndDownMoveTheSelectionAndWrap() {
        assertEquals(0, GameCanvas.menuSelection);
        press(UP);
        // UP from item 0 wraps to 3. Two DOWNs then go 3→0→1, and three more go 1→2→3→0.
        assertEquals(3, GameCanvas.menuSelection);
        press(DOWN, DOWN);
        assertEquals(1, GameCanvas.menuSelection);
        press(DOWN, DOWN, DOWN);
        assertEquals(0, GameCanvas.menuSelection);
    }

    @Test
    public void c_fireOnItem1TurnsTheSoundOffAndOn() {
        select(1);
        press(FIRE);
        // Fire on item 1 turns soundFlags[0] from 1 to 0.
        assertEquals(0, GameCanvas2.soundFlags[0]);
        press(DOWN);
        // Once the selection has left item 1, slot 0's actor cell 1 reads 5 with the sound off and
        // 2 with it on.
        assertEquals(5, ScriptEngine.slots[0].actor.cells[1]);
        // UP goes back to item 1, FIRE turns the sound on again, and DOWN moves away so that cell
        // 1 is shown again.
        press(UP, FIRE, DOWN);
        assertEquals(1, GameCanvas2.soundFlags[0]);
        assertEquals(2, ScriptEngine.slots[0].actor.cells[1]);
    }

    @Test
    public void d_helpTypesOutPagesOnFireAndReturnsToTheMenu() {
        openHelp();
        assertEquals(ScriptEngine.resourceId("txtHelp"), GameCanvas.dialogId);
        waitFor("the first block typed", () -> GameCanvas.lineDone);
        // The help's first block is phase 1; fire moves it to phase 0 and starts typing the second
        // block.
        assertEquals(1, GameCanvas.phase);
        press(FIRE);
        assertEquals(0, GameCanvas.phase);
        assertFalse(GameCanvas.lineDone);
        waitFor("the second block typed", () -> GameCanvas.lineDone);
        press(FIRE);
        waitForMenu();
    }

    @Test
    public void e_fireWhileTheHelpTypesEndsIt() {
        openHelp();
        press(FIRE);
        // Fire before a block is fully typed ends the help at once, which sets dialogId to 0.
        assertEquals(0, GameCanvas.dialogId);
        waitForMenu();
    }

    @Test
    public void f_pauseStopsTheGameAndResumeGoesOnWithNoKeyHeld() throws Exception {
        openHelp();
        // RIGHT is held through the pause on purpose, to check that resuming clears it.
        hold(RIGHT);
        GameCanvas2.midlet.pauseApp();
        MainMidlet.canvas.hideNotify();
        int typed = GameCanvas.charIndex;
        // Frames keep counting while the game is paused, but charIndex must not move.
        frames(4);
        assertEquals(typed, GameCanvas.charIndex);
        GameCanvas2.midlet.startApp();
        MainMidlet.canvas.showNotify();
        // keyState is 0 after resume even though RIGHT was never released.
        assertEquals(0, GameCanvas2.keyState);
        waitFor("typing again", () -> GameCanvas.charIndex > typed);
        assertEquals(GameCanvas.SCR_INFO, GameCanvas.screen);
        press(FIRE);
        waitForMenu();
    }

    @Test
    public void g_item0ShowsTheQuestScreenOfLevel1() {
        select(0);
        press(FIRE);
        // Item 0 leads to level 1's quest screen, with the txtLvl1 text.
        waitFor("the quest screen", () -> on(GameCanvas.SCR_QUEST) && GameCanvas.charIndex > 2);
        assertEquals(ScriptEngine.resourceId("txtLvl1"), GameCanvas.dialogId);
        assertEquals(0x00FF00, pixel(88, 20));
        assertEquals(0xFFFF00, pixel(66, 6));
    }
}
