/*
 * Enters level 0, pauses the game, and calls movePlayer, visit and updateEnemy directly, so that
 * each rule is checked on one step with no game loop moving things in between. Before each test
 * the player is put back to standing still at full health.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The platform rules, on level 0's map with the game paused: each case sets the player and runs one step. */
public class PlatformRulesTest {

    static Actor p;

    @BeforeClass
    public static void enterPaused() {
        enterLevel0();
        GameCanvas2.paused = true;
        frames(1);
        p = player();
    }

    @Before
    public void stand() {
        standStill();
    }

    /** Puts the player at a cell (column, row of the ground under its feet) and moves it one step. */
    static void step(int col, int row) {
        // mapWidth and mapHeight hold the player's cell column and row, set together with the
        // fixed position so the two agree. fixedX sits 300 units into the cell; for example
        // step(31,9) gives fixedX 49900.
        p.mapWidth = col;
        p.mapHeight = row;
        p.fixedX = col * 1600 + 300;
        p.fixedY = row * 1600;
        GameCanvas.movePlayer();
    }

    @Test
    public void aPlayerInsideTheWallStepsBackAndOneBesideItStaysMidColumn() {
        // With rightward speed 200, a player inside the wall at column 31 is moved back to column
        // 30, mid-column at 48800. One standing at column 30 stays there, and at column 20, in the
        // open, fixedX is left at 32300.
        p.velocity[0] = 200;
        step(31, 9);
        assertEquals(30, p.mapWidth);
        assertEquals(30 * 1600 + 800, p.fixedX);
        step(30, 9);
        assertEquals(30 * 1600 + 800, p.fixedX);
        step(20, 9);
        assertEquals(20 * 1600 + 300, p.fixedX);
    }

    @Test
    public void aLandingPlayerSnapsOntoTheCellAboveSolidGround() {
        // A player falling (state 6) at 500 in row 10 of column 5 is snapped to row 9, fixedY
        // 14400, standing. Over the gap at column 13 the player stays at row 10.
        p.state = 6;
        p.velocity[1] = 500;
        step(5, 10);
        assertEquals(9, p.mapHeight);
        assertEquals(9 * 1600, p.fixedY);
        assertEquals(3, p.state);
        p.state = 6;
        p.velocity[1] = 500;
        step(13, 10);
        assertEquals(10 * 1600, p.fixedY);
    }

    @Test
    public void theLadderEndsAtItsTopAndAtTheGround() {
        p.state = 8;
        // keyState 4 (up) on the ladder at row 7 sets vertical speed -200 and keeps climbing; row
        // 5 is the top and ends the climb. keyState 8 (down) at row 9 ends on the ground at 14400.
        GameCanvas2.keyState = 4;
        step(23, 7);
        assertEquals(-200, p.velocity[1]);
        assertEquals(8, p.state);
        step(23, 5);
        assertEquals(3, p.state);
        p.state = 8;
        GameCanvas2.keyState = 8;
        step(23, 9);
        assertEquals(3, p.state);
        assertEquals(9 * 1600, p.fixedY);
    }

    @Test
    public void keyNOpensOnlyDoorN() {
        ScriptEngine door = ScriptEngine.findByType(30);
        p.mapWidth = 30;
        p.mapHeight = 9;
        GameCanvas.message = "";
        // velocity[12] holds the keys as bits, bit n for key n. Bit 1 (value 2) does not open this
        // door and gives the message, while bit 0 makes the door's pc jump to code[resourceId +
        // 3].
        p.velocity[12] = 1 << 1;
        GameCanvas2.keyState = 4;
        MainMidlet.canvas.visit(door);
        assertEquals("ANAHTARIM YOK!", GameCanvas.message);
        p.velocity[12] = 1;
        GameCanvas2.keyState = 4;
        MainMidlet.canvas.visit(door);
        assertEquals(ScriptEngine.code[door.resourceId + 3], door.pc);
    }

    @Test
    public void anEnemyReachesByItsFallLimitAndNotWhileThePlayerBlinks() {
        ScriptEngine patrol = ScriptEngine.findByType(3), lurker = ScriptEngine.findByType(5);
        // The patrol (type 3) on row 10 does not reach the player on row 9, but the lurker (type
        // 5) does: health goes from 4 to 3 and the state to 7. With blink counter 5 the patrol
        // cannot hurt, even on the player's row.
        p.mapWidth = patrol.actor.mapWidth = lurker.actor.mapWidth = 20;
        p.mapHeight = 9;
        patrol.actor.mapHeight = lurker.actor.mapHeight = 10;
        GameCanvas.updateEnemy(patrol);
        assertEquals(4, p.velocity[10]);
        GameCanvas.updateEnemy(lurker);
        assertEquals(3, p.velocity[10]);
        assertEquals(7, p.state);
        p.state = 3;
        p.velocity[11] = 5;
        patrol.actor.mapHeight = 9;
        GameCanvas.updateEnemy(patrol);
        assertEquals(3, p.velocity[10]);
    }
}
