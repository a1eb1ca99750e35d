/*
 * Checks GameHost's text and image helpers, reaching private members by reflection through the
 * harness. It covers label measuring in font 0, splitting byte arrays on a separator, greedy
 * wrapping of glyph lines, text heights, and the eight transforms of decodeImage. The font tables
 * are read once, after the game loop is stopped, and glyph bytes are built from their indices.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of text and images: measuring, wrapping, splitting, line heights, image rotations. */
public class TextRulesTest extends Harness
{
    static char[] chars;
    static byte[] widths;
    static byte space;

    @BeforeClass
    public static void loaded() throws Exception
    {
        // The loop is stopped first because the tests call GameHost's static methods and overwrite
        // its static tables directly.
        stopLoop();
        chars = ((char[][])get(GameHost.class, "fontChars"))[0];
        widths = ((byte[][])get(GameHost.class, "glyphWidths"))[0];
        space = glyph(' ');
    }

    static byte glyph(char c)
    {
        // Binary search needs chars sorted; a character missing from the table gives a negative
        // insertion value instead of an index.
        return (byte)Arrays.binarySearch(chars, c);
    }

    static byte[] glyphs(String text)
    {
        byte[] result = new byte[text.length()];
        for(int i = 0; i < text.length(); i++)
            result[i] = glyph(text.charAt(i));
        return result;
    }

    static int measure(String text) throws Exception
    {
        return (Integer)call(GameHost.class, "measureLabel", -1, text, 0);
    }

    @Test
    public void measureTextAddsAdvancesWithTheFontSpacing() throws Exception
    {
        // spacing -1 in the font, one less per glyph, and none after the last
        int a = widths[glyph('A')], b = widths[glyph('B')];
        assertEquals(a + b - 2, measure("AB"));
        assertEquals(2, get(GameHost.class, "charCount"));
        // The unknown '~' is not stored, so charCount stays 2.
        assertEquals("an unknown character adds only spacing", a + b - 4, measure("A~B"));
        assertEquals(2, get(GameHost.class, "charCount"));
        char[] accented = ((char[][])get(GameHost.class, "fontCharsSecondary"))[0];
        assertEquals(a, measure("\u0104"));
        // The character is found in the secondary table at index i, and the buffer holds -i-1, so
        // a negative entry marks a secondary-table glyph.
        assertEquals(-Arrays.binarySearch(accented, '\u0104') - 1, ((byte[])get(GameHost.class, "charBuffer"))[0]);
        char[] letters = new char[40];
        Arrays.fill(letters, 'A');
        // Only the first 32 of the 40 characters are measured; if 'A' were 6 wide, the result
        // would be 32*4+2 = 130.
        assertEquals(32 * (a - 2) + 2, measure(new String(letters)));
        assertEquals(32, get(GameHost.class, "charCount"));
    }

    @Test
    public void splitBytesGivesTheWordsWithoutSeparators() throws Exception
    {
        // Runs of separators collapse and trailing ones add no empty word, so {1,0,2,0,0,3} gives
        // three words and an empty array gives none.
        byte[][] parts = (byte[][])call(GameHost.class, "splitBytes", new byte[] {1, 0, 2, 0, 0, 3}, (byte)0);
        assertArrayEquals(new byte[][] {{1}, {2}, {3}}, parts);
        parts = (byte[][])call(GameHost.class, "splitBytes", new byte[] {1, 0, 0}, (byte)0);
        assertArrayEquals(new byte[][] {{1}}, parts);
        assertEquals(0, ((byte[][])call(GameHost.class, "splitBytes", new byte[0], (byte)0)).length);
    }

    static int measureBytes(String text) throws Exception
    {
        return (Integer)call(GameHost.class, "measureBytes", glyphs(text), 0, -1);
    }

    @Test
    public void wrapGlyphsJoinsWordsGreedilyUpToTheWidth() throws Exception
    {
        // Text 40 of table 0 is overwritten as scratch; each text is an array of lines, and each
        // line is an array of glyph bytes.
        byte[][][] texts = ((byte[][][][])get(GameHost.class, "textGlyphs"))[0];
        // the words are "AAAA", "BBBB" and "CCCC"; a join adds one space between them
        int limit = measureBytes("AAAA") + measureBytes("BBBB") + measureBytes(" ");
        texts[40] = new byte[][] {glyphs("AAAA BBBB CCCC"), glyphs("DD")};
        GameHost.wrapGlyphs(40, limit, 0);
        assertEquals(3, texts[40].length);
        assertArrayEquals(glyphs("AAAA BBBB"), texts[40][0]);
        assertArrayEquals(glyphs("CCCC"), texts[40][1]);
        assertArrayEquals("a line that fits stays", glyphs("DD"), texts[40][2]);
        texts[40] = new byte[][] {glyphs("AAAA BBBB CCCC")};
        GameHost.wrapGlyphs(40, limit - 1, 0);
        assertEquals(3, texts[40].length);
        texts[40] = new byte[][] {glyphs("ABCDEFGHIJKLMNOP")};
        GameHost.wrapGlyphs(40, 30, 0);
        assertEquals("a single word stays whole", 1, texts[40].length);
        texts[40] = new byte[][] {glyphs("A"), glyphs("B"), glyphs("C")};
        // Three lines give 3*11+2 = 35, while an index with no text still yields one line's 11.
        assertEquals(3 * 11 + 2, GameHost.textHeight(40));
        assertEquals(11, GameHost.textHeight(10000));
    }

    static int[] rgb(int transform, int width, int height)
    {
        // Each colour's low byte equals its own index, so masking with 0xFF below turns each pixel
        // back into its source index.
        int[] palette = {0, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006};
        Image image = GameHost.decodeImage(3, 2, (byte)transform, new byte[] {1, 2, 3, 4, 5, 6}, palette, true);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for(int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xFF;
        return pixels;
    }

    @Test
    public void decodeImageRotatesAndMirrors() throws Exception
    {
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, rgb(0, 3, 2));
        // In the 2-wide, 3-tall result, the first row is the source's bottom-left pixel 4 followed
        // by its top-left pixel 1.
        assertArrayEquals("a quarter turn clockwise", new int[] {4, 1, 5, 2, 6, 3}, rgb(1, 2, 3));
        assertArrayEquals("a half turn", new int[] {6, 5, 4, 3, 2, 1}, rgb(2, 3, 2));
        assertArrayEquals("a quarter turn back", new int[] {3, 6, 2, 5, 1, 4}, rgb(3, 2, 3));
        assertArrayEquals("mirrored", new int[] {3, 2, 1, 6, 5, 4}, rgb(4, 3, 2));
        assertArrayEquals(new int[] {1, 4, 2, 5, 3, 6}, rgb(5, 2, 3));
        assertArrayEquals(new int[] {4, 5, 6, 1, 2, 3}, rgb(6, 3, 2));
        assertArrayEquals(new int[] {6, 3, 5, 2, 4, 1}, rgb(7, 2, 3));
        Image outside = GameHost.decodeImage(1, 1, (byte)0, new byte[] {9}, new int[] {0, 0xFF00FF00}, true);
        int[] pixel = new int[1];
        outside.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Index 9 lies past the two-entry palette, and the pixel comes out with alpha 0.
        assertTrue("an index past the palette is transparent", (pixel[0] >>> 24) == 0);
    }
}
