/*
 * Starts the game MIDlet in the headless phone and pauses it once a frame has been painted. It
 * then writes hand-built records into ScriptEngine.code and calls GameCanvas.drawDialog itself,
 * setting keyState to stand for the fire key. Each test follows lineStart, lineEnd, phase and
 * dialogId as pages are typed out and fired away.
 */
package Renvalor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialog paging, on records of its own, with the game paused in the phone. */
public class DialogTest {

    @BeforeClass
    public static void startPaused() {
        Phone.start("Renvalor.MainMidlet");
        // Pausing before waiting for a painted frame leaves GameCanvas2.graphics set while the
        // tests, not the game loop, call drawDialog.
        GameCanvas2.paused = true;
        Phone.waitFor("a painted frame", () -> GameCanvas2.graphics != null);
        GameCanvas.portraits = null;
    }

    /** Records from index 1: "" is an empty record. */
    static void records(String... lines) {
        // Each record is a length byte followed by its characters, two bytes to a short, low byte
        // first. For "AB", code[1] is 2 | 'A' << 8, code[2] is 'B', and at then moves on by two
        // words. "" takes one word holding 0. Index 0 is left unused.
        short[] code = new short[64];
        int at = 1;
        for (String line : lines) {
            int n = line.length();
            code[at] = (short) n;
            for (int i = 0; i < n; i++) {
                code[at + (i + 1) / 2] |= (short) (line.charAt(i) << ((i + 1) % 2 * 8));
            }
            at += (n + 2 + (n & 1)) / 2;
        }
        ScriptEngine.code = code;
        // Opens the dialog at the first record, index 1.
        GameCanvas.setDialog(1, 0);
    }

    /**
     * Draws with no key held until the current page is fully typed.
     */
    static void typePage() {
        GameCanvas2.keyState = 0;
        while (!GameCanvas.lineDone) {
            GameCanvas.drawDialog(4, 20, 2);
        }
    }

    /**
     * Holds fire for exactly one draw, then releases it, so that a single page turn is seen.
     */
    static void fire() {
        GameCanvas2.keyState = 0x10;
        GameCanvas.drawDialog(4, 20, 2);
        GameCanvas2.keyState = 0;
    }

    @Test
    public void pagesEndAtMaxLinesOrAnEmptyRecordAndOneFlipsTheSpeakerAndTwoEnd() {
        // Record indices are AB=0, CD=1, EF=2, the empty one 3, GH=4. The first page stops after
        // two lines, 0 and 1. The second stops at the empty record, which flips phase to 0. The
        // final pair of empty records ends the dialog, which sets dialogId to 0.
        records("AB", "CD", "EF", "", "GH", "", "");
        assertEquals(1, GameCanvas.phase);
        typePage();
        assertEquals(0, GameCanvas.lineStart);
        assertEquals(1, GameCanvas.lineEnd);
        fire();
        assertEquals(2, GameCanvas.lineStart);
        assertEquals(1, GameCanvas.phase);
        typePage();
        assertEquals(2, GameCanvas.lineEnd);
        fire();
        assertEquals(4, GameCanvas.lineStart);
        assertEquals(0, GameCanvas.phase);
        typePage();
        fire();
        assertEquals(0, GameCanvas.dialogId);
    }

    @Test
    public void anEmptyFirstRecordStartsOnThePlayersSide() {
        // The empty first record takes one word, so the dialog moves on to index 2 and begins with
        // phase 0.
        records("", "AB", "", "");
        assertEquals(0, GameCanvas.phase);
        assertEquals(2, GameCanvas.dialogId);
        typePage();
        assertEquals(0, GameCanvas.lineEnd);
    }

    @Test
    public void fireWhileTypingEndsTheDialog() {
        records("ABCD", "", "");
        // A single draw leaves "ABCD" only partly typed, so the fire arrives while the page is
        // still typing.
        GameCanvas.drawDialog(4, 20, 2);
        fire();
        assertEquals(0, GameCanvas.dialogId);
    }
}
