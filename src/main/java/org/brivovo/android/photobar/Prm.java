/*
 * Holds only public string constants used as shared key names for label text, camera settings,
 * file and bitmap paths, and an availability flag. Code that stores or reads a value under one of
 * these keys must use the same string.
 */
package org.brivovo.android.photobar;

/*
 * This class contains variables used as one object of data
*/
public class Prm {
  
  //wishing label
  public static final String BACK_LABEL_RAW_RESOURCE = "P_rawResourceBackLabel"; 
  public static final String TOPS_BACK_LABEL = "TOPS_BACK_LABEL";
  public static final String TITLE_BACK_LABEL = "TITLE_BACK_LABEL";
  public static final String TITLE_TEXT_ON_PATH = "TITLE_TEXT_ON_PATH";
  /**
   * The stored value is WISHINGS_IN_RECT_DEFAULT, not the constant's name.
   */
  public static final String WISHINGS_IN_RECT = "WISHINGS_IN_RECT_DEFAULT";
  
  public static final String TITLE_MAIN = "TITLE_MAIN";
  
  //camera params
  public static final String DECODING_TYPE = "DECODING_TYPE";  
  public static final String CAMERA_FACING = "CAMERA_FACING";
  public static final String WIDTH = "WIDTH";
  public static final String HEIGHT = "HEIGHT";

  //image
  public static final String SD_CARD_FILE_PATH = "SD_CARD_FILE_PATH";

  //common
  public static final String IS_AVAILABLE = "IS_AVAILABLE";
  
  public static final String TITLE = "TITLE";
  
  //bitmap path
  public static final String BITMAP_PATH = "BITMAP_PATH";
  
  
  
  
}
