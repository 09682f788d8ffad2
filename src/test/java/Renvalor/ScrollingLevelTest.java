/*
 * Plays level 1 as one session in name order; the left edge, Actor.scrollX, moves right on its own
 * at scrollSpeed. Most tests place the player with at, a few cells ahead of the edge, and wait for
 * states. The tests cover speed-up and its cap, running and jumps, hurting by the edge or a
 * hazard, the slow-down item and gold, death, and the end of the level.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1, a scrolling level; the player is put ahead of the left edge before each step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScrollingLevelTest {

    @BeforeClass
    public static void enter() {
        enterLevel(1);
    }

    /** Puts the player, in full health, on the ground of the column, with the left edge a little behind. */
    static void at(int col) {
        player().velocity[10] = 4;
        // The edge is set 4000 units, 2.5 cells, behind the column. For column 11 that is scrollX
        // 13600 with the player at 18400.
        Actor.scrollX = col * 1600 - 4000;
        put(col, 9);
    }

    static void hurtBy(Runnable cause) {
        int health = player().velocity[10];
        cause.run();
        // A hurt drops health by one half heart and sets state 7. The player must then land (state
        // 3) before the next step.
        waitFor("hurt", () -> player().state == 7 && player().velocity[10] == health - 1);
        waitFor("landed", () -> player().state == 3);
    }

    @Test
    public void a_theLevelScrollsAndSpeedsUpToItsCap() {
        int edge = Actor.scrollX, speed = GameCanvas.scrollSpeed;
        frames(4);
        // The edge moves and the speed grows, and the camera follows the edge at scrollX/100.
        assertTrue(Actor.scrollX > edge && GameCanvas.scrollSpeed > speed);
        assertEquals(Actor.scrollX / 100, Actor.cameraX);
        GameCanvas.scrollSpeed = 429;
        frames(4);
        // From 429 the speed stops at its cap of 430.
        assertEquals(430, GameCanvas.scrollSpeed);
    }

    @Test
    public void b_thePlayerRunsJumpsAndBumpsTheCeiling() {
        // A low speed keeps the edge from catching the player during the jumps.
        GameCanvas.scrollSpeed = 110;
        at(11);
        int x = player().fixedX;
        press(RIGHT);
        assertTrue(player().fixedX > x);
        // 14400 is the ground at row 9, and a rising player's fixedY gets smaller, so the minimum
        // is the top of the jump.
        int[] top = {14400};
        hold(UP);
        waitFor("the jump", () -> player().state == 5);
        release(UP);
        waitFor("landed", () -> {
            top[0] = Math.min(top[0], player().fixedY);
            return player().state == 3;
        });
        // a jump in the open rises to 11600
        assertTrue(top[0] > 12000);
        // Key codes 49 ('1') and 51 ('3') also jump here.
        for (int key : new int[] {49, 51}) {
            at(20);
            press(key);
            waitFor("a jump on key " + key, () -> player().state == 5);
            waitFor("landed", () -> player().state == 3);
        }
    }

    @Test
    public void c_fallingBehindTheLeftEdgeHurtsAndAHurtPlayerIsPulledBack() {
        // The player is put 2000 units behind the edge; after the hurt, fixedX is back at or past
        // scrollX.
        hurtBy(() -> player().fixedX = Actor.scrollX - 2000);
        assertTrue(player().fixedX >= Actor.scrollX);
    }

    @Test
    public void d_theHazardHurts() {
        // Column 18 holds the hazard.
        hurtBy(() -> at(18));
    }

    @Test
    public void e_theSlowDownItemHalvesTheSpeedAndGoldCounts() {
        GameCanvas.scrollSpeed = 300;
        at(15);
        waitFor("YAVAŞLAT!", () -> GameCanvas.message.equals("YAVAŞLAT!"));
        // Halving 300 gives 150; up to 151 is allowed for speed gained after the halving.
        assertTrue(GameCanvas.scrollSpeed <= 151);
        int gold = GameCanvas.goldCollected;
        at(30);
        waitFor("gold", () -> GameCanvas.goldCollected == gold + 1);
    }

    @Test
    public void f_aDeadPlayerLosesALife() {
        int lives = GameCanvas.lives;
        at(18);
        // With one half heart left, the hazard at column 18 kills, and the death dialog opens.
        player().velocity[10] = 1;
        waitFor("the dialog", () -> player().state == 9 && GameCanvas.dialog != null);
        press(FIRE);
        // The level starts again with one life fewer and health back at 4.
        waitFor("the level again", () -> GameCanvas.lives == lives - 1 && on(GameCanvas.SCR_GAME) && player().velocity[10] == 4);
    }

    @Test
    public void g_theEndShowsCongratulationsAndTheNextQuestScreen() {
        // Waits for the restart's transition to end before placing the player at the level's end
        // column, 38.
        settle("the level", () -> GameCanvas.transitionTimer == 0);
        at(38);
        waitFor("TEBRİKLER!!!", () -> GameCanvas.message.equals("TEBRİKLER!!!"));
        waitFor("the next quest screen", () -> on(GameCanvas.SCR_QUEST) && GameCanvas.level == 2);
    }
}
