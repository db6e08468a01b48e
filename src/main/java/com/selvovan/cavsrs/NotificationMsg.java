/*
 * Shows the latest host message held by the app's background service in one white text view, then
 * cancels that service's message notification. A tap on the text sends MsgNotificationClose to the
 * handler, which finishes the activity, so both Back and a tap return.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class NotificationMsg extends Activity {

	public static final int MsgNotificationClose = 0x01;
	private CavsBackService mServiceBinder;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MsgNotificationClose:
				finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tvw = new TextView(this);
		tvw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.sendMessage(mHandler.obtainMessage(MsgNotificationClose));
			}
		});
		
		CavsApplication app = (CavsApplication)getApplicationContext();
		mServiceBinder = app.getServiceBinder();

		String str = mServiceBinder.getHostMessage();
		// A missing message reads as "Empty", so the return hint never stands alone.
		if(str == null) str = "Empty";
		str = str + "\n\nPress 'Back' or this message to return.";
		tvw.setText(str);
		tvw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tvw.setTextColor(Color.WHITE);
		
		setContentView(tvw);
		
		// The notification is cleared by its id each time this screen is created.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(CavsBackService.MOOD_MSG_NOTIFICATIONS);
	}
}
