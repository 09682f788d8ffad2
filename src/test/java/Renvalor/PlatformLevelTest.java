/*
 * Plays level 0 as one session in name order, so each test relies on what the earlier ones left.
 * The first finds the opening dialog still shown, the doors test picks up the key first, and the
 * last test's collectible follows the earlier ones. put places the player by cell at 1600 fixed
 * units per cell. The running game loop then moves the player while the test holds keys and waits
 * for player states.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0, a platform level, played from the menu through its quest screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformLevelTest {

    @BeforeClass
    public static void enter() {
        enterLevel(0);
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> player().state == state);
    }

    static void message(String text) {
        // Both the text and a running timer are required, so an earlier message whose timer has
        // run out does not count.
        waitFor(text, () -> GameCanvas.message.equals(text) && GameCanvas.messageTimer != 0);
    }

    @Test
    public void a_theTriggerShowsItsDialogWithBothPortraitsAndThePlayerWaits() {
        assertNotNull(GameCanvas.dialog);
        int x = player().fixedX;
        // RIGHT is held while the dialog types, and fixedX must not change: the player waits until
        // the dialog is over.
        hold(RIGHT);
        waitFor("the speaker's page", () -> GameCanvas.lineDone);
        release(RIGHT);
        assertEquals(x, player().fixedX);
        // The speaker's page shows a portrait colour at the right, at (150,50). The player's page,
        // phase 0, shows one at the left, at (20,50).
        assertEquals(0xAA6633, pixel(150, 50));
        press(FIRE);
        waitFor("the player's page", () -> GameCanvas.lineDone && GameCanvas.phase == 0);
        assertEquals(0x3366FF, pixel(20, 50));
        press(FIRE);
        assertNull(GameCanvas.dialog);
    }

    @Test
    public void b_thePlayerWalksStopsAtTheWallAndTheCameraFollowsWithinTheMap() {
        // Walking right from column 27 stops at the wall with the player mid-column 30, at
        // 30*1600+800 = 48800.
        put(27, 9);
        hold(RIGHT);
        waitFor("the wall", () -> col() == 30);
        frames(5);
        release(RIGHT);
        assertEquals(30 * 1600 + 800, player().fixedX);
        // The camera aims to put the player, in pixels (fixedX/100), at 88 on the 176-pixel view.
        // At fixedX 48800 the target is 488 - 88 = 400.
        waitFor("the camera", () -> Math.abs(Actor.cameraX - (player().fixedX / 100 - 88)) <= 1);
        press(LEFT);
        assertTrue(player().fixedX < 30 * 1600 + 800);
        put(39, 9);
        // The map is 40 cells of 16 pixels, so scrolling stops at 640 - 176 = 464 on the right and
        // at 0 on the left.
        waitFor("the camera at the right end", () -> Actor.scrollX == 40 * 16 - 176 && Actor.cameraX >= 463);
        put(1, 9);
        waitFor("the camera at the left end", () -> Actor.scrollX == 0 && Actor.cameraX <= 1);
    }

    @Test
    public void c_upAndKeys1And3Jump() {
        put(5, 9);
        // UP jumps (state 5) and the player lands standing (state 3). Key code 49 ('1') jumps to
        // the left and 51 ('3') to the right.
        press(UP);
        waitState(5);
        waitState(3);
        int x = player().fixedX;
        press(49);
        waitState(3);
        assertTrue(player().fixedX < x);
        int left = player().fixedX;
        press(51);
        waitState(3);
        assertTrue(player().fixedX > left);
    }

    @Test
    public void d_thePlayerFallsIntoTheGapAndLands() {
        put(12, 9);
        hold(RIGHT);
        // Walking right from column 12 falls into the gap (state 6) and lands on row 10, at fixedY
        // 16000.
        waitState(6);
        release(RIGHT);
        waitState(3);
        assertEquals(10 * 1600, player().fixedY);
    }

    @Test
    public void e_theLadderIsClimbedUpAndDown() {
        // The ladder at column 23 is climbed (state 8) from row 9 up to row 5, then back down to
        // row 9.
        put(23, 9);
        hold(UP);
        waitState(8);
        waitState(3);
        release(UP);
        assertEquals(5 * 1600, player().fixedY);
        hold(DOWN);
        waitState(8);
        waitState(3);
        release(DOWN);
        assertEquals(9 * 1600, player().fixedY);
    }

    @Test
    public void f_goldCountsDownAndTheLastGivesALifeAndHealthAddsHalfAHeart() {
        put(7, 9);
        // The gold at column 7 leaves one piece to find. The last one, at column 9, raises lives
        // to 3. The item at column 11 adds one half heart to velocity[10].
        message("1 ALTIN KALDI!");
        put(9, 9);
        message("HAK KAZANDINIZ!");
        assertEquals(3, GameCanvas.lives);
        int health = player().velocity[10];
        put(11, 9);
        waitFor("health", () -> player().velocity[10] == health + 1);
    }

    @Test
    public void g_theKeyOpensTheDoorsAndUpAtAnOpenDoorLeadsToTheOther() {
        put(30, 9);
        press(UP);
        // Without the key the door only shows a message. The key at (28,5) sets velocity[12] to 1,
        // after which UP opens the doors (actor 30 becomes solid) and a second UP carries the
        // player to column 33.
        message("ANAHTARIM YOK!");
        put(28, 5);
        waitFor("the key", () -> player().velocity[12] == 1);
        put(30, 9);
        press(UP);
        waitFor("open doors", () -> actor(30).solid);
        press(UP);
        waitFor("the other door", () -> col() == 33);
    }

    @Test
    public void h_anEnemyTakesHalfAHeartAndThePlayerBlinks() {
        Actor enemy = actor(3);
        int health = player().velocity[10];
        // Moving onto the type-3 enemy hurts (state 7), takes one half heart and starts the blink
        // counter velocity[11], during which the player is drawn invisible on some frames.
        player().fixedX = enemy.fixedX;
        player().fixedY = enemy.fixedY;
        waitState(7);
        assertEquals(health - 1, player().velocity[10]);
        waitFor("blinking", () -> player().velocity[11] > 0 && !player().visible);
    }

    @Test
    public void i_theLastCollectibleEndsTheLevel() {
        put(26, 5);
        // The collectible at (26,5) sets velocity[21] to 1, and the one at (38,9) ends the level
        // and moves on to level 1's quest screen.
        waitFor("one", () -> player().velocity[21] == 1);
        put(38, 9);
        message("TEBRİKLER!!!");
        waitFor("the next quest screen", () -> on(GameCanvas.SCR_QUEST) && GameCanvas.level == 1);
    }
}
