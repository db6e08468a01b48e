/*
 * Opens a blocking TCP connection to the configured server on port 3838 and closes it again. The
 * socket is static and shared by every instance, while miStatus belongs to each instance. Connect
 * returns 1 when a connection already exists or succeeds, and 0 on failure, leaving the message in
 * mstrError.
 */
package com.selvovan.cavsrs;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientCon 
{
	public static final int SOCK_STAT_IDLE			= 0;
	public static final int SOCK_STAT_CONNECTED	= 1;
	
	public int miStatus = SOCK_STAT_IDLE;
	public static Socket	 s = null;
	public static String	mstrError;

	
	public ClientCon() {
	}

	
	public int Connect(Context parent) 
	{
		// Because s is static, an instance that is still idle also returns 1 without connecting
		// when another instance holds the socket.
		if ((s != null) || (miStatus != SOCK_STAT_IDLE)) return(1);

		try {
        	s = new Socket();
        	// Needs an application context of type CavsApplication. The call blocks until the
        	// connection is made or fails.
        	s.connect(new InetSocketAddress(((CavsApplication) parent.getApplicationContext()).getConfig().getServerAddress(), 3838) );
 
		} catch (IOException e) {
            s = null;
            mstrError = e.getMessage();
			return(0);
		}
		
		miStatus = SOCK_STAT_CONNECTED;
		
        return(1);
	}
	
	
	
	public void Close() 
	{
		// Acts only when this instance connected; the status is reset before closing, so a failed
		// close still ends in the idle state.
		if (miStatus != SOCK_STAT_IDLE)
		{
			miStatus = SOCK_STAT_IDLE;
			try {
				s.close();
			} catch (IOException e) {
			}
			s = null;
		}
	}

	
	
}
