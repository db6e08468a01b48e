package com.selvovan.cavsrs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;


/**
 * Manages one TCP session through a connect thread and then a reader thread, reporting state to
 * the handler.
 */
public class CavsBookService {
    // Debugging
    private static final String TAG = "CVSVC";
    private static final boolean bDbg = false;

    /**
     * This session's connected socket, set under its lock; each thread keeps and closes its own.
     */
    public Socket	 s = null;
    
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int miState = STATE_NONE;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int STATE_CONNECT_FAILED = 4;  // connect failed
    public static final int STATE_ABORT	= 10;

    /**
     * Constructor. Prepares a new CVSBook session.
     * @param handler  A Handler to send messages back to the UI Activity
     */
    public CavsBookService(Handler handler) 
    {
        mHandler = handler;
    }

    /** Set the current state of the connection
     * @param state  An integer defining the current connection state
     */
    private synchronized void setState(int state) 
    {
    	miState = state;

        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Cancel any running connection threads. */
    public synchronized void start() {
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
        	mConnectThread.cancel(); 
        	mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
        	mConnectedThread.cancel(); 
        	mConnectedThread = null;
        }
    }

    /** Start the ConnectThread to initiate a connection to the server.
     * @param nIp  Server address, packed as CavsConfig.miServerIp; the port is 3838
     */
    public synchronized void connect(int nIp) 
    {
        // Cancel any thread attempting to make a connection
        if (miState == STATE_CONNECTING) {
            if (mConnectThread != null) 
            {
            	mConnectThread.cancel(); 
            	mConnectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) 
        {
        	mConnectedThread.cancel(); 
        	mConnectedThread = null;
        }

        // Start the thread to connect with the server
        mConnectThread = new ConnectThread(nIp);
        mConnectThread.start();
        // The state is set after start(), so a fast failure may post CONNECT_FAILED before
        // CONNECTING reaches the handler.
        setState(STATE_CONNECTING);
    }

    /** Start the ConnectedThread to begin managing the socket connection. */
    public synchronized void connected() 
    {
        // Cancel the thread that completed the connection
        if (mConnectThread != null) 
        {
        	mConnectThread.cancel(); 
        	mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) 
        {
        	mConnectedThread.cancel(); 
        	mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread();
        mConnectedThread.start();

        setState(STATE_CONNECTED);
    }

    /**
     * Silently drops the data unless the state is CONNECTED; the write happens outside the lock so
     * a blocking write never holds it.
     */
    public void send(byte[] out, int len) 
    {
    	ConnectedThread r;

        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (miState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        r.send(out, len);
    }

    /** Stop all threads */
    public synchronized void stop() {
        if (mConnectThread != null) 
        {
        	mConnectThread.cancel(); 
        	mConnectThread = null;
        }
        if (mConnectedThread != null) 
        {
        	mConnectedThread.cancel(); 
        	mConnectedThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() 
    {
        // Send a failure message back to the Activity
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "disconnected.");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
      }

    
    private void connectionFailed(IOException e) 
    {
    	// Posts CONNECT_FAILED, then the error toast, then ABORT, in that order, so the handler
    	// sees the failure before the abort.
    	mHandler.obtainMessage(1, STATE_CONNECT_FAILED, -1).sendToTarget();
    	
        // Send a failure message back to the Activity
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        // getMessage() may be null, in which case the bundle holds a null toast.
        bundle.putString("toast", e.getMessage());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        
        mHandler.obtainMessage(1, STATE_ABORT, -1).sendToTarget();
    }
    
    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread 
    {
        private final int mnIp;
        private final Socket mmSocket = new Socket();

        public ConnectThread(int nIp) 
        {
            mnIp = nIp;
        }
 
        public void run() 
        {
        	Log.i(TAG, "BEGIN mConnectThread");

            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
            	mmSocket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {
            			(byte) (mnIp >> 24), (byte) (mnIp >> 16), (byte) (mnIp >> 8), (byte) mnIp }), 3838));
     
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                connectionFailed(e);
                return;
            }

            // Clears itself first, so connected() does not cancel it and close the new socket
            synchronized (CavsBookService.this) {
                mConnectThread = null;
                s = mmSocket;
            }

            // Start the connected thread
            connected();
        }

        public void cancel() 
        {
            try {
            	mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    
    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    
    private class ConnectedThread extends Thread 
    {
        private final Socket mmSocket = s;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread() 
        {
    		Log.d(TAG, "create ConnectedThread: ");

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // On failure both streams stay null, and run() reports the session lost.
            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() 
        {
            Log.i(TAG, "BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;
            if (mmInStream == null) {
                // Waits for connected() to set CONNECTED, then ends it, so send() drops data
                setState(STATE_ABORT);
                connectionLost();
                return;
            }
            // Keep listening to the InputStream while connected; received data is discarded
            while (true) 
            {
                try {
                	// Incoming bytes are read only to notice a disconnect; their contents are
                	// thrown away.
                	bytes = mmInStream.read(buffer);
                	if (bytes < 0)
                	{
                		// End of stream: the peer closed the connection
                		connectionLost();
                		break;
                	}
                } catch (IOException e) {
                	Log.e(TAG, "disconnected", e);
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         * @param buffer  The bytes to write
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        public void send(byte[] buf, int nLen)
        {
            try {
                mmOutStream.write(buf, 0, nLen);
            } catch (IOException e) {
                Log.e(TAG, "write error " + e.getMessage(), e);
            }
        	
        }
        
        public void cancel() {
            try {
            	mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
