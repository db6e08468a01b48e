/*
 * Lets a user build a per-customer favorite song list that lives in CavsBackService. onCreate
 * binds the service, opens the SongListDb catalog and starts a 300 ms timer. Menu actions open
 * dialogs whose buttons post codes to mHandler, which asks the service to load a list or add a
 * user. SelectListItem picks songs, which are then merged into the local FavoriteList. The timer
 * thread polls the service for replies and forwards them to mHandler on the main thread, where the
 * list is rebuilt from the service's 128 favorite slots and shown through SonglistAdapter.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FavoriteOld extends Activity {
	private static final String TAG = "CAVSFav";
	private View   	mRootVw;
	private View   	mLoadingContainer;
	private View   	mListContainer;
	private ListView mListVw;
	private SongListDb mListDb;
	private SonglistAdapter			mAdapter;
	private LayoutInflater mInflater;

	private String mstrUserName;
	private String mstrUserPassword;
	private String mstrNewUserName;
	private String mstrNewUserPassword;
	/**
	 * Set true only by refreshList once the service is bound; until then both add-song menu
	 * actions refuse to run, and onBackPressed skips saving.
	 */
	private boolean mbLoaded;
	/**
	 * Set by requestList and addUser and cleared by the timer when the service reports a response
	 * or the countdown runs out.
	 */
	private volatile boolean mbWaitResp;		// wait response
	/**
	 * Decides whether a successful MsgResponded reply rebuilds the list; both requestList and
	 * addUser set it.
	 */
	private boolean mbListRequested;

	private Timer mTimer;
	private SeekBar mSeekBarTempo;
	private int miTempoOffset;
	private SeekBar mSeekBarPitch;
	private int miPitchOffset;
	private CavsBackService mServiceBinder;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mServiceBinder = ((CavsBackService.cvBackBinder)service).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			mServiceBinder = null;
		}
	};
	private static Intent mBindIntent;
	private FavoriteList mFavoriteList;
	private AlertDialog mDlg;
	private volatile boolean mbWaitBookResult;
	/**
	 * Countdown in timer ticks shared by both waits in MyTimerTask; 100 ticks at
	 * LOCAL_TIMER_PERIOD is about 30 s.
	 */
	private volatile int miWaitBookTimeout;
	private ArrayList<Songlist> mSongList;
	private String mstrSelectedTitle;
	private String mstrSelectedArtist;
	/**
	 * Scratch buffer of up to 128 song numbers picked in SelectListItem, filled by
	 * onActivityResult and read by addItems.
	 */
	int[] mNums;
	private ProgressDialog mDlgProgress;
	
	public static final int	MSG_BOOK_TIMEOUT	= 0x2002;
	public static final int MSG_BOOK_NO_CONNECT	= 0x2003;
	public static final int MSG_BOOK_CONFIRMED	= 0x2004;
	public static final int MSG_BOOK_REJECTED	= 0x2005;

	/**
	 * Local codes for mHandler; dialog buttons and the timer thread post these so the follow-up
	 * work runs on the main thread.
	 */
	private final int MsgLoadList		= 1;
	private final int MsgCancelList		= 2;
	private final int MsgSelectList		= 0x0010;
	private final int MsgAddList		= 0x0011;
	private final int MsgInvalidNewUserName	= 0x0100;			// invalid new user name
	private final int MsgInvalidNewUserPassword	= 0x0101;		// invalid new user password
	private final int MsgAddNewUser		= 0x0110;
	private final int MsgBook			= 0x0120;
	private final int MsgResponded		= 0x0180;
	private final int MsgRespTimeout		= 0x018F;
	
	private final int MENU_ITEM_NEW		= Menu.FIRST;
	private final int MENU_ITEM_LOAD	= Menu.FIRST+1;
	private final int MENU_ITEM_ADD_TITLE	= Menu.FIRST+2;
	private final int MENU_ITEM_ADD_ARTIST	= Menu.FIRST+3;
	private final int MENU_ITEM_SAVE	= Menu.FIRST+4;
	private final int MENU_ITEM_BACK	= Menu.FIRST+5;
	
	private final int BOOK_TIMEOUT	= 30000;					// 30.0 seconds.
	private final int LOCAL_TIMER_PERIOD	= 300;				// 300 ms.

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		setContentView(R.layout.favorite_vw);
		
		// set custom title bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		// Local mirror of the favorite slots; refreshList fills it from the service and saveList
		// sends its mNumbers back.
		mFavoriteList = new FavoriteList();
		mNums = new int[FavoriteList.MaxFavoriteList];
		
		mBindIntent = new Intent(this, CavsBackService.class);
		// Binding is asynchronous, so mServiceBinder is still null for the rest of onCreate and
		// every server action checks it first.
		bindService(mBindIntent, mConnection, Context.BIND_AUTO_CREATE);
		
		// timer are used to monitor remote server
		mTimer = new Timer();
		MyTimerTask myTimerTask = new MyTimerTask();
		// First tick after one second, then every 300 ms; the task runs on the Timer's own thread,
		// not the UI thread.
		mTimer.schedule(myTimerTask, 1000, LOCAL_TIMER_PERIOD);		// 300ms
		
	    mListDb = new SongListDb(this.getApplicationContext());
	    mListDb.open();
		
	    mSongList = new ArrayList<Songlist>();
	    
		mListVw = (ListView)findViewById(R.id.favorite_list_vw);
		mListVw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Taps do nothing unless the service reports STATE_LOGIN; the activity closes only when
			// bookItem returns true.
			public void onItemClick(AdapterView parent, View child, int position, long id) {
				if ( mServiceBinder == null || mServiceBinder.connectionStatus() != CavsBackService.STATE_LOGIN)
					;
				else if ( bookItem(position, id) )
					finish();
			}
		});
		
		mAdapter = new SonglistAdapter(this, R.layout.list_row, mSongList);
		mListVw.setAdapter(mAdapter);
		
		mbLoaded = false;
		mbWaitResp = false;
		// The service is not yet connected here, so this normally just clears the rows and sets
		// the default title.
		refreshList();
	}   

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, MENU_ITEM_NEW, 0, "New");
		menu.add(0, MENU_ITEM_LOAD, 0, "Load");
		menu.add(0, MENU_ITEM_ADD_TITLE, 0, "Add.Title");
		menu.add(0, MENU_ITEM_ADD_ARTIST, 0, "Add.Artist");
		menu.add(0, MENU_ITEM_SAVE, 0, "Save");
		menu.add(0, MENU_ITEM_BACK, 0, "Back");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case MENU_ITEM_NEW:
			newUser();
			break;
		case MENU_ITEM_LOAD:
			getUserInfo();
			break;
		case MENU_ITEM_ADD_TITLE:
			addSongByTitle();
			break;
		case MENU_ITEM_ADD_ARTIST:
			addSongByArtist();
			break;
		case MENU_ITEM_SAVE:
			saveList();
			break;
		case MENU_ITEM_BACK:
			finish();
			break;
		default:
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	private void getUserInfo() {
		if ( mServiceBinder == null || mServiceBinder.connectionStatus() != CavsBackService.STATE_LOGIN)
			Toast.makeText(getApplicationContext(), "Server not connected!!!", Toast.LENGTH_SHORT).show();
		else {
			View vw = LayoutInflater.from(this).inflate(R.layout.user_dialog, null);
			// Not cancelable, so only Load or Cancel closes it; Load stores the typed name and
			// password in fields that MsgLoadList then validates.
			mDlg = new AlertDialog.Builder(this)
				.setTitle("Customer")
				.setView(vw)
				.setCancelable(false)
				.setPositiveButton("Load", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						/* User clicked OK so do some stuff */
						EditText input = (EditText) vw.findViewById(R.id.user_name);
						mstrUserName  = input.getText().toString();
						input = (EditText) vw.findViewById(R.id.user_password);
						mstrUserPassword = input.getText().toString();
						
						mHandler.sendMessage(mHandler.obtainMessage(MsgLoadList));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mHandler.sendMessage(mHandler.obtainMessage(MsgCancelList));
					}
				})
				.create();
			mDlg.show();	
		}
	}
	
	private void newUser() {

		if ( mServiceBinder == null || mServiceBinder.connectionStatus() != CavsBackService.STATE_LOGIN)
			Toast.makeText(getApplicationContext(), "Server not connected!!!", Toast.LENGTH_SHORT).show();
		else {
		
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.new_user_dialog, null);
			
			AlertDialog.Builder pin = new AlertDialog.Builder(this);
			pin.setTitle("New user")
			    .setView(textEntryView)
			    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
						/* User clicked OK so do some stuff */
						EditText input = (EditText) textEntryView.findViewById(R.id.user_name);
						mstrNewUserName = input.getText().toString();
						// An empty name, an empty password field or two passwords that differ each
						// post an error code, and the handler shows a toast and reopens this
						// dialog.
						if ( mstrNewUserName.length() <= 0 )
							mHandler.sendMessage(mHandler.obtainMessage(MsgInvalidNewUserName));
						else {
							input = (EditText) textEntryView.findViewById(R.id.user_new_password);
							String strPin1 = input.getText().toString();
							input = (EditText) textEntryView.findViewById(R.id.user_verify_password);
							String strPin2 = input.getText().toString();

							if ( strPin1.length() <= 0 || strPin2.length() <= 0 )
								mHandler.sendMessage(mHandler.obtainMessage(MsgInvalidNewUserPassword));
							else {
								// compareTo returns 0 only for identical strings, so this is an
								// exact, case-sensitive match of the two entries.
								if (strPin1.compareTo(strPin2) == 0) {
									mstrNewUserPassword = strPin1;
									mHandler.sendMessage(mHandler.obtainMessage(MsgAddNewUser));
								}
								else
									mHandler.sendMessage(mHandler.obtainMessage(MsgInvalidNewUserPassword));
							}
						}
					}
			    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        }
			    });
			AlertDialog pincode = pin.create();
			pincode.show();
		}
	}
    
    /**
     * Called from mHandler after the new-user dialog has checked the input; it shows a progress
     * dialog that stays until MsgResponded or MsgRespTimeout dismisses it.
     */
    public void addUser() {
		
		mDlgProgress = ProgressDialog.show(this, null, "Wait to add a new user '" + mstrNewUserName + "' ...", true);
		mServiceBinder.addNewUser(mstrNewUserName, mstrNewUserPassword);
		// The timer lowers this by one each 300 ms tick and times out after it falls below zero,
		// so about 102 ticks, roughly 30.6 s. It is set before the flag, so the timer never sees
		// the count an earlier timeout left.
		miWaitBookTimeout = 100;
		mbWaitResp = true;
		mbListRequested = true;
	}

	private void addSongByArtist() {
		if ( mServiceBinder == null || mServiceBinder.connectionStatus() != CavsBackService.STATE_LOGIN)
			Toast.makeText(getApplicationContext(), "Server not connected!!!", Toast.LENGTH_SHORT).show();
		else if ( !mbLoaded )
			Toast.makeText(getApplicationContext(), "List not loaded!!!", Toast.LENGTH_SHORT).show();
		else if ( mServiceBinder.getFavoriteItemCount() >= FavoriteList.MaxFavoriteList )
			Toast.makeText(getApplicationContext(), "FavoriteList full!!!", Toast.LENGTH_SHORT).show();
		else {
		
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryVw = factory.inflate(R.layout.select_title, null);
			
			TextView tv_view = (TextView)textEntryVw.findViewById(R.id.label_title);
			// Reuses the title search layout and only relabels it; the typed text goes to
			// mstrSelectedArtist, with the title left empty.
			tv_view.setText("Artist");
			
			AlertDialog.Builder sel = new AlertDialog.Builder(this);
			sel.setTitle("Search song")
			    .setView(textEntryVw)
			    .setPositiveButton("Search", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
						/* User clicked OK so do some stuff */
						EditText input = (EditText) textEntryVw.findViewById(R.id.editTitle);
						String str = input.getText().toString();
						// Only one search field is filled per search; the other is set to an empty
						// string, not null.
						mstrSelectedTitle = "";
						mstrSelectedArtist = str;
						mHandler.sendMessage(mHandler.obtainMessage(MsgSelectList));
					}
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        }
			    });
			AlertDialog select = sel.create();
			select.show();
		}
	}
	
	private void addSongByTitle() {
		if ( mServiceBinder == null || mServiceBinder.connectionStatus() != CavsBackService.STATE_LOGIN)
			Toast.makeText(getApplicationContext(), "Server not connected!!!", Toast.LENGTH_SHORT).show();
		else if ( !mbLoaded )
			Toast.makeText(getApplicationContext(), "List not loaded!!!", Toast.LENGTH_SHORT).show();
		else if ( mServiceBinder.getFavoriteItemCount() >= FavoriteList.MaxFavoriteList )
			Toast.makeText(getApplicationContext(), "FavoriteList full!!!", Toast.LENGTH_SHORT).show();
		else {
		
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.select_title, null);
			

			AlertDialog.Builder sel = new AlertDialog.Builder(this);
			sel.setTitle("Search song")
			    .setView(textEntryView)
			    .setPositiveButton("Search", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
						/* User clicked OK so do some stuff */
						EditText input = (EditText) textEntryView.findViewById(R.id.editTitle);
						String str = input.getText().toString();
						mstrSelectedTitle = str;
						mstrSelectedArtist = "";
						mHandler.sendMessage(mHandler.obtainMessage(MsgSelectList));
					}
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        }
			    });
			AlertDialog select = sel.create();
			select.show();
		}
	}

	private void addItems() {
		int cnt = 0;
		// New rows are numbered after the rows already in the list; with 5 rows shown, the first
		// added song gets index 6.
		int index = mListVw.getCount();
		for ( int n = 0; n < FavoriteList.MaxFavoriteList; n++ ) {
			// find first, so numbers already in the favorite list are skipped; a row is added only
			// when FavoriteList.add also reports success.
			if ( mFavoriteList.find(mNums[n]) == false && mFavoriteList.add(mNums[n]) == true ) {
				String strNumber = String.format("%d", mNums[n]);
				Cursor cursor = mListDb.getNumberMatches(strNumber);
				// Cursor columns 1, 2 and 3 become the title, artist and lyric arguments of
				// Songlist.
				mSongList.add(new Songlist(index+cnt+1, strNumber, cursor.getString(1), cursor.getString(2), cursor.getString(3)));
				cursor.close();
				cnt += 1;
			}
		}
		// Adapter refresh and toast happen only if at least one new song went in; a selection of
		// nothing but duplicates changes nothing.
		if ( cnt > 0 ) {
			mAdapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), "added " + cnt + " songs.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void selectItem(String strTitle, String strArtist) {
		Bundle bundle = new Bundle();
		bundle.putString("param1", strTitle);
		bundle.putString("param2", strArtist);

		// Title goes in as param1 and artist as param2; the picked numbers come back through
		// onActivityResult with request code 0.
		Intent intent = new Intent(this.getApplicationContext(),SelectListItem.class);
		intent.putExtras(bundle);

		this.startActivityForResult(intent, 0);
	}

	private void requestList() {
		// Both the label and the service call use the name typed in getUserInfo; the timer watches
		// for the reply.
		mDlgProgress = ProgressDialog.show(this, null, "Loading '" + this.mstrUserName + "'s favorite list ...", true);
		mServiceBinder.loadFavoriteList(mstrUserName, mstrUserPassword);
		mbListRequested = true;
		miWaitBookTimeout = 100;
		mbWaitResp = true;
	}
	
	private void saveList() {
		// With no connected service the save is silently skipped and local changes stay only in
		// mFavoriteList.
		if ( mServiceBinder == null || mServiceBinder.connectionStatus() != CavsBackService.STATE_LOGIN)
			;
		else
			mServiceBinder.saveFavoriteList(mFavoriteList.mNumbers);
	}
	
    private void setTitleText(String str) {
		TextView tv = (TextView)findViewById(R.id.titlebar_text);
    	if ( str == null ) {
    		tv.setText("Favorite - press MENU to select");
    	}
    	else {
    		tv.setText("Favorite - " + str);
    	}
    	tv.setTextColor(Color.WHITE);
    }
    
    private void toast(String str) {
    	Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

	private boolean bookItem(int pos, long id) {
		return false;
	}

	private void refreshList() {
		// Rows are cleared before the null check, so an unbound service leaves an empty list with
		// the default title.
		mSongList.clear();
		if ( mServiceBinder == null ) {
			setTitleText(null);
			return;
		}
		// Reset then refill, so the local FavoriteList always matches the service slots just read.
		mbLoaded = true;
		mFavoriteList.reset();
		for ( int n = 0; n < FavoriteList.MaxFavoriteList; n++ ) {
			int sno = mServiceBinder.getFavoriteItem(n);
			// Slots holding zero or a negative number count as empty; a number missing from
			// SongListDb is skipped too, so the list can have gaps.
			if ( sno > 0 ) {
				String strNumber = String.format("%d", sno);
				Cursor cursor = mListDb.getNumberMatches(strNumber);
				if ( cursor != null && cursor.getCount() > 0 ) {
					// Rows are numbered from the slot position, one-based: slot 0 shows as "1)
					// ...", slot 4 as "5) ..." even if slots 1 to 3 were empty.
					mSongList.add(new Songlist(n+1, strNumber, cursor.getString(1), cursor.getString(2), cursor.getString(3)));
					mFavoriteList.setNumber(n, sno);
				}
				if ( cursor != null )
					cursor.close();
			}
		}
		setTitleText(mServiceBinder.getFavoriteLabel());
	}
    
	/**
	 * Created on the main thread as an activity field, so messages posted from the timer thread
	 * and dialog callbacks are handled on the UI thread.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
            switch (msg.what) {
            case MsgLoadList:		// show favorite associated with user input
    			// Either field empty shows a toast and reopens the login dialog instead of
    			// contacting the server.
    			if ( mstrUserName.length() <= 0 || mstrUserPassword.length() <= 0 ) {
    				toast("Invalid user information");
    				getUserInfo();
    			}
    			else {
    				requestList();
    			}
            	break;		
            case MsgCancelList:		// abandon the current user input
            	break;
            case MsgSelectList:		// display list query result to select
            	selectItem(mstrSelectedTitle, mstrSelectedArtist);
            	break;
            case MsgAddList:		// add selected item into list
            	addItems();
            	break;
            case MsgInvalidNewUserName:
            	toast("Invalid user name.");
            	newUser();
            	break;
            case MsgInvalidNewUserPassword:
            	toast("Invalid password.");
            	newUser();
            	break;
            case MsgAddNewUser:
            	addUser();
            	break;
            // arg1 carries the service's getResponse value from the timer; 0 means success, and
            // any other value only shows a toast.
            case MsgResponded:
				if ( mDlgProgress != null ) {
					mDlgProgress.dismiss();
					mDlgProgress = null;
				}
				if ( msg.arg1 == 0 ) {
					if ( mbListRequested )
						refreshList();
				}
				else
					toast("request failed.");
            	break;
            // The timer has already cleared mbWaitResp, so a late reply from the service is
            // ignored.
            case MsgRespTimeout:
				if ( mDlgProgress != null ){
					mDlgProgress.dismiss();
					mDlgProgress = null;
				}
				toast("Server timeout");
            	break;
            default:
            	break;
            }
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick leaves mNums untouched and no dialog is shown.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		int cnt = 0;
		// Cleared first so numbers from an earlier pick cannot leak past this pick's count.
		for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) 	// clear every result entry
			mNums[n] = 0;

		// Extras are keyed "index0" to "index127"; gaps are packed to the front, so index2="15"
		// and index7="40" give mNums[0]=15, mNums[1]=40 and cnt=2.
		for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
			String arg = String.format("index%d", n); 
			String strNum = data.getStringExtra(arg);
			if ( strNum != null ) {
				// parseInt throws NumberFormatException if an extra is not a decimal integer.
				mNums[cnt] = Integer.parseInt(strNum);
				cnt += 1;
				Log.d(TAG, arg + " " + strNum);
			}
		}
		
		if ( cnt > 0 ) {
			String arg = String.format("You selected %d songs.", cnt);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("Add List")
			    .setMessage(arg)
			    .setPositiveButton("Add", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
						/* User clicked OK so do some stuff */
						mHandler.sendMessage(mHandler.obtainMessage(MsgAddList));
					}
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        }
			    });
			AlertDialog confirm = dlg.create();
			confirm.show();
		}
	}
	
	/**
	 * Runs on the Timer thread; it only reads service status and posts messages, leaving all UI
	 * work to mHandler.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			// check if has responsed
			if ( mbWaitBookResult == true ) {
				if ( miWaitBookTimeout < 0 ) {
					mbWaitBookResult = false;
					mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_TIMEOUT));
				}
				else {
					miWaitBookTimeout -= 1;
					if ( mServiceBinder != null ) {
						// Status 1, 2 and 3 end the wait; any other value keeps polling until the
						// countdown expires.
						int st = mServiceBinder.bookStatus();
						switch (st) {
						case CavsBackService.BOOK_RESP_CONFIRMED:
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_CONFIRMED));
							break;
						case CavsBackService.BOOK_RESP_REJECTED:
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_REJECTED));
							break;
						case CavsBackService.BOOK_RESP_CANCELED:		// no connect
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_NO_CONNECT));
							break;
						}
					}
				}
			}
			else if ( mbWaitResp ) {
				if ( miWaitBookTimeout < 0 ) {		// not responsed
					mbWaitResp = false;
					mHandler.sendMessage(mHandler.obtainMessage(MsgRespTimeout));
				}
				else {
					miWaitBookTimeout -= 1;
					if ( mServiceBinder != null ) {
						int st = mServiceBinder.respStatus();
						// Clears both wait flags together so neither branch polls again for this
						// reply.
						if ( st == 0 ) {		// response received
							mbWaitResp = false;
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler.obtainMessage(MsgResponded, mServiceBinder.getResponse(), 0));
						}			
					}
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Saves on Back only after a list was loaded and FavoriteList marks it changed.
		if ( mbLoaded && mFavoriteList.mbModified )
			saveList();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, so the task stops polling the service and posting to
		// mHandler after the activity is gone.
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
		mListDb.close();
		unbindService(mConnection);
			
		super.onDestroy();
	}

	
	
	/**
	 * Display record only: it stores the two strings SonglistAdapter shows, built once in the
	 * constructor.
	 */
	class Songlist {
		private String title;
		private String lyric;

		public Songlist(int index, String number, String title, String artist, String lyric) {
			// For index 3 and title "Song" the first line reads "3) Song".
			this.title = index + ") " + title;
			// The number and artist form the second line, such as "[ 1234 ]  Artist"; the lyric
			// argument is not stored.
			this.lyric = "[ " + number + " ]  " + artist;
		}
		public String getTitle() {
			return title;
		}
		public String getLyric() {
			return lyric;
		}
	}

	/**
	 * Binds each Songlist to a list_row view with its list_title and list_lyric fields.
	 */
	private class SonglistAdapter extends ArrayAdapter<Songlist> {
		private ArrayList<Songlist> items;

		public SonglistAdapter(Context context, int textViewResourceId, ArrayList<Songlist> items) {
			super(context, textViewResourceId, items);
			// This is the same ArrayList as mSongList, so changes made elsewhere show after
			// notifyDataSetChanged.
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is, and a new row is inflated only when the ListView has
			// none to give.
			if (v == null) {
		        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.list_row, null);
			}

			Songlist t = items.get(position);

			if (t != null) {
		        TextView tt = (TextView) v.findViewById(R.id.list_title);
		        TextView bt = (TextView) v.findViewById(R.id.list_lyric);
		        if (tt != null) {
		              tt.setText(t.getTitle());
		        }
		        if(bt != null) {
		              bt.setText(t.getLyric());
		        }
            }
			return v;
		}
	}
}
