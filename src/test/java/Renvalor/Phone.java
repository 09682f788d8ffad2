package Renvalor;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The tests' phone: MicroEmulator without a window, running a MIDlet whose keys the tests press. */
class Phone {

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, SOFT = -6;

    static void start(String midlet) {
        Headless.main(new String[] {"--appclassloader", "system", midlet});
    }

    /** Starts the game behind the licence lock, as tests and tries do, and waits for its menu. */
    static void startAtMenu() {
        start("Renvalor.MainMidlet");
        waitForMenu();
    }

    /** Waits until the game's MIDlet is destroyed. */
    static void waitForTheEnd() {
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(GameCanvas2.midlet) == null);
    }

    static void waitForMenu() {
        settle("the menu", () -> on(GameCanvas.SCR_MENU) && GameCanvas.transitionTimer == 0);
    }

    /** Starts the game, takes the menu's first item and enters the given level from its quest screen. */
    static void enterLevel(int level) {
        startAtMenu();
        press(FIRE);
        settle("the quest screen", () -> on(GameCanvas.SCR_QUEST) && GameCanvas.transitionTimer == 0);
        GameCanvas.level = level;
        press(FIRE);
        settle("the level", () -> on(GameCanvas.SCR_GAME) && GameCanvas.transitionTimer == 0);
    }

    /** Enters level 0 and ends the dialog its trigger opens at the start. */
    static void enterLevel0() {
        enterLevel(0);
        press(FIRE);
    }

    static Actor player() {
        return GameCanvas.playerState;
    }

    /** Puts the player on the ground of a cell (the row of the ground under its feet), mid-column. */
    static void put(int col, int row) {
        player().fixedX = col * 1600 + 800;
        player().fixedY = row * 1600;
        // a whole frame, so that every actor has seen the player there
        frames(2);
    }

    /** The player stands, in full health and not blinking, with no key held. */
    static void standStill() {
        Actor p = player();
        GameCanvas2.keyState = 0;
        p.state = 3;
        p.flipped = false;
        p.velocity[0] = p.velocity[1] = p.velocity[11] = 0;
        p.velocity[10] = 4;
    }

    static int col() {
        return player().fixedX / 1600;
    }

    /** The actor of that type in its ScriptEngine slot. */
    static Actor actor(int type) {
        return ScriptEngine.findByType(type).actor;
    }

    /** Waits until the state holds from one frame to the next, so it is not caught mid-frame. */
    static void settle(String what, BooleanSupplier done) {
        do {
            waitFor(what, done);
            frames(1);
        } while (!done.getAsBoolean());
    }

    /** The screen is shown and set up. */
    static boolean on(int screen) {
        return GameCanvas.screen == screen && GameCanvas.screenVisited[screen];
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Actor a = GameCanvas.playerState;
                fail("waited in vain for " + what + " on screen " + GameCanvas.screen
                        + (a == null ? "" : ", the player at " + a.fixedX + "," + a.fixedY + " in state " + a.state));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void frames(int n) {
        int end = GameCanvas2.frameCount + n;
        waitFor(n + " frames", () -> GameCanvas2.frameCount >= end);
    }

    /** A game action (Canvas.UP ...) as the device's key code; other numbers are key codes. */
    static int code(int key) {
        return key >= Canvas.UP && key <= Canvas.GAME_D ? MainMidlet.canvas.getKeyCode(key) : key;
    }

    static void hold(int key) {
        MainMidlet.canvas.keyPressed(code(key));
    }

    static void release(int key) {
        MainMidlet.canvas.keyReleased(code(key));
    }

    /** Presses a key for two frames, as long as a thumb does. */
    static void press(int... keys) {
        for (int key : keys) {
            hold(key);
            frames(2);
            release(key);
            frames(1);
        }
    }

    /** The colour on the phone's screen, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
