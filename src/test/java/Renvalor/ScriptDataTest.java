/*
 * Sets ScriptEngine's label tables, Actor.mapData and ScriptEngine.dataStream directly, then
 * checks resourceId, readByte and Sprite.unpack against words and bytes worked out by hand.
 */
package Renvalor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

/** How the engine reads main.dat's words: labels, packed bytes and packed pixels. */
public class ScriptDataTest {

    /** A label as main.dat holds it: 16 bytes, zero padded. */
    static byte[] label(String name) {
        // Shorter names are padded with zero bytes to 16, and longer ones are cut at 16.
        return Arrays.copyOf(name.getBytes(), 16);
    }

    @Test
    public void resourceIdMatchesTheWholeName() {
        // "map1" must not match "map10", so the whole padded label is compared. 40000 is stored as
        // the short -25536, yet resourceId returns 40000, so offsets are read unsigned. An unknown
        // name gives 0.
        ScriptEngine.labels = new byte[][] {label("map10"), label("map1"), label("hud")};
        ScriptEngine.labelOffsets = new short[] {100, 200, (short) 40000};
        assertEquals(200, ScriptEngine.resourceId("map1"));
        assertEquals(40000, ScriptEngine.resourceId("hud"));
        assertEquals(0, ScriptEngine.resourceId("fonts"));
    }

    @Test
    public void readByteTakesTheLowByteOfAWordFirst() {
        // Bytes count from the dataOffset word, low byte first. Byte 0 is 0x02 and byte 1 is 0x03
        // of 0x0302. Byte 2 is 0x04 of 0xFF04, and byte 3 is its 0xFF, read as the signed -1.
        Actor.mapData = new short[] {0, 0x0302, (short) 0xFF04};
        Actor actor = new Actor();
        actor.dataOffset = 1;
        assertEquals(2, actor.readByte(0));
        assertEquals(3, actor.readByte(1));
        assertEquals(4, actor.readByte(2));
        assertEquals(-1, actor.readByte(3));
    }

    static short[] unpack(int pixels, boolean fourBit, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        ScriptEngine.dataStream = new ByteArrayInputStream(data);
        short[] out = new short[pixels];
        // The palette maps pixel indices 0 to 3 to 10 to 13, so each output value shows which
        // index was unpacked.
        Sprite.unpack(out, new short[] {10, 11, 12, 13}, fourBit);
        return out;
    }

    @Test
    public void unpackRepeatsRunsAndCopiesLiterals() {
        // 0x02 is a run of 2+1 = 3 pixels of index 2, giving 12, 12, 12. 0x81 is a literal of 1+1
        // = 2 indices, 1 and 3, giving 11 and 13.
        assertArrayEquals(new short[] {12, 12, 12, 11, 13}, unpack(5, false, 0x02, 2, 0x81, 1, 3));
    }

    @Test
    public void unpackReadsALongRunsCountFromTwoBytes() {
        // 0x41 flags a long run whose count is ((0x41 & 0x3F) << 8 | 0x02) + 1 = 259, all pixels
        // of index 3 (13).
        short[] out = unpack(259, false, 0x41, 0x02, 3);
        assertEquals(13, out[0]);
        assertEquals(13, out[258]);
    }

    @Test
    public void unpackTakesFourBitLiteralsInPairsLowNibbleFirst() {
        // 0x84 is a literal of 4+1 = 5 four-bit indices, low nibble first. 0x21 gives 1 then 2,
        // 0x03 gives 3 then 0, and 2 gives the last, 2.
        assertArrayEquals(new short[] {11, 12, 13, 10, 12}, unpack(5, true, 0x84, 0x21, 0x03, 2));
    }
}
