import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * The data step: writes the game's resource packs into the build output from the plain sources
 * in data/. Run by Maven before the resources are packed: java tools/MakeData.java data OUTDIR
 *
 * Pack format (read by GameUtil.openPack/readResource), all little-endian:
 *   u16 entryCount, then entryCount+1 u32 offsets (from the end of this table), then the entries.
 */
public class MakeData {
    static Path src, out;

    /** Pack "/5": entries 0..8 from sprites(), 9 and 10 appended by levels(). */
    static List<byte[]> pack5 = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        texts();
        sprites();
        sounds();
        levels();
    }

    /** Writes pack "/name" holding the given entries. */
    static void writePack(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, entries.size());
        int off = 0;
        for (byte[] e : entries) { le32(b, off); off += e.length; }
        le32(b, off);
        for (byte[] e : entries) b.write(e);
        Files.write(out.resolve(name), b.toByteArray());
    }

    static void le16(ByteArrayOutputStream b, int v) { b.write(v); b.write(v >> 8); }

    static void le32(ByteArrayOutputStream b, int v) { le16(b, v); le16(b, v >> 16); }

    // ---- texts: the language pack (owned by the engine work) ----
    // Pack "lang0" (GameUtil.getPackName(0)) from data/texts.txt. Chunk 0: the texts shown before
    // chunk 1 loads (loading, press-key prompts, intro); chunk 1: every id below 400; chunk 2 + L:
    // the level texts (ids 400 and up) of level L, for the 19 levels.
    // A chunk: u16 count, then per text u16 id, u16 byte length, UTF-8 bytes.
    static void texts() throws IOException {
        TreeMap<Integer, String> all = new TreeMap<>();
        for (String line : Files.readAllLines(src.resolve("texts.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            all.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
        }
        TreeMap<Integer, String> startup = new TreeMap<>();
        for (int id : new int[] {22, 24, 27, 29}) startup.put(id, all.get(id));
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(textChunk(startup));
        chunks.add(textChunk(all.headMap(400)));
        for (int level = 0; level < 19; level++) chunks.add(textChunk(all.tailMap(400)));
        writePack("lang0", chunks);
    }

    static byte[] textChunk(Map<Integer, String> texts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, texts.size());
        for (Map.Entry<Integer, String> t : texts.entrySet()) {
            byte[] s = t.getValue().getBytes(StandardCharsets.UTF_8);
            le16(b, t.getKey());
            le16(b, s.length);
            b.write(s, 0, s.length);
        }
        return b.toByteArray();
    }

    // ---- sprites, fonts, images, colour maps: packs /2 /4 /5 /6 /7 /8 /9 /10-/13 ----
    // From data/sprites.txt. The sprite binary is the one AnimationSet.load reads (see its header).
    static void sprites() throws IOException {
        System.setProperty("java.awt.headless", "true");
        Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        Map<Integer, Integer> charColour = new HashMap<>();
        List<String[]> fonts = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve("sprites.txt"), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            String pack = w[1].substring(1);
            TreeMap<Integer, byte[]> entries = packs.computeIfAbsent(pack, k -> new TreeMap<>());
            int colour = w.length > 3 ? Integer.parseInt(w[3], 16) : 0;
            switch (w[0]) {
                case "sprite":
                case "tiles": {
                    String[] range = w[2].split("-");
                    String[] size = w[5].split("x");
                    for (int e = Integer.parseInt(range[0]); e <= Integer.parseInt(range[range.length - 1]); e++) {
                        entries.put(e, sprSet(colour, Integer.parseInt(w[4]), Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                                w[6].charAt(0), Integer.parseInt(w[7]), Integer.parseInt(w[8]), w[9], Integer.parseInt(w[10])));
                        if (pack.equals("9")) charColour.put(e, colour);
                    }
                    break;
                }
                case "font":
                    entries.put(Integer.parseInt(w[2]), sprFont(colour, Integer.parseInt(w[4]), Integer.parseInt(w[5]), w[6].equals("bold")));
                    break;
                case "image": {
                    String[] size = w[4].split("x");
                    entries.put(Integer.parseInt(w[2]), sprImage(colour, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                    break;
                }
                case "rows": {
                    // row r: the character's palette 0 with its colour turned r times (row 0 = palette 0)
                    int c = charColour.get(Integer.parseInt(w[3]));
                    for (int r = 0; r < Integer.parseInt(w[2]); r++) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        for (int argb : sprPalette(c, r % 4, r / 4)) le32(b, argb);
                        entries.put(r, b.toByteArray());
                    }
                    break;
                }
                default:
                    throw new IOException("sprites.txt: unknown line " + line);
            }
        }
        // "/2" entry 0: the character map shared by the three fonts, char code -> glyph module
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        for (int c = 0; c < 256; c++) le16(map, c >= 32 ? c - 32 : -1);
        packs.get("2").put(0, map.toByteArray());
        for (Map.Entry<String, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            List<byte[]> list = new ArrayList<>();
            for (int e = 0; e <= p.getValue().lastKey(); e++) list.add(p.getValue().getOrDefault(e, new byte[0]));
            if (p.getKey().equals("5")) pack5.addAll(list);
            else writePack(p.getKey(), list);
        }
    }

    /**
     * The colours of palette p of a sprite set: 0 transparent, the colour, and a darker shade.
     * Palette 0 is the colour itself, 1 darker, 2 channel-turned, 3 inverted; each turn adds one
     * more channel turn (colour-map rows).
     */
    static int[] sprPalette(int colour, int palette, int turns) {
        int c = colour;
        for (int t = 0; t < turns + (palette == 2 ? 1 : 0); t++) c = (c >> 8 & 0xFFFF) | (c & 0xFF) << 16;
        if (palette == 1) c = (c >> 1) & 0x7F7F7F;
        if (palette == 3) c = ~c & 0xFFFFFF;
        return new int[] {0, 0xFF000000 | c, 0xFF000000 | ((c >> 1) & 0x7F7F7F)};
    }

    /** Palette indices of module shape s (0 rectangle, 1 dark rectangle, 2 framed, 3 triangle, 4 ellipse). */
    static byte[] sprShape(int shape, int w, int h) {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean in;
                int index = 1;
                switch (shape) {
                    case 1: in = true; index = 2; break;
                    case 2: in = true; index = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 1 : 2; break;
                    case 3: in = x * h <= (y + 1) * w; break;
                    case 4: { double dx = (x + 0.5) / w - 0.5, dy = (y + 0.5) / h - 0.5; in = dx * dx + dy * dy <= 0.25; break; }
                    default: in = true;
                }
                px[y * w + x] = (byte) (in ? index : 0);
            }
        }
        return px;
    }

    static void sprWord(ByteArrayOutputStream b, int... v) { for (int x : v) le16(b, x); }

    /**
     * One sprite set. Sprites: modules are a w x h rectangle, a half-size dark rectangle, a
     * triangle and an ellipse; frame f shows module f % 4 placed by the anchor (c centred, b
     * standing on it). Tiles (anchor t): module k is tile k (square, dark square, framed square,
     * triangle on a dark ground), frame k shows it at (0, 0). Animation a plays `length` frames
     * from a * length on; lengths "n,a-b:m" give animations a to b m frames instead of n.
     */
    static byte[] sprSet(int colour, int palettes, int w, int h, char anchor, int frames, int anims, String lengths, int duration) {
        String[] spec = lengths.split(",");
        int length = Integer.parseInt(spec[0]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(palettes);
        le16(b, 3);
        for (int p = 0; p < palettes; p++) for (int argb : sprPalette(colour, p, 0)) le32(b, argb);
        int modules = anchor == 't' ? frames : 4;
        int[][] size = new int[modules][];
        le16(b, modules);
        for (int m = 0; m < modules; m++) {
            size[m] = anchor != 't' && m == 1 ? new int[] {Math.max(1, w / 2), Math.max(1, h / 2)} : new int[] {w, h};
            b.write(size[m][0]);
            b.write(size[m][1]);
        }
        for (int m = 0; m < modules; m++) {
            int shape = anchor == 't' ? m % 4 : new int[] {0, 1, 3, 4}[m];
            byte[] px = sprShape(shape, size[m][0], size[m][1]);
            // tiles are opaque: a cached tile layer shows its white image through transparent pixels
            for (int i = 0; anchor == 't' && i < px.length; i++) if (px[i] == 0) px[i] = 2;
            b.write(px, 0, px.length);
        }
        le16(b, frames);
        for (int f = 0; f < frames; f++) {
            int m = anchor == 't' ? f : f % 4;
            int mw = size[m][0], mh = size[m][1];
            int dx = anchor == 't' ? 0 : -mw / 2;
            int dy = anchor == 't' ? 0 : anchor == 'b' ? -mh : -mh / 2;
            b.write(1);
            sprWord(b, m, dx, dy);
            b.write(0);
            sprWord(b, dx, dy, mw, mh);
            // boxes: 0 body, 1 hit (in front of the anchor, upper half), 2 touch
            b.write(3);
            sprWord(b, dx, dy, mw, mh, 0, dy, Math.max(1, mw), Math.max(1, mh / 2), dx, dy, mw, mh);
        }
        le16(b, anims);
        for (int a = 0; a < anims; a++) {
            int n = length;
            for (int k = 1; k < spec.length; k++) {
                String[] range = spec[k].split(":")[0].split("-");
                if (a >= Integer.parseInt(range[0]) && a <= Integer.parseInt(range[range.length - 1])) n = Integer.parseInt(spec[k].split(":")[1]);
            }
            b.write(n);
            for (int i = 0; i < n; i++) {
                le16(b, (a * length + i) % frames);
                b.write(duration);
                sprWord(b, 0, 0);
                b.write(0);
            }
        }
        return b.toByteArray();
    }

    /**
     * A bitmap font: module k is the glyph of char code 32 + k drawn with the JDK's SansSerif at
     * the point size without smoothing, cut to its ink (a space is a third of the point size
     * wide), all glyphs as tall as the ink of the ASCII ones plus a row for a dark shadow under
     * the ink, so text stays readable on light panels; frame k shows module k. Palettes: the
     * colour, then darker and channel-turned copies, each with its shadow colour.
     */
    static byte[] sprFont(int colour, int palettes, int points, boolean bold) {
        java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN, points);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setFont(font);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        java.awt.FontMetrics fm = g.getFontMetrics();
        // box[k] = {left, right, top, bottom} of the ink of glyph k drawn at (8, 8 + ascent); right -1: no ink
        boolean[][][] ink = new boolean[224][64][64];
        int[][] box = new int[224][];
        int top = 64, bottom = 0;
        for (int k = 0; k < 224; k++) {
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(0, 0, 64, 64);
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf((char) (32 + k)), 8, 8 + fm.getAscent());
            box[k] = new int[] {64, -1, 64, -1};
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                if ((ink[k][y][x] = (img.getRGB(x, y) >>> 24) >= 128)) {
                    box[k][0] = Math.min(box[k][0], x);
                    box[k][1] = Math.max(box[k][1], x);
                    box[k][2] = Math.min(box[k][2], y);
                    box[k][3] = Math.max(box[k][3], y);
                }
            }
            if (k < 95 && box[k][1] >= 0) {
                top = Math.min(top, box[k][2]);
                bottom = Math.max(bottom, box[k][3]);
            }
        }
        // one row more for the shadow
        int h = bottom - top + 2;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(palettes);
        le16(b, 3);
        for (int p = 0; p < palettes; p++) {
            int[] pal = sprPalette(colour, p, 0);
            pal[2] = 0xFF000000 | (pal[1] >> 2 & 0x3F3F3F);
            for (int argb : pal) le32(b, argb);
        }
        le16(b, 224);
        int[] width = new int[224];
        for (int k = 0; k < 224; k++) {
            width[k] = box[k][1] < 0 ? Math.max(1, points / 3) : box[k][1] - box[k][0] + 1;
            b.write(width[k]);
            b.write(h);
        }
        for (int k = 0; k < 224; k++) {
            for (int y = top; y <= bottom + 1; y++) {
                for (int x = 0; x < width[k]; x++) {
                    boolean on = box[k][1] >= 0 && ink[k][y][box[k][0] + x];
                    boolean above = box[k][1] >= 0 && ink[k][y - 1][box[k][0] + x];
                    b.write(on ? 1 : above ? 2 : 0);
                }
            }
        }
        g.dispose();
        le16(b, 224);
        for (int k = 0; k < 224; k++) {
            b.write(1);
            sprWord(b, k, 0, 0);
            b.write(0);
            sprWord(b, 0, 0, width[k], h);
            b.write(0);
        }
        le16(b, 1);
        b.write(1);
        le16(b, 0);
        b.write(1);
        sprWord(b, 0, 0);
        b.write(0);
        return b.toByteArray();
    }

    /** A PNG of the given size filled with the colour. */
    static byte[] sprImage(int colour, int w, int h) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---- sounds: pack /3 (and /0) ----
    // From data/sounds.txt: "/3" entry i = clip i (WAV or MIDI bytes); "/0" entry 0 = the media
    // type of each clip (0 wav, 1 midi), which GameUtil.loadSoundTypes("/0") reads for SoundPlayer.
    static void sounds() throws IOException {
        TreeMap<Integer, byte[]> clips = new TreeMap<>();
        TreeMap<Integer, Integer> types = new TreeMap<>();
        for (String line : Files.readAllLines(src.resolve("sounds.txt"), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            int id = Integer.parseInt(w[0]);
            boolean midi = w[1].equals("midi");
            clips.put(id, midi ? sndMidi(Integer.parseInt(w[2]), Integer.parseInt(w[3])) : sndWav(Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            types.put(id, midi ? 1 : 0);
        }
        List<byte[]> list = new ArrayList<>();
        byte[] typeTable = new byte[clips.lastKey() + 1];
        for (int i = 0; i <= clips.lastKey(); i++) {
            list.add(clips.getOrDefault(i, new byte[0]));
            typeTable[i] = (byte) (int) types.getOrDefault(i, 3);
        }
        writePack("3", list);
        writePack("0", Arrays.asList(typeTable));
    }

    /** A WAV (PCM, 8 kHz, 8-bit unsigned, mono) of a square wave. */
    static byte[] sndWav(int hz, int ms) {
        int n = 8000 * ms / 1000;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('R'); b.write('I'); b.write('F'); b.write('F');
        le32(b, 36 + n);
        for (char c : "WAVEfmt ".toCharArray()) b.write(c);
        le32(b, 16);
        sprWord(b, 1, 1);
        le32(b, 8000);
        le32(b, 8000);
        sprWord(b, 1, 8);
        for (char c : "data".toCharArray()) b.write(c);
        le32(b, n);
        for (int i = 0; i < n; i++) b.write((i * hz * 2 / 8000) % 2 == 0 ? 0xA0 : 0x60);
        return b.toByteArray();
    }

    /** A format-0 MIDI file playing one note for ms milliseconds (480 ticks per beat, 120 bpm). */
    static byte[] sndMidi(int note, int ms) {
        int ticks = ms * 480 / 500;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(0); track.write(0x90); track.write(note); track.write(100);
        // delta time as a variable-length number
        int[] groups = {ticks >> 14 & 0x7F, ticks >> 7 & 0x7F, ticks & 0x7F};
        boolean started = false;
        for (int i = 0; i < 3; i++) {
            if (groups[i] != 0 || started || i == 2) {
                track.write(groups[i] | (i < 2 ? 0x80 : 0));
                started = true;
            }
        }
        track.write(0x80); track.write(note); track.write(0);
        track.write(0); track.write(0xFF); track.write(0x2F); track.write(0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (char c : "MThd".toCharArray()) b.write(c);
        b.write(0); b.write(0); b.write(0); b.write(6);
        b.write(0); b.write(0); b.write(0); b.write(1); b.write(480 >> 8); b.write(480 & 0xFF);
        for (char c : "MTrk".toCharArray()) b.write(c);
        int len = track.size();
        b.write(len >> 24); b.write(len >> 16); b.write(len >> 8); b.write(len);
        b.write(track.toByteArray(), 0, len);
        return b.toByteArray();
    }

    // ---- levels: packs /14 to /32, "/5" entries 9 and 10, "/1" ----
    static void levels() throws IOException {
        Path dir = src.resolve("levels");
        lvlReadTiles(dir.resolve("tiles.txt"));
        lvlReadTypes(dir.resolve("types.txt"));
        // one file per level id 0..18; level id L is pack "/" + (14 + L) (GameScreen levelResourcePaths)
        for (int level = 0; level < 19; level++) {
            Path file = dir.resolve(String.format("level%02d.txt", level));
            writePack(String.valueOf(14 + level), lvlLevel(file));
        }
        // "/5": entries 0..8 come from sprites(), 9 the persistent records, 10 the particle templates
        while (pack5.size() < 9) {
            System.err.println("MakeData: pack /5 has no entry " + pack5.size() + " from sprites(); writing it empty");
            pack5.add(new byte[0]);
        }
        pack5.add(lvlRecords(Files.readAllLines(src.resolve("templates.txt"), StandardCharsets.UTF_8), "templates.txt"));
        pack5.add(lvlParticles(Files.readAllLines(src.resolve("particles.txt"), StandardCharsets.UTF_8)));
        writePack("5", pack5);
        // "/1": read at boot by loadTextEntries("/1", 0, 1); nothing is shown from it, so two empty text chunks
        writePack("1", Arrays.asList(new byte[0], new byte[0]));
    }

    static final Map<Character, Integer> lvlTile = new HashMap<>();
    static final Map<Integer, Integer> lvlPhysics = new TreeMap<>();
    static final Map<String, Integer> lvlType = new HashMap<>();
    static final Map<String, LinkedHashMap<String, Integer>> lvlFields = new HashMap<>();

    /** Cinematic opcode -> argument bytes (GameScreen.loadCinematicsData). */
    static final int[][] LVL_OP_ARGS = {{11, 4}, {12, 4}, {13, 5}, {21, 4}, {22, 1}, {23, 4}, {24, 4}, {31, 4},
            {32, 2}, {34, 4}, {35, 6}, {36, 8}, {37, 2}, {38, 4}, {39, 6}, {41, 4}, {42, 1}, {43, 4}, {44, 4},
            {50, 4}, {51, 4}, {52, 4}, {53, 2}, {54, 2}, {55, 10}, {56, 4}, {57, 8}, {58, 4}, {59, 8}, {60, 6},
            {61, 6}, {62, 2}, {63, 8}, {64, 2}, {65, 6}, {66, 6}, {67, 4}, {68, 6}, {69, 2}, {70, 2}, {71, 2},
            {72, 6}, {73, 2}, {74, 4}};

    static String[] lvlWords(String line) {
        int hash = line.indexOf(" #");
        if (line.trim().startsWith("#")) return new String[0];
        if (hash >= 0) line = line.substring(0, hash);
        line = line.trim();
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    static void lvlReadTiles(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 4 || !w[0].equals("tile")) continue;
            int tile = Integer.parseInt(w[2]);
            lvlTile.put(w[1].charAt(0), tile);
            if (tile != 65535) lvlPhysics.put(tile, Integer.parseInt(w[3]));
        }
    }

    static void lvlReadTypes(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] w = lvlWords(line);
            if (w.length < 2) continue;
            lvlType.put(w[0], Integer.parseInt(w[1]));
            LinkedHashMap<String, Integer> fields = new LinkedHashMap<>();
            for (int i = 2; i < w.length; i++) {
                String[] kv = w[i].split("=");
                fields.put(kv[0], Integer.parseInt(kv[1]));
            }
            lvlFields.put(w[0], fields);
        }
    }

    static RuntimeException lvlError(String where, String what) {
        return new IllegalArgumentException("MakeData: " + where + ": " + what);
    }

    /** One level file -> level pack entries 0..5, plus 6..8 when it has a second map. */
    static List<byte[]> lvlLevel(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String> records = new ArrayList<>();
        List<String> cinematics = new ArrayList<>();
        List<String> map = null, map2 = null, section = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            String[] w = lvlWords(line);
            if (section != null) {
                if (w.length == 1 && w[0].equals("end")) section = null;
                else section.add(line);
            } else if (w.length == 1 && w[0].equals("map")) {
                section = map = new ArrayList<>();
            } else if (w.length == 1 && w[0].equals("map2")) {
                section = map2 = new ArrayList<>();
            } else if (w.length > 0 && (w[0].equals("cinematic") || w[0].equals("track") || w[0].matches("\\d+:"))) {
                cinematics.add(line);
            } else if (w.length > 0) {
                records.add(line);
            }
        }
        String name = file.getFileName().toString();
        if (map == null) throw lvlError(name, "no map");
        List<byte[]> entries = new ArrayList<>();
        int width = map.get(0).length(), height = map.size();
        entries.addAll(lvlLayer(map, width, height, name));
        // entry 3: physics table, two tile indices per byte, high nibble first (GameScreen.splitNibbles)
        int count = 0;
        for (int tile : lvlPhysics.keySet()) count = Math.max(count, tile + 1);
        byte[] physics = new byte[(count + 1) / 2];
        for (Map.Entry<Integer, Integer> e : lvlPhysics.entrySet()) {
            int tile = e.getKey();
            physics[tile / 2] |= (tile % 2 == 0 ? e.getValue() << 4 : e.getValue());
        }
        entries.add(physics);
        entries.add(lvlRecords(records, name));
        entries.add(lvlCinematics(cinematics, name));
        if (map2 != null) {
            // boss levels: the second layer is read with layer 1's width (TileAnimator drawTiles)
            if (map2.size() != height || map2.get(0).length() != width) throw lvlError(name, "map2 size differs from map");
            entries.addAll(lvlLayer(map2, width, height, name));
        }
        return entries;
    }

    /** Tile layer: header (u16 width, u16 height), u16 tile per cell row by row, one flag byte per cell. */
    static List<byte[]> lvlLayer(List<String> rows, int width, int height, String name) {
        ByteArrayOutputStream header = new ByteArrayOutputStream(), tiles = new ByteArrayOutputStream();
        le16(header, width);
        le16(header, height);
        for (String row : rows) {
            if (row.length() != width) throw lvlError(name, "map row of length " + row.length() + ", not " + width + ": " + row);
            for (char c : row.toCharArray()) {
                Integer tile = lvlTile.get(c);
                if (tile == null) throw lvlError(name, "map character '" + c + "' is not in tiles.txt");
                le16(tiles, tile);
            }
        }
        return Arrays.asList(header.toByteArray(), tiles.toByteArray(), new byte[width * height]);
    }

    /** Record lines "kind id x y field=value ..." -> u16 LE word stream (GameScreen.loadLevelActors). */
    static byte[] lvlRecords(List<String> lines, String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String line : lines) {
            String[] w = lvlWords(line);
            if (w.length == 0) continue;
            LinkedHashMap<String, Integer> fields = lvlFields.get(w[0]);
            if (fields == null || w.length < 4) throw lvlError(name, "not a record: " + line);
            LinkedHashMap<String, Integer> values = new LinkedHashMap<>(fields);
            for (int i = 4; i < w.length; i++) {
                String[] kv = w[i].split("=");
                if (kv.length != 2 || !values.containsKey(kv[0])) throw lvlError(name, "no field " + w[i] + " in kind " + w[0]);
                values.put(kv[0], Integer.parseInt(kv[1]));
            }
            List<Integer> words = new ArrayList<>(Arrays.asList(lvlType.get(w[0]), Integer.parseInt(w[1]),
                    Integer.parseInt(w[2]), Integer.parseInt(w[3]), values.size()));
            words.addAll(values.values());
            for (int v : words) {
                if (v < -32768 || v > 65535) throw lvlError(name, "value " + v + " does not fit 16 bits: " + line);
                le16(b, v);
            }
        }
        return b.toByteArray();
    }

    /**
     * Cinematics (GameScreen.loadCinematicsData): u8 count; count x (u16 id, u8 tracks); then each
     * track: u8 type, u8 flags, [u16 target for types 2 and 3], u16 entries, entries x (u16 key, u8 ops, ops).
     */
    static byte[] lvlCinematics(List<String> lines, String name) {
        List<Integer> ids = new ArrayList<>();
        List<Integer> trackCounts = new ArrayList<>();
        List<ByteArrayOutputStream> tracks = new ArrayList<>();
        List<Integer> entryCounts = new ArrayList<>();
        ByteArrayOutputStream entries = null;
        int lastKey = -1;
        for (String line : lines) {
            String[] w = lvlWords(line);
            if (w[0].equals("cinematic")) {
                ids.add(Integer.parseInt(w[1]));
                trackCounts.add(0);
                continue;
            }
            if (w[0].equals("track")) {
                if (ids.isEmpty()) throw lvlError(name, "track outside a cinematic");
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                List<String> opts = new ArrayList<>(Arrays.asList(w).subList(1, w.length));
                boolean glide = opts.remove("glide");
                String kind = opts.remove(0);
                int type = kind.equals("camera") ? 1 : kind.equals("object") ? 2 : kind.equals("actor") ? 3 : kind.equals("commands") ? 0 : -1;
                if (type < 0) throw lvlError(name, "track type must be camera, object, actor or commands: " + line);
                t.write(type);
                t.write(glide ? 1 : 0);
                if (type == 2 || type == 3) le16(t, Integer.parseInt(opts.remove(0)));
                tracks.add(t);
                entries = new ByteArrayOutputStream();
                entryCounts.add(0);
                trackCounts.set(trackCounts.size() - 1, trackCounts.get(trackCounts.size() - 1) + 1);
                t.write(0);
                t.write(0); // entry count, patched below
                lastKey = -1;
                tracks.add(entries);
                continue;
            }
            // "<key>: op args ; op args ..."
            if (entries == null) throw lvlError(name, "key outside a track: " + line);
            String body = line.trim();
            int hash = body.indexOf(" #");
            if (hash >= 0) body = body.substring(0, hash);
            int colon = body.indexOf(':');
            int key = Integer.parseInt(body.substring(0, colon).trim());
            // keys run when the frame counter equals them, so they must rise (GameScreen.advanceTrack)
            if (key <= lastKey) throw lvlError(name, "cinematic keys must rise: " + line);
            lastKey = key;
            String[] ops = body.substring(colon + 1).split(";");
            le16(entries, key);
            entries.write(ops.length);
            for (String op : ops) lvlOp(entries, op.trim().split("\\s+"), name);
            entryCounts.set(entryCounts.size() - 1, entryCounts.get(entryCounts.size() - 1) + 1);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            le16(b, ids.get(i));
            b.write(trackCounts.get(i));
        }
        for (int i = 0; i < entryCounts.size(); i++) {
            if (entryCounts.get(i) == 0) throw lvlError(name, "a cinematic track has no keys");
            byte[] head = tracks.get(2 * i).toByteArray();
            head[head.length - 2] = (byte) entryCounts.get(i).intValue();
            head[head.length - 1] = (byte) (entryCounts.get(i) >> 8);
            b.write(head, 0, head.length);
            byte[] body = tracks.get(2 * i + 1).toByteArray();
            b.write(body, 0, body.length);
        }
        if (b.size() > 32767) throw lvlError(name, "cinematics exceed 32 KB");
        return b.toByteArray();
    }

    /** One cinematic operation: named (camera, center, pos, anim, cmd) or "op N args". */
    static void lvlOp(ByteArrayOutputStream b, String[] w, String name) {
        int opcode;
        int first = 1;
        switch (w[0]) {
            case "camera": opcode = 11; break;
            case "center": opcode = 12; break;
            case "pos": opcode = 21; break;
            case "anim": opcode = 22; break;
            case "cmd": // runCommand with 1, 2, 3 or 4 values: opcodes 37, 38, 39, 63
                opcode = new int[]{0, 0, 37, 38, 39, 63}[Math.min(w.length, 5)];
                break;
            case "op": opcode = Integer.parseInt(w[1]); first = 2; break;
            default: throw lvlError(name, "unknown cinematic operation " + w[0]);
        }
        int size = 0;
        for (int[] e : LVL_OP_ARGS) if (e[0] == opcode) size = e[1];
        int width = (opcode == 22 || opcode == 42) ? 1 : (opcode == 23 || opcode == 24 || opcode == 43 || opcode == 44) ? 4 : 2;
        if (opcode == 0 || (w.length - first) * width != size)
            throw lvlError(name, "operation " + String.join(" ", w) + " needs " + size / width + " values");
        b.write(opcode);
        for (int i = first; i < w.length; i++) {
            int v = Integer.parseInt(w[i]);
            if (width == 1) b.write(v);
            else if (width == 2) le16(b, v);
            else le32(b, v);
        }
    }

    static final String[] LVL_EMITTER = {"angle", "spread", "gravity", "drag", "speed", "p5", "burst", "interval", "max", "life"};
    static final String[] LVL_EXTRAS = {"set", "anim", "life", "jitter", "drift", "driftjitter"};

    /** Particle templates (ParticleSystem.loadTemplates): tag 22 / 23, u8 count, count x s16 LE. */
    static byte[] lvlParticles(List<String> lines) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String line : lines) {
            String[] w = lvlWords(line);
            if (w.length == 0) continue;
            String[] names = w[0].equals("emitter") ? LVL_EMITTER : w[0].equals("extras") ? LVL_EXTRAS : null;
            if (names == null) throw lvlError("particles.txt", "not emitter or extras: " + line);
            int[] values = new int[names.length];
            for (int i = 1; i < w.length; i++) {
                String[] kv = w[i].split("=");
                int at = Arrays.asList(names).indexOf(kv[0]);
                if (at < 0) throw lvlError("particles.txt", "no field " + kv[0] + " in " + w[0]);
                values[at] = Integer.parseInt(kv[1]);
            }
            b.write(names == LVL_EMITTER ? 22 : 23);
            b.write(values.length);
            for (int v : values) le16(b, v);
        }
        return b.toByteArray();
    }
}
