/*
 * Shared helpers: integer lookup tables for square roots and sine built by init, a random source
 * seeded lazily from the clock, and a cached translucent fill. init must run before sin or cos,
 * because setTableSize allocates the table they read.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Utils {
	private static int tableSize;
	private static int halfSize;
	private static short[] sineTable;
	private static short[] sqrtTable;
	private static Random random;
	private static int[] fillBuffer;
	private static int fillColor = 0;
	private static int fillAlpha = 0;


	public static void init() {
		// Each entry is the largest a with a*a <= i*256, found bit by bit from 256 down. For i =
		// 4, b = 1024 and a = 32, so the entries equal floor(16 * sqrt(i)).
		sqrtTable = new short[256];

		for (int i = 0; i < 256; i++) {
			int b = i << 8;
			int a = 0;

			for (int j = 0x100; j != 0; j >>= 1) {
				if ((a ^= j) * a > b) a ^= j;
			}

			sqrtTable[i] = (short) a;
		}

		setTableSize(256);
	} // init()


	public static void setTableSize(int size) {
		tableSize = size;
		halfSize = tableSize >> 1;
		sineTable = new short[tableSize];

		int steps = 64337920 / (tableSize * 10000);
		int sine = 0;
		int cosine = 1024;

		// Cálculo de los valores de seno dibujando un cuarto de la
		// circunferencia y usando las propiedades de simetría
		// de (sin[PI - x] = sin[x]) y (sin[PI + x] = -sin[x])

		// Iteraciones necesarias para 90 grados
		// usando aproximación empírica para evitar floats
		for (int i = 0; i < (tableSize / 4); i++) {
			sineTable[i] = (short) sine;
			// A fixed-point rotation where cosine starts at 1024, so entries run roughly from
			// -1024 to 1024. steps is 25 for a size of 256.
			cosine -= (sine * steps) >> 10;
			sine += (cosine * steps) >> 10;
		}

		// Cuadrante 2
		// Copia cuadrante 1 invertido
		for (int i = (tableSize / 4); i < tableSize; i++) {
			if (i < tableSize / 2) {
				// With 256 entries, index 64 copies 63 and index 127 copies 0. Later entries
				// negate the first half, so index 200 is -sineTable[72].
				sineTable[i] = sineTable[(tableSize / 4) - 1 - (i - (tableSize / 4))];
			}
			// Mitad superior
			else {
				sineTable[i] = (short) (-sineTable[i - (tableSize / 2)]);
			}
		}
	}


	public static final int sin(int angle) {
		return sineTable[(angle % tableSize + tableSize) % tableSize];
	}


	public static final int cos(int angle) {
		// Angles count table entries per full turn; cosine reads a quarter table ahead, which is
		// 64 entries for a size of 256.
		return sin(angle + (halfSize >> 1));
	}


	public static int nextRandom(int limit) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}

		return Math.abs(random.nextInt() % limit);
	}


	public static void fillBackground(Graphics g, int x, int y, int width, int height, int color, int alpha) {
		final int rgb = (color & 0xFFFFFF);
		final int argb = ((alpha & 0xFF) << 24) | rgb;

		if (fillBuffer == null) {
			fillBuffer = new int[32 * 32];
		}

		// The buffer is refilled only when color or alpha change. A new array is all zero, which
		// matches the starting cached values of 0 and 0.
		if (rgb != fillColor || (alpha & 0xFF) != fillAlpha) {
			for (int i = 0; i < fillBuffer.length; i++) {
				fillBuffer[i] = argb;
			}

			fillColor = rgb;
			fillAlpha = (alpha & 0xFF);
		}

		// Por lotes de 32x32
		for (int i = 0; i < height; i += 32) {
			for (int j = 0; j < width; j += 32) {
				g.drawRGB(fillBuffer, 0, 32, x + j, y + i, Math.min(32, width - j), Math.min(32, height - i), true);
			}
		}
	}


	public static int getHalfSize() {
		return halfSize;
	}
}
