/*
 * Wraps a native sync-folder library, loaded when the class initializes, and exposes its control,
 * status, connection-test and authorization calls. It also runs a local-socket server for file
 * events on a worker thread. startFileEventServer opens the socket and calls the callback's run,
 * then accepts one connection and hands that connection's stream to procEvent again and again
 * until stopFileEventServer sets the shared volatile flag. getInt reads exactly four bytes from a
 * stream and passes them to the native readInt.
 */
package com.zalvono.lib.cloudstation;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.zalvono.lib.task.AbstractThreadWork;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Client {
	/**
	 * Starts true, and the worker sets it false only after the server socket opens. It is volatile
	 * because the caller's thread writes it while the worker reads it.
	 */
	private volatile boolean mStopFileEventServer = true;
	
	static {
		System.loadLibrary("synosyncfolder");
	}
	
	public static final String DEFAULT_CONF_FOLDER = "conf";
	public static final String DEFAULT_CONF_URL = "client.conf";
	public static final int DEFAULT_VERSION = 40;

	public native int start(final String strPath);

	public native void stop();

	public native boolean isStop();

	public native boolean isRunning();

	public native void pause();

	public native void resume();

	public native void reload();

	public native int  getFileSyncStat(final String filepath,
						   	  		FileStatus fstat);

	public native int  getFileSyncStats(final String filepath,
			  	  	  				 int filesize,
			  	  	  				 int filetime,
			  	  				     ArrayList<FileStatus> statlist);

	public native int  testConnect(String strAddress, String strUserName, String strPassword, Config config);
	
	public native int  getAuthorization(String strFolder, String strPath, Config config);
	
	private static final String IPC_EVENT_NAME = "com.zalvono.lib.cloudstation.client.event";
	
	public void startFileEventServer(final CallbackFunction callback) {
		AbstractThreadWork thread = new AbstractThreadWork() {
			
			private LocalServerSocket fileEventServer = null;
			private LocalSocket socket = null;
			@Override
			public void onWorking() {

				try {
					fileEventServer = new LocalServerSocket(IPC_EVENT_NAME);
					mStopFileEventServer = false;
					// With no callback, the socket is opened and then closed straight away in the
					// finally block, and nothing is accepted.
					if (null != callback) {
						callback.run();
						socket = fileEventServer.accept();
						
						// The flag is checked only between procEvent calls, so a stop takes effect
						// after the current call returns.
						while (!mStopFileEventServer) {
							InputStream is = socket.getInputStream();
							callback.procEvent(is);
						}
					}
					
				} catch (IOException e) {
					
				}
				finally {
					// Closes the accepted connection and then the server socket, ignoring close
					// errors, whether the loop ended normally or by an IOException.
					if (null != socket)
						try {
							socket.close();
						} catch (IOException e) {
						}
					if (null != fileEventServer)
						try {
							fileEventServer.close();
						} catch (IOException e) {
						}
				}
			}
		};
		
		thread.startWork();
	}
	
	public void stopFileEventServer() {
		mStopFileEventServer = true;
		
	}
	
    public static int getInt(InputStream is) throws IOException
    {
    	byte[] buffer = new byte[4];
    	
    	// Keeps reading until four bytes have arrived. A short read followed by end of stream or a
    	// zero-byte read throws, and a first read returning -1 or 0 also throws rather than giving
    	// a value.
    	int r = is.read(buffer, 0, buffer.length);
    	while (0 < r && r < buffer.length) {
    		int n = is.read(buffer, r, buffer.length - r);
    		if (n <= 0)
    			throw new IOException();
    		r += n;
    	}
    	
    	if(0 < r)
    		return readInt(buffer, 4);
    	else
    		throw new IOException();
    }
	
	public static native int readInt(byte[] buff, int offset);

	public static interface CallbackFunction
	{
		 void run();
		 void procEvent(final InputStream is);
	}
}
