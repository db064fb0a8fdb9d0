package org.brivovo.android.photobar;

import android.util.Log;

/*
 class with static methods that wrap log writing from the Android SDK Log class.
 Nothing is written unless ENABLE is set; d, v and w write at error level.
*/
public class Logger {

  /**
   * While this is false, every method here does nothing.
   */
  private static boolean ENABLE = false;
  private static String DEFAULT_TAG = "PhotoBar";
  
  public static void i(String tag, String msg) {    
    if(ENABLE){
      Log.i(tag,msg);
    }   
  }
  
  public static void i(String msg) { 
    if(ENABLE){
      Log.i(DEFAULT_TAG,msg);
    } 
  }
  
  public static void e(String tag, String msg) {
    if(ENABLE){
      Log.e(tag,msg);
    } 
  }
  
  public static void e(String msg) {
    if(ENABLE){
      Log.e(DEFAULT_TAG,msg);
    } 
  }

  /**
   * Writes through Log.e instead of Log.d, so the message shows at error level.
   */
  public static void d(String tag, String msg) {
    if(ENABLE){
      Log.e(tag, msg);
    } 
  }
  
  public static void d(String msg) {
    if(ENABLE){
      Log.e(DEFAULT_TAG, msg);
    } 
  }
  
  /**
   * Writes through Log.e instead of Log.v.
   */
  public static void v(String tag, String msg) {
    if(ENABLE){
      Log.e(tag, msg);
    } 
  }
  
  public static void v(String msg) {
    if(ENABLE){
      Log.e(DEFAULT_TAG, msg);
    } 
  }
  
  /**
   * Writes through Log.e instead of Log.w.
   */
  public static void w(String tag, String msg) {
    if(ENABLE){
      Log.e(tag, msg);
    } 
  }
  
  public static void w(String msg) {
    if(ENABLE){
      Log.e(DEFAULT_TAG, msg);
    } 
  }
  
}
