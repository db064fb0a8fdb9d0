/*
 * Keeps byte arrays in memory for bound clients, moving the bytes over a loopback TCP socket and
 * the coordination over Messenger messages. The constructor starts a thread that builds a Looper,
 * IncomingHandler and Messenger, and onBind waits for that thread before returning the binder;
 * onCreate binds the server socket and creates the map and random source. To store, a client sends
 * MSG_PUT_BUFFER with the size, gets MSG_READ_BUFFER with port and cookie, then connects and
 * writes the bytes. To fetch, it sends MSG_GET_BUFFER with the cookie, gets MSG_WRITE_BUFFER with
 * port and length, then connects and reads. One handler thread serves every message, so transfers
 * run one at a time.
 */
package org.brivovo.android.photobar;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class BufferService extends Service {
	private static final String TAG = "BUFFER";

	/**
	 * Filled by MSG_PUT_BUFFER and emptied one entry at a time by MSG_GET_BUFFER, both on the
	 * handler thread.
	 */
	private HashMap<Integer, byte[]> mBuffers;
	
	private Messenger mMessenger;
	private Looper mLooper;
	private Random mRandom;
	
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;

	public static final int MSG_PUT_BUFFER = 3; // CLIENT SENDS BUFFER TO SERVICE
	public static final int MSG_READ_BUFFER = 4; // SERVICE REPLIES WITH PORT AND COOKIE
	
	public static final int MSG_GET_BUFFER = 5; // CLIENT REQUESTS STORED BUFFER
	public static final int MSG_WRITE_BUFFER = 6; // SERVICE REPLIES WITH PORT AND BUFFER LENGTH
	
	
	public static final int PORTION_INT_SIZE=4096*4;
	
	/**
	 * Applied as SO_TIMEOUT in onCreate, so an accept that waits longer throws
	 * SocketTimeoutException, an IOException the handler catches.
	 */
	private static final int ACCEPT_TIMEOUT_MS = 10000;
	
	ArrayList<Messenger> mClientsMessengers = new ArrayList<Messenger>();
	
	private int mPort;
	
	private ServerSocket mSocket;
	
	private IncomingHandler mIncomingHandler;
	
	/**
	 * Set only after mMessenger is assigned; its volatile semantics make that assignment visible
	 * to onBind once get() returns true.
	 */
	private AtomicBoolean isMessangerInit = new AtomicBoolean(false);
	
	/**
	 * Held by the looper thread for as long as Looper.loop runs.
	 */
	private final Object initMessangerSync = new Object();
	
	/**
	 * Built with the no-argument constructor on the looper thread, so it handles messages on that
	 * thread, one after another.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClientsMessengers.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClientsMessengers.remove(msg.replyTo);
				break;
			case MSG_PUT_BUFFER:
				Message res;
				Logger.e(TAG, "MSG_PUT_BUFFER "+msg.replyTo+" bufferSize="+msg.arg1);
				
				// arg1 carries the byte count the client will send.
				int bufferSize = msg.arg1;
				if (bufferSize < 0) {
					Logger.e(TAG, "invalid bufferSize="+bufferSize);
					break;
				}
				
				int cookie;
				// Cookies come from SecureRandom; a draw of -1 is retried, so -1 never names a
				// stored buffer.
				do{
				cookie = mRandom.nextInt();
				}while(cookie == -1);
				
				Logger.e(TAG, "cookie="+cookie);
				// The reply carries the port in arg1 and the cookie in arg2; it is sent before
				// accept so the client knows where to connect.
				res = Message.obtain(null, MSG_READ_BUFFER, mPort, cookie);
				try {
					msg.replyTo.send(res);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Socket aSocket = null;
				try {
					// On timeout or failure nothing is stored, even though the client already
					// holds the cookie.
					aSocket = mSocket.accept();
					InputStream is = aSocket.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// A size of 0 gives an empty array: the first read asks for 0 bytes, returns
					// 0, and 0 >= 0 ends the loop.
					byte[] buff = new byte[bufferSize];

					int r;
					int sum = 0;
					boolean reading = true;
					while (reading) {
						// A read may return fewer bytes than asked, so each read fills from offset
						// sum; 10000 bytes might come as 4096, 4096 and 1808.
						r = bis.read(buff, sum, bufferSize-sum);
						if (r < 0) {
							throw new IOException("stream ended after " + sum + " of " + bufferSize + " bytes");
						}
						sum += r;
						if (sum >= bufferSize) {
							reading = false;
						} 
					}
					// Reached only after the full count arrived, so a partial transfer never lands
					// in the map.
					mBuffers.put(cookie, buff);
					
					bis.close();
					is.close();
					aSocket.close();
					
				} catch (IOException e) {
					e.printStackTrace();
					closeQuietly(aSocket);
				}
				Logger.e("FINISH READING");
				
				break;
				case MSG_GET_BUFFER:
				Message res2;
				Logger.e(TAG, "MSG_GET_BUFFER "+msg.replyTo);
				
				// arg1 carries the cookie that MSG_READ_BUFFER returned.
				int cookie2 = msg.arg1;
				byte[] buff = mBuffers.get(cookie2);
				try{
				// For an unknown cookie, buff is null and .length throws NullPointerException into
				// the catch below. Otherwise the reply carries the port in arg1 and the length in
				// arg2.
				res2 = Message.obtain(null, MSG_WRITE_BUFFER, mPort, buff.length);
				}catch(RuntimeException e){
					String t = "mPort = "+mPort + "\n";
					t+="buff = "+buff+"\n";
					t += "mBuffers: \n==========" +"\n";
					for(Integer key:mBuffers.keySet()){
						t+="key:"+ key + " value:"+mBuffers.get(key)+"\n";
					}
					t+="==========" +"\n";
					t+="EXEPTION MESSAGE:"+"\n";
					t+= e.getMessage();
					Logger.e("",t);
					// An unknown or already fetched cookie gets no reply; the handler goes on serving.
					break;
				}
				
				try {
					msg.replyTo.send(res2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				aSocket = null;
				try {
					aSocket = mSocket.accept();
					
					OutputStream os = aSocket.getOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(os);
					bos.write(buff);
					bos.flush();
					os.flush();

					
					bos.close();
					os.close();
					aSocket.close();
					
					// The entry is dropped after sending, and also on failure below, so each
					// cookie can be fetched at most once.
					mBuffers.remove(cookie2);
					System.gc();
				} catch (IOException e) {
					e.printStackTrace();
					closeQuietly(aSocket);
					mBuffers.remove(cookie2);
				}

				break;			
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * The Messenger does not exist until this thread has run; onBind waits for it.
	 */
	public BufferService() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				
				synchronized (initMessangerSync) {
					Looper.prepare();
					mIncomingHandler = new IncomingHandler();
					mLooper = Looper.myLooper();
					mMessenger = new Messenger(mIncomingHandler);
					isMessangerInit.set(true);
					Looper.loop();
				}
				
			}
		});
		t.start();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.e(TAG, "onCreate()");
		mBuffers = new HashMap<Integer, byte[]>();
		mPort = -1;
		// Tries ports upward from 1500 and keeps the first that binds; if none bind, mPort stays
		// -1.
		for (int i = 1500; i <= 65535; i++) {
			try {
				// Only this device's loopback clients; an accept that waits past the limit gives up,
				// so a client that never connects does not stop the handler.
				mSocket = new ServerSocket(i, 50, InetAddress.getLoopbackAddress());
				mSocket.setSoTimeout(ACCEPT_TIMEOUT_MS);
				mPort = i;
				Logger.e(TAG, "mPort="+mPort);
				break;
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mRandom = new SecureRandom();
		Logger.e(TAG, "PORT = " + mPort);
	}
	
	/**
	 * Accepts null and logs a failed close instead of throwing.
	 */
	private static void closeQuietly(Socket socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		while(!isMessangerInit.get());
		
		// Reached only after the looper thread has set isMessangerInit, so mMessenger is assigned.
		return mMessenger.getBinder();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e("********************************************");
		Logger.e("BufferService onDestroy()");
		Logger.e("********************************************");
		try {
			// Closing the server socket makes a pending accept on the handler thread throw
			// SocketException, so that thread is not held up.
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mLooper.quit();
	}
	
}
