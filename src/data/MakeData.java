/*
 * Builds the game's resources from the readable sources beside it; Maven runs it before
 * packaging:  java src/data/MakeData.java src/data target/classes
 *   r                font.txt, texts-en.txt, texts-pl.txt (format: GameHost.loadResource)
 *   p0               menus.txt (format: GameHost.readParams and loadMenus)
 *   *.bgs, *.ani     sprites.txt (format: SpriteRenderer)
 *   s, mg, 0s, 1s    placeholders made here: splash layouts, link images, one-note MIDI files
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * A single-file build step: main reads each source from the first directory and writes one binary
 * resource per call into the second, through the shared src and out fields.
 */
public class MakeData {

    static final int HEIGHT = 11, BODY_TOP = 2;   // glyph box: 2 rows above, 7 body rows, 2 below
    static final int TICK_MS = 50;                // the game loop's tick, the first frame delay

    static File src, out;

    /**
     * The font is read first because writeTexts encodes every text line with it. The other writers
     * are independent, and each opens and closes its own file.
     */
    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        Font font = readFont(lines("font.txt"));
        writeTexts(font, new String[] {"English", "Polski"}, new String[] {"en", "pl"});
        writeMenus(lines("menus.txt"));
        writeSprites(lines("sprites.txt"));
        writeSplash();
        writeMoreGames();
        writeMidi("0s", 60);
        writeMidi("1s", 64);
    }

    /** The lines of a source file without comment lines, " #" comments and blank lines. */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8)) {
            // A line starting with # is a comment unless it holds only # and . characters, as
            // bitmap rows do: "# border" is dropped and "#..#" is kept.
            if (line.startsWith("#") && !line.matches("[#.]+")) continue;
            // Trailing " #" comments are cut everywhere except on glyph lines, whose character may
            // itself be #, and in the text files, where # is ordinary text; -1 means no cut.
            int hash = line.startsWith("glyph ") || name.startsWith("texts") ? -1 : line.indexOf(" #");
            if (hash >= 0) line = line.substring(0, hash);
            if (!line.trim().isEmpty()) result.add(line.trim());
        }
        return result;
    }

    // ----- font and texts -----

    static class Font {
        /**
         * Bitmaps as # and . rows per character. TreeMap keys come out ascending, so readFont
         * fills plain already sorted for binarySearch.
         */
        TreeMap<Character, String[]> glyphs = new TreeMap<>();
        /**
         * Insertion order fixes each accent's number: writeTexts writes accents in this order and
         * finds a composed character's accent by its position here.
         */
        Map<String, String[]> accents = new LinkedHashMap<>();
        TreeMap<Character, Object[]> composed = new TreeMap<>();   // base, accent name, x, y
        /**
         * Sorted glyph characters; a character's position here is its glyph number.
         */
        char[] plain;
        char[] secondary;

        int plainIndex(char c) {
            return Arrays.binarySearch(plain, c);
        }

        /**
         * Each character becomes one byte: a plain glyph's number or, for a composed character,
         * its position in secondary turned into -1, -2 and so on, so the third composed character
         * is -3 (0xFD). Plain glyphs win when a character is in both tables.
         */
        byte[] encode(String line) {
            byte[] glyphs = new byte[line.length()];
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                int index = plainIndex(c);
                if (index < 0) {
                    int accented = Arrays.binarySearch(secondary, c);
                    if (accented < 0) throw new IllegalArgumentException("no glyph for '" + c + "' in: " + line);
                    index = -accented - 1;
                }
                glyphs[i] = (byte) index;
            }
            return glyphs;
        }
    }

    /**
     * A glyph or accent header takes the run of #/. rows after it as its bitmap, and a compose
     * line records base, accent name and offsets; other lines are ignored. Glyph "space" stands
     * for ' ', which split cannot yield, and any other name gives only its first character.
     */
    static Font readFont(List<String> lines) {
        Font font = new Font();
        for (int i = 0; i < lines.size(); i++) {
            String[] words = lines.get(i).split(" ");
            if (words[0].equals("glyph") || words[0].equals("accent")) {
                List<String> rows = new ArrayList<>();
                while (i + 1 < lines.size() && lines.get(i + 1).matches("[#.]+")) rows.add(lines.get(++i));
                String[] bitmap = rows.toArray(new String[0]);
                if (words[0].equals("accent")) font.accents.put(words[1], bitmap);
                else font.glyphs.put(words[1].equals("space") ? ' ' : words[1].charAt(0), bitmap);
            } else if (words[0].equals("compose")) {
                font.composed.put(words[1].charAt(0), new Object[] {words[2].charAt(0), words[3],
                        Integer.parseInt(words[4]), Integer.parseInt(words[5])});
            }
        }
        // Both tables come from TreeMap keys, so they are sorted: glyphs ' ', 'A', 'B' give plain
        // = [' ', 'A', 'B'], and 'A' is glyph 1.
        font.plain = new char[font.glyphs.size()];
        int n = 0;
        for (char c : font.glyphs.keySet()) font.plain[n++] = c;
        font.secondary = new char[font.composed.size()];
        n = 0;
        for (char c : font.composed.keySet()) font.secondary[n++] = c;
        return font;
    }

    /**
     * Row-major, one byte per pixel, 1 for # and 0 otherwise, shifted down by top rows: ["#."] in
     * a 3×2 box with top 1 gives 0 0 0 1 0 0.
     */
    static byte[] pixels(String[] rows, int width, int height, int top) {
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++)
                if (rows[y].charAt(x) == '#') pixels[(y + top) * width + x] = 1;
        return pixels;
    }

    /** A glyph image is its body and 2 clear columns, as the font is drawn with spacing -1. */
    static int imageWidth(String[] rows) {
        return rows[0].length() + 2;
    }

    /**
     * Each line is an id, one space, then the text. Upper-casing with Locale.ROOT keeps the result
     * the same on any machine locale, and a repeated id keeps its last text.
     */
    static TreeMap<Integer, String> readTexts(String name) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : lines(name)) {
            int space = line.indexOf(' ');
            texts.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1).toUpperCase(Locale.ROOT));
        }
        return texts;
    }

    /**
     * Writes r in one pass: a header with the tick, the font's advances, palette and glyph pixels,
     * the accent images, the two XORed character tables, the language list, and then each
     * language's texts by id.
     */
    static void writeTexts(Font font, String[] names, String[] codes) throws IOException {
        DataOutputStream data = open("r");
        data.writeByte(0);
        data.writeByte(0);                       // no frame delays beyond the first
        data.writeInt(TICK_MS);
        data.writeByte(1);                       // one font
        byte[] palette = {0, 0, 0, 0x20, 0x20, 0x60};
        data.writeShort(font.plain.length);
        data.writeByte(HEIGHT);
        data.writeShort(palette.length);
        // Example: a glyph with 3 body columns has a 5-wide image and advances 6.
        for (char c : font.plain) data.writeByte(imageWidth(font.glyphs.get(c)) + 1);   // the advance
        data.write(palette);
        for (char c : font.plain) {
            String[] rows = font.glyphs.get(c);
            // Each glyph image is HEIGHT rows with its body from row BODY_TOP, so a 7-row body
            // fills rows 2 to 8.
            data.write(pixels(rows, imageWidth(rows), HEIGHT, BODY_TOP));
        }
        List<String> accentNames = new ArrayList<>(font.accents.keySet());
        data.writeShort(accentNames.size());
        data.writeShort(palette.length);
        for (String name : accentNames) {
            data.writeByte(font.accents.get(name)[0].length());
            data.writeByte(font.accents.get(name).length);
        }
        data.write(palette);
        for (String name : accentNames) {
            String[] rows = font.accents.get(name);
            data.write(pixels(rows, rows[0].length(), rows.length, 0));
        }
        // character tables; each character is stored XORed with its position
        data.writeInt(font.plain.length);
        // Example: 'A' (0x41) at position 3 is stored as 0x42.
        for (int i = 0; i < font.plain.length; i++) data.writeChar(font.plain[i] ^ i);
        // The composed count is a single byte, as are each entry's base glyph number, accent
        // number and x and y offsets.
        data.writeByte(font.secondary.length);
        for (int i = 0; i < font.secondary.length; i++) {
            Object[] parts = font.composed.get(font.secondary[i]);
            data.writeChar(font.secondary[i] ^ i);
            data.writeByte(font.plainIndex((Character) parts[0]));
            data.writeByte(accentNames.indexOf(parts[1]));
            data.writeByte((Integer) parts[2]);
            data.writeByte((Integer) parts[3]);
        }
        data.writeByte(names.length);
        for (int i = 0; i < names.length; i++) {
            data.writeUTF(names[i]);
            data.writeByte(0);
            data.writeUTF(codes[i]);
        }
        List<Map<Integer, String>> languages = new ArrayList<>();
        int count = 0;
        for (String code : codes) {
            TreeMap<Integer, String> texts = readTexts("texts-" + code + ".txt");
            languages.add(texts);
            // count is one past the highest id in any language, so every language writes the same
            // number of entries: ids up to 40 in en and 38 in pl give 41, and pl's 39 and 40 are
            // written empty. An empty texts file makes lastKey throw.
            count = Math.max(count, texts.lastKey() + 1);
        }
        for (int l = 0; l < names.length; l++) {
            data.writeUTF(names[l]);
            data.writeInt(count);
            for (int id = 0; id < count; id++) {
                // | separates lines; the -1 limit keeps trailing empty pieces, so "A|" gives two
                // lines and a missing id gives one empty line.
                String[] lines = languages.get(l).getOrDefault(id, "").split("\\|", -1);
                data.writeByte(2);               // font 0
                data.writeByte(0);
                data.writeInt(lines.length);
                for (String line : lines) {
                    byte[] glyphs = font.encode(line);
                    data.writeInt(glyphs.length);
                    data.write(glyphs);
                }
            }
        }
        data.close();
    }

    // ----- menus -----

    static void writeMenus(List<String> lines) throws IOException {
        // Collects each kind of line in file order, then lays everything out as one flat list of
        // shorts. The current menu waits in menu and cells until the next menu line or the end
        // flushes it.
        List<Integer> head = new ArrayList<>(), boxes = new ArrayList<>(), keys = new ArrayList<>(),
                slots = new ArrayList<>(), menus = new ArrayList<>();
        List<List<Integer>> groups = new ArrayList<>();
        int boxCount = 0, keyCount = 0, menuCount = 0;
        List<Integer> menu = null, cells = null;
        for (String line : lines) {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "icons": case "arrows": case "onoff":
                    head.addAll(numbers(w, 1));
                    break;
                case "group":
                    groups.add(new ArrayList<>());
                    break;
                case "sprite":
                    groups.get(groups.size() - 1).addAll(numbers(w, 1));
                    break;
                case "box":
                    boxes.addAll(numbers(w, 1));
                    boxCount++;
                    break;
                case "keys":
                    keys.addAll(numbers(w, 1));
                    keyCount++;
                    break;
                case "slots":
                    slots.addAll(numbers(w, 1));
                    break;
                case "menu":
                    // Menus must be numbered 0, 1, 2 in file order: "menu 0" followed by "menu 2"
                    // stops the build.
                    if (Integer.parseInt(w[1]) != menuCount) throw new IllegalArgumentException("menus out of order: " + line);
                    flushMenu(menus, menu, cells);
                    // Only words 2, 4, 6, 8, 10 and 12 are read; action lines append to this list.
                    menu = new ArrayList<>(Arrays.asList(Integer.parseInt(w[2]), Integer.parseInt(w[4]), Integer.parseInt(w[6]),
                            Integer.parseInt(w[8]), Integer.parseInt(w[10]), Integer.parseInt(w[12])));
                    cells = new ArrayList<>();
                    menuCount++;
                    break;
                case "cell":
                    cells.addAll(numbers(w, 1));
                    break;
                case "action":
                    menu.add(Integer.parseInt(w[1]));
                    break;
                case "text":
                    cells.add(Integer.parseInt(w[1]));
                    break;
                case "spacer":
                    cells.add(10000);            // a row without text, in font selector 0
                    break;
                default:
                    throw new IllegalArgumentException("menus.txt: " + line);
            }
        }
        flushMenu(menus, menu, cells);
        List<Integer> all = new ArrayList<>(head);
        all.add(groups.size());
        for (List<Integer> group : groups) {
            // Each group is prefixed by its entry count, its size over six: 12 numbers give 2.
            all.add(group.size() / 6);
            all.addAll(group);
        }
        // These counts are of lines, not of numbers, so each box or keys line is one entry
        // whatever its length.
        all.add(boxCount);
        all.addAll(boxes);
        all.add(keyCount);
        all.addAll(keys);
        all.addAll(slots);
        all.add(0);                              // the parameter loadMenus skips
        all.add(menuCount);
        all.addAll(menus);
        DataOutputStream data = open("p0");
        data.writeShort(all.size());
        for (int value : all) data.writeShort(value);
        data.close();
    }

    /**
     * Appends one menu as six header values, a cell count, any action values, then the cells. A
     * null menu, as before the first menu line, adds nothing.
     */
    static void flushMenu(List<Integer> menus, List<Integer> menu, List<Integer> cells) {
        if (menu == null) return;
        menus.addAll(menu.subList(0, 6));
        // With a first header value below 50 the cells are counted in pairs, otherwise one per
        // value: 8 cell values give 4 or 8.
        menus.add(menu.get(0) < 50 ? cells.size() / 2 : cells.size());
        menus.addAll(menu.subList(6, menu.size()));  // a box's shared action
        menus.addAll(cells);
    }

    static List<Integer> numbers(String[] words, int from) {
        List<Integer> result = new ArrayList<>();
        for (int i = from; i < words.length; i++) result.add(Integer.parseInt(words[i]));
        return result;
    }

    // ----- sprite sets -----

    static void writeSprites(List<String> lines) throws IOException {
        String[] files = null;
        List<int[]> palettes = new ArrayList<>();
        TreeMap<Integer, int[]> images = new TreeMap<>();
        TreeMap<Integer, int[]> frames = new TreeMap<>();
        TreeMap<Integer, int[]> anims = new TreeMap<>();
        boolean ani = false;
        for (String line : lines) {
            String[] w = line.split("\\s+");
            // A new header first writes the previous section with the tables it collected, then
            // starts fresh; the first header writes nothing, as files is still null.
            if (w[0].equals("bgs") || w[0].equals("ani")) {
                finishSprites(files, ani, palettes, images, frames, anims);
                files = Arrays.copyOfRange(w, 1, w.length);
                ani = w[0].equals("ani");
                palettes.clear();
                frames.clear();
                anims.clear();
                if (!ani) images.clear();
            } else if (w[0].equals("palette")) {
                int[] colours = new int[w.length - 1];
                // Parsed as a long so values above 0x7FFFFFFF, such as FF102030, do not overflow;
                // the cast keeps all 32 bits.
                for (int i = 1; i < w.length; i++) colours[i - 1] = (int) Long.parseLong(w[i], 16);
                palettes.add(colours);
            } else {
                int[] values = numbers(w, 2).stream().mapToInt(Integer::intValue).toArray();
                // Any other line is a table entry: word 1 is the id, the rest the values. Keywords
                // other than image and frame go to anims, and a repeated id replaces the earlier
                // entry.
                TreeMap<Integer, int[]> table = w[0].equals("image") ? images : w[0].equals("frame") ? frames : anims;
                table.put(Integer.parseInt(w[1]), values);
            }
        }
        finishSprites(files, ani, palettes, images, frames, anims);
    }

    static void finishSprites(String[] files, boolean ani, List<int[]> palettes, TreeMap<Integer, int[]> images,
            TreeMap<Integer, int[]> frames, TreeMap<Integer, int[]> anims) throws IOException {
        // Nothing is written before the first header or for a bgs section with no image lines.
        if (files == null || (!ani && images.isEmpty())) return;
        // Every file of a section gets the same frames, animations and images; only the palettes
        // differ.
        for (int f = 0; f < files.length; f++) {
            DataOutputStream data = open(files[f]);
            if (ani) {
                data.writeShort(check(frames).size());
                for (int[] parts : frames.values()) {
                    // Frame values are image, x, y triples, so the part count is a third of them.
                    data.writeShort(parts.length / 3);
                    for (int part : parts) data.writeShort(part);
                }
                data.writeShort(check(anims).size());
                for (int[] list : anims.values()) {
                    data.writeShort(list.length);
                    for (int frame : list) data.writeShort(frame);
                }
            } else {
                // Palettes are split evenly in file order: 4 palettes over 2 files give 2 each,
                // the second file taking palettes 2 and 3. A remainder is never written.
                int share = palettes.size() / files.length;
                data.writeShort(share);
                data.writeShort(palettes.get(0).length);
                for (int[] palette : palettes.subList(f * share, (f + 1) * share))
                    for (int colour : palette) data.writeInt(colour);
                data.writeShort(check(images).size());
                for (int[] image : images.values()) {
                    data.writeShort(image[0]);
                    data.writeShort(image[1]);
                    if (image[0] == 0) continue;
                    data.writeByte(0);           // no rotation
                    byte[] pixels = new byte[image[0] * image[1]];
                    // The values are width, height and colour index, and the whole image is that
                    // one index: "image 0 4 2 3" is a 4 by 2 block of index 3.
                    Arrays.fill(pixels, (byte) image[2]);
                    data.write(pixels);
                }
            }
            data.close();
        }
    }

    static TreeMap<Integer, int[]> check(TreeMap<Integer, int[]> table) {
        // The file stores entries by position, so ids must match positions. With non-negative ids,
        // the last key equals size - 1 only without gaps: ids 0, 1, 3 give last key 3 against 2
        // and are rejected.
        if (table.lastKey() != table.size() - 1) throw new IllegalArgumentException("sprites.txt: ids must run from 0 without gaps");
        return table;
    }

    // ----- placeholders: splash, link images, music -----

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void writeImages(DataOutputStream data, byte[]... images) throws IOException {
        data.writeInt(images.length);
        for (byte[] image : images) {
            data.writeInt(image.length);
            data.write(image);
        }
    }

    static void writeSplash() throws IOException {
        DataOutputStream data = open("s");
        writeImages(data, png(120, 60, 0x3060E0), png(160, 80, 0x30B030));
        int[][] layouts = {
            // display ms, background r g b, then per part: image, x part, x px, y part, y px, anchor
            {1200, 255, 255, 255, 0, 64, 0, 64, 0, 3},
            {1200, 0, 0, 96, 1, 64, 0, 64, 0, 3},
        };
        data.writeShort(0);
        data.writeShort(layouts.length);
        data.writeShort(0);
        for (int[] layout : layouts) {
            // The first four values are display time and background colour, and the part count
            // comes from the rest: (10 - 4) / 6 = 1 part.
            for (int i = 0; i < 4; i++) data.writeShort(layout[i]);
            data.writeShort((layout.length - 4) / 6);
            for (int i = 4; i < layout.length; i++) data.writeShort(layout[i]);
        }
        data.close();
    }

    static void writeMoreGames() throws IOException {
        DataOutputStream data = open("mg");
        writeImages(data, png(80, 60, 0xE03030), png(80, 60, 0x30B030), png(80, 60, 0xF09020));
        data.close();
    }

    /** A format-0 MIDI file playing one note for a quarter. */
    static void writeMidi(String name, int note) throws IOException {
        DataOutputStream data = open(name);
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);                      // format 0
        data.writeShort(1);                      // one track
        data.writeShort(96);                     // ticks per quarter
        // Each event is preceded by its delta time in ticks; 0x60 is 96, one quarter at the
        // division above.
        byte[] track = {
            0x00, (byte) 0xC0, 0x00,             // piano
            0x00, (byte) 0x90, (byte) note, 0x64,    // note on
            0x60, (byte) 0x80, (byte) note, 0x40,    // note off a quarter later
            0x00, (byte) 0xFF, 0x2F, 0x00,       // end of track
        };
        data.writeBytes("MTrk");
        data.writeInt(track.length);
        data.write(track);
        data.close();
    }

    static DataOutputStream open(String name) throws IOException {
        // Creates or overwrites the named file in out; each caller closes the stream it gets.
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }
}
