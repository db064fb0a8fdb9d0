package org.brivovo.android.photobar;

/**
 * Request codes for startActivityForResult, telling the results apart in onActivityResult.
 */
public class Req {

	public static final int NONE = 0;

	/*--------ЯКОРЯ для WebView-----------------------*/
	/*------для формирования заголовка бара из JS----*/
	public static final int TITLE = 1;
	/*-------для формирования пожеланий бара из JS---*/
	public static final int WISHINGS = 2;
	public static final int WISHINGS_PREVIEW = 3;
	public static final int IN_APP = 4;
	
	
	public static final int SELECT_PHOTO = 5;
}
