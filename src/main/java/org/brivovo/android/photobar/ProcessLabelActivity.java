package org.brivovo.android.photobar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.brivovo.android.photobarxmas.R;

/**
 * Receives the label layout from the launching intent, then fetches the photo's ARGB pixels from
 * BufferService over a Messenger and a local socket, and hands them to a ComposeLabelAsyncTask.
 */
public class ProcessLabelActivity extends Activity {

    protected float PCM;
    protected int P_photo_argb_W; // width PHOTO in bar in main label
    protected int P_photo_argb_H; // height PHOTO in bar in main label
    protected int _camFacing;
    protected String _title, m_title;//заголовок для сохранения бара
    
    
    protected int PA_rawResourceMainLabel;//номер растра для основной этикетки 
    protected float PA_mainLabel_X;
    protected float PA_mainLabel_Y;
    protected float PA_mainLabel_W;
    protected float PA_mainLabel_H;
    
    protected int PA_rawResourceBackLabel; // номер растра для обратной этикетки  
    protected float PA_backLabel_X;
    protected float PA_backLabel_Y;
    protected float PA_backLabel_W;
    protected float PA_backLabel_H;
    
    protected int PA_rawResourceLittleLabel; // номер растра для маленькой этикетки
    protected float PA_littleLabel_X;
    protected float PA_littleLabel_Y;
    protected float PA_littleLabel_W;
    protected float PA_littleLabel_H;

    protected float PA_titleMainLabel_X;
    protected float PA_titleMainLabel_Y;
    protected float PA_titleBackLabel_X;
    protected float PA_titleBackLabel_Y;
    protected float PA_titleLittleLabel_X;
    protected float PA_titleLittleLabel_Y;
    
    protected float PA_wishingsBackLabel_X;
    protected float PA_wishingsBackLabel_Y;

    
    protected TOP[] PA_titleMain;//__все слоги__названия бара для главной этикетки
    protected TOP[] PA_titleMainDraw;//__нарисованные слоги__названия бара для главной этикетки
    protected TOP[] PA_titleBack;//__все слоги__названия бара для обратной этикетки
    protected TOP[] PA_titleBackDraw;//__нарисованные слоги__названия бара для обратной этикетки
    protected TOP[] PA_titleLittle;//__все слоги__названия бара для малой этикетки
    protected TOP[] PA_titleLittleDraw;//__нарисованные слоги__названия бара для малой этикетки
    
    protected TOP[] PA_firstLetter;//первая огромная буква для обратной этикетки
    protected TOP[] PA_firstLetterDraw;//первая огромная буква для обратной этикетки
    protected TOP[] PA_firstLetterLL;//первая огромная буква для обратной этикетки (перевертыш)
    protected TOP[] PA_firstLetterLLDraw;//первая огромная буква для обратной этикетки (перевертыш)

    // массивы слогов на этикетках
    protected TOP[][] PA_arrayTitles;
    protected TOP[] PA_mainLabelTOPs; 
    protected TOP[] PA_backLabelTOPs;
    protected TOP[] PA_littleLabelTOPs;
    
    protected TOP[] PA_mainLabelTOPsDraw;
    protected TOP[] PA_backLabelTOPsDraw;
    protected TOP[] PA_littleLabelTOPsDraw;
    
    protected TIR[] PA_wishingsInRect;
    
    // флаг решает, есть ли в наличии у нас библиотечных ингредиентов  
    protected boolean PA_isAvailable;
    
    int PA_cookie;
    
    
    /**
     * Reads the layout that the calling activity placed in the intent extras. The P_titleMainDraw,
     * P_titleBackDraw and P_wishingsInRect arrays must be present, and P_titleMainDraw must not be
     * empty, since element 0 of it is read at the end of onCreate; any other missing extra reads as
     * 0, null or the default given.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        Logger.e("******************************");
        Logger.e("ProcessLabelActivity onCreate");
        Logger.e("******************************");
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);        		

        this.setContentView(R.layout.process_label);
        Bundle extras = this.getIntent().getExtras();
        //-----------начало контракта -------------------
        P_photo_argb_W = extras.getInt("WIDTH");
        P_photo_argb_H = extras.getInt("HEIGHT");
        _title = extras.getString("TITLE");
        _camFacing = extras.getInt("CAMERA_FACING");
        PCM = extras.getFloat("PCM");


        //Основная этикетка  
        PA_titleMainDraw = TOP.castArray(extras.getParcelableArray("P_titleMainDraw"));
        PA_mainLabel_X = extras.getFloat("P_mainLabel_X");
        PA_mainLabel_Y = extras.getFloat("P_mainLabel_Y");
        PA_mainLabel_W = extras.getFloat("P_mainLabel_W");
        PA_mainLabel_H = extras.getFloat("P_mainLabel_H");
        PA_rawResourceMainLabel = extras.getInt("P_rawResourceMainLabel");
        
        //обратная этикетка
        PA_titleBackDraw = TOP.castArray(extras.getParcelableArray("P_titleBackDraw"));
        PA_rawResourceBackLabel = extras.getInt("P_rawResourceBackLabel");
        PA_backLabel_X = extras.getFloat("P_backLabel_X");
        PA_backLabel_Y = extras.getFloat("P_backLabel_Y");
        PA_backLabel_W = extras.getFloat("P_backLabel_W");
        PA_backLabel_H = extras.getFloat("P_backLabel_H");
        
        //маленькая этикетка
        if(extras.getParcelableArray("P_titleLittleDraw")!=null)
        {
        PA_titleLittleDraw = TOP.castArray(extras.getParcelableArray("P_titleLittleDraw"));
        }
        PA_littleLabel_X = extras.getFloat("P_littleLabel_X");
        PA_littleLabel_Y = extras.getFloat("P_littleLabel_Y");
        PA_littleLabel_W = extras.getFloat("P_littleLabel_W");
        PA_littleLabel_H = extras.getFloat("P_littleLabel_H");
        PA_rawResourceLittleLabel = extras.getInt("P_rawResourceLittleLabel");
        
        //большая первая буква
        if(extras.getParcelableArray("P_firstLetterDraw")!=null)
        {
        	PA_firstLetterDraw = TOP.castArray(extras.getParcelableArray("P_firstLetterDraw"));
        }
        
        //большая первая буква для перевертыша
        if(extras.getParcelableArray("P_firstLetterLLDraw")!=null)
        {
        	PA_firstLetterLLDraw = TOP.castArray(extras.getParcelableArray("P_firstLetterLLDraw"));
        }

        //__все слоги__названия бара для основной этикетки
        if(extras.getParcelableArray("P_mainLabelTOPs")!=null)
        {
        PA_mainLabelTOPs = TOP.castArray(extras.getParcelableArray("P_mainLabelTOPs"));
        }
        
        //__все слоги__названия бара для обратной этикетки
        if(extras.getParcelableArray("P_backLabelTOPs")!=null)
        {
        PA_backLabelTOPs = TOP.castArray(extras.getParcelableArray("P_backLabelTOPs"));
        }
        
        //__все слоги__названия бара для маленькой этикетки
        if(extras.getParcelableArray("P_littleLabelTOPs")!=null)
        {
        PA_littleLabelTOPs = TOP.castArray(extras.getParcelableArray("P_littleLabelTOPs"));
        }
        

        if(extras.getParcelableArray("P_mainLabelTOPsDraw")!=null)
        {
        PA_mainLabelTOPsDraw = TOP.castArray(extras.getParcelableArray("P_mainLabelTOPsDraw"));
        }
        
        if(extras.getParcelableArray("P_backLabelTOPsDraw")!=null)
        {
        PA_backLabelTOPsDraw = TOP.castArray(extras.getParcelableArray("P_backLabelTOPsDraw"));
        }
        
        if(extras.getParcelableArray("P_littleLabelTOPsDraw")!=null)
        {
        PA_littleLabelTOPsDraw = TOP.castArray(extras.getParcelableArray("P_littleLabelTOPsDraw"));
        }
        
        
        PA_wishingsInRect = TIR.castArray(extras.getParcelableArray("P_wishingsInRect"));
        
        
        //ЗДЕСЬ НЕ ЗАДАНЫ СМЕШНЫЕ ПОЖЕЛАНИЯ
        
        PA_cookie = extras.getInt("P_cookie", -1);
        PA_isAvailable = extras.getBoolean("P_isAvailable", true);
        //----------конец контракта---------------------
        Logger.e("PA_titleMainDraw[0].text = "+PA_titleMainDraw[0].text);
        

    }	
    
    
    
    
    private int mCookie;
    private ComposeLabelAsyncTask mTask;

    /**
     * Stores the cookie and the task for use by the service callbacks, then binds the service; the
     * pixels come back later on the handler thread.
     */
    protected void getARGBarrayFromBuffer(int cookie, ComposeLabelAsyncTask task)
    {
    	
    	mCookie = cookie;
    	mTask = task;
    	
		doBindService();
    }
  

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
		// Stops the handler thread's loop; if that thread has not yet set mLooper, this throws.
		mLooper.quit();
	}
	
    Messenger mService = null;
    boolean mIsBound;

    private AtomicBoolean isMessengerInit = new AtomicBoolean(false);
    
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            // The reply to MSG_GET_BUFFER says where to read the pixels: arg1 is a port on the
            // loopback address and arg2 the byte count, four bytes per pixel.
            case BufferService.MSG_WRITE_BUFFER: { // arg1 = server port, arg2 = buffer size in bytes
                int serverPort = msg.arg1;
                int bufferSize = msg.arg2;
                
                // A byte count that is not a multiple of 4 drops the trailing bytes from the array
                // size.
                int intCount = msg.arg2 / 4;
                int[] argb = new int[intCount];
                int portionSize = 65536;
                byte[] portion = new byte[portionSize];
                
                Logger.e("", "MSG_WRITE_BUFFER " + serverPort + " " + bufferSize);
                Logger.e("> START read from buffer");
                Socket senderSocket = null;
                try {
					senderSocket = new Socket("127.0.0.1", serverPort);
					InputStream is = senderSocket.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					
					int totalReadCount = 0, offset = 0;
					boolean read = true;
					while (read) {
						int requested;
						// Asks for no more than the bytes still owed and no more than the free
						// room in the portion buffer past any leftover bytes.
						if (bufferSize - totalReadCount + offset < portionSize)
							requested = bufferSize - totalReadCount;
						else
							requested = portionSize - offset;
						// read may return fewer bytes than asked for; the loop copes by carrying
						// any partial pixel forward. A stream that ends early is an error.
						int readCount = bis.read(portion, offset, requested);
						if (readCount < 0) {
							throw new IOException("stream ended after " + totalReadCount + " of " + bufferSize + " bytes");
						}

						// Packs each whole group of four bytes big-endian into one int, so the
						// bytes 0x11,0x22,0x33,0x44 become 0x11223344.
						for (int i = 0; i < (readCount + offset) / 4; i++)
							argb[totalReadCount / 4 + i] = ((0xFF & portion[(i << 2)]) << 24)
									| ((0xFF & portion[(i << 2) | 1]) << 16)
									| ((0xFF & portion[(i << 2) | 2]) << 8)
									| (0xFF & portion[(i << 2) | 3]);

						// Keeps the count of bytes of an unfinished pixel, moved to the front of
						// portion for the next read; for example, 10 bytes read give two pixels
						// and an offset of 2.
						System.arraycopy(portion, (readCount + offset) & ~3, portion, 0, (readCount + offset) % 4);
						offset = (readCount + offset) % 4;
						
						totalReadCount += readCount;
						if (totalReadCount >= bufferSize)
							read = false;
					}
					Logger.e("> FINISH read from buffer");
					
					is.close();
					bis.close();
					senderSocket.close();
					
                } catch (IOException e) {
					e.printStackTrace();
					try {
						if (senderSocket != null) senderSocket.close();
					} catch (IOException e2) {
					}
					// Nothing to compose from a failed read: the screen closes, as a failed
					// compose closes it.
					finish();
				}
                
                if (!isFinishing()) mTask.execute(argb);

                // Unbinds after each transfer, so every call to getARGBarrayFromBuffer binds the
                // service again.
                doUnbindService();
                break;
            }

            default:
                super.handleMessage(msg);
            }
        }
    }	
    
    
    /**
     * The instance initializer starts a thread with its own Looper, so replies from the service
     * are handled off the UI thread, where the socket read would block.
     */
    private Looper mLooper;
    {
    	//start a thread to assign handler to this thread (instead UI thread)
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				mIncomingHandler = new IncomingHandler();
				
				mLooper = Looper.myLooper();
				
		        mMessenger =  new Messenger(mIncomingHandler);
		        // Published last, so a waiter that sees true finds the handler and messenger
		        // already set.
		        isMessengerInit.set(true);
		        
		        Looper.loop();
			}
		});
    	t.start();
    }
    
    private ServiceConnection mConnection;
    {
    	// On connect, sends MSG_REGISTER_CLIENT to register this client and then MSG_GET_BUFFER
    	// with the cookie in arg1 to request the stored buffer; both carry our reply messenger.
    	mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mService = new Messenger(service);
                try {
                    Logger.e("", "MSG_REGISTER_CLIENT ");
                    Message msg = Message.obtain(null, BufferService.MSG_REGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                    
                    {
                        Logger.e("", "START GET ARGB cookie:" + mCookie);
                        // request the ARGB buffer stored under the cookie
                        msg = Message.obtain(null, BufferService.MSG_GET_BUFFER,
                        		mCookie, 0);
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    }
                    
                }
                catch (RemoteException e) {
                }
                Logger.e(">>>> onServiceConnected DONE");
            }
            
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
                Logger.e(">>>> onServiceDisconnected DONE");
            }
        };
    }
    
    private IncomingHandler mIncomingHandler;
    
    private Messenger mMessenger;
	
    void doBindService() {
		while (!isMessengerInit.get());

		bindService(new Intent(this, BufferService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    synchronized void doUnbindService() {
        // Does nothing when the service is not bound, so a repeated call is harmless.
        if (mIsBound) {
            if (mService != null) {
                try {
                    Logger.e("MSG_UNREGISTER_CLIENT");
                    Message msg = Message.obtain(null, BufferService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                catch (RemoteException e) {
                }
            }
            Logger.e("unbindService");
            unbindService(mConnection);
            Logger.e("unbindService DONE");
            mIsBound = false;
        }
    }
    
}
