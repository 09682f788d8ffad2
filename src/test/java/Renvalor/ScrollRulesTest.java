/*
 * Enters level 1, pauses, and rewrites the map cells around column 20 before each test, then runs
 * one movePlayerScrolling step. A cell byte's top two bits are its class: 0x42 is class 1, 0x81
 * class 2, 0xC1 class 3, and 0 is empty. Its bits under map.cellMask are its type.
 */
package Renvalor;

import static Renvalor.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scrolling levels' cell classes and hazard types, on level 1's map with the game paused. */
public class ScrollRulesTest {

    static Actor p, map;

    @BeforeClass
    public static void enterPaused() {
        enterLevel(1);
        GameCanvas2.paused = true;
        frames(1);
        p = player();
        map = GameCanvas.map;
    }

    @Before
    public void stand() {
        standStill();
        // Each test starts from mask 0x3F, class-2 ground at (20,9), and empty cells above the
        // player and ahead of it.
        map.cellMask = 0x3F;
        cell(20, 9, 0x81);
        cell(20, 8, 0);
        cell(21, 8, 0);
    }

    static void cell(int col, int row, int value) {
        // Cells are stored row by row, at index row * mapWidth + col.
        map.cells[row * map.mapWidth + col] = (byte) value;
    }

    /** Puts the player on the ground of column 20 and moves it one step. */
    static void step() {
        p.mapWidth = 20;
        p.mapHeight = 9;
        p.fixedX = 20 * 1600 + 300;
        p.fixedY = 9 * 1600;
        GameCanvas.movePlayerScrolling();
    }

    static void blockedBy(int ground, int side, boolean blocked) {
        cell(20, 9, ground);
        cell(21, 8, side);
        step();
        // A blocked player is moved to mid-column, 20*1600+800 = 32800; otherwise fixedX stays at
        // 32300.
        assertEquals(20 * 1600 + (blocked ? 800 : 300), p.fixedX);
    }

    @Test
    public void class1BlocksAndClass2BlocksOnlyFromClass2Ground() {
        // A class-1 side cell always blocks. A class-2 one blocks only from class-2 ground, and a
        // class-3 one never blocks.
        blockedBy(0x81, 0x42, true);
        blockedBy(0x81, 0x81, true);
        blockedBy(0x81, 0xC1, false);
        blockedBy(0xC1, 0x81, false);
    }

    @Test
    public void everyClassButEmptyHoldsThePlayer() {
        for (int ground : new int[] {0x42, 0x81, 0xC1}) {
            cell(20, 9, ground);
            step();
            assertEquals(3, p.state);
        }
        cell(20, 9, 0);
        step();
        // Ground of each class leaves the player standing (state 3), while empty ground starts a
        // fall (state 6).
        assertEquals(6, p.state);
    }

    @Test
    public void aRisingPlayerBouncesOffAClass1CellAndAFallingOneStepsBack() {
        cell(20, 8, 0x42);
        p.state = 5;
        p.velocity[1] = -600;
        step();
        // Rising at -600 into the class-1 cell above turns the vertical speed into +300. Falling
        // at 200 moves the player back to column 19.
        assertEquals(300, p.velocity[1]);
        p.velocity[1] = 200;
        step();
        assertEquals(19, p.mapWidth);
    }

    static void hazard(int ground, boolean hurts) {
        p.state = 3;
        p.velocity[10] = 4;
        cell(20, 9, ground);
        step();
        assertEquals(hurts ? 7 : 3, p.state);
        // A hurt player is in state 7 with health down from 4 to 3; an unhurt one stays standing
        // at 4.
        assertEquals(hurts ? 3 : 4, p.velocity[10]);
    }

    @Test
    public void types6And13UnderTheMaskHurtButNotWhileBlinking() {
        // Under mask 0x3F, 0x86 is type 6 and 0x8D type 13, and both hurt, while 0x96 is type 22
        // and does not. Under mask 0x0F, 0x96 is type 6 and hurts. Blink counter 5 stops the hurt.
        hazard(0x86, true);
        hazard(0x8D, true);
        hazard(0x96, false);
        map.cellMask = 0x0F;
        hazard(0x96, true);
        p.velocity[11] = 5;
        hazard(0x86, false);
    }
}
