/*
 * Base full-screen canvas that runs the game loop, collects key input and holds state shared with
 * the script engine. run() loops forever: it repaints, blocks in serviceRepaints() until paint()
 * has stored the Graphics and called the subclass's update(), advances the frame counters, then
 * busy-waits until each frame has lasted at least 100 ms. Key presses and releases set and clear
 * bits in the static keyState mask, which the static is* methods read. Frame counters, the
 * Graphics handles, soundFlags and midlet are static, so ScriptEngine and other classes reach them
 * without a canvas reference. init() must run before anything is painted, and setMidlet() before
 * releaseResources().
 */
package Renvalor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas2 extends FullCanvas implements Runnable {

    private static final Runtime runtime = Runtime.getRuntime();
    public static MainMidlet midlet = null;
    /**
     * Starts true; init() and showNotify() clear it and hideNotify() sets it.
     */
    public static boolean paused=true;

    /**
     * run() skips repainting until init() sets this, so update() never runs before initGame() has
     * finished.
     */
    public static boolean initialized = false;

    public abstract void initGame();

    public abstract void onPause();

    
    public abstract void update();

    
    /**
     * Flips bit 0 of soundFlags[0]: 1 becomes 0 and disables sound, 0 becomes 1 and enables it.
     */
    public static void toggleSound() {
        setSoundEnabled((soundFlags[0] ^ 1) == 1);
    }

    public static void setSoundEnabled(boolean enabled) {
        // The assignment stores 1 or 0 in soundFlags[0], the switch that playSoundNow checks.
        // Enabling restarts ScriptEngine.currentSound with loop count 0; while that is -1,
        // playSoundNow ignores it. Disabling stops all 16 sound slots.
        if ((soundFlags[0] = enabled ? 1 : 0) != 0) {
            ScriptEngine.playSoundNow(ScriptEngine.currentSound, 0);
        } else {
            ScriptEngine.stopAllSounds();
        }
    }

    public void setMidlet(MainMidlet midlet) {
        GameCanvas2.midlet = midlet;
    }

    public void init() {
        // initGame() runs before the flags change, so the run loop's paint and update cannot see a
        // half-built game.
        initGame();
        initialized = true;
        paused = false;
    }

    /**
     * The loop has no exit condition. serviceRepaints() returns only after paint(), and so
     * update(), has run, which keeps game logic and frame timing in step.
     */
    public void run() {
        while (true) {
            frameStart = System.currentTimeMillis();

            if (initialized) {
                repaint();
                serviceRepaints();
            }
            frameCount++;
            frameCountSecond++;
            // blink is true for frames 0-3 of each 8-frame cycle and false for frames 4-7; at 100
            // ms per frame that is a 0.8 s cycle.
            blink = (frameCount & 7) < 4;
            evenFrame = (frameCount & 1) == 0;
            frameTime = System.currentTimeMillis() - frameStart;
            // Busy-waits rather than sleeping, so every frame takes at least 100 ms, capping the
            // rate near 10 frames per second.
            while (frameTime < 100L) {
                frameTime = System.currentTimeMillis() - frameStart;
            }
            // Frame times are summed until they pass 999 ms, then fps takes the number of frames
            // in that span. For example, ten 100 ms frames total 1000 ms, so fps becomes 10 and
            // both counters restart.
            frameAccum += frameTime;
            if (frameAccum > 999L) {
                fps = frameCountSecond;
                frameCountSecond = 0;
                frameAccum = 0L;
            }
        }
    }

    public void paint(Graphics g) {
        // The Graphics is kept in a static field so that ScriptEngine's drawing opcodes, which run
        // inside update(), can draw through it.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        update();
    }

    /**
     * Reached when ScriptEngine runs out of script slots or sound slots. It asks the midlet to
     * quit, so midlet must already have been set through setMidlet().
     */
    public static void releaseResources() {
        thread = null;
        System.gc();

        midlet.quit();
    }

    // ************************ PAUSE/SHOW/HIDE **************************/
    
    public void hideNotify() {
        // paused is set before onPause() runs, so the subclass already sees the paused state.
        // showNotify() only clears the flag and calls no resume hook.
        paused = true;
        onPause();
    }

    public void showNotify() {
        paused = false;
    }

    // ***************************************************************************************
    // ************************ KEYS **************************
    // ***************************************************************************************
    
    public static int keyState;
    /**
     * Each key owns one bit of keyState, so several held keys can be reported at once. Bits 0-8
     * are directions, fire and the four game keys; bits 9-18 are digits 0-9; bits 19-23 are star,
     * pound, the two soft keys and menu.
     */
    private static final int LEFT_PRESSED = 0x1;
    private static final int RIGHT_PRESSED = 0x2;
    private static final int UP_PRESSED = 0x4;
    private static final int DOWN_PRESSED = 0x8;
    private static final int FIRE_PRESSED = 0x10;
    private static final int GAME_A_PRESSED = 0x20;
    private static final int GAME_B_PRESSED = 0x40;
    private static final int GAME_C_PRESSED = 0x80;
    private static final int GAME_D_PRESSED = 0x100;
    private static final int NUM_0_PRESSED = 0x200;
    private static final int NUM_1_PRESSED = 0x400;
    private static final int NUM_2_PRESSED = 0x800;
    private static final int NUM_3_PRESSED = 0x1000;
    private static final int NUM_4_PRESSED = 0x2000;
    private static final int NUM_5_PRESSED = 0x4000;
    private static final int NUM_6_PRESSED = 0x8000;
    private static final int NUM_7_PRESSED = 0x10000;
    private static final int NUM_8_PRESSED = 0x20000;
    private static final int NUM_9_PRESSED = 0x40000;
    private static final int KEY_STAR_PRESSED = 0x80000;
    private static final int KEY_POUND_PRESSED = 0x100000;
    private static final int KEY_LEFT_SOFT_PRESSED = 0x200000;
    private static final int KEY_RIGHT_SOFT_PRESSED = 0x400000;
    private static final int KEY_MENU_PRESSED = 0x800000;
    
    /**
     * Two independent switches run for the same code: the raw key code first, then its game
     * action. A key the device maps to a game action therefore sets two bits, e.g. a digit bit and
     * a direction bit. Codes 48-57, 42 and 35 are the MIDP values KEY_NUM0-KEY_NUM9, KEY_STAR and
     * KEY_POUND.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                keyState |= KEY_RIGHT_SOFT_PRESSED;
                break;
            
            case -6:
                keyState |= KEY_LEFT_SOFT_PRESSED;
                break;
            
            case -5:
                keyState |= KEY_MENU_PRESSED; 
                break;
            
            case 48:
                keyState |= NUM_0_PRESSED;
                break;
            
            case 49:
                keyState |= NUM_1_PRESSED;
                break;
            
            case 50:
                keyState |= NUM_2_PRESSED;
                break;
            
            case 51:
                keyState |= NUM_3_PRESSED;
                break;
            
            case 52:
                keyState |= NUM_4_PRESSED;
                break;
            
            case 53:
                keyState |= NUM_5_PRESSED;
                break;
            
            case 54:
                keyState |= NUM_6_PRESSED;
                break;
            
            case 55:
                keyState |= NUM_7_PRESSED;
                break;
            
            case 56:
                keyState |= NUM_8_PRESSED;
                break;
            
            case 57:
                keyState |= NUM_9_PRESSED;
                break;
            
            case 42:
                keyState |= KEY_STAR_PRESSED;
                break;
            
            case 35:
                keyState |= KEY_POUND_PRESSED;
                break;
 
                default:
                break;
        }
        // These are the MIDP Canvas game-action values: UP=1, LEFT=2, RIGHT=5, DOWN=6, FIRE=8 and
        // GAME_A-GAME_D=9-12.
        switch (getGameAction(keyCode)) {
            case 1:
                keyState |= UP_PRESSED;
                break;
            
            case 6:
                keyState |= DOWN_PRESSED;
                break;
            
            case 8:
                keyState |= FIRE_PRESSED;
                break;
            
            case 9:
                keyState |= GAME_A_PRESSED;
                break;
            
            case 2:
                keyState |= LEFT_PRESSED;
                break;
            
            case 5:
                keyState |= RIGHT_PRESSED;
                break;
            
            case 11:
                keyState |= GAME_C_PRESSED;
                break;
            
            case 10:
                keyState |= GAME_B_PRESSED;
                break;
            
            case 12:
                keyState |= GAME_D_PRESSED;
                break;
   
            default:
                break;
        }
    }

    /**
     * Mirrors keyPressed, clearing with &~ the same bits the press set. A bit stays set until the
     * same key is released or clearKeys() runs.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            
            case -7:
                keyState &= ~KEY_RIGHT_SOFT_PRESSED;
                break;
            
            case -6:
                keyState &= ~KEY_LEFT_SOFT_PRESSED;
                break;
            
            case -5:
                keyState &= ~KEY_MENU_PRESSED; 
                break;
            
            case 48:
                keyState &= ~NUM_0_PRESSED;
                break;
            
            case 49:
                keyState &= ~NUM_1_PRESSED;
                break;
            
            case 50:
                keyState &= ~NUM_2_PRESSED;
                break;
            
            case 51:
                keyState &= ~NUM_3_PRESSED;
                break;
            
            case 52:
                keyState &= ~NUM_4_PRESSED;
                break;
            
            case 53:
                keyState &= ~NUM_5_PRESSED;
                break;
            
            case 54:
                keyState &= ~NUM_6_PRESSED;
                break;
            
            case 55:
                keyState &= ~NUM_7_PRESSED;
                break;
            
            case 56:
                keyState &= ~NUM_8_PRESSED;
                break;
            
            case 57:
                keyState &= ~NUM_9_PRESSED;
                break;
            
            case 42:
                keyState &= ~KEY_STAR_PRESSED;
                break;
            
            case 35:
                keyState &= ~KEY_POUND_PRESSED;
                break;
                
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
             case 1:
                keyState &= ~UP_PRESSED;
                break;
            
            case 6:
                keyState &= ~DOWN_PRESSED;
                break;
            
            case 8:
                keyState &= ~FIRE_PRESSED;
                break;
            
            case 9:
                keyState &= ~GAME_A_PRESSED;
                break;
            
            case 2:
                keyState &= ~LEFT_PRESSED;
                break;
            
            case 5:
                keyState &= ~RIGHT_PRESSED;
                break;
                
            case 11:
                keyState &= ~GAME_C_PRESSED;
                break;
                
            case 10:
                keyState &= ~GAME_B_PRESSED;
                break;
            
            case 12:
                keyState &= ~GAME_D_PRESSED;
                break;
                
            default:
                break;
        }
    }
    
    public static void collectGarbage() {
      try {
          // Any exception from the collection request is swallowed.
          System.gc();
      } catch (Exception e) {}  
    } 
    
    // KeyState
   public static final void clearKeys() {
      // Every key reads as released afterwards; a key still held down sets its bit again only on
      // its next keyPressed event.
      keyState = 0;
   } 
   
   /**
    * Each query tests a single bit of keyState. Only some bits have a query method; the rest can
    * be tested on keyState directly.
    */
   public static final boolean isUp() {
      return (keyState & UP_PRESSED) != 0;
   }
    
   public static final boolean isDown() {
      return (keyState & DOWN_PRESSED) != 0;
   }
        
   public static final boolean isLeft() {
      return (keyState & LEFT_PRESSED) != 0;
   }
   
   public static final boolean isRight() {
      return (keyState & RIGHT_PRESSED) != 0;
   }
        
   public static final boolean isFire() {
       return (keyState & FIRE_PRESSED) != 0;
   }
   
   public static final boolean isLeftSoftKey() {
       return (keyState & KEY_LEFT_SOFT_PRESSED) != 0;
   }
   
   public static final boolean isRightSoftKey() {
       return (keyState & KEY_RIGHT_SOFT_PRESSED) != 0;
   }
    
   public static final boolean isKey1() {
      return (keyState & NUM_1_PRESSED) != 0;
   }
    
   public static final boolean isKey3() {
      return (keyState & NUM_3_PRESSED) != 0;
   }
   
   /**
    * Element 0 is the sound on/off switch read by ScriptEngine.playSoundNow and written by
    * setSoundEnabled. It starts at 1, so sound is on by default.
    */
   public static int[] soundFlags = new int[]{1, 1, 1};
   public static String[] strings = new String[1];
   public static int[][] tables = new int[1][8];
   /**
    * The frame timing and counter fields below are written only by run(). blink and evenFrame can
    * be read during update() for alternating effects.
    */
   public static long frameStart;
   public static long frameAccum;
   public static long frameTime;
   public static boolean blink;
   public static boolean evenFrame;
   public static int frameCount;
   public static int fps;
   public static int frameCountSecond;
   /**
    * Both handles are replaced on every paint().
    */
   public static Graphics graphics = null;
   public static DirectGraphics directGraphics = null;
   public static Thread thread = null;
   
}
