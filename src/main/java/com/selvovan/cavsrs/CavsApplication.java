/*
 * The process-wide application object. On creation it loads the persisted configuration, writes a
 * default file when loading fails, and then binds to and starts the background service. The binder
 * from the connection callback is kept in a static field, so getServiceBinder returns null until
 * onServiceConnected has run and again after a disconnection. updateDbTime writes straight through
 * to the config file.
 */
package com.selvovan.cavsrs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class CavsApplication extends Application {

	private static final String TAG = "CAVSApp";

	private Intent  	bindIntent;
	public CavsConfig	mConfig;

	
	private static CavsBackService mServiceBinder;
	private static boolean	bVersion2 = false;
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		mConfig = new CavsConfig(getApplicationContext());
		// loadConfig returns 0 on any IOException, including a missing file. initConfig then
		// writes a default file, while the in-memory fields keep the defaults that loadConfig set
		// before it tried to read.
		if (mConfig.loadConfig() == 0)
			mConfig.initConfig();
		
		bindIntent = new Intent(this,	CavsBackService.class);
		// BIND_AUTO_CREATE asks the system to create the service on binding; startService below
		// keeps it running after unbinding.
		boolean ret = bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
		if (!ret)  Log.d(TAG, "service binding error.");
		
		
		startService ( new Intent(this,	CavsBackService.class) );
	}
	
	
	@Override
	public void onTerminate()
	{
		Log.d(TAG, "terminared.");
		stopService ( new Intent(this,	CavsBackService.class) );

		super.onTerminate();
	}


	public CavsConfig getConfig()
	{
		return(mConfig);
	}
	
	
	public void updateDbTime(long ltime)
	{
		// saveConfig rewrites the whole file, so any other unsaved changes in mConfig are written
		// as well.
		mConfig.mlDbTimeStamp = ltime;
		mConfig.saveConfig();
	}
	
	public CavsBackService getServiceBinder()	{
		return(mServiceBinder);
	}

	

    /**  Service binder definition */
    
    private ServiceConnection mConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service)  {
            // The cast works only for the binder type that CavsBackService returns; its getService
            // gives the running service instance.
            mServiceBinder = ((CavsBackService.cvBackBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mServiceBinder = null;
        }
    };

    public boolean isVersion2() {
    	return( bVersion2 );
    }
    
}
