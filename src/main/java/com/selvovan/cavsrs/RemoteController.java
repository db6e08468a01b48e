/*
 * Shows either a remote-control keypad or a status-only view, and in both cases displays the book
 * list held by CavsBackService. A Timer thread ticks every 300 ms. Each tick sends a message to
 * mHandler, which posts refreshList to the UI thread, and refreshList pulls data from the service
 * when the service reports a change. Button taps become key codes that are passed to sendRcCode
 * only while the service is logged in. A wake lock and a Wi-Fi lock are held from onCreate until
 * onDestroy.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteController extends Activity implements View.OnClickListener
{
   private static final boolean
            bDbg = false;
   private static final String
            TAG = "CAVSBack";

   private CavsBackService
      mServiceBinder;
   private PowerManager.WakeLock
      mWakeLock = null;
   private WifiManager.WifiLock
      mWifiLock = null;
   private TextView
      mTextVw,
      mTextVw2,
      mTitleText;
   private Timer
      mTimer;
   /**
    * Gate for clearing the book list. The -1 set in onCreate makes refreshList do nothing, so
    * timer ticks before onResume are ignored. onResume sets it to 1, and the next refresh clears
    * the list once and leaves it at 0.
    */
   private int
      miFirstInstance;

   /**
    * Control keys run from 0x100 to 0x10a, and digit keys are 0x200 plus the digit, so key 7 is
    * 0x207. Every code is positive, which lets onClick tell a matched button from its -1 default.
    */
   private static final int
      RcKeyPrev = 0x100,
      RcKeyPlay = 0x101,
      RcKeyStop = 0x102,
      RcKeyNext = 0x103,
      RcKeyDel = 0x104,
      RcKeyPitchUp = 0x105,
      RcKeyPitchDown = 0x106,
      RcKeyTempoUp = 0x107,
      RcKeyTempoDown = 0x108,
      RcKeyContSingle = 0x109,
      RcKeyVocal = 0x10a,
      RcKeyNum0 = 0x200,
      RcKeyNum1 = 0x201,
      RcKeyNum2 = 0x202,
      RcKeyNum3 = 0x203,
      RcKeyNum4 = 0x204,
      RcKeyNum5 = 0x205,
      RcKeyNum6 = 0x206,
      RcKeyNum7 = 0x207,
      RcKeyNum8 = 0x208,
      RcKeyNum9 = 0x209;
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean bRc = false;

    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    CavsApplication m_App = (CavsApplication) getApplicationContext();
    mServiceBinder = m_App.getServiceBinder();
    // The keypad layouts are used only when the configured mode is 0 and the service's remote flag
    // is above 1. Otherwise bRc stays false, the status layout is shown and no buttons are wired.
    if (m_App.mConfig.mnRcMode == 0 && mServiceBinder.getFlagRemocon() > 1)
    {
       bRc = true;
    }

    int orientation = Configuration.ORIENTATION_LANDSCAPE;
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();

    float scale = getResources().getDisplayMetrics().density;
    int w = disp.getWidth();
    int h = disp.getHeight();

    // Orientation comes from the raw display size rather than the resource configuration, so a
    // square display counts as landscape.
    if (w < h) orientation = Configuration.ORIENTATION_PORTRAIT;

    // test dpi
    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
       // In landscape with h = 600, density 1.5 gives remocon_hd_land, any other density gives
       // remocon_hd2_land, and h = 320 gives remocon_land. Portrait applies the same test with an
       // 800 pixel threshold.
       if (bRc)
       {
          if (h >= 480)
          {
             if (scale == 1.5)
                setContentView(R.layout.remocon_hd_land);
             else
                setContentView(R.layout.remocon_hd2_land);
          }
          else setContentView(R.layout.remocon_land);
       }
       else setContentView(R.layout.que_status_land);
    }
    else
    {
       if (bRc)
       {
          if (h >= 800)
          {
             if (scale == 1.5)
                setContentView(R.layout.remocon_hd);
             else
                setContentView(R.layout.remocon_hd2);
          }
          else setContentView(R.layout.remocon);
       }
       else setContentView(R.layout.que_status);
    }

    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
    mTitleText = (TextView) findViewById(R.id.titlebar_text);
    mTitleText.setTextColor(Color.WHITE);
    mTitleText.setText("CAVS RemoteController");

    mTextVw = (TextView)findViewById(R.id.textView1);
    mTextVw2 = (TextView)findViewById(R.id.textView2);
    mTextVw2.setTextColor(Color.YELLOW);

    if (bRc)
    {
       Button btn;

       btn = (Button) findViewById(R.id.rc_num0);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num1);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num2);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num3);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num4);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num5);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num6);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num7);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num8);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_num9);
       btn.setOnClickListener(this);

       btn = (Button) findViewById(R.id.rc_tempo_up);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_tempo_down);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_pitch_up);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_pitch_down);
       btn.setOnClickListener(this);

       btn = (Button) findViewById(R.id.rc_continuous);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_vocal);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_prev);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_next);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_play);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_stop);
       btn.setOnClickListener(this);
       btn = (Button) findViewById(R.id.rc_del);
       btn.setOnClickListener(this);
    }

    miFirstInstance = -1;
    lockPower();
    mTimer = new Timer();
    LocalTimerTask myTimerTask = new LocalTimerTask();
    mTimer.schedule(myTimerTask, 500, 300);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    miFirstInstance = 1;
  }

  private void refreshList()
  {
    // On each tick this clears the list on the first pass after a resume. When checkBookList
    // reports data, it redraws and then resets that state. It calls requestBookList on every tick
    // where getBookListUpdateFlag returns false.
    if (mServiceBinder != null && miFirstInstance >= 0)
    {
       if (miFirstInstance > 0)
       {
          mServiceBinder.clearBookList();
          miFirstInstance--;
       }

       if (mServiceBinder.checkBookList())
       {
          updateBookList();
          mServiceBinder.resetBookList();
       }
       if (!mServiceBinder.getBookListUpdateFlag()) 
          mServiceBinder.requestBookList();
    }
  }

  /**
   * Slot 0 goes to the yellow view as its number and title on two lines, or as "00000" when the
   * slot holds 0. Each positive slot from 1 to MaxBookList - 1 adds one line to the other view.
   * For example, number 1234 with title T and customer C gives "[ 1234 ] T - C". A missing title
   * leaves only the bracketed number, and a missing name ends the line without the dash.
   */
  private void updateBookList()
  {
    int sno, n;
    String str;

    sno = mServiceBinder.getBookList(0);
    if (sno == 0) mTextVw2.setText("00000");
    else
    {
       mTextVw2.setText(""+sno+"\n");
       str = SongDb.findTitle(sno);
       if (str == null)
          mTextVw2.append("not found");
       else
          mTextVw2.append(str);
    }
    mTextVw2.invalidate();

    mTextVw.setText("");
    for (n = 1; n < CavsBackService.MaxBookList; n++)
    {
       sno = mServiceBinder.getBookList(n);
       if (sno > 0)
       {
          str = SongDb.findTitle(sno);
          if (str != null) str = "[ " + sno + " ] " + str;
          else str = "[ " + sno + " ] ";
          mTextVw.append(str);

          str = mServiceBinder.getBookListCustomerName(n);
          if (str == null) str = "\n";
          else str = " - " + str + "\n";
          mTextVw.append(str);
       }
    }
    mTextVw.invalidate();
  }

  @Override
  public void onClick(View v)
  {
    int rcCode = -1;

    // Taps are sent only while the service reports STATE_LOGIN; in any other state a toast is
    // shown and the tap is dropped.
    if (mServiceBinder != null && mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN)
    {
       switch (v.getId())
       {
          case R.id.rc_prev:
             rcCode = RcKeyPrev;
             break;
          case R.id.rc_play:
             rcCode = RcKeyPlay;
             break;
          case R.id.rc_stop:
             rcCode = RcKeyStop;
             break;
          case R.id.rc_next:
             rcCode = RcKeyNext;
             break;
          case R.id.rc_del:
             rcCode = RcKeyDel;
             break;
          case R.id.rc_continuous:
             rcCode = RcKeyContSingle;
             break;
          case R.id.rc_pitch_up:
             rcCode = RcKeyPitchUp;
             break;
          case R.id.rc_pitch_down:
             rcCode = RcKeyPitchDown;
             break;
          case R.id.rc_tempo_up:
             rcCode = RcKeyTempoUp;
             break;
          case R.id.rc_tempo_down:
             rcCode = RcKeyTempoDown;
             break;
          case R.id.rc_vocal:
             rcCode = RcKeyVocal;
             break;
          case R.id.rc_num1:
             rcCode = RcKeyNum1;
             break;
          case R.id.rc_num2:
             rcCode = RcKeyNum2;
             break;
          case R.id.rc_num3:
             rcCode = RcKeyNum3;
             break;
          case R.id.rc_num4:
             rcCode = RcKeyNum4;
             break;
          case R.id.rc_num5:
             rcCode = RcKeyNum5;
             break;
          case R.id.rc_num6:
             rcCode = RcKeyNum6;
             break;
          case R.id.rc_num7:
             rcCode = RcKeyNum7;
             break;
          case R.id.rc_num8:
             rcCode = RcKeyNum8;
             break;
          case R.id.rc_num9:
             rcCode = RcKeyNum9;
             break;
          case R.id.rc_num0:
             rcCode = RcKeyNum0;
             break;
       }
       // A view id with no matching case leaves rcCode at -1, so nothing is sent.
       if (rcCode > 0)
       {
          mServiceBinder.sendRcCode(rcCode);
       }
    }
    else Toast.makeText(this, "Server not connected.", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onDestroy()
  {
     super.onDestroy();
     // Cancelling stops further ticks. Each lock is released once and then set to null, so nothing
     // is released twice.
     if (mTimer != null)
     {
        mTimer.cancel();
        mTimer = null;
     }
     if (mWifiLock != null)
     {
        mWifiLock.release();
        mWifiLock = null;
     }
     if (mWakeLock != null)
     {
        mWakeLock.release();
        mWakeLock = null;
     }
  }

  private void lockPower()
  {
     // The null checks stop either lock from being created or acquired twice. Because the
     // reference-counted Wi-Fi lock is acquired once here, the single release in onDestroy
     // balances it.
     if (mWakeLock == null)
     {
        PowerManager pm = (PowerManager)
           getApplicationContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
        mWakeLock.acquire();
     }
     if (mWifiLock == null)
     {
        WifiManager wifi = (WifiManager)
           getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifi.createWifiLock("wifilock");
        mWifiLock.setReferenceCounted(true);
        mWifiLock.acquire();
     }
  }

  /**
   * Built with the activity on the UI thread, so this handler is the Timer thread's only route to
   * the views.
   */
  private final Handler mHandler = new Handler()
  {
     private boolean mbCritical = false;

    @Override
    public void handleMessage(Message msg)
    {
       if (mbCritical) return;
       mbCritical = true;

       mTextVw.post(new Runnable()
       {
          public void run()
          {
             refreshList();
          }
       });

       mbCritical = false;
    }
  };

  /**
   * Runs on the Timer's own thread, so it only sends an empty message and touches no views.
   */
  class LocalTimerTask extends TimerTask
  {
     @Override
     public void run()
     {
        mHandler.sendMessage(mHandler.obtainMessage(0));
     }
  }
};
