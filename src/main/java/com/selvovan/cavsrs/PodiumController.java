/*
 * Runs the podium screen, a remote control that shows three booked slots with customer, title and
 * artist plus the current pitch and tempo offsets, and sends play, stop, pitch and tempo keys to
 * the server through the app's background service. A Timer ticks every 300 ms on its own thread
 * and messages a main-thread handler, which posts refreshList; that asks the service for the book
 * list and, once the service reports one ready, copies it into the views. lockPower and
 * unlockPower tie the wake lock, the Wi-Fi lock and the timer to the screen's visible life.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class PodiumController extends Activity implements View.OnClickListener {
	private static final boolean bDbg = false;

//*************** Static Vals ***************

	// Remote control key codes sent to the server
	private static final int RcKeyPlay = 0x0101;
	private static final int RcKeyStop = 0x0102;
	private static final int RcKeyTempoUp = 0x0107;
	private static final int RcKeyTempoDown = 0x0108;
	private static final int RcKeyPitchUp = 0x0105;
	private static final int RcKeyPitchDown = 0x0106;

//*************** Member Vals ***************
//Service object
	private CavsBackService mServiceBinder;
	private Timer mTimer;
	/**
	 * Every message, whatever its what, ends in the default branch and posts refreshList onto
	 * mCustomer1's UI queue; mbCritical is set only around that post.
	 */
	private final Handler mHandler = new Handler(){
		private boolean mbCritical = false;
		@Override
		public void handleMessage(Message msg){
			if(!mbCritical){
				mbCritical = true;
				switch(msg.what){
				case 0x0000:
				case 0x0001:
				case 0x0100:
				default:
					mCustomer1.post(new Runnable(){
						public void run(){
							refreshList();
						}
					});
				}
				mbCritical = false;
			}
		}
	};
	
	/**
	 * Gate for refreshList: -1 blocks refreshing until onResume sets it to 1; the next refresh
	 * then clears the service's book list once and counts down to 0, after which refreshes poll
	 * normally.
	 */
	private int miFirstInstance;
	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;
//*************** header def.
	private TextView mTitleText;
//*************** book def.
	private TextView mCustomer1;
	private TextView mCustomer2;
	private TextView mCustomer3;
	private TextView mTitle1;
	private TextView mTitle2;
	private TextView mTitle3;
	private TextView mArtist1;
	private TextView mArtist2;
	private TextView mArtist3;
//*************** seek bar
	private SeekBar mSeekBarPitch;
	private SeekBar mSeekBarTempo;
//***************
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		CavsApplication app = (CavsApplication)getApplicationContext();
		mServiceBinder = app.getServiceBinder();
		
		int iDisp = 0;
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		float density = getResources().getDisplayMetrics().density;
		int x = disp.getWidth();
		int y = disp.getHeight();
		// Landscape when width is at least height; e.g. 800x480 gives iDisp 1 and, being 480 high,
		// takes a high-resolution landscape layout.
		if(x >= y) iDisp = 1;

		// A density of exactly 1.5 picks the hd layouts, any other density on a large screen the
		// hd2 ones; a 480x800 portrait screen at density 1.5 loads podium_hd, a 480x320 landscape
		// one loads podium_land.
		if(iDisp > 0){
			if(y >= 480){
				if(density == 1.5) setContentView(R.layout.podium_hd_land);
				else setContentView(R.layout.podium_hd2_land);
			}else{
				setContentView(R.layout.podium_land);
			}
		}else{
			if(y >= 800){
				if(density == 1.5) setContentView(R.layout.podium_hd);
				else setContentView(R.layout.podium_hd2);
			}else{
				setContentView(R.layout.podium);
			}
		}
		// The custom title layout is set after setContentView, as the feature was requested before
		// it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		mTitleText = (TextView)findViewById(R.id.titlebar_text);
		mTitleText.setTextColor(Color.WHITE);
		mTitleText.setText("CAVS Podium");

		mCustomer1 =(TextView)findViewById(R.id.ttxCustomer1);
		mCustomer2 =(TextView)findViewById(R.id.ttxCustomer2);
		mCustomer3 =(TextView)findViewById(R.id.ttxCustomer3);
		mTitle1 =(TextView)findViewById(R.id.ttxTitle1);
		mTitle2 =(TextView)findViewById(R.id.ttxTitle2);
		mTitle3 =(TextView)findViewById(R.id.ttxTitle3);
		mArtist1 =(TextView)findViewById(R.id.ttxArtist1);
		mArtist2 =(TextView)findViewById(R.id.ttxArtist2);
		mArtist3 =(TextView)findViewById(R.id.ttxArtist3);

		mCustomer1.setText("");
		mCustomer2.setText("");
		mCustomer3.setText("");
		mTitle1.setText("");
		mTitle2.setText("");
		mTitle3.setText("");
		mArtist1.setText("");
		mArtist2.setText("");
		mArtist3.setText("");
		
		mSeekBarPitch = (SeekBar)findViewById(R.id.seekBarPitch); 
		// Range 0..24 with 12 in the middle holds offsets -12..+12, matching the +12 shift in
		// updateBookList.
		mSeekBarPitch.setMax(24);
		mSeekBarPitch.setProgress(12);
		mSeekBarTempo = (SeekBar)findViewById(R.id.seekBarTempo); 
		mSeekBarTempo.setMax(24);
		mSeekBarTempo.setProgress(12);
		mSeekBarPitch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		mSeekBarTempo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		Button button = (Button) findViewById(R.id.rc_tempo_up);
		button.setOnClickListener(this);
		Button button1 = (Button) findViewById(R.id.rc_tempo_down);
		button1.setOnClickListener(this);
		Button button2 = (Button) findViewById(R.id.rc_pitch_up);
		button2.setOnClickListener(this);
		Button button3 = (Button) findViewById(R.id.rc_pitch_down);
		button3.setOnClickListener(this);
		Button button4 = (Button) findViewById(R.id.rc_play);
		button4.setOnClickListener(this);
		Button button5 = (Button) findViewById(R.id.rc_stop);
		button5.setOnClickListener(this);
		// Keeps refreshList idle until onResume runs.
		miFirstInstance = -1;

		lockPower();
		mTimer = new Timer();
		LocalTimerTask myTimerTask = new LocalTimerTask();
		// First tick after 500 ms, then every 300 ms. onResume then finds mTimer set and both
		// locks held, so it adds neither a second timer nor a second acquire.
		mTimer.schedule(myTimerTask, 500, 300);
	}

	@Override
	public void onResume(){
		super.onResume();
		miFirstInstance = 1;
		// onPause let go of the locks and the timer; a screen shown again takes them back.
		lockPower();
		if(mTimer == null){
			mTimer = new Timer();
			mTimer.schedule(new LocalTimerTask(), 500, 300);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// A screen out of sight keeps neither the screen nor Wi-Fi awake, nor polls the server.
		unlockPower();
	}

	/**
	 * Per tick: after the one clear set up by onResume, a list the service reports as ready is
	 * copied to the views and then reset, and a new request goes out only while
	 * getBookListUpdateFlag is false.
	 */
	private void refreshList(){
		if(mServiceBinder == null || miFirstInstance < 0) return;
		if(miFirstInstance > 0) {
			mServiceBinder.clearBookList();
			miFirstInstance--;
		}
		if(mServiceBinder.checkBookList()){
			updateBookList();
			
			mServiceBinder.resetBookList();
		}
		if(!mServiceBinder.getBookListUpdateFlag()){
			mServiceBinder.requestBookList();
		}
	}

	/**
	 * Fills slots 1 to 3 the same way: song number 0 blanks all three fields, a missing customer
	 * name leaves the customer blank, and a song SongDb cannot find shows "???" for its title or
	 * artist. Offsets are shifted by 12 onto the seek bars, e.g. a pitch offset of -3 sets
	 * progress 9.
	 */
	private void updateBookList() {
		int value;

		value = mServiceBinder.getCurrentPitchOffset();
		mSeekBarPitch.setProgress(value + 12);
		value = mServiceBinder.getCurrentTempoOffset();
		mSeekBarTempo.setProgress(value + 12);

		String strName;
		String str;
		int sno = mServiceBinder.getBookList(1);
		if(sno == 0){//EMPTY
			mCustomer1.setText("");
			mTitle1.setText("");
			mArtist1.setText("");
		}else{
			strName = mServiceBinder.getBookListCustomerName(1);
			if(strName == null){
				mCustomer1.setText("");
			}else{
				mCustomer1.setText(strName);
			}
			str = SongDb.findTitle(sno);
			if(str == null){
				mTitle1.setText("???");
			}else{
				mTitle1.setText(str);
			}
			str = SongDb.findArtist(sno);
			if(str == null){
				mArtist1.setText("???");
			}else{
				mArtist1.setText(str);
			}
		}
		// Each slot's three views are redrawn right after they are written.
		mCustomer1.invalidate();
		mTitle1.invalidate();
		mArtist1.invalidate();

		sno = mServiceBinder.getBookList(2);
		if(sno == 0){//EMPTY
			mCustomer2.setText("");
			mTitle2.setText("");
			mArtist2.setText("");
		}else{
			strName = mServiceBinder.getBookListCustomerName(2);
			if(strName == null){
				mCustomer2.setText("");
			}else{
				mCustomer2.setText(strName);
			}
			str = SongDb.findTitle(sno);
			if(str == null){
				mTitle2.setText("???");
			}else{
				mTitle2.setText(str);
			}
			str = SongDb.findArtist(sno);
			if(str == null){
				mArtist2.setText("???");
			}else{
				mArtist2.setText(str);
			}
		}
		mCustomer2.invalidate();
		mTitle2.invalidate();
		mArtist2.invalidate();

		sno = mServiceBinder.getBookList(3);
		if(sno == 0){//EMPTY
			mCustomer3.setText("");
			mTitle3.setText("");
			mArtist3.setText("");
		}else{
			strName = mServiceBinder.getBookListCustomerName(3);
			if(strName == null){
				mCustomer3.setText("");
			}else{
				mCustomer3.setText(strName);
			}
			str = SongDb.findTitle(sno);
			if(str == null){
				mTitle3.setText("???");
			}else{
				mTitle3.setText(str);
			}
			str = SongDb.findArtist(sno);
			if(str == null){
				mArtist3.setText("???");
			}else{
				mArtist3.setText(str);
			}
		}
		mCustomer3.invalidate();
		mTitle3.invalidate();
		mArtist3.invalidate();
	}

	/**
	 * Runs on the Timer's thread, so it only sends message 0 to mHandler and never touches views
	 * itself.
	 */
	class LocalTimerTask extends TimerTask {
		@Override
		public void run(){
			mHandler.sendMessage(mHandler.obtainMessage(0));
		}
	}
	
	@Override
	public void onClick(View v) {
		// -1 stays for any view id not listed below, and the check after the switch then sends
		// nothing.
		int rccode = -1;

		// STATE_LOGIN is the only connection state that allows sending; any other state shows a toast
		// and sends nothing.
		if(mServiceBinder == null || mServiceBinder.connectionStatus() != CavsBackService.STATE_LOGIN){
			Toast.makeText(this, "Server not connected." , Toast.LENGTH_SHORT).show();
			return;
		}
		
		switch(v.getId()){
		case R.id.rc_play:
			rccode = RcKeyPlay;
			break;

		case R.id.rc_stop:
			rccode = RcKeyStop;
			break;

		case R.id.rc_tempo_down:
			rccode = RcKeyTempoDown;
			break;
		case R.id.rc_tempo_up:
			rccode = RcKeyTempoUp;
			break;
		case R.id.rc_pitch_down:
			rccode = RcKeyPitchDown;
			break;
		case R.id.rc_pitch_up:
			rccode = RcKeyPitchUp;
			break;
		default:
			break;
		}
		if(rccode <= 0) return;
		// Only one of the six key codes above reaches sendRcCode.
		mServiceBinder.sendRcCode(rccode);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// unlockPower already ran in onPause; its null checks make this second call release
		// nothing twice.
		unlockPower();
	}

	/** Stops the polling timer and lets go of the locks that lockPower took. */
	private void unlockPower(){
		if(mTimer != null){
			// Stopped first so no further ticks post refreshes to a screen that is going.
			mTimer.cancel();
			mTimer = null;
		}
		if(mWifiLock != null){
			mWifiLock.release();
			mWifiLock = null;
		}
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	private void lockPower(){
		// Each lock is made and acquired only while its field is null, so the calls from both
		// onCreate and onResume hold each lock once.
		if(mWakeLock == null){
			Context ctx = getApplicationContext();
			PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			// Keeps the screen fully on while the podium is shown; the lock is released in
			// onPause.
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
			mWakeLock.acquire();
		}
		if(mWifiLock == null){
			Context ctx = getApplicationContext();
			WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock("wifilock");
			// Reference counted, so the single release in onPause balances the single acquire
			// here.
			mWifiLock.setReferenceCounted(true);
			mWifiLock.acquire();
		}
	}
}
