/*
 * Interprets a bytecode of 16-bit words loaded from /data/main.dat and runs up to 72 scripts in a
 * fixed pool of slots, each of which may drive one Actor. A script's resourceId points at an entry
 * table in code: entry 0 starts it, entry 1 is run when it is stopped, and entry 2 is run after
 * spawning by opcode 4 with minor 1. execute() runs instructions until a wait or end opcode
 * returns, so scripts share time frame by frame. initialize() must run first, because it fills
 * code, labels and labelOffsets and hands code to Sprite and Actor. The class also reads the
 * numbered data files and manages a table of 16 sounds.
 */
package Renvalor;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class ScriptEngine {
    /**
     * Index in code of the next instruction; any value below 1 makes execute() return at once.
     */
    public int pc;
    /**
     * Base index of the script's entry table in code; 0 marks a free slot for allocSlot().
     */
    public int resourceId;
    public Actor actor;

    /**
     * readString() output: byte 0 is the record's length byte, the text follows, and a zero byte
     * ends it.
     */
    public static byte[] nameBuffer = new byte[256];
    public static int recordLength = 0;
    /**
     * The 72 slot objects are built once and reused; freeing a slot only resets its fields.
     */
    public static ScriptEngine[] slots = new ScriptEngine[72];
    /**
     * Kept outside the pool and used by loadScript(), so top-level scripts never take a pool slot.
     */
    public static ScriptEngine mainSlot = new ScriptEngine();
    
    /**
     * Incremented on each allocation and zeroed only by clear().
     */
    public static int activeCount;
    /**
     * The same array serves as Sprite.resourceTable and Actor.mapData, and loadSound() writes
     * sound slot numbers back into it.
     */
    public static short[] code;
    public static int codeEnd;
    /**
     * 16 zero-padded name bytes per label, matched by resourceId().
     */
    public static byte[][] labels;
    public static short[] labelOffsets;
    public static InputStream dataStream;
    public static Actor lastActor = null;
    public static Sprite frameSet;
    public static Sound[] sounds;
    /**
     * Sound slot of the music started by opcode 19 minor 2; -1 means none.
     */
    public static int currentSound;

    static {
        for (int i = 0; i < 72; i++) {
            slots[i] = new ScriptEngine();
        }
        activeCount = 0;
        sounds = new Sound[16];
        currentSound = -1;
    }

    /**
     * Jumps to entry offset without executing. It also zeroes the actor's first four velocity
     * entries, so velocity must hold at least 4 elements, records offset as actor.state, and
     * restarts the actor's animation.
     */
    public void setState(int offset) {
        pc = code[resourceId + offset];
        if (actor != null && actor.velocity != null) {
            for (int i = 0; i < 4; i++)
                actor.velocity[i] = 0;
            actor.state = (byte) offset;
            actor.moving = false;
            actor.animating = true;
            actor.frameIndex = 0;
            actor.delayLeft = 0;
        }
    }

    /**
     * Copies a length-prefixed record two bytes per word, low byte first. With length L it copies
     * L+2+(L&1) bytes: for L=5 that is 8 bytes (4 words), i.e. the length byte, 5 characters and
     * padding. It returns the index just past the record. L must stay at most 252 so that the
     * copied bytes and the terminator fit in nameBuffer.
     */
    public static int readString(int index) {
        recordLength = code[index] & 0xFF;
        int length = recordLength + 2 + (recordLength & 1);
        int pos = 0;
        while (pos < length) {
            nameBuffer[pos] = (byte)(code[index] & 0xFF);
            nameBuffer[pos + 1] = (byte)(code[index] >> 8 & 0xFF);
            pos += 2;
            index++;
        }
        nameBuffer[pos] = '\0';
        return index;
    }
    
    /**
     * Skips count records of (L+2+(L&1))/2 words each, e.g. 4 words for L=5, then reads the next
     * record.
     */
    public static int readLine(int index, int count) {
        while (count-- > 0) {
            recordLength = code[index] & 0xFF;
            index += (recordLength + 2 + (recordLength & 1)) / 2;
        }
        return readString(index);
    }

    public void runFrom(int offset) {
        pc = code[resourceId + offset];
        execute();
    }

    /**
     * Each word holds the opcode in its low byte and minor in its high byte. minor comes from an
     * arithmetic shift, so it is negative when the word's top bit is set. p is the following word,
     * read whether or not the opcode uses it.
     */
    public void execute() {
        if (pc < 1) {
            return;
        }

        // A waiting actor consumes one call per unit of waitTime. Opcode 11 with minor 3 sets
        // waitTime to 2: the next two calls only count down, and the third resumes the script.
        if (actor != null && actor.waitTime > 0) {
            actor.waitTime--;
            return;
        }

        // The loop leaves only through return (opcodes 11 and 15, or an allocation failure). The
        // pc++ at its bottom moves past each opcode word, and opcodes with operands advance pc
        // further themselves. Unknown opcodes advance by one word.
        while (true) {
            short word = code[pc];
            int opcode = word & 0xFF;
            int minor = word >> 8;
            short p = code[pc + 1];
            switch (opcode) {
                // Sprite operations on sprite p. Minors 0 and 1 take one extra word and record p
                // as the actor's sprite. Minor 3 cuts the sprite into a grid: the low byte of the
                // extra word gives tiles per row and the high byte the number of rows, so a 64x32
                // image with 4 and 2 gives 16x16 cells. Minor 4 draws at the next two words.
                case 1:
                    pc++;
                    switch (minor) {
                        case 0:
                            pc++;
                            if (actor != null) {
                                actor.spriteId = p;
                            }
                            Sprite.loadFrames(p, code[pc]);
                            break;
                            
                        case 1:
                            pc++;
                            if (actor != null) {
                                actor.spriteId = p;
                            }
                            Sprite.load(p, code[pc]);
                            break;
                            
                        case 2:
                            Sprite.release(p);
                            break;
                            
                        case 3:
                            pc++;
                            actor.spriteId = p;
                            frameSet = Sprite.get(p);
                            actor.tilesPerRow = (byte)(code[pc] & 0xFF);
                            actor.tileRows = (byte)(code[pc] >> 8);
                            actor.cellWidth = (byte)(frameSet.width / actor.tilesPerRow);
                            actor.cellHeight = (byte)(frameSet.height / actor.tileRows);
                            break;
                            
                        case 4:
                            frameSet = Sprite.get(p);
                            frameSet.draw(code[pc + 1], code[pc + 2], 0);
                            pc += 2;
                            break;
                           
                        default:
                            break;
                    }
                    break;

                case 2:
                    // A minor with low byte 204 draws map p. Any other value loads it and
                    // remembers this actor as lastActor, whose cell size opcode 4 uses to place
                    // spawned actors.
                    if ((minor & 0xFF) != 204) {
                        lastActor = actor;
                        actor.loadMap(p);
                        actor.cellMask = (byte)minor;
                    } else {
                        actor.drawMap(p);
                    }
                    pc++;
                    break;

                case 3:
                    // Ensures this slot has an actor, then gives it a fresh velocity array of
                    // minor elements, or none when minor is 0 or less. If no actor can be
                    // allocated, the script stops for this call.
                    if (actor == null) {
                        actor = Actor.allocate();
                        if (actor == null) return;
                    }
                    actor.velocity = null;
                    if (minor > 0) {
                        actor.velocity = new int[minor];
                    }
                    break;

                case 4:
                    pc++;
                    // Minors 0 and 1 spawn a child slot running script p from entry 0. Minor 1
                    // also runs entry 2 and puts the child at the grid cell in the next two words,
                    // scaled by cell size and 100. For example, column 3 with 16-pixel cells gives
                    // fixedX 4800. Those two words are skipped even without a lastActor.
                    if (minor < 2) {
                        ScriptEngine child = allocSlot(p);
                        if (child == null) return;
                        child.runFrom(0);
                        if (minor == 1) {
                            child.runFrom(2);
                            if (lastActor != null) {
                                child.actor.fixedX = code[pc + 1] * lastActor.cellWidth * 100;
                                child.actor.fixedY = code[pc + 2] * lastActor.cellHeight * 100;
                            }
                            pc += 2;
                        }
                        // A script running in mainSlot adopts its child's actor, so later opcodes
                        // in that script act on it.
                        if (this == mainSlot) {
                            mainSlot.actor = child.actor;
                        }
                        break;
                    }
                    // A minor of 2 or more stops every slot running script p.
                    stopByResource(p);
                    break;

                case 5:
                    actor.setFlag(minor, true);
                    break;

                case 6:
                    actor.setFlag(minor, false);
                    break;

                case 7:
                    actor.frameDelay = (byte)minor;
                    break;

                case 8:
                    actor.anchorFlags = (byte)minor;
                    break;

                case 9:
                    // toggle direction flip
                    actor.flipped = !actor.flipped;
                    break;

                case 10:
                    actor.animMode = (byte)minor;
                    actor.dataOffset = p;
                    actor.frameIndex = 0;
                    actor.delayLeft = 0;
                    // The frame count is the low byte of the word at p; minor 1 halves it with
                    // integer division, so 9 becomes 4.
                    actor.frameCount = (byte)(code[p] & 0xFF);
                    if (minor == 1) {
                        actor.frameCount /= 2;
                    }
                    pc++;
                    break;

                case 11:
                    // Stores minor-1 because this call already counts as the first waited frame;
                    // see the countdown at the top of execute().
                    actor.waitTime = (byte)(minor - 1);
                    pc++;
                    return;

                case 12:
                    pc++;
                    switch (minor) {
                        case 0:
                            actor.fixedX = p;
                            break;
                        case 1:
                            actor.fixedY = p;
                            break;
                        case 2:
                            actor.type = (byte)p;
                            break;
                        default:
                            // Minor 3 and above write velocity[minor-3], e.g. minor 5 sets
                            // velocity[2].
                            actor.velocity[minor - 3] = p;
                            break;
                    }
                    break;

                case 13:
                    // The -1 offsets the pc++ at the end of the loop so execution lands exactly on
                    // entry minor; opcode 14 uses the same offset for an absolute jump to p.
                    pc = code[resourceId + minor] - 1;
                    actor.state = (byte)minor;
                    break;

                case 14:
                    pc = p - 1;
                    break;

                case 15:
                    // Every minor returns. Minor 0 skips one operand word and resumes next call;
                    // minor 1 sets pc to -1, so later calls return at once; minor 2 frees the slot
                    // for allocSlot() by setting resourceId to 0 and resetting the actor.
                    switch (minor) {
                        case 0:
                            pc++;
                            break;
                        case 1:
                            pc = -1;
                            break;
                        case 2:
                            resourceId = 0;
                            if (actor != null) {
                                actor.reset();
                                actor = null;
                            }
                            break;
                    }
                    return;

                case 16:
                    // Jump table starting just after the opcode, indexed by velocity[minor-3]. A
                    // value of 2 jumps to the address stored at code[pc+3].
                    pc = code[1 + pc + actor.velocity[minor - 3]] - 1;
                    break;

                case 17:
                    // Red comes from minor's low byte, green from p's low byte and blue from p's
                    // high byte.
                    GameCanvas2.graphics.setColor(minor & 0xFF, p & 0xFF, p >> 8 & 0xFF);
                    pc++;
                    break;

                case 18:
                    // Draws through GameCanvas2.graphics, which paint() sets. Minor 0 fills the
                    // rectangle given by the next four words. Minors 1 and 2 draw at x,y from the
                    // next two words, using frame code[pc+3] or velocity[code[pc+3]]. Minor 3
                    // draws the string record at p using the next three words.
                    switch (minor) {
                        case 0:
                            GameCanvas2.graphics.fillRect(code[pc + 1], code[pc + 2], code[pc + 3], code[pc + 4]);
                            pc += 4;
                            break;
                        case 1:
                            Sprite.get(actor.spriteId).drawFrame(code[pc + 3], code[pc + 1], code[pc + 2], actor.flipped, actor.anchorFlags);
                            pc += 3;
                            break;
                        case 2:
                            Sprite.get(actor.spriteId).drawFrame(actor.velocity[code[pc + 3]], code[pc + 1], code[pc + 2], actor.flipped, actor.anchorFlags);
                            pc += 3;
                            break;
                        case 3:
                            readString(p);
                            GameCanvas.drawSpriteText(nameBuffer, code[pc + 2], code[pc + 3], code[pc + 4] & 0xFF, code[pc + 4] >> 8 & 0xFF);
                            pc += 4;
                            break;
                    }
                    break;
                    
                case 19:
                    switch (minor) {
                        case 0:
                            loadSound(p);
                            break;
                            
                        case 1:
                            playSound(p, 1);
                            break;
                            
                        case 2:
                            // Switches music only when the record's sound slot differs from
                            // currentSound, so repeating the opcode does not restart the track.
                            short newSound = code[p];
                            if (newSound != currentSound) {
                                stopAllSounds();
                                playSound(p, 0);
                                currentSound = newSound;
                            }
                            break;
                            
                        default:
                            break;
                    }
                    pc++;
                    break;

                default:
                    break;
            }
            pc++;
        }
    }

    public static void loadScript(String name) {
        runScriptAt(name, 0);
    }

    /**
     * mainSlot.actor is cleared before and after the run, so mainSlot keeps no actor between
     * calls; actors it spawned stay owned by their child slots.
     */
    private static void runScriptAt(String name, int offset) {
        mainSlot.resourceId = resourceId(name);
        mainSlot.actor = null;
        mainSlot.runFrom(offset);
        mainSlot.actor = null;
    }

    /**
     * Returns null when all 72 slots are taken; by then allocSlot() has already asked the game to
     * quit.
     */
    public static ScriptEngine spawn(String name) {
        ScriptEngine slot = allocSlot(resourceId(name));
        if (slot != null) slot.runFrom(0);
        return slot;
    }

    /**
     * Takes the first slot whose resourceId is 0. A full pool asks the game to quit and returns
     * null.
     */
    public static ScriptEngine allocSlot(int resource) {
        int i;
        for (i = 0; i < 72 && slots[i].resourceId != 0; i++) {}
        if (i == 72) {
            GameCanvas2.releaseResources();
            return null;
        }
        activeCount++;
        slots[i].actor = null;
        slots[i].resourceId = resource;
        slots[i].pc = 0;
        return slots[i];
    }

    public static void remove(String name) {
        int labelIdx = resourceId(name);
        // 0 means no label matched. Passing it on would make stopByResource match every free slot,
        // whose resourceId is also 0, and run their entry 1.
        if (labelIdx == 0) {
            return;
        }
        stopByResource(labelIdx);
    }

    public static void stopByResource(int resource) {
        for (int i = 0; i < 72; i++) {
            ScriptEngine slot = slots[i];
            if (slot.resourceId == resource) {
                // Entry 1 runs before the slot is freed so the script can clean up. Every slot
                // running this resource is stopped, not just the first.
                slot.runFrom(1);
                slot.resourceId = 0;
                if (slot.actor != null) {
                    slot.actor.reset();
                }
                slot.actor = null;
            }
        }
        GameCanvas2.collectGarbage();
    }

    public static void clear() {
        for (int i = 0; i < 72; i++) {
            if (slots[i].resourceId > 0) {
                // The actor is read before runFrom(1), because the stop entry can null slot.actor
                // through opcode 15 minor 2.
                Actor actor = slots[i].actor;
                slots[i].runFrom(1);
                slots[i].resourceId = 0;
                slots[i].actor = null;
                if (actor != null) {
                    actor.reset();
                }
            }
        }
        activeCount = 0;
        GameCanvas2.collectGarbage();
    }

    /**
     * Unlike visitAll(), it also executes slots whose resourceId is 0.
     */
    public static void render() {
        for (int i = 0; i < 72; i++) {
            slots[i].execute();
        }
    }

    /**
     * Three passes over the slots: every script runs, then every active actor updates, then each
     * active actor is passed to the visitor just before it renders. So all logic for a frame
     * finishes before any movement, and all movement before any drawing.
     */
    public static void visitAll(SlotVisitor visitor) {
        int i;
        for (i = 0; i < 72; i++) {
            ScriptEngine slot = slots[i];
            if (slot.resourceId > 0) {
                slot.execute();
            }
        }
        for (i = 0; i < 72; i++) {
            Actor actor = slots[i].actor;
            if (actor != null && actor.active) {
                actor.update();
            }
        }
        for (i = 0; i < 72; i++) {
            ScriptEngine slot = slots[i];
            Actor actor = slot.actor;
            if (actor != null && actor.active) {
                visitor.visit(slot);
                actor.render();
            }
        }
    }

    /**
     * Returns the lowest-indexed slot whose actor has that type, or null.
     */
    public static ScriptEngine findByType(int tag) {
        for (int i = 0; i < 72; i++) {
            ScriptEngine slot = slots[i];
            if (slot.actor != null && slot.actor.type == tag) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Counting starts at start, so results can be appended to an earlier search. With out null it
     * only counts; otherwise out must have room for start plus every match.
     */
    public static int findEntities(int tag, ScriptEngine[] out, int start) {
        int count = start;
        for (int i = 0; i < 72; i++) {
            ScriptEngine slot = slots[i];
            if (slot.actor != null && slot.actor.type == tag) {
                if (out != null) {
                    out[count] = slot;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * A label matches when its first name.length() bytes equal the name and the label either ends
     * there or has a zero byte next. The name must be at most 16 characters long. The offset is
     * read as unsigned 16 bits, and 0 means not found.
     */
    public static int resourceId(String name) {
        for (int i = 0; i < labels.length; i++) {
            boolean match = true;
            for (int j = 0; j < name.length(); j++) {
                if (name.charAt(j) != labels[i][j]) {
                    match = false;
                    break;
                }
            }
            if (match && (name.length() == labels[i].length || labels[i][name.length()] == 0)) {
                return labelOffsets[i] & 0xFFFF;
            }
        }
        return 0;
    }

    public static byte[] readData(int index) {
        // The record at index holds the data file number at index+1 and an unsigned byte length at
        // index+2.
        byte[] bytes = new byte[code[index + 2] & 0xFFFF];
        openDataFile(code[index + 1]);
        readFully(bytes);
        closeStream();
        return bytes;
    }

    public static void openDataFile(int id) {
        openResource(new StringBuffer().append("/data/main.").append(id).toString());
    }

    public static void openResource(String path) {
        dataStream = GameCanvas.midlet.getClass().getResourceAsStream(path);
    }

    public static void closeData() {
        closeStream();
    }

    public static void closeStream() {
        try {
            dataStream.close();
            dataStream = null;
            System.gc();
        } catch (Exception e) {}
    }

    public static void skipBytes(int n) {
        try {
            dataStream.skip(n);
        } catch (Exception e) {}
    }

    public static int readByte() {
        try {
            return dataStream.read();
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234. At end of stream the first
     * read is -1, whose bits are all set, so the result is -1.
     */
    public static int readShort() {
        try {
            return dataStream.read() | dataStream.read() << 8;
        } catch (Exception e) {}
        return -1;
    }

    public static int readInt() {
        try {
            return dataStream.read() | dataStream.read() << 8 | dataStream.read() << 16 | dataStream.read() << 24;
        } catch (Exception e) {}
        return -1;
    }

    public static void readFully(byte[] bytes) {
        try {
            int n = 0, r;
            // A stream may deliver fewer bytes than asked for, so reading goes on until all are in.
            while (n < bytes.length && (r = dataStream.read(bytes, n, bytes.length - n)) > 0) n += r;
        } catch (Exception e) {}
    }

    /**
     * The header is four little-endian ints: one unused, the word count, the label count and one
     * more unused. Then come labelCount records of 16 name bytes plus a 2-byte offset, then the
     * code words.
     */
    public static void initialize() {
        openResource("/data/main.dat");
        try {
            readInt();
            int wordCount = readInt();
            int labelCount = readInt();
            readInt();
            code = new short[wordCount];
            labels = new byte[labelCount][16];
            labelOffsets = new short[labelCount];
            // The arrays are handed to Sprite and Actor before they are filled, so all three
            // classes read the same words.
            Sprite.resourceTable = code;
            Actor.mapData = code;
            // Byte offset just past the code in main.dat: 16 header bytes, 18 per label and 2 per
            // word. For example, 10 labels and 100 words give 16+180+200=396.
            codeEnd = 16 + labelCount * 18 + wordCount * 2;
            for (int i = 0; i < labelCount; i++) {
                readFully(labels[i]);
                labelOffsets[i] = (short) readShort();
            }
            for (int i = 0; i < wordCount; i++) {
                code[i] = (short) readShort();
            }
            closeStream();
            return;
        } catch (Exception e) {}
    }

    // ses fonksiyonları
    public static void loadSound(int index) {
        // Takes the first empty sound slot; if all 16 are used, it asks the game to quit instead.
        int slotIdx;
        for (slotIdx = 0; slotIdx < 16 && sounds[slotIdx] != null; slotIdx++) {}
        if (slotIdx == 16) {
            GameCanvas2.releaseResources();
            return;
        }
        // The record's first word is overwritten with the slot number, which playSound() later
        // reads back through code[index].
        code[index] = (short) slotIdx;
        byte[] bytes = new byte[code[index + 2] & 0xFFFF];
        openDataFile(code[index + 1]);
        readFully(bytes);
        closeData();
        try {
            sounds[slotIdx] = new Sound(bytes, 1);
            return;
        } catch (Exception e) {}
    }
    
    public static void playSound(int reg, int loop) {
        playSoundNow(code[reg], loop);
    }

    public static void playSoundNow(int idx, int loopCount) {
        // Does nothing when sound is off, idx is negative (such as the -1 meaning no music) or the
        // slot is empty.
        if (GameCanvas2.soundFlags[0] == 0 || idx < 0 || sounds[idx] == null) {
            return;
        }
        try {
            sounds[idx].play(loopCount);
        } catch (Exception e) {}
    }
    
    public static void stopSound(int idx) {
        if (sounds[idx] != null) {
            sounds[idx].stop();
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < 16; i++) {
            stopSound(i);
        }
    }
    
    public static void releaseSounds() {
        // Nulls each slot after releasing it so loadSound() can reuse it. playSoundNow() then
        // ignores code words that still name these slots.
        for (int i = 0; i < 16; i++) {
            if (sounds[i] != null) {
                sounds[i].release();
                sounds[i] = null;
            }
        }
    }
}
