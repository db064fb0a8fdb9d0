/*
 * Shared string key constants, each whose value equals its own field name.
 */
package org.brivovo.android.photobar.gallery;

public class Prm
{
	public static final String SELECTED_ITEM = "SELECTED_ITEM";
	public static final String TITLE = "TITLE";
	public static final String DECODING_TYPE = "DECODING_TYPE";
	public static final String BITMAP_PATH = "BITMAP_PATH";
}
