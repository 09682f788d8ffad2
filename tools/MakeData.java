import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Writes the game's data, /data/main.dat and /data/main.N, into src/main/resources/data
 * (../shared/DATA-FORMAT.md describes what the game reads). Art is blank placeholders:
 * single-colour images and frames of the sizes the code draws; sounds are placeholder bytes.
 *
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {

    // ---------------------------------------------------------------- the word array and labels

    /** The words of main.dat: an Integer, or a String naming the mark whose index goes there. */
    static final List<Object> code = new ArrayList<>();
    static final Map<String, Integer> marks = new HashMap<>();
    /** The labels main.dat carries: the names the game's code asks for. */
    static final Set<String> ASKED = Set.of("initGame", "intro", "mainMenu", "questScreen",
            "fonts", "hud", "sprites", "portraits", "dialog", "txtHelp", "txtLvl1", "txtLvl2",
            "txtLvl3", "txtLvl4", "txtLvl5", "txtFail", "txtFinish", "map0", "map1", "map2",
            "map3", "map4");
    static final List<String> labels = new ArrayList<>();
    static final List<byte[]> files = new ArrayList<>();

    static void w(Object... words) {
        code.addAll(Arrays.asList(words));
    }

    static void mark(String name) {
        if (marks.put(name, code.size()) != null) {
            throw new IllegalStateException("marked twice: " + name);
        }
        if (ASKED.contains(name)) {
            labels.add(name);
        }
    }

    /** Stores /data/main.N and returns N. */
    static int file(byte[] data) {
        files.add(data);
        return files.size();
    }

    // ---------------------------------------------------------------- resources

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A PNG loaded with palette 0: a row of cells, cell k filled with colours[k] (0: clear). */
    static void image(String name, int cellW, int cellH, int... colours) {
        BufferedImage image = new BufferedImage(cellW * colours.length, cellH, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < colours.length; k++) {
            for (int y = 0; y < cellH; y++) {
                for (int x = 0; x < cellW; x++) {
                    image.setRGB(k * cellW + x, y, colours[k]);
                }
            }
        }
        byte[] data = png(image);
        mark(name);
        w(-1, file(data), data.length, 0, 0);
    }

    /**
     * The font: glyph n (fontCodes entry n + 1) at y = n * 8, colour c at x = c * 8. Each glyph
     * is a block with a clear edge, so the letters of a text stand apart.
     */
    static void font(String name, int glyphs, int... colours) {
        BufferedImage image = new BufferedImage(8 * colours.length, 8 * glyphs, BufferedImage.TYPE_INT_ARGB);
        for (int c = 0; c < colours.length; c++) {
            for (int y = 0; y < 8 * glyphs; y++) {
                for (int x = 1; x < 7; x++) {
                    if (y % 8 < 7) {
                        image.setRGB(c * 8 + x, y, colours[c]);
                    }
                }
            }
        }
        byte[] data = png(image);
        mark(name);
        w(-1, file(data), data.length, 0, 0);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /**
     * A frame file for Sprite.loadFrames: every frame is {width, height}, filled with one 4444
     * ARGB colour; palette entry 0 is clear, which makes the sprite transparent.
     */
    static void frames(String name, int colour, int[]... sizes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] palette = {0, colour};
        le32(out, palette.length);
        le32(out, 0);
        le32(out, 0);
        le32(out, sizes.length * 8);
        le32(out, 0);
        for (int p : palette) {
            out.write(p);
            out.write(p >> 8);
        }
        for (int[] size : sizes) {
            out.write(0);
            out.write(0);
            out.write(size[0]);
            out.write(size[1]);
            out.write(new byte[4], 0, 4);
        }
        for (int[] size : sizes) {
            for (int i = 0; i < size[0] * size[1]; i++) {
                out.write(1);
            }
        }
        byte[] data = out.toByteArray();
        mark(name);
        w(-1, file(data), data.length, 0, 0);
    }

    static int[][] same(int count, int width, int height) {
        int[][] sizes = new int[count][];
        Arrays.fill(sizes, new int[] {width, height});
        return sizes;
    }

    /** Placeholder sound bytes for com.nokia.mid.sound.Sound. */
    static void sound(String name, int length) {
        byte[] data = new byte[length];
        mark(name);
        w(-1, file(data), length);
    }

    /** A map for Actor.loadMap: rows of equal length, one cell value a character. */
    static void map(String name, Map<Character, Integer> legend, String... rows) {
        byte[] cells = new byte[rows.length * rows[0].length()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                cells[r * rows[0].length() + c] = (byte) (int) legend.get(rows[r].charAt(c));
            }
        }
        mark(name);
        w(rows[0].length(), rows.length, file(cells));
    }

    /** An animation for opcode 10: a count byte, then the bytes, two a word, low byte first. */
    static void anim(String name, int... bytes) {
        mark(name);
        int[] all = new int[bytes.length + 1];
        all[0] = bytes.length;
        System.arraycopy(bytes, 0, all, 1, bytes.length);
        for (int i = 0; i < all.length; i += 2) {
            w((all[i] & 0xFF) | (i + 1 < all.length ? (all[i + 1] & 0xFF) << 8 : 0));
        }
    }

    static final Charset TEXT = Charset.forName("ISO-8859-9");

    /** Text records one after another; "" is an empty record. */
    static void text(String name, String... lines) {
        mark(name);
        for (String line : lines) {
            byte[] chars = line.getBytes(TEXT);
            int n = chars.length;
            byte[] record = new byte[n + 2 + (n & 1)];
            record[0] = (byte) n;
            System.arraycopy(chars, 0, record, 1, n);
            for (int i = 0; i < record.length; i += 2) {
                w((record[i] & 0xFF) | (record[i + 1] & 0xFF) << 8);
            }
        }
    }

    // ---------------------------------------------------------------- scripts

    /** A script's entry table; entries name marks, null for none. */
    static void script(String name, String... entries) {
        mark(name);
        for (int k = 0; k < 10; k++) {
            w(k < entries.length && entries[k] != null ? entries[k] : 0);
        }
    }

    static int op(int op, int minor) {
        return op | (minor & 0xFF) << 8;
    }

    static void frames(String res) { w(op(1, 0), res, 0); }
    static void image(String res) { w(op(1, 1), res, 0); }
    static void tiles(String res, int cols, int rows) { w(op(1, 3), res, cols | rows << 8); }
    static void drawImage(String res, int x, int y) { w(op(1, 4), res, x, y); }
    static void loadMap(int mask, String map) { w(op(2, mask), map); }
    static void drawMap() { w(op(2, 204), 0); }
    static void actor(int vars) { w(op(3, vars)); }
    static void spawn(String script) { w(op(4, 0), script); }
    static void spawnAt(String script, int col, int row) { w(op(4, 1), script, col, row); }
    static void stop(String script) { w(op(4, 2), script); }
    static final int ACTIVE = 0, ANIMATING = 1, MOVING = 2, SOLID = 3, VISIBLE = 4;
    static void set(int flag) { w(op(5, flag)); }
    static void clear(int flag) { w(op(6, flag)); }
    static void delay(int frames) { w(op(7, frames)); }
    static void anchor(int flags) { w(op(8, flags)); }
    static void flip() { w(op(9, 0)); }
    static void play(int mode, String anim) { w(op(10, mode), anim); }
    static void waitFrames(int n) { w(op(11, n)); }
    static final int X = 0, Y = 1, DEPTH = 2;
    /** fixedX, fixedY, depth, or velocity[k] as var(3 + k, ...). */
    static void var(int which, Object value) { w(op(12, which), value); }
    static void state(int k) { w(op(13, k)); }
    static void jump(String target) { w(op(14, 0), target); }
    static void yieldFrame() { w(op(15, 0)); }
    static void end() { w(op(15, 1)); }
    static void free() { w(op(15, 2)); }
    static void colour(int r, int g, int b) { w(op(17, r), g | b << 8); }
    static void fill(int x, int y, int width, int height) { w(op(18, 0), x, y, width, height); }
    static void drawText(String text, int x, int y, int colour, int align) {
        w(op(18, 3), text, x, y, colour | align << 8);
    }
    static void loadSound(String res) { w(op(19, 0), res); }
    static void playSound(String res) { w(op(19, 1), res); }
    static void music(String res) { w(op(19, 2), res); }

    /** Fills the screen each frame, after the words before it, until the slot is stopped. */
    static void backgroundLoop(String loop, int r, int g, int b) {
        mark(loop);
        colour(r, g, b);
        fill(0, 0, 176, 208);
    }

    // ---------------------------------------------------------------- the game

    static void screens() {
        // resources the screens draw
        font("fonts", 61, 0xFFFFFFFF, 0xFFFFFF00);
        int[] face = {24, 24}, heart = {8, 8};
        frames("hud", 0xFFF0, face, face, face, face, face, heart, heart);
        frames("sprites", 0xF0F0, same(16, 16, 16));
        image("splash", 176, 208, 0xFF203060);
        image("menuTiles", 96, 24, 0, 0xFF3060C0, 0xFF30A030, 0xFFC0A030, 0xFFC03030, 0xFF606060);
        map("menuCells", Map.of('.', 0), ".", ".", ".", ".");
        sound("menuMusic", 64);
        sound("levelMusic", 64);
        sound("jumpSound", 16);
        sound("pickSound", 16);

        // loads what every screen draws, once, in the main slot
        script("initGame", "initGame.0");
        mark("initGame.0");
        image("fonts");
        frames("hud");
        frames("sprites");
        loadSound("menuMusic");
        loadSound("levelMusic");
        loadSound("jumpSound");
        loadSound("pickSound");
        end();

        // the splash, drawn every frame while it lasts
        script("intro", "intro.0");
        mark("intro.0");
        image("splash");
        mark("intro.loop");
        drawImage("splash", 0, 0);
        yieldFrame();
        jump("intro.loop");

        // the menu: its first slot holds the map of the four items
        script("mainMenu", "mainMenu.0");
        mark("mainMenu.0");
        spawn("menuMap");
        music("menuMusic");
        end();

        script("menuMap", "menuMap.0");
        mark("menuMap.0");
        actor(0);
        image("menuTiles");
        tiles("menuTiles", 6, 1);
        loadMap(0x7F, "menuCells");
        var(X, 4000);
        var(Y, 5600);
        backgroundLoop("menuMap.loop", 0, 0, 64);
        drawMap();
        yieldFrame();
        jump("menuMap.loop");

        // the quest screen: its first slot's actor carries the sprites the icons come from
        script("questScreen", "questScreen.0");
        mark("questScreen.0");
        spawn("questBack");
        end();

        script("questBack", "questBack.0");
        mark("questBack.0");
        actor(0);
        frames("sprites");
        backgroundLoop("questBack.loop", 0, 0, 0);
        yieldFrame();
        jump("questBack.loop");
    }

    static void texts() {
        text("txtHelp",
                "OYUN YARDIMI:",
                "SAĞ VE SOL İLE YÜRÜ,",
                "YUKARI, 1, 3 İLE ZIPLA.",
                "",
                "MERDİVENE YUKARI VE AŞAĞI",
                "İLE TIRMAN. KAPILARI",
                "ANAHTARLA AÇ.",
                "",
                "");
        text("txtLvl1", "KÖYDEN ÇIK VE İKİ", "TILSIMI TOPLA.", "", "");
        text("txtLvl2", "NEHİR BOYUNCA KOŞ.", "GERİDE KALMA!", "", "");
        text("txtLvl3", "MAĞARADA İKİ TILSIMI", "DAHA BUL.", "", "");
        text("txtLvl4", "DAĞ YOLUNDA KOŞ.", "TAŞLARA DİKKAT!", "", "");
        text("txtLvl5", "KALEDE SON İKİ", "TILSIMI AL.", "", "");
        text("txtFail", "BU SEFER OLMADI.", "YENİDEN DENE!", "", "");
        text("txtFinish", "TÜM TILSIMLAR SENDE.", "KÖY KURTULDU!", "", "");
    }

    // ---------------------------------------------------------------- writing

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources/data");
        // word 0 is never a script: a slot with resourceId 0 counts as free
        w(0);
        screens();
        texts();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le32(out, 0);
        le32(out, code.size());
        le32(out, labels.size());
        le32(out, 0);
        for (String name : labels) {
            byte[] bytes = Arrays.copyOf(name.getBytes(TEXT), 16);
            out.write(bytes, 0, 16);
            le16(out, marks.get(name));
        }
        for (Object word : code) {
            if (word instanceof String) {
                Integer at = marks.get(word);
                if (at == null) {
                    throw new IllegalStateException("no mark " + word);
                }
                word = at;
            }
            le16(out, (Integer) word);
        }
        Files.createDirectories(dir);
        try (var old = Files.newDirectoryStream(dir, "main.*")) {
            for (Path p : old) {
                Files.delete(p);
            }
        }
        Files.write(dir.resolve("main.dat"), out.toByteArray());
        for (int n = 1; n <= files.size(); n++) {
            Files.write(dir.resolve("main." + n), files.get(n - 1));
        }
        System.out.println(code.size() + " words, " + labels.size() + " labels, " + files.size() + " files");
    }
}
