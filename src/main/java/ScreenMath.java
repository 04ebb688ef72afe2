/*
 * Provides integer lookup tables for square roots and sine, a lazily seeded random helper and a
 * translucent rectangle fill. init builds both tables and must run before sin or cos. sin, cos and
 * getHalfSize all use the size set by initSineTable. fillTranslucent reuses one 32x32 ARGB tile
 * across calls and refills it only when the colour or alpha changes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ScreenMath
{

    public ScreenMath()
    {
    }

    // Builds the 8.8 fixed-point square root table, then a 256-step sine table.
    public static void init()
    {
        sqrtTable = new short[256];
        for(int i = 0; i < 256; i++)
        {
            // Entry i holds the root of i * 256, which is 16 * sqrt(i); for example, i = 4 gives
            // 32.
            int square = i << 8;
            int root = 0;
            // Bits are tried from 256 down, and each is kept only if its square stays at or below
            // the target.
            for(int bit = 256; bit != 0; bit >>= 1)
            {
                int candidate = root ^ bit;
                root = candidate;
                if(candidate * candidate > square)
                    root ^= bit;
            }

            sqrtTable[i] = (short)root;
        }

        initSineTable(256);
    }

    // Sine table with amplitude 1024; the first quarter is integrated, the rest mirrored.
    public static void initSineTable(int size)
    {
        tableSize = size;
        halfSize = size >> 1;
        sineTable = new short[tableSize];
        // For size 256 the integer step is 25.
        int step = 64337920 / (tableSize * 10000);
        int sin = 0;
        int cos = 1024;
        for(int n = 0; n < tableSize / 4; n++)
        {
            sineTable[n] = (short)sin;
            // cos is updated first, and sin then uses the new cos.
            cos -= sin * step >> 10;
            sin += cos * step >> 10;
        }

        for(int n = tableSize / 4; n < tableSize; n++)
        {
            // The second quarter mirrors the first (for size 256, entry 64 equals entry 63), and
            // the second half negates the first.
            if(n < tableSize / 2)
                sineTable[n] = sineTable[tableSize / 4 - 1 - (n - tableSize / 4)];
            else
                sineTable[n] = (short)(-sineTable[n - tableSize / 2]);
        }

    }

    public static final int sin(int angle)
    {
        // Angles wrap every tableSize entries, negative ones too.
        return sineTable[(angle % tableSize + tableSize) % tableSize];
    }

    public static final int cos(int angle)
    {
        // Reads a quarter of the table ahead, which is 64 entries for size 256.
        return sin(angle + (halfSize >> 1));
    }

    public static int randomInt(int bound)
    {
        if(random == null)
            random = new Random(System.currentTimeMillis());
        // The result lies from 0 to bound - 1; a bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    // Covers the area with 32x32 translucent tiles, the last ones cut to its edges.
    public static void fillTranslucent(Graphics g, int x, int y, int width, int height, int rgb, int alpha)
    {
        int color = rgb & 0xffffff;
        int opacity;
        int argb = (opacity = alpha & 0xff) << 24 | color;
        if(fillBuffer == null)
            fillBuffer = new int[1024];
        // The cache starts at colour 0 and alpha 0, which matches the zero-filled new buffer.
        if(color != lastColor || opacity != lastAlpha)
        {
            for(int n = 0; n < fillBuffer.length; n++)
                fillBuffer[n] = argb;

            lastColor = color;
            lastAlpha = opacity;
        }
        for(int row = 0; row < height; row += 32)
        {
            // For width 70 the tiles are 32, 32 and 6 wide; drawRGB reads buffer rows 32 ints
            // apart.
            for(int col = 0; col < width; col += 32)
                g.drawRGB(fillBuffer, 0, 32, x + col, y + row, Math.min(32, width - col), Math.min(32, height - row), true);

        }

    }

    public static int getHalfSize()
    {
        return halfSize;
    }

    private static int tableSize;
    private static int halfSize;
    private static short sineTable[];
    private static short sqrtTable[];
    private static Random random;
    private static int fillBuffer[];
    private static int lastColor = 0;
    private static int lastAlpha = 0;

}
