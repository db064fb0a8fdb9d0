package org.brivovo.android.photobar.codec;

/**
 * The labels' colour tone, applied to a gallery picture by PictureFromGalleryActivity and to each
 * camera preview frame by Codec_NV21_ARGB8888, so that a label's preview, shot and picture look
 * alike.
 */
public class Filter_ARGB8888 {

	/**
	 * Tones the pixels in place for the label's decoding type (Label.getDecodingType()).
	 * The tone table, keyed by decoding type, gives the colour that white becomes:
	 * <pre>
	 *   10  sepia          0xFFE0B0  (Label_8 beer, Label_14 moonshine)
	 *   13  black &amp; white  0xFFFFFF  (Label_11 Jack Daniel's)
	 * </pre>
	 * A toned pixel is its luma L = (77 R + 150 G + 29 B) / 256 times the tone colour / 255 in each
	 * channel, so black stays black and white becomes the tone colour; alpha is kept.
	 * Types without an entry keep their natural colour.
	 */
	public static void native_filterARGB8888(int[] argb, int type) {
		int tone;
		switch (type) {
		case 10:
			tone = 0xFFE0B0;
			break;
		case 13:
			tone = 0xFFFFFF;
			break;
		default:
			// Other types return before any pixel is touched.
			return;
		}
		int tr = tone >> 16 & 0xff, tg = tone >> 8 & 0xff, tb = tone & 0xff;
		for (int i = 0; i < argb.length; i++) {
			int p = argb[i];
			// The weights sum to 256, so the shift by 8 keeps luma in 0..255, and white gives 255.
			int l = 77 * (p >> 16 & 0xff) + 150 * (p >> 8 & 0xff) + 29 * (p & 0xff) >> 8;
			// Sepia turns white into 255, 224, 176. The largest product, 255 x 255, stays well
			// inside an int.
			argb[i] = p & 0xff000000 | l * tr / 255 << 16 | l * tg / 255 << 8 | l * tb / 255;
		}
	}
}
