/*
 * Sprite sets: six slots, each filled by loadBackground from an image file (.bgs) and,
 * optionally, an animation file (.ani). GameHost allocates the outer tables.
 *
 * .bgs: short palette count, short colours per palette, the palettes as ARGB ints, short image
 * count, then per image short width, short height, byte transform (as GameHost.decodeImage takes
 * it) and width * height palette indices. Width 0 leaves the slot empty. The variant picks the
 * palette.
 * .ani: short frame count, per frame short part count and per part short image, x, y (from the
 * frame's origin); then short animation count, per animation short length and its frame indices.
 *
 * Per set: images, sizes (width) and offsets (height) per image; partIds, partX and partY per
 * frame and part; frameX and frameFlags the left and top edges of a frame from its origin,
 * frameSizes and frameIds its width and height; frameOffsets the frame list of each animation.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{

    public static Image[][] images;

    public static short[][] sizes;

    public static short[][] offsets;

    public static short[][][] partIds;

    public static short[][][] partX;

    public static short[][][] partY;

    public static short[][] partFlags;

    public static short[][] frameIds;

    public static short[][] frameFlags;

    public static short[][] frameX;

    public static short[][][] frameY;

    public static short[][][] frameCounts;

    public static short[][][] frameOffsets;

    public static int[][] frameDelays;

    public static short[][] frameSizes;

    public static void loadBackground(String ani, String bgs, int set, int variant, boolean flag)
    {
        try
        {
            DataInputStream input = new DataInputStream(SpriteRenderer.class.getResourceAsStream(bgs));
            int paletteCount = input.readShort();
            int colours = input.readShort();
            int[][] palettes = new int[paletteCount][colours];
            for(int i = 0; i < paletteCount; i++)
                for(int j = 0; j < colours; j++)
                    palettes[i][j] = input.readInt();
            int count = input.readShort();
            images[set] = new Image[count];
            sizes[set] = new short[count];
            offsets[set] = new short[count];
            for(int i = 0; i < count; i++)
            {
                int width = input.readShort();
                int height = input.readShort();
                if(width == 0)
                    continue;
                byte transform = input.readByte();
                byte[] pixels = new byte[width * height];
                input.readFully(pixels);
                Image image = GameHost.decodeImage(width, height, transform, pixels, palettes[variant], true);
                images[set][i] = image;
                sizes[set][i] = (short)image.getWidth();
                offsets[set][i] = (short)image.getHeight();
            }
            input.close();
            if(ani == null)
                return;
            input = new DataInputStream(SpriteRenderer.class.getResourceAsStream(ani));
            int frames = input.readShort();
            partIds[set] = new short[frames][];
            partX[set] = new short[frames][];
            partY[set] = new short[frames][];
            frameX[set] = new short[frames];
            frameFlags[set] = new short[frames];
            frameSizes[set] = new short[frames];
            frameIds[set] = new short[frames];
            for(int f = 0; f < frames; f++)
            {
                int parts = input.readShort();
                partIds[set][f] = new short[parts];
                partX[set][f] = new short[parts];
                partY[set][f] = new short[parts];
                int left = Short.MAX_VALUE, top = Short.MAX_VALUE, right = Short.MIN_VALUE, bottom = Short.MIN_VALUE;
                for(int p = 0; p < parts; p++)
                {
                    short id = partIds[set][f][p] = input.readShort();
                    short x = partX[set][f][p] = input.readShort();
                    short y = partY[set][f][p] = input.readShort();
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + sizes[set][id]);
                    bottom = Math.max(bottom, y + offsets[set][id]);
                }
                if(parts > 0)
                {
                    frameX[set][f] = (short)left;
                    frameFlags[set][f] = (short)top;
                    frameSizes[set][f] = (short)(right - left);
                    frameIds[set][f] = (short)(bottom - top);
                }
            }
            int animations = input.readShort();
            frameOffsets[set] = new short[animations][];
            for(int a = 0; a < animations; a++)
            {
                frameOffsets[set][a] = new short[input.readShort()];
                for(int i = 0; i < frameOffsets[set][a].length; i++)
                    frameOffsets[set][a][i] = input.readShort();
            }
            input.close();
        }
        catch(Exception e)
        {
            System.out.println("SpriteRenderer: cannot load " + bgs + " / " + ani + ": " + e);
        }
    }

    /**
     * Draws one image of a set with a Graphics anchor; an empty slot draws nothing.
     */
    public static void drawSprite(int set, int image, int x, int y, int anchor, Graphics g)
    {
        if(images[set] != null && image >= 0 && image < images[set].length && images[set][image] != null)
            g.drawImage(images[set][image], x, y, anchor);
    }

    /**
     * Draws frame index of an animation part by part. Mode 0 puts the frame's origin at (x, y);
     * mode 2 centres the frame's box on (x, y).
     */
    public static void drawFrame(int set, int animation, int index, int x, int y, int mode, Graphics g)
    {
        int frame = frameOffsets[set][animation][index];
        if(mode == 2)
        {
            x -= frameX[set][frame] + frameSizes[set][frame] / 2;
            y -= frameFlags[set][frame] + frameIds[set][frame] / 2;
        }
        for(int p = 0; p < partIds[set][frame].length; p++)
            drawSprite(set, partIds[set][frame][p], x + partX[set][frame][p], y + partY[set][frame][p], Graphics.TOP | Graphics.LEFT, g);
    }
}
