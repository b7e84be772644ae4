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
    static void sprites() throws IOException {
    }

    // ---- sounds: pack /3 (and /0) ----
    static void sounds() throws IOException {
    }

    // ---- levels: packs /14 to /32, "/5" entries 9 and 10, "/1" ----
    static void levels() throws IOException {
    }
}
