package org.brivovo.android.photobar.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecTest {
	/**
	 * Type value that leaves the colours as they are, so decoded pixels can be compared with exact
	 * greys.
	 */
	private static final int NATURAL = 2; // Label_0's type: no tone

	/** A w x h NV21 frame of the given luma, row by row, and one U, V for the whole frame. */
	private static byte[] nv21(int w, int h, int[] luma, int u, int v) {
		byte[] f = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++) f[i] = (byte) luma[i];
		// NV21 stores the full Y plane and then one V, U pair for each 2x2 block, V first. So w *
		// h must be even, or f[i + 1] runs past the end.
		for (int i = w * h; i < f.length; i += 2) {
			f[i] = (byte) v;
			f[i + 1] = (byte) u;
		}
		return f;
	}

	private static int[] decode(byte[] frame, int srcW, int srcH, int dstW, int dstH, int type) {
		Codec_NV21_ARGB8888 codec = Codec_NV21_ARGB8888.getInstatnce();
		// Takes the destination size before the source size, the reverse of this helper's own
		// parameter order.
		codec.native_prepare(dstW, dstH, srcW, srcH, type);
		int[] argb = new int[dstW * dstH];
		codec.native_decode(frame, argb);
		return argb;
	}

	private static int grey(int y) {
		return 0xff000000 | y << 16 | y << 8 | y;
	}

	@Test
	public void convertsNv21ToOpaqueArgb() {
		assertArrayEquals(new int[] { grey(128), grey(128), grey(128), grey(128) },
				decode(nv21(2, 2, new int[] { 128, 128, 128, 128 }, 128, 128), 2, 2, 2, 2, NATURAL));
		// JPEG red: Y 76, U 85, V 255
		int red = decode(nv21(2, 2, new int[] { 76, 76, 76, 76 }, 85, 255), 2, 2, 1, 1, NATURAL)[0];
		assertEquals(0xff, red >>> 24);
		// A tolerance of 2 allows for rounding in the integer YUV to RGB maths.
		assertEquals(255, red >> 16 & 0xff, 2);
		assertEquals(0, red >> 8 & 0xff, 2);
		assertEquals(0, red & 0xff, 2);
	}

	@Test
	public void scalesToFillWithCentreCrop() {
		// 4x2 wide frame, grey levels telling each pixel apart
		byte[] f = nv21(4, 2, new int[] { 10, 20, 30, 40, 110, 120, 130, 140 }, 128, 128);
		// square: the middle two columns
		assertArrayEquals(new int[] { grey(20), grey(30), grey(120), grey(130) },
				decode(f, 4, 2, 2, 2, NATURAL));
		// twice as big, still the middle square, each pixel doubled
		int[] big = decode(f, 4, 2, 4, 4, NATURAL);
		assertArrayEquals(new int[] { grey(20), grey(20), grey(30), grey(30) },
				java.util.Arrays.copyOfRange(big, 0, 4));
		assertArrayEquals(new int[] { grey(120), grey(120), grey(130), grey(130) },
				java.util.Arrays.copyOfRange(big, 12, 16));
		// tall 1x4: the centre column of the frame, its two rows stretched
		assertArrayEquals(new int[] { grey(30), grey(30), grey(130), grey(130) },
				decode(f, 4, 2, 1, 4, NATURAL));
	}

	@Test
	public void tonesByDecodingTypeInPlace() {
		int[] px = { 0xffff0000, 0x80ffffff, 0xff000000 };
		int[] natural = px.clone();
		Filter_ARGB8888.native_filterARGB8888(px, NATURAL);
		// The natural type changes nothing, not even the 0x80 alpha.
		assertArrayEquals(natural, px);

		// black & white (13): red goes to its luma, alpha kept
		px = natural.clone();
		Filter_ARGB8888.native_filterARGB8888(px, 13);
		// 0x4c is 76.
		assertArrayEquals(new int[] { 0xff4c4c4c, 0x80ffffff, 0xff000000 }, px);

		// sepia (10): white becomes 0xFFE0B0, red its luma 76 in that tone
		px = natural.clone();
		Filter_ARGB8888.native_filterARGB8888(px, 10);
		// Red's 76 times 0xE0/255 and 0xB0/255 gives 66.8 and 52.4, rounded down to 0x42 and 0x34.
		assertArrayEquals(new int[] { 0xff4c4234, 0x80ffe0b0, 0xff000000 }, px);

		// the camera preview takes the same tone
		byte[] f = nv21(2, 2, new int[] { 128, 128, 128, 128 }, 128, 128);
		int[] toned = decode(f, 2, 2, 2, 2, NATURAL);
		Filter_ARGB8888.native_filterARGB8888(toned, 10);
		// Decoding with a tone gives the same pixels as decoding plain and then filtering.
		assertArrayEquals(toned, decode(f, 2, 2, 2, 2, 10));
		// Grey 128 in sepia: 128, 128 * 224 / 255 = 112 (0x70), 128 * 176 / 255 = 88 (0x58).
		assertEquals(0xff807058, toned[0]);
	}
}
