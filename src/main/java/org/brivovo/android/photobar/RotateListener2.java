/*
 * Keeps a set of ImageButton icons upright as the device turns by listening to the orientation
 * sensor and swapping in pre-rotated images. addButton renders each button's pressed, focused,
 * enabled and fallback bitmaps at four quarter-turn angles into StateListDrawables. When animation
 * is requested, it also registers the button with three RotateAnimations keyed by it.
 * onOrientationChanged snaps the sensor angle to a quarter turn and acts only when that quarter
 * changes: it picks a drawable for every registered button from the new position and the display
 * rotation, then plays the animation for the old-to-new step. Every key in mButtons needs an entry
 * in all three animation maps, since each one is looked up on every change.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import java.util.HashMap;

public class RotateListener2 extends OrientationEventListener{
	private Context mContext;
	private Resources mResources;
	
	/**
	 * Per registered button, four StateListDrawables indexed by extra rotation relative to the
	 * first image: slot 0 is 0, slot 1 is 90, slot 3 is 180 and slot 2 is 270 degrees.
	 */
	private HashMap<ImageButton, Drawable[]> mButtons;

	/**
	 * Animations that start the icon turned away and bring it back to 0, played right after the
	 * drawable swap; they are filled in the same branch of addButton as mButtons, so their keys
	 * match.
	 */
	private HashMap<ImageButton, RotateAnimation> mRotatePlus90;
	private HashMap<ImageButton, RotateAnimation> mRotateMinus90;
	private HashMap<ImageButton, RotateAnimation> mRotate180;

	private WindowManager mWindowManager;
	


	// 1 = 0 degrees, 2 = 270 degrees, 3 = 90 degrees, 4 = 180 degrees
	private int pos=1, prevPos=1;
	/**
	 * Set when a reading moves pos to a new quarter and cleared at the end of every handled
	 * reading, so it only carries a change within one call.
	 */
	private boolean rotate=false;
	
	public RotateListener2(Context context) {
		super(context);
		mContext = context;
		mResources = context.getResources();
		mButtons =new HashMap<ImageButton, Drawable[]>();
		mRotatePlus90 =new HashMap<ImageButton, RotateAnimation>();
		mRotateMinus90 =new HashMap<ImageButton, RotateAnimation>();
		mRotate180 =new HashMap<ImageButton, RotateAnimation>();
		mWindowManager=(WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Without an orientation sensor no events arrive, and buttons keep the drawable chosen by
		// addButton.
		if (this.canDetectOrientation()) {
			this.enable();
		}
		
	}
	/**
	 * Reuses the default bitmap as the disabled image and applies no initial rotation.
	 */
	public void addButton(ImageButton button,Bitmap bmpDefault, Bitmap bmpPressed, Bitmap bmpFocused, boolean animation){
		addButton(button, bmpDefault, bmpPressed, bmpFocused, bmpDefault, animation, 0);
	}

	/**
	 * Reuses the default bitmap as the disabled image.
	 */
	public void addButton(ImageButton button,Bitmap bmpDefault, Bitmap bmpPressed, Bitmap bmpFocused, boolean animation, int initRotation){
		addButton(button, bmpDefault, bmpPressed, bmpFocused, bmpDefault, animation, initRotation);
	}
	/**
	 * Applies no initial rotation.
	 */
	public void addButton(ImageButton button,Bitmap bmpDefault, Bitmap bmpPressed, Bitmap bmpFocused, Bitmap bmpDisabled, boolean animation){
		addButton(button, bmpDefault, bmpPressed, bmpFocused, bmpDisabled, animation, 0);
	}
	public void addButton(ImageButton button,Bitmap bmpDefault, Bitmap bmpPressed, Bitmap bmpFocused, Bitmap defaultDisabled, boolean animation, int initRotation){
		StateListDrawable[] drawables = new StateListDrawable[4];
		// The first index is the state (0 enabled, 1 pressed, 2 focused, 3 disabled) and the
		// second is the angle slot.
		Bitmap[][] buttonBitmap={new Bitmap[4],new Bitmap[4],new Bitmap[4],new Bitmap[4]};
		Matrix initRotateMatrix = new Matrix();
		// Every slot is built on this starting turn, so all four angles are relative to
		// initRotation.
		initRotateMatrix.postRotate(initRotation);
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.postRotate(90);
		
		buttonBitmap[0][0]=Bitmap.createBitmap(bmpDefault, 0, 0, bmpDefault.getWidth(), bmpDefault.getHeight(), initRotateMatrix, true);
		buttonBitmap[1][0]=Bitmap.createBitmap(bmpPressed, 0, 0, bmpPressed.getWidth(), bmpPressed.getHeight(), initRotateMatrix, true);
		buttonBitmap[2][0]=Bitmap.createBitmap(bmpFocused, 0, 0, bmpFocused.getWidth(), bmpFocused.getHeight(), initRotateMatrix, true);
		buttonBitmap[3][0]=Bitmap.createBitmap(defaultDisabled, 0, 0, defaultDisabled.getWidth(), defaultDisabled.getHeight(), initRotateMatrix, true);
		
		// States are tried in insertion order and the first match wins, so pressed and focused
		// must precede enabled, because a pressed button is also enabled. The empty set matches
		// anything and so acts as the disabled image.
		drawables[0]=new StateListDrawable();
		drawables[0].addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(mResources,buttonBitmap[1][0]));
		drawables[0].addState(new int[] { android.R.attr.state_focused }, new BitmapDrawable(mResources,buttonBitmap[2][0]));
		drawables[0].addState(new int[] { android.R.attr.state_enabled }, new BitmapDrawable(mResources,buttonBitmap[0][0]));
		drawables[0].addState(new int[] {}, new BitmapDrawable(mResources,buttonBitmap[3][0]));
		
		// Read once to pick the first image, while pos starts at 1 whatever way the device is
		// actually held.
		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		if (animation){
			
			// each slot is the previous one rotated by a further 90 degrees
			int[] step = { 0, 1, 3, 2 };
			// Walking step 0,1,3,2 builds slot 1 from slot 0 (90), slot 3 from slot 1 (180) and
			// slot 2 from slot 3 (270), giving the slot angles onOrientationChanged relies on.
			for (int i = 1; i <= 3; i++) {
				buttonBitmap[0][step[i]] = Bitmap.createBitmap(
						buttonBitmap[0][step[i - 1]], 0, 0,
						buttonBitmap[0][step[i - 1]].getWidth(),
						buttonBitmap[0][step[i - 1]].getHeight(), rotateMatrix,
						true);
				buttonBitmap[1][step[i]] = Bitmap.createBitmap(
						buttonBitmap[1][step[i - 1]], 0, 0,
						buttonBitmap[1][step[i - 1]].getWidth(),
						buttonBitmap[1][step[i - 1]].getHeight(), rotateMatrix,
						true);
				buttonBitmap[2][step[i]] = Bitmap.createBitmap(
						buttonBitmap[2][step[i - 1]], 0, 0,
						buttonBitmap[2][step[i - 1]].getWidth(),
						buttonBitmap[2][step[i - 1]].getHeight(), rotateMatrix,
						true);
				buttonBitmap[3][step[i]] = Bitmap.createBitmap(
						buttonBitmap[3][step[i - 1]], 0, 0,
						buttonBitmap[3][step[i - 1]].getWidth(),
						buttonBitmap[3][step[i - 1]].getHeight(), rotateMatrix,
						true);
				drawables[step[i]] = new StateListDrawable();
				drawables[step[i]]
						.addState(new int[] { android.R.attr.state_pressed },
								new BitmapDrawable(
										mResources,
										buttonBitmap[1][step[i]]));
				drawables[step[i]]
						.addState(new int[] { android.R.attr.state_focused },
								new BitmapDrawable(
										mResources,
										buttonBitmap[2][step[i]]));
				drawables[step[i]]
						.addState(new int[] { android.R.attr.state_enabled },
								new BitmapDrawable(
										mResources,
										buttonBitmap[0][step[i]]));
				drawables[step[i]].addState(new int[] {}, new BitmapDrawable(
						mResources,
						buttonBitmap[3][step[i]]));
			}
	
			mButtons.put(button, drawables);
			// At display rotation Surface.ROTATION_90 the images are chosen one quarter turn
			// differently from other display rotations.
			if (rotation == Surface.ROTATION_90) {
				button.setImageDrawable(mButtons.get(button)[0]);
			} else {
				button.setImageDrawable(mButtons.get(button)[1]);
			}
			
	
			// Each animation pivots on the bitmap's centre in pixels and ends at 0. animMinus90
			// starts at +90, animPlus90 at -90, and the half turn takes twice the 300 ms.
			RotateAnimation animMinus90=new RotateAnimation(90, 0, bmpDefault.getWidth()/2, bmpDefault.getHeight()/2);
			animMinus90.setDuration(300);
			// The view drops its transform when done, which is correct because the drawable itself
			// is already rotated.
			animMinus90.setFillAfter(false);
			
			RotateAnimation animPlus90=new RotateAnimation(-90, 0, bmpDefault.getWidth()/2, bmpDefault.getHeight()/2);
			animPlus90.setDuration(300);
			animPlus90.setFillAfter(false);
			
			RotateAnimation anim180=new RotateAnimation(180, 0, bmpDefault.getWidth()/2, bmpDefault.getHeight()/2);
			anim180.setDuration(600);
			anim180.setFillAfter(false);		
		
			mRotateMinus90.put(button,	animMinus90);
			mRotatePlus90.put(button, animPlus90);
			mRotate180.put(button, anim180);
		
	} else{
			
			// Without animation only slot 0 is shown and the button is never registered, so
			// orientation changes leave it alone.
			button.setImageDrawable(drawables[0]);
	}
	
	
	
}
	@Override
	public void onOrientationChanged(int orientation) {
		// The sensor reports ORIENTATION_UNKNOWN when the device lies near flat, and such readings
		// change nothing.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;
		// Snap to the nearest quarter turn; a snapped value never matches a later range, e.g. 300
		// becomes 270, and 20 and 350 both become 0.
		if (orientation < 45 || orientation >= 315) orientation=0;
		if (orientation >= 45 && orientation < 135) orientation=90;
		if (orientation >= 135 && orientation < 225) orientation=180;
		if (orientation >= 225 && orientation < 315) orientation=270;
		
		// Map the quarter to pos and keep the old value in prevPos only on a change, so readings
		// within the same quarter do nothing.
		if (orientation==270 && pos!=2) { rotate=true; prevPos=pos; pos=2; }
		if (orientation==90 && pos!=3) { rotate=true; prevPos=pos; pos=3; }
		if (orientation==0 && pos!=1) { rotate=true; prevPos=pos; pos=1; }
		if (orientation==180 && pos!=4) { rotate=true; prevPos=pos; pos=4; }
			
			if (rotate){
				int rotation = mWindowManager.getDefaultDisplay().getRotation();
				// With the display not at ROTATION_90, pos 1, 2, 3 and 4 show slots 1, 3, 0 and 2
				// (90, 180, 0 and 270 degrees); at ROTATION_90 each shows a quarter turn less.
				switch (pos) {
					case 1:
					for (ImageButton btn: mButtons.keySet()){
						if (rotation==Surface.ROTATION_90)
							btn.setImageDrawable(mButtons.get(btn)[0]);
						else btn.setImageDrawable(mButtons.get(btn)[1]);
						}
						break;
					case 2:
						for (ImageButton btn: mButtons.keySet()){
							if (rotation==Surface.ROTATION_90)
							btn.setImageDrawable(mButtons.get(btn)[1]);
							else btn.setImageDrawable(mButtons.get(btn)[3]);
							}
						break;
					case 3:
						for (ImageButton btn: mButtons.keySet()){
							if (rotation==Surface.ROTATION_90)
							btn.setImageDrawable(mButtons.get(btn)[2]);
							else btn.setImageDrawable(mButtons.get(btn)[0]);
							}
						break;
					case 4:
						for (ImageButton btn: mButtons.keySet()){
							if (rotation==Surface.ROTATION_90)
							btn.setImageDrawable(mButtons.get(btn)[3]);
							else btn.setImageDrawable(mButtons.get(btn)[2]);
							}
						break;
				}
				// prevPos always differs from pos here, so exactly one of the four blocks runs,
				// choosing by the prevPos-to-pos step. Opposite positions (1 and 4, 2 and 3) use
				// the half turn; e.g. going from pos 1 to 2 plays animPlus90, which starts at -90.
				if (orientation==270 && prevPos!=2)
				switch (prevPos) {
					case 1:
						for (ImageButton btn: mButtons.keySet()){
							btn.startAnimation(mRotatePlus90.get(btn));
							}
						
						break;
					case 3:
						for (ImageButton btn: mButtons.keySet()){
							btn.startAnimation(mRotate180.get(btn));
							}
						break;
					case 4:
						for (ImageButton btn: mButtons.keySet()){
							btn.startAnimation(mRotateMinus90.get(btn));
							}
						break;
				}
				if (orientation==90 && prevPos!=3)
					switch (prevPos) {
						case 1:
							for (ImageButton btn: mButtons.keySet()){
							btn.startAnimation(mRotateMinus90.get(btn));
							}
						break;
					case 2:
						for (ImageButton btn: mButtons.keySet()){
							btn.startAnimation(mRotate180.get(btn));
							}
						break;
					case 4:
						for (ImageButton btn: mButtons.keySet()){
							btn.startAnimation(mRotatePlus90.get(btn));
							}
						break;
				}
				if (orientation==0 && prevPos!=1)
					switch (prevPos) {
						case 2:
							for (ImageButton btn: mButtons.keySet()){
								btn.startAnimation(mRotateMinus90.get(btn));
								}
							break;
						case 3:
							for (ImageButton btn: mButtons.keySet()){
								btn.startAnimation(mRotatePlus90.get(btn));
								}
							break;
						case 4:
							for (ImageButton btn: mButtons.keySet()){
								btn.startAnimation(mRotate180.get(btn));
								}
							break;
					}
				if (orientation==180 && prevPos!=4)
					switch (prevPos) {
						case 1:
							for (ImageButton btn: mButtons.keySet()){
								btn.startAnimation(mRotate180.get(btn));
								}
							break;
						case 2:
							for (ImageButton btn: mButtons.keySet()){
								btn.startAnimation(mRotatePlus90.get(btn));
								}
							break;
						case 3:
							for (ImageButton btn: mButtons.keySet()){
								btn.startAnimation(mRotateMinus90.get(btn));
								}
							break;
					}
				}
								
				
				
				
			// Reset so the next reading in the same quarter skips both the swap and the animation.
			rotate=false;
			
	}

}
