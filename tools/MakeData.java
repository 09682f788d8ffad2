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

    /** A sprite entry for the image, written as a PNG file. */
    static void png(String name, BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mark(name);
        w(-1, file(out.toByteArray()), out.size(), 0, 0);
    }

    /**
     * A PNG loaded with palette 0: a grid of cells, cols a row, cell k filled with colours[k]
     * (ARGB; 0 is clear).
     */
    static void image(String name, int cellW, int cellH, int cols, int... colours) {
        int rows = (colours.length + cols - 1) / cols;
        BufferedImage image = new BufferedImage(cellW * cols, cellH * rows, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < colours.length; k++) {
            for (int y = 0; y < cellH; y++) {
                for (int x = 0; x < cellW; x++) {
                    image.setRGB(k % cols * cellW + x, k / cols * cellH + y, colours[k]);
                }
            }
        }
        png(name, image);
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
        png(name, image);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** A frame of {width, height, 4444 ARGB colour}. */
    static int[] frame(int width, int height, int colour) {
        return new int[] {width, height, colour};
    }

    /**
     * A frame file for Sprite.loadFrames: each frame filled with its one colour. Palette entry 0
     * is clear, which makes the sprite transparent.
     */
    static void frames(String name, int[]... frames) {
        List<Integer> palette = new ArrayList<>(List.of(0));
        for (int[] f : frames) {
            if (!palette.contains(f[2])) {
                palette.add(f[2]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le32(out, palette.size());
        le32(out, 0);
        le32(out, 0);
        le32(out, frames.length * 8);
        le32(out, 0);
        for (int p : palette) {
            le16(out, p);
        }
        for (int[] f : frames) {
            out.write(0);
            out.write(0);
            out.write(f[0]);
            out.write(f[1]);
            out.write(new byte[4], 0, 4);
        }
        for (int[] f : frames) {
            for (int i = 0; i < f[0] * f[1]; i++) {
                out.write(palette.indexOf(f[2]));
            }
        }
        byte[] data = out.toByteArray();
        mark(name);
        w(-1, file(data), data.length, 0, 0);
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
        byte[] all = new byte[bytes.length + 1];
        all[0] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            all[i + 1] = (byte) bytes[i];
        }
        packed(all);
    }

    /** Bytes as words, two a word, low byte first; an odd last byte gets a zero high byte. */
    static void packed(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 2) {
            w((bytes[i] & 0xFF) | (i + 1 < bytes.length ? (bytes[i + 1] & 0xFF) << 8 : 0));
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
            packed(record);
        }
    }

    // ---------------------------------------------------------------- scripts

    /**
     * A script's entry table, then its entry 0 (marked name + ".0"), which follows the table.
     * The later entries 1, 2, ... name marks, null for none.
     */
    static void script(String name, String... later) {
        mark(name);
        w(name + ".0");
        for (int k = 1; k < 10; k++) {
            w(k <= later.length && later[k - 1] != null ? later[k - 1] : 0);
        }
        mark(name + ".0");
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
    static final int ACTIVE = 0, ANIMATING = 1, MOVING = 2, SOLID = 3, VISIBLE = 4;
    static void set(int flag) { w(op(5, flag)); }
    static void clear(int flag) { w(op(6, flag)); }
    static void anchor(int flags) { w(op(8, flags)); }
    static void flip() { w(op(9, 0)); }
    static void play(int mode, String anim) { w(op(10, mode), anim); }
    static void waitFrames(int n) { w(op(11, n)); }
    static final int X = 0, Y = 1, TYPE = 2;
    /** fixedX, fixedY, type, or velocity[k] as var(3 + k, ...). */
    static void var(int which, Object value) { w(op(12, which), value); }
    static void state(int k) { w(op(13, k)); }
    static void jump(String target) { w(op(14, 0), target); }
    static void yieldFrame() { w(op(15, 0)); }
    static void end() { w(op(15, 1)); }
    static void free() { w(op(15, 2)); }
    static void colour(int r, int g, int b) { w(op(17, r), g | b << 8); }
    static void fill(int x, int y, int width, int height) { w(op(18, 0), x, y, width, height); }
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
        int[] face = frame(24, 24, 0xFFC8), hurtFace = frame(24, 24, 0xFF88);
        frames("hud", face, hurtFace, frame(24, 24, 0xFFF8), face, hurtFace,
                frame(4, 8, 0xFF00), frame(8, 8, 0xFF00));
        int[] icon = frame(16, 16, 0xF0F0), quest = frame(16, 16, 0xF0FF);
        frames("sprites", icon, icon, icon, icon, quest,
                frame(12, 12, 0xFFC0), quest, frame(12, 12, 0xFF08), quest, frame(12, 12, 0xFFF0),
                frame(16, 32, 0xF840), frame(16, 32, 0xF222), frame(16, 16, 0xFF00),
                frame(12, 12, 0xF0AF), quest);
        image("splash", 176, 208, 1, 0xFF203060);
        image("menuTiles", 96, 24, 6, 0, 0xFF3060C0, 0xFF30A030, 0xFFC0A030, 0xFFC03030, 0xFF606060);
        map("menuCells", Map.of('.', 0), ".", ".", ".", ".");
        sound("menuMusic", 64);
        sound("levelMusic", 64);
        sound("jumpSound", 16);
        sound("pickSound", 16);

        // loads what every screen draws, once, in the main slot
        script("initGame");
        image("fonts");
        frames("hud");
        frames("sprites");
        loadSound("menuMusic");
        loadSound("levelMusic");
        loadSound("jumpSound");
        loadSound("pickSound");
        end();

        // the splash, drawn every frame while it lasts
        script("intro");
        image("splash");
        mark("intro.loop");
        drawImage("splash", 0, 0);
        yieldFrame();
        jump("intro.loop");

        // the menu: its first slot holds the map of the four items
        script("mainMenu");
        spawn("menuMap");
        music("menuMusic");
        end();

        script("menuMap");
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
        script("questScreen");
        spawn("questBack");
        end();

        script("questBack");
        actor(0);
        frames("sprites");
        backgroundLoop("questBack.loop", 0, 0, 0);
        yieldFrame();
        jump("questBack.loop");
    }

    // ---------------------------------------------------------------- the levels

    /** The GameCanvas actor types the levels use. */
    static final int PLATFORM_PLAYER = 1, RUNNER = 2, PATROL = 3, LURKER = 5, HEALTH = 10,
            GOLD = 11, GOLD2 = 12, SLOWER = 13, QUEST = 14, TRIGGER = 20, DOOR = 30, KEY = 35,
            MAP = 120;
    /** velocity indexes GameCanvas reads: speed, health, and a trigger's text. */
    static final int SPEED = 4, HEALTH_LEFT = 10, DIALOG_TEXT = 27;

    static void v(int k, Object value) {
        var(3 + k, value);
    }

    /** Rows of a level's map; row 9 is the ground the actors stand on. */
    static String[] rows(int width, String... features) {
        char[][] grid = new char[11][width];
        for (char[] row : grid) {
            Arrays.fill(row, '.');
        }
        Arrays.fill(grid[9], '#');
        Arrays.fill(grid[10], '#');
        // each feature: row, first column, last column, cell
        for (String f : features) {
            String[] p = f.split(" ");
            Arrays.fill(grid[Integer.parseInt(p[0])], Integer.parseInt(p[1]), Integer.parseInt(p[2]) + 1, p[3].charAt(0));
        }
        String[] rows = new String[11];
        for (int r = 0; r < 11; r++) {
            rows[r] = new String(grid[r]);
        }
        return rows;
    }

    /** The map actor: type 120, its cells under mask, cleared and drawn every frame. */
    static void mapScript(String name, int mask, String cells, int r, int g, int b) {
        script(name);
        actor(0);
        image("tiles");
        tiles("tiles", 8, 8);
        loadMap(mask, cells);
        var(TYPE, MAP);
        backgroundLoop(name + ".loop", r, g, b);
        drawMap();
        yieldFrame();
        jump(name + ".loop");
    }

    /** The states GameCanvas reads through Actor.state: 3 stand ... 9 dead. */
    static void playerScript(String name, int speed) {
        String s = name + ".";
        script(name, null, s + 3, s + 3, s + 4, s + 5, s + 6, s + 7, s + 8, s + 9);
        actor(25);
        frames("player");
        v(SPEED, speed);
        v(HEALTH_LEFT, 4);
        state(3);
        mark(s + 3);
        play(0, "a.stand");
        set(ANIMATING);
        idle(s + "standing");
        mark(s + 4);
        v(0, speed);
        set(MOVING);
        play(0, "a.walk");
        idle(s + "walking");
        mark(s + 5);
        playSound("jumpSound");
        v(1, -800);
        v(3, 100);
        set(MOVING);
        play(0, "a.jump");
        idle(s + "jumping");
        mark(s + 6);
        v(3, 100);
        set(MOVING);
        idle(s + "falling");
        mark(s + 7);
        v(0, 200);
        v(1, -500);
        v(3, 100);
        set(MOVING);
        play(0, "a.hurt");
        idle(s + "hurt");
        mark(s + 8);
        set(MOVING);
        play(0, "a.ladder");
        idle(s + "climbing");
        mark(s + 9);
        play(0, "a.dead");
        waitFrames(8);
        spawn("deathTrigger");
        end();
    }

    /** Yields every frame from here on. */
    static void idle(String loop) {
        mark(loop);
        yieldFrame();
        jump(loop);
    }

    /** An item drawn from sprites; state 3, when it is taken, plays a sound and frees it. */
    static void itemScript() {
        script("item", null, "item.idle", "item.3");
        actor(0);
        frames("sprites");
        anchor(2);
        set(ANIMATING);
        idle("item.idle");
        mark("item.3");
        playSound("pickSound");
        free();
    }

    /** Places an item of the type, drawn as the animation's frame. */
    static void item(int type, String look, int col, int row) {
        spawnAt("item", col, row);
        var(TYPE, type);
        play(0, look);
    }

    static void levelScripts() {
        image("tiles", 16, 16, 8, tileColours());
        frames("player", frame(16, 24, 0xF36F), frame(16, 24, 0xF36F), frame(16, 24, 0xF36F),
                frame(16, 24, 0xF36F), frame(16, 24, 0xF36F), frame(16, 24, 0xF888));
        int[] player = frame(40, 44, 0xF36F), speaker = frame(40, 44, 0xFA63);
        frames("portraits", player, player, speaker, speaker, speaker, speaker, speaker, speaker);
        String[] looks = {"stand", "walk", "jump", "hurt", "ladder", "dead"};
        for (int f = 0; f < looks.length; f++) {
            anim("a." + looks[f], f);
        }
        anim("a.quest", 4);
        anim("a.gold", 5);
        anim("a.health", 7);
        anim("a.key", 9);
        anim("a.shut", 10);
        anim("a.open", 11);
        anim("a.enemy", 12);
        anim("a.slower", 13);

        // platform levels: ground, a gap, a ladder up to a ledge, a wall with a door on each side
        map("platformCells", Map.of('.', 0, '#', 0x05, 'W', 0x08, 'H', 0x3a),
                rows(40, "9 13 14 .", "5 23 23 H", "6 23 23 H", "7 23 23 H", "8 23 23 H",
                        "5 24 28 #", "0 31 31 W", "1 31 31 W", "2 31 31 W", "3 31 31 W",
                        "4 31 31 W", "5 31 31 W", "6 31 31 W", "7 31 31 W", "8 31 31 W"));
        // scrolling levels: ground (class 2), a ceiling (class 1), a hazard (type 6), a pit
        map("scrollCells", Map.of('.', 0, '#', 0x81, 'C', 0x42, '^', 0x86),
                rows(40, "6 10 13 C", "9 18 18 ^", "9 24 25 ."));
        mapScript("platformMap", 0x7F, "platformCells", 90, 160, 230);
        mapScript("scrollMap", 0x3F, "scrollCells", 250, 200, 120);
        playerScript("walker", 200);
        playerScript("runner", 450);
        itemScript();

        // a door: state 3 opens it, and an open door is solid
        script("door", null, "door.idle", "door.3");
        actor(0);
        frames("sprites");
        anchor(2);
        set(ANIMATING);
        play(0, "a.shut");
        idle("door.idle");
        mark("door.3");
        set(SOLID);
        play(0, "a.open");
        idle("door.open");

        // an enemy: solid, so it hurts; state 4 walks, turning now and then
        script("enemy", null, "enemy.3", "enemy.3", "enemy.4");
        actor(32);
        frames("sprites");
        anchor(2);
        set(SOLID);
        set(ANIMATING);
        play(0, "a.enemy");
        state(3);
        idle("enemy.3");
        mark("enemy.4");
        v(0, 100);
        set(MOVING);
        mark("enemy.walking");
        waitFrames(24);
        flip();
        jump("enemy.walking");

        // dialog triggers and the dialog itself are never drawn
        script("trigger");
        actor(28);
        clear(VISIBLE);
        end();
        script("deathTrigger");
        actor(28);
        clear(VISIBLE);
        var(TYPE, TRIGGER);
        v(DIALOG_TEXT, "txtDead");
        end();
        script("dialog");
        actor(0);
        clear(VISIBLE);
        idle("dialog.idle");

        // levels 0, 2 and 4; the map goes first, and the doors before the player, so that Up at a
        // door opens it before it makes the player jump
        mark("map0");
        mark("map2");
        mark("map4");
        script("platformLevel");
        frames("portraits");
        spawn("platformMap");
        spawnAt("door", 30, 9);
        var(TYPE, DOOR);
        spawnAt("door", 33, 9);
        var(TYPE, DOOR);
        item(GOLD, "a.gold", 7, 9);
        item(GOLD2, "a.gold", 9, 9);
        item(HEALTH, "a.health", 11, 9);
        item(QUEST, "a.quest", 26, 5);
        item(KEY, "a.key", 28, 5);
        item(QUEST, "a.quest", 38, 9);
        spawnAt("enemy", 17, 9);
        var(TYPE, PATROL);
        spawnAt("enemy", 36, 9);
        var(TYPE, LURKER);
        flip();
        spawnAt("trigger", 3, 9);
        var(TYPE, TRIGGER);
        v(DIALOG_TEXT, "txtMeet");
        spawnAt("walker", 2, 9);
        var(TYPE, PLATFORM_PLAYER);
        music("levelMusic");
        end();

        // levels 1 and 3 scroll by themselves; the player reaches the end in the last 4 columns
        mark("map1");
        mark("map3");
        script("scrollLevel");
        frames("portraits");
        spawn("scrollMap");
        item(GOLD, "a.gold", 8, 9);
        item(SLOWER, "a.slower", 15, 9);
        item(GOLD2, "a.gold", 30, 9);
        spawnAt("runner", 2, 9);
        var(TYPE, RUNNER);
        music("levelMusic");
        end();
    }

    /** Tiles 8 a row: platform ground 5, wall 8, ladder 0x3a; scrolling ground 1, ceiling 2, hazard 6. */
    static int[] tileColours() {
        int[] colours = new int[64];
        colours[0x05] = 0xFF8B5A2B;
        colours[0x08] = 0xFF707070;
        colours[0x3a] = 0xFFD0B040;
        colours[0x01] = 0xFF508030;
        colours[0x02] = 0xFF606080;
        colours[0x06] = 0xFFC02020;
        return colours;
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
        text("txtMeet", "YAŞLI ADAM:", "ANAHTAR YUKARIDA,", "MERDİVENİ KULLAN.", "", "SAĞOL DEDE!", "", "");
        text("txtDead", "", "AH... YARALANDIM.", "", "");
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
        levelScripts();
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
