package org.brivovo.android.photobar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Label {
	public static String TEMP_FILE_NAME = "data.tmp";
	public static String TEMP_BITMAP_NAME = "data_123_epavshl.jpg";
	protected String  P_tag;

	// дизайнерские данные, их Label обрабатывает самостоятельно
	protected Class P_takePictureActivity;
	
	protected Context P_context;
	protected String m_title;

	protected int   P_rawResourceMainLabel;
	protected TOP[] P_mainLabelTOPs;
	protected TOP[] P_mainLabelTOPsDraw;
	protected float P_mainLabel_X;
	protected float P_mainLabel_Y;
	protected float P_mainLabel_W;
	protected float P_mainLabel_H;

	protected int   P_rawResourceLittleLabel = 0;
	protected TOP[] P_littleLabelTOPs;
	protected TOP[] P_littleLabelTOPsDraw;
	protected float P_littleLabel_X;
	protected float P_littleLabel_Y;
	protected float P_littleLabel_W;
	protected float P_littleLabel_H;

	protected int   P_rawResourceBackLabel = 0;// ресурс этикетки
	protected TOP[] P_backLabelTOPs;// местоположение см. TOP/MainLabelTOPS
	protected TOP[] P_backLabelTOPsDraw;
	protected float P_backLabel_X;
	protected float P_backLabel_Y;
	protected float P_backLabel_W;
	protected float P_backLabel_H;
	
	protected TOP[] P_titleMain;
	protected TOP[] P_titleMainDraw;
	protected float P_titleMainLabel_X;
	protected float P_titleMainLabel_Y;
	
	protected TOP[] P_titleLittle;
	protected TOP[] P_titleLittleDraw;
	protected float P_titleLittleLabel_X;
	protected float P_titleLittleLabel_Y;

	protected TOP[] P_titleBack;
	protected TOP[] P_titleBackDraw;
	protected float P_titleBackLabel_X;
	protected float P_titleBackLabel_Y;
	
	protected float P_wishingsBackLabel_X;
	protected float P_wishingsBackLabel_Y;    

	protected TOP[] P_firstLetter;
	protected TOP[] P_firstLetterDraw;
	protected float P_firstLetterLabel_X;
	protected float P_firstLetterLabel_Y;

	protected TOP[] P_firstLetterLL;
	protected TOP[] P_firstLetterLLDraw;
	protected float P_firstLetterLLLabel_X;
	protected float P_firstLetterLLLabel_Y;

	protected TIR[] P_wishingsInRect;      // пожелания in rect
	
	protected Handler m_uiHandler;
	protected Runnable m_postShotRunnable;
	
	protected TopView m_topView;

	public abstract void recycle();
	public abstract boolean isRecycled();
	public abstract Bitmap getUnderPictureBmp();
	public abstract int getVideoDisplayFrame_X();
	public abstract int getVideoDisplayFrame_Y();
	public abstract int getVideoDisplayFrame_W();
	public abstract int getVideoDisplayFrame_H();
	public abstract int getPreviewW();
	public abstract int getPreviewH();
	public abstract int getUnderPicture_X();
	public abstract int getUnderPicture_Y();
	public abstract int getPhotoPixel_W();
	public abstract int getPhotoPixel_H();
	public abstract TopView getTopLabelView();
	public abstract boolean rotatePicture();
	public abstract int getDecodingType();
	public abstract String modifyMainTitleText(String languageTitle);

	
	protected float P_maxMainTitleTextSize; // размер шрифта для главного заголовка
	
	protected float P_maxBackTitleTextSize = -1.0f; // размер шрифта для бокового заголовка
	protected float P_maxLittleTitleTextSize = -1.0f; // размер шрифта для маленького заголовка
	
	/**
	 * Order matters to callers: each source array is followed by its Draw copy; null entries are
	 * skipped by setTitle.
	 */
	protected TOP[][] getArrayTitles() {
		TOP[][] titles = {
				P_titleMain, P_titleMainDraw,
				P_titleBack, P_titleBackDraw,
				P_titleLittle, P_titleLittleDraw
		};
		return titles;
	}
	
    // calculate the text size
	public float getTitleTextSize(String text, double maxW, double maxH) {
		return -1f;
	}
	
	// calculate the text size
	public float getTitleTextSize(TOP labelTitle, float maxTextSize) {
		return -1f;
	}
	
	// этот метод можно перегрузить для общего решения задачи нахождения размера текста
	// метод, определяющий на каком языке рисуеться заголовок
	public String modifyLittleTitleText(String title) {
		return title;
	}
	
	public boolean isAvailable() { return true; };


	private int[] mARGB;
	private Messenger mMessenger;
	private static final String TAG = "Label.class";
	private IncomingHandler mIncomingHandler;
	private Looper mLooper;
	private AtomicBoolean isMessengerInit = new AtomicBoolean(false);
	private int P_cookie;

	
	public Label(Context context, Runnable postShotRunnable) {
		// A dedicated looper thread owns the incoming Messenger, so replies from the service are
		// handled off the UI thread. doBindService spins on isMessengerInit until this thread has
		// published mMessenger.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
		        Looper.prepare();
				mIncomingHandler = new IncomingHandler();
				mLooper = Looper.myLooper();
				mMessenger = new Messenger(mIncomingHandler);
		        isMessengerInit.set(true);
		        Looper.loop();        

			}
		});
		t.start();

		P_context = context;
		m_postShotRunnable = postShotRunnable;
		m_uiHandler = new Handler(Looper.getMainLooper());
		// MediaPlayer.create returns null if the file cannot be opened; playShotSound checks for
		// that.
		mShootMP = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
	}

	/** Messenger for communicating with the service. */
    Messenger mService = null;

    /** Flag indicating whether we have called bind on the service. */
    boolean mIsBound;

    private MediaPlayer mShootMP;
    
    /**
     * Handler of incoming messages from the service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	// the service opened a local port to receive the pixel data
            	case BufferService.MSG_READ_BUFFER: {
            		int serverPort = msg.arg1;
            		// The service returns a cookie in arg2 that goes to the activity as an extra,
            		// linking the pixels to this shot.
            		P_cookie = msg.arg2;
            		try {
				        Socket senderSocket = new Socket("127.0.0.1", serverPort);
				        OutputStream os = senderSocket.getOutputStream();
				        BufferedOutputStream bos = new BufferedOutputStream(os);

				        // Pixels go out in chunks of 16384 ints, each packed into 65536 bytes as
				        // four big-endian bytes (alpha, red, green, blue), so the peer reads
				        // exactly the byte count announced with MSG_PUT_BUFFER.
				        int portionSize = BufferService.PORTION_INT_SIZE;
				        int portionsNumber = mARGB.length / portionSize;
				        int portionArrayLength = portionSize * 4;

				        byte[] portion = new byte[portionArrayLength];

				        // The loop runs portionsNumber + 1 times; the last pass takes the
				        // remainder. With 40000 pixels that gives portions 0..2, the last one
				        // holding 7232 pixels.
				        for(int portionNumber = 0; portionNumber <= portionsNumber; portionNumber++) {
				        	int firstIndex = portionNumber * portionSize;
				        	int lastIndex = firstIndex + portionSize - 1;
				        	if (portionNumber == portionsNumber) {
				        		lastIndex = mARGB.length - 1;
				        	}
				        	for (int i = firstIndex, j = 0; i <= lastIndex; i++, j++) {
				        		int ii = j << 2;
				        		portion[ii] = (byte)(mARGB[i] >> 24 & 0xff);       
				        		portion[ii | 0x1] = (byte)(mARGB[i] >> 16 & 0xff); 
				        		portion[ii | 0x2] = (byte)(mARGB[i] >> 8 & 0xff); 
				        		portion[ii | 0x3] = (byte)(mARGB[i] & 0xff); 
				        	}
					    	// Only the bytes filled in this pass, so a short last portion is not
					    	// padded and an array that divides evenly by 16384 sends no extra one.
					    	bos.write(portion, 0, (lastIndex - firstIndex + 1) * 4);
				        }
				        os.flush();
				        bos.flush();
				        os.close();
				        bos.close();
				        mARGB = null;
				        portion = null;
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The activity is started even when the transfer threw, so the activity must
					// cope with missing or partial pixel data for this cookie.
					mActivityIntent.putExtra("P_cookie", P_cookie);
					mActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					P_context.startActivity(mActivityIntent);
					m_uiHandler.post(m_postShotRunnable);
					// Runs on the messenger looper thread, not the UI thread; only the post-shot
					// runnable is handed to the main looper.
					m_topView.recycle();
					Label.this.recycle();
					Label.this.doUnbindService();
            		break;
            	}
        	default:
                super.handleMessage(msg);
            }
        }
    }  

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mService = new Messenger(service);
            try {
        		Logger.e(TAG, "MSG_REGISTER_CLIENT " + TAG);
                Message msg = Message.obtain(null, BufferService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
                
        		// mARGB must already be set, because takePicture assigns it before binding.
        		Logger.e(TAG, "START SEND ARGB " + mARGB.length);
            	// ask for a stream of the given byte size
            	Message msg3 = Message.obtain(null, BufferService.MSG_PUT_BUFFER, mARGB.length * 4, 0);
            	msg3.replyTo = mMessenger;
            	mService.send(msg3);
            } catch (RemoteException e) {
            	
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };
    
    void doBindService() {
    	while (!isMessengerInit.get()) {}
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        P_context.bindService(new Intent(P_context, 
                BufferService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, BufferService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            
            // Detach our existing connection.
            P_context.unbindService(mConnection);
            mIsBound = false;
        }
    }

	private Intent mActivityIntent;

	/**
	 * Sequence: play the sound, pack layout extras into the activity intent, keep the pixels, then
	 * bind. The upload, activity launch, recycle and unbind follow asynchronously in
	 * IncomingHandler.
	 */
	protected void takePicture(int [] ARGB, int W, int H, int camFacing) {
		playShotSound();
		Logger.e("", "takePicture " + Thread.currentThread());
		// сохраняем данные в файле, запускаем отдельную Activity для
		// лелания фото, сохранения его на диск как mainBmp, а потом
		// Manager заберет его и поставит в нужное место.
		mActivityIntent = new Intent(P_context, P_takePictureActivity);
		mActivityIntent.putExtra("WIDTH",  W);
		mActivityIntent.putExtra("HEIGHT", H);
		mActivityIntent.putExtra("TITLE", m_title);
		mActivityIntent.putExtra("CAMERA_FACING", camFacing);
		mActivityIntent.putExtra("PCM", PCM);

		mActivityIntent.putExtra("P_rawResourceBackLabel", P_rawResourceBackLabel);
		mActivityIntent.putExtra("P_rawResourceMainLabel", P_rawResourceMainLabel);
		mActivityIntent.putExtra("P_rawResourceLittleLabel", P_rawResourceLittleLabel);
		mActivityIntent.putExtra("P_mainLabel_X", P_mainLabel_X);
		mActivityIntent.putExtra("P_mainLabel_Y", P_mainLabel_Y);
		mActivityIntent.putExtra("P_mainLabel_W", P_mainLabel_W);
		mActivityIntent.putExtra("P_mainLabel_H", P_mainLabel_H);
		
		mActivityIntent.putExtra("P_backLabel_X", P_backLabel_X);
		mActivityIntent.putExtra("P_backLabel_Y", P_backLabel_Y);
		mActivityIntent.putExtra("P_backLabel_W", P_backLabel_W);
		mActivityIntent.putExtra("P_backLabel_H", P_backLabel_H);
		mActivityIntent.putExtra("P_littleLabel_X", P_littleLabel_X);
		mActivityIntent.putExtra("P_littleLabel_Y", P_littleLabel_Y);
		mActivityIntent.putExtra("P_littleLabel_W", P_littleLabel_W);
		mActivityIntent.putExtra("P_littleLabel_H", P_littleLabel_H);
		
		mActivityIntent.putExtra("P_wishingsInRect", P_wishingsInRect);
		
		mActivityIntent.putExtra("P_titleMainDraw", P_titleMainDraw);
		mActivityIntent.putExtra("P_titleBackDraw", P_titleBackDraw);
		mActivityIntent.putExtra("P_titleLittleDraw", P_titleLittleDraw);
		mActivityIntent.putExtra("P_firstLetterDraw", P_firstLetterDraw);
		mActivityIntent.putExtra("P_firstLetterLLDraw", P_firstLetterLLDraw);
		
		mActivityIntent.putExtra("P_mainLabelTOPs", P_mainLabelTOPs);
		mActivityIntent.putExtra("P_backLabelTOPs", P_backLabelTOPs);
		mActivityIntent.putExtra("P_littleLabelTOPs", P_littleLabelTOPs);
		
		mActivityIntent.putExtra("P_mainLabelTOPsDraw", P_mainLabelTOPsDraw);
		mActivityIntent.putExtra("P_backLabelTOPsDraw", P_backLabelTOPsDraw);
		mActivityIntent.putExtra("P_littleLabelTOPsDraw", P_littleLabelTOPsDraw);
		
		mActivityIntent.putExtra("P_isAvailable", isAvailable());
		
		mARGB = ARGB;
		doBindService();
		// Only the local reference is cleared; mARGB still holds the array until the upload
		// finishes.
		ARGB = null;
        System.gc();

	}
	
	// этот интент передадим лейблу
	public Intent putWishingExtras(Intent intent) {
		Logger.e("putWishingExtras P_wishingsInRect = " + P_wishingsInRect);
		intent.putExtra("P_rawResourceBackLabel", P_rawResourceBackLabel);
		intent.putExtra("WISHINGS_IN_RECT_DEFAULT", P_wishingsInRect);
		intent.putExtra("TITLE_BACK_LABEL", P_titleBack);
		intent.putExtra("TOPS_BACK_LABEL", P_backLabelTOPs);
		return intent;
	}
	
	// меняем пожелание всех пожеланий сразу
	protected void setWishings(TIR[] wishings) {
		// Dereferences wishings[0] and P_tag, so a non-null array must not be empty, and P_tag
		// must be set. A matching tag replaces the array; otherwise only the text of the existing
		// wishes is replaced and then saved.
		if (wishings != null && wishings[0].tag != null && P_tag.equalsIgnoreCase(wishings[0].tag)) {
			P_wishingsInRect = wishings;
		} else {
			String w = (wishings != null && wishings[0].tag != null) ? wishings[0].text : "";
			for (TIR tir : P_wishingsInRect) {
				tir.text = w;
			}
			TIR.TIR_Provider_xmas.putTIR(P_wishingsInRect, "WISHINGS_IN_RECT_DEFAULT", P_context);
		}
	}
	
    public static final float PCM = 63.0F;

	protected void setTitle(TOP[] titles) {
		String text = "untitled";
		// The same rule as setWishings: a foreign or missing tag copies only the text into every
		// title, defaulting to "untitled" when it is empty or blank.
		if (titles == null || titles[0].tag == null || !P_tag.equalsIgnoreCase(titles[0].tag)) {

			if (titles != null && titles[0].tag != null) {
				if (!titles[0].text.trim().equals("")) {
					text = titles[0].text;
				}
			}
			for (TOP[] arrays : getArrayTitles()) {
				if (arrays != null) {
					for (TOP title : arrays) {
						title.text = text;
						// подгоняем размеры шрифта
						title.fontSize = getTitleTextSize(title, P_maxMainTitleTextSize);
					}
				}
			}
		} else {
			P_titleMain = titles;
			text = P_titleMain[0].text;
			if (text.trim().equals("")) {
				text = "untitled";
			}
			for (TOP title : P_titleMain) {
				title.text = text;
			}
		}

		// сохраняем модифицированный титл
		TOP.TOP_Provider_xmas.putTOP(P_titleMain, "TITLE_MAIN_DEFAULT", P_context);

		text = modifyMainTitleText(text);
		P_titleMain[0].text = text;

		float textSize = getTitleTextSize(P_titleMain[0], P_maxMainTitleTextSize);

		for (TOP[] arrays : getArrayTitles()) {
			if (arrays != null) {
				for (TOP title : arrays) {
					title.text = text;
					title.fontSize = textSize;
				}
			}
		}
		
		Logger.e("===================================================");
		Logger.e("P_maxBackTitleTextSize = " + P_maxBackTitleTextSize);

		// A positive maximum enables separate sizing; the default of -1 keeps the main-title size
		// for back titles.
		if (P_maxBackTitleTextSize > 0) {

			textSize = getTitleTextSize(P_titleBack[0], P_maxBackTitleTextSize);
			Logger.e("textSize = " + textSize);
			for (TOP back : P_titleBack) {
				Logger.e("  textSize = " + textSize);
				back.fontSize = textSize;
			}
			for (TOP back : P_titleBackDraw) {
				Logger.e("  textSize = " + textSize);
				back.fontSize = textSize;
			}
		}
		
		if (P_titleLittle != null && P_titleLittle.length > 0) {
			Logger.e("===================================================");
			Logger.e("P_maxLittleTitleTextSize = " + P_maxLittleTitleTextSize);
			text = modifyLittleTitleText(text);
			P_titleLittle[0].text = text;

			// The little titles get their modified text only when sizing is enabled; otherwise the
			// entries after index 0 keep the main text.
			if (P_maxLittleTitleTextSize > 0) {
				textSize = getTitleTextSize(P_titleLittle[0], P_maxLittleTitleTextSize);
				Logger.e("textSize = " + textSize);
				for (TOP little : P_titleLittle) {
					Logger.e("  textSize = " + textSize);
					little.text = text;
					little.fontSize = textSize;
				}
				for (TOP little : P_titleLittleDraw) {
					Logger.e("  textSize = " + textSize);
					little.text = text;
					little.fontSize = textSize;
				}
			}
		}

		if (m_topView != null) refreshTopViewTexts();
	}


    protected abstract void refreshTopViewTexts();

	protected boolean checkPurchase() {
		SharedPreferences psharedPreferences = P_context.getSharedPreferences(PhotoBarApplication.PURCHASE_SHARED_PREF,
				Context.MODE_PRIVATE);
		boolean purchase = psharedPreferences.getBoolean(PhotoBarApplication.PURCHASE_IS_PURCHASED, false);
		return purchase;
	}

	protected void playShotSound() {
		if (mShootMP != null) mShootMP.start();
	}

}
