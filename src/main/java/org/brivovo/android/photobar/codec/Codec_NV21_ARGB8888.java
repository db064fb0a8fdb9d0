package org.brivovo.android.photobar.codec;

/**
 * Turns camera preview frames (NV21) into the label's preview pixels (ARGB8888) for
 * CameraHandler.
 */
public class Codec_NV21_ARGB8888 {
	/**
	 * There is one shared instance. Its prepared sizes and tables belong to whichever caller last
	 * called native_prepare.
	 */
	private static final Codec_NV21_ARGB8888 sInstance = new Codec_NV21_ARGB8888();

	private int mSrcW;
	private int mSrcH;
	private int mType;
	// the source column of each destination column, and the source row of each destination row
	private int[] mSrcX;
	private int[] mSrcY;

	public static Codec_NV21_ARGB8888 getInstatnce() {
		return sInstance;
	}

	/**
	 * Prepares the decoding of srcW x srcH frames into dstW x dstH pixels: the frame is scaled to
	 * fill the destination keeping its aspect, the overflow cut evenly from both sides (centre
	 * crop), and each destination pixel takes the source pixel under its centre. type is the
	 * label's decoding type, which picks the colour tone (Filter_ARGB8888).
	 */
	public void native_prepare(int dstW, int dstH, int srcW, int srcH, int type) {
		// The larger ratio fills the destination: 640x480 into 300x300 gives max(0.469, 0.625) =
		// 0.625, so 400x300, and 50 columns are cut on each side.
		double scale = Math.max((double) dstW / srcW, (double) dstH / srcH);
		mSrcX = samples(dstW, srcW, scale);
		mSrcY = samples(dstH, srcH, scale);
		mSrcW = srcW;
		mSrcH = srcH;
		mType = type;
	}

	private static int[] samples(int dst, int src, double scale) {
		int[] s = new int[dst];
		// In source pixels: (640 - 300 / 0.625) / 2 = 80, so column 0 samples source 80 + 0.5 /
		// 0.625 = 80.8, truncated to 80.
		double offset = (src - dst / scale) / 2;
		for (int i = 0; i < dst; i++) {
			s[i] = (int) (offset + (i + 0.5) / scale);
		}
		return s;
	}

	/**
	 * Decodes one NV21 frame (the Y plane of srcW x srcH bytes, then a V and a U byte for each 2x2
	 * block) into opaque ARGB8888 pixels, dstW x dstH row by row, in the label's tone. The colours
	 * are full-range BT.601 YCbCr (as in JPEG): R = Y + 1.402 (V-128),
	 * G = Y - 0.344 (U-128) - 0.714 (V-128), B = Y + 1.772 (U-128).
	 */
	public void native_decode(byte[] nv21, int[] argb) {
		// nv21 must hold srcW x srcH x 3 / 2 bytes and argb dstW x dstH ints, for the sizes last
		// given to native_prepare.
		int frame = mSrcW * mSrcH;
		int i = 0;
		for (int sy : mSrcY) {
			int yRow = sy * mSrcW;
			// There is one VU row per two Y rows, each mSrcW bytes long, after the Y plane.
			int vuRow = frame + (sy >> 1) * mSrcW;
			for (int sx : mSrcX) {
				int y = nv21[yRow + sx] & 0xff;
				// Clearing bit 0 picks the pair shared by two columns: V at the even byte, U right
				// after it.
				int vu = vuRow + (sx & ~1);
				int v = (nv21[vu] & 0xff) - 128;
				int u = (nv21[vu + 1] & 0xff) - 128;
				// These are the formula's factors times 1024: 1.402 to 1436, 0.344 to 352, 0.714
				// to 731, 1.772 to 1815. The shift by 10 divides back, and clamp keeps each
				// channel in 0..255.
				argb[i++] = 0xff000000 | clamp(y + (1436 * v >> 10)) << 16
						| clamp(y - (352 * u + 731 * v >> 10)) << 8
						| clamp(y + (1815 * u >> 10));
			}
		}
		Filter_ARGB8888.native_filterARGB8888(argb, mType);
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}
}
