/*
 * Shows the launch screen: it inflates the layout, scales a label bitmap to a size bucket chosen
 * from the display metrics and fades it in, then wires buttons to a gallery activity, a camera
 * activity, the system image picker and an upgrade dialog that calls purchase(). A photo picked
 * with the gallery button comes back through onActivityResult and is forwarded to
 * PictureFromGalleryActivity. onResume calls refreshPurchaseUI, which hides the upgrade controls
 * and shows a second, pro label once isPurchased() is true. That method reuses bmpSize from
 * onCreate, so it relies on the lifecycle running onCreate before onResume.
 */
package org.brivovo.android.photobar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import org.brivovo.android.photobar.gallery.GalleryActivity;
import org.brivovo.android.photobarxmas.R;

public class LaunchActivity extends InAppActivity {

  private static final int DIALOG_UPGRADE = 1;
  
  private ViewGroup mainLayout;
  private ImageView imageBgr;
  private ImageView imageLabel;
  private ImageView imageLabelPro;
  private LayoutInflater inflatter;
  private DisplayMetrics mDisplayMetrics;
  private Bitmap bmpLabel;
  private Bitmap bmpLabelPro;
  private Bitmap bmpBgr;
  /**
   * Label width in pixels, one of 156, 196, 294, 392 or 588, set in onCreate; refreshPurchaseUI
   * scales the pro label to the same size.
   */
  private int bmpSize;
  
  private Button mButtonMyLabels;
  private Button mButtonGallery;
  private Button mButtonCamera;
  private Button mButtonUpgrade;
  private View.OnClickListener mButtonMyLabels_listener;
  private View.OnClickListener mButtonGallery_listener;
  private View.OnClickListener mButtonCamera_listener;
  
  private View mSeparationLineUpgrade;
  private View mSeparationLineDarkUpgrade;
  

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Android requires window features to be requested before content is set, so this must stay
    // ahead of setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    inflatter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mainLayout = (ViewGroup) inflatter.inflate(R.layout.launch_main, null);
    setContentView(mainLayout);
    
    mDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

    //bgr
    imageBgr = (ImageView) mainLayout.findViewById(R.id.bottles_bar_bgr);
    bmpBgr = BitmapFactory.decodeResource(getResources(), R.drawable.bar_butylki_small);
    imageBgr.setImageBitmap(bmpBgr);
        
    //label
    imageLabel = (ImageView) mainLayout.findViewById(R.id.photo_bar_label);
    bmpLabel = BitmapFactory.decodeResource(getResources(), R.drawable.launch_adv);
    // Smaller of the width and the height left after subtracting 110 times the density; e.g.
    // 720x1280 at density 2 leaves 1280-220=1060, so minSize=720.
    int minSize = Math.min(mDisplayMetrics.widthPixels, (int)(mDisplayMetrics.heightPixels - 110f * mDisplayMetrics.density));
    Logger.e("minSize=" + minSize);
    // Wide case: the width exceeds the remaining height by more than a third of the width; e.g.
    // 1280x720 at density 2 leaves 500, 1280-500=780 > 426, and minSize 500 is not above 500, so
    // bmpSize=294.
    if( mDisplayMetrics.widthPixels - (mDisplayMetrics.heightPixels - 110f * mDisplayMetrics.density) > mDisplayMetrics.widthPixels/3 ){
      //big_landscape
      if(minSize > 700){
        bmpSize = 588;
      }else if(minSize > 500){
        bmpSize = 392;
      }else if(minSize > 380){
        bmpSize = 294;
      }else if(minSize > 240){
        bmpSize = 196;
      }else{
        bmpSize = 156;
      }
    }else if( ( mDisplayMetrics.heightPixels - 110f * mDisplayMetrics.density ) - mDisplayMetrics.widthPixels > (mDisplayMetrics.heightPixels - 110f * mDisplayMetrics.density)/3 ){
      //big_portrait
      if(minSize > 700){
        bmpSize = 588;
      }else if(minSize > 500){
        bmpSize = 392;
      }else if(minSize > 380){
        bmpSize = 294;
      }else if(minSize > 240){
        bmpSize = 196;
      }else{
        bmpSize = 156;
      }
    }else{
      // Near-square screens use higher thresholds, so the same minSize gives an equal or smaller
      // label; e.g. 720x1280 at density 2 gives 1060-720=340, not above 353, so it lands here and
      // 720 > 600 gives 392.
      if(minSize > 800){
        bmpSize = 588;
      }else if(minSize > 600){
        bmpSize = 392;
      }else if(minSize > 420){
        bmpSize = 294;
      }else if(minSize > 280){
        bmpSize = 196;
      }else{
        bmpSize = 156;
      }

    }
    Logger.e("bmpSize="+bmpSize);
    // Height is the width times 1.1582, truncated: 392 becomes 454; false turns off filtering
    // while scaling.
    bmpLabel = Bitmap.createScaledBitmap(bmpLabel, bmpSize, (int)(bmpSize*1.1582), false);
    imageLabel.setImageBitmap(bmpLabel);
    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
    alphaAnimation.setDuration(1400);
    imageLabel.startAnimation(alphaAnimation);
    
    //button my labels
    mButtonMyLabels = (Button) findViewById(R.id.buttonMyLabels);
    mButtonMyLabels_listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass( getApplicationContext() , GalleryActivity.class);
        // The Intent is built from the application context and carries NEW_TASK; the result comes
        // back under Req.NONE, which onActivityResult ignores.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, Req.NONE);
      }
    };
    mButtonMyLabels.setOnClickListener(mButtonMyLabels_listener);
    
    // button camera
    mButtonCamera = (Button) findViewById(R.id.buttonCamera);
    mButtonCamera_listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CameraActivity.class);
        // The camera screen is launched like the gallery one, so its result also arrives as
        // Req.NONE and is dropped.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, Req.NONE);
      }
    };
    mButtonCamera.setOnClickListener(mButtonCamera_listener);
    
    //button gallery
    mButtonGallery = (Button) findViewById(R.id.buttonGallery);
    mButtonGallery_listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // Req.SELECT_PHOTO is what onActivityResult matches to forward the picked image.
        startActivityForResult(photoPickerIntent, Req.SELECT_PHOTO);
      }
    };
    mButtonGallery.setOnClickListener(mButtonGallery_listener);
    
    
    // button Upgrade
    mButtonUpgrade = (Button) findViewById(R.id.buttonUpgrade);
    mButtonUpgrade.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
          // The dialog is built on the activity rather than the application context because a
          // dialog needs an activity window to show in.
          final Dialog dialog = new Dialog(LaunchActivity.this);
          dialog.setContentView(R.layout.upgrade_dialog);
          dialog.setTitle(getString(R.string.purchase_dialog_title));
          
          Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonIagree);
          dialogButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  LaunchActivity.this.purchase();
                  // The dialog closes right after purchase() is called, whatever that call does.
                  dialog.dismiss();
              }      
          });
          dialog.show();
      }
    });
    
    mSeparationLineUpgrade = findViewById(R.id.separate_line_upgrade);
    mSeparationLineDarkUpgrade = findViewById(R.id.separate_line_dark_upgrade);
    
    //slide up the bottom button bar
    TranslateAnimation slideUp = new TranslateAnimation( 0 /*fromXDelta*/,0 /*toXDelta*/, 130 /*fromYDelta*/, 0/*toYDelta*/);
    slideUp.setDuration(700);
    ViewGroup bar = (ViewGroup) findViewById(R.id.launchButtonBar);
    bar.startAnimation(slideUp);
    
  }
  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    // A cancelled pick does nothing, and codes other than the two handled here go to the
    // superclass.
    switch(requestCode) { 
    case Req.NONE:
    break; 
    case Req.SELECT_PHOTO:
      if(resultCode == RESULT_OK){  
        //open gallery gadget 
        imageReturnedIntent.setClass(this, PictureFromGalleryActivity.class); 
        startActivity( imageReturnedIntent );
      }
    break;
    default:
      super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
    break;
    } 
    
  }
 
  
  @Override 
  protected void refreshPurchaseUI(){
      
      // One visibility value drives both separator lines and the upgrade button, so they always
      // appear or vanish together.
      int vis = isPurchased() ? View.GONE : View.VISIBLE;
      mSeparationLineUpgrade.setVisibility(vis);
      mSeparationLineDarkUpgrade.setVisibility(vis);
      mButtonUpgrade.setVisibility(vis);
      
      if(isPurchased()){
        //show pro label
        imageLabelPro = (ImageView)mainLayout.findViewById(R.id.photo_bar_label_pro);
        bmpLabelPro = BitmapFactory.decodeResource(getResources(), R.drawable.launch_adv_pro);
        imageLabelPro.setVisibility(View.VISIBLE);
        // Each purchased refresh decodes and scales the bitmap again and restarts the 2200 ms
        // fade, using the bmpSize from onCreate.
        bmpLabelPro = Bitmap.createScaledBitmap(bmpLabelPro, bmpSize, (int)(bmpSize*1.1582), false);
        imageLabelPro.setImageBitmap(bmpLabelPro);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(2200);
        imageLabelPro.startAnimation(alphaAnimation);
      }else{
        if(imageLabelPro != null){
            imageLabelPro.setVisibility(View.GONE);
        }
      }
  }
  
 
  /**
   * These lifecycle overrides only pass through to the superclass; onResume is the one that adds
   * work.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  

  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onStop(){ 
    super.onStop();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The purchase state is re-applied every time the screen comes to the front, for example after
    // returning from the purchase flow.
    refreshPurchaseUI();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }
  
}
