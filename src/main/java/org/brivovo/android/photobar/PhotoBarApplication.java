package org.brivovo.android.photobar;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/*

  application class. note that we use some static members as 'false' global variables

*/
public class PhotoBarApplication extends Application {
  
  private Context mContext;
  private static final String TAG = "PhotoBarApplication";
  
  //gallery title
  public static String sTitleText = "Untitled";
  
  public static String sWishingsInRectPrefs = "sWishingsInRectPrefs";
  
  //purchase state
  public static String PURCHASE_SHARED_PREF = "PURCHASE_SHARED_PREF";  
  public static String PURCHASE_IS_PURCHASED = "PURCHASE_IS_PURCHASED";     
  public static String PURCHASE_LAST_CHECK_TIME = "PURCHASE_LAST_CHECK_TIME";

  
  // binding only keeps BufferService alive; the callbacks do nothing
  private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Holds the application context for the whole life of the process.
    mContext = getApplicationContext(); 
    
    // BIND_AUTO_CREATE creates BufferService if it is not running, and it stays bound for the life
    // of the application because there is no unbind.
    bindService(new Intent(this, BufferService.class), mConnection, Context.BIND_AUTO_CREATE);
      
  }
}
