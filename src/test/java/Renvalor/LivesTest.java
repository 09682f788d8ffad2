/*
 * Runs in name order on one level-0 session. The first test dies with a life to spare and sees the
 * level start again. The second dies once more, with no life left, and follows the fail screen
 * back to the menu.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {

    @BeforeClass
    public static void enter() {
        enterLevel0();
    }

    /** Takes the player's last half heart on the patrolling enemy, and reads the dialog that follows. */
    static void die() {
        // Health is velocity[10], counted in half hearts; at 1, a single hit from the enemy kills.
        player().velocity[10] = 1;
        Actor enemy = actor(3);
        player().fixedX = enemy.fixedX;
        player().fixedY = enemy.fixedY;
        // State 9 with a dialog open is the death dialog, which opens with phase 0.
        waitFor("the dialog", () -> player().state == 9 && GameCanvas.dialog != null);
        assertEquals(0, GameCanvas.phase);
        press(FIRE);
    }

    @Test
    public void a_aDeadPlayerLosesALifeAndTheLevelStartsAgain() {
        die();
        // After the restart, lives is down to 1, health is back at 4 and the player is at column
        // 2.
        waitFor("the level again", () -> GameCanvas.lives == 1 && on(GameCanvas.SCR_GAME) && player().state == 3);
        assertEquals(4, player().velocity[10]);
        assertEquals(2, col());
    }

    @Test
    public void b_withNoLifeLeftTheFailScreenLeadsToTheMenu() {
        // The restarted level opens its trigger dialog again; the test waits until it is steady
        // and ends it before dying a second time.
        settle("the level", () -> GameCanvas.transitionTimer == 0 && GameCanvas.dialog != null);
        press(FIRE);
        die();
        waitFor("the fail screen", () -> on(GameCanvas.SCR_FAIL) && GameCanvas.charIndex > 2);
        assertEquals(ScriptEngine.resourceId("txtFail"), GameCanvas.dialogId);
        press(FIRE);
        waitForMenu();
    }
}
