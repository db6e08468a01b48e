/*
 * Shows the song database as a scrollable list and sends a chosen song to a back-end service as a
 * reservation or as a favorite-list entry. A one-shot timer posts MSG_LOAD, and loadList queries
 * SongDb and starts a worker thread that posts batch counts. The handler turns each count into
 * that many cursor steps on the main thread, filling mIndexList, which the adapter reads. Tapping
 * a row opens a booking dialog and long-pressing opens a favorite dialog; both send a request to
 * the service. A repeating timer then polls the service for the result and posts a message that
 * closes the progress dialog and shows a toast.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements DialogInterface.OnClickListener only for the logging onClick below; the dialogs built
 * here use their own anonymous listeners.
 */
public class SelectSong extends Activity implements DialogInterface.OnClickListener {

	public final static int MSG_UPDATE = 100;
	public final static int MSG_DONE = 101;

	public static final int MSG_BOOK = 1001;
	public static final int MSG_BOOK_TIMEOUT = 1002;
	public static final int MSG_BOOK_NO_CONNECT = 1003;
	public static final int MSG_BOOK_CONFIRMED = 1004;
	public static final int MSG_BOOK_REJECTED = 1005;
	public static final int MSG_BOOK_DISABLED = 1006;

	public static final int MSG_STATUS_CHANGE = 1;
	public static final int MSG_LOAD = 10;
	public static final int MSG_RELOAD = 11;
	public static final int MSG_ADD_FAV_LIST = 1010;
	public static final int MSG_ADD_FAV_REJECTED = 1020;

	public static final int MSG_TOAST = 5;
	public static final String TOAST = "toast";

	private final int BOOK_TIMEOUT = 30000;
	private final int LOCAL_TIMER_PERIOD = 300;

	private static final String TAG = "CVSEL";

	/**
	 * Song database indexes in display order, filled by MSG_UPDATE on the main thread; the adapter
	 * holds this same list object, so loadList must create it before building the adapter.
	 */
	private ArrayList<Integer> mIndexList = null;

	private ListView mListVw;
	private LayoutInflater mInflater;

	private Timer mTimer;
	private Handler mHandler;

	private EditText mCustomerName;
	private String mstrCustomerName;
	private SeekBar mSeekBarTempo;
	private SeekBar mSeekBarPitch;
	private AlertDialog mDlg;
	private VerticalSeekBar mvSeekBar;

	private ProgressDialog mDlgProgress;
	private String mstrSelectedTitle;
	private String mstrSelectedNum;
	private volatile boolean mbWaitBookResult;
	private volatile boolean mbFavorite;
	private int miTempoOffset;
	private int miPitchOffset;
	private int mnBookIndex;

	/**
	 * Static, so the chosen sort order outlives this activity instance and is still set the next
	 * time the list opens.
	 */
	private static int miSortMode;
	private static boolean bDbg = false;

	private static final int MenuItemSortNumber = Menu.FIRST;
	private static final int MenuItemSortTitle = Menu.FIRST + 1;
	private static final int MenuItemSortArtist = Menu.FIRST + 2;
	private static final int MenuItemSetTextSize = Menu.FIRST + 3;

	private View mListContainer;
	private View mLoadingContainer;
	private View mRootVw;
	private volatile int miWaitBookTimeout;

	private CavsBackService mServiceBinder;
	/**
	 * Set by refreshList and cleared by MSG_DONE, so a second sort request is ignored while one
	 * rebuild is still running.
	 */
	private boolean mbReloadList;
	private boolean mbInitList;
	private TextView mTitleText;
	static final int PROGRESS_DLG = 0;

	public SelectSong() {
		// The no-argument Handler binds to the looper of the thread that builds the activity, the
		// main thread, so every case below may touch views and the cursor even when the message
		// came from a timer or worker thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_LOAD:
					loadList();
					break;
				case MSG_RELOAD:
					reloadList();
					break;
				// The sender only passes a count in arg1; the cursor is walked here, on the main
				// thread, appending the current row's index and stepping forward, so cursor and
				// list stay on one thread.
				case MSG_UPDATE:
					for (int n = 0; n < msg.arg1; n++) {
						mIndexList.add(new Integer(CavsReservSys.mDb.getIndex()));
						SongDb.moveToNext();
					}
					refreshView();
					break;
				// Sent once after every MSG_UPDATE batch, each of which told the adapter, so the
				// list is shown only when mIndexList is complete; clearing mbReloadList re-enables
				// sorting.
				case MSG_DONE:
					mListContainer.setVisibility(View.VISIBLE);
					mLoadingContainer.setVisibility(View.GONE);
					mbReloadList = false;
					break;
				case MSG_ADD_FAV_LIST:
					addFavoriteItem();
					break;
				case MSG_BOOK:
					Toast.makeText(
							getApplicationContext(),
							mstrSelectedNum + " pitch " + miPitchOffset + "tempo " + miTempoOffset, Toast.LENGTH_LONG).show();
					if (bDbg) {
						Log.d(TAG, mstrSelectedNum + "-> pitch " + miPitchOffset + "tempo " + miTempoOffset);
					}
					reserveSong();
					break;
				case MSG_BOOK_CONFIRMED:
					displayBookResult("Confirmed your request.");
					break;
				case MSG_BOOK_REJECTED:
					displayBookResult("Rejected your request.");
					break;
				case MSG_ADD_FAV_REJECTED:
					displayBookResult("'" + mstrCustomerName + "' No such Favorite List found.");
					break;
				case MSG_BOOK_NO_CONNECT:
					displayBookResult("Server not connected.");
					break;
				// The only result case that does not go through displayBookResult, so it needs no
				// progress dialog to be open.
				case MSG_BOOK_DISABLED:
					Toast.makeText(
							getApplicationContext(), "This function disabled.", Toast.LENGTH_LONG).show();
					break;
				case MSG_BOOK_TIMEOUT:
					displayBookResult("Waiting timeout");
					break;
				}
			}
		};
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.songlist_v3);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		if (bDbg) {
			Log.d(TAG, "SelectSong started...");
		}

		mTitleText = (TextView) findViewById(R.id.titlebar_text);
		mTitleText.setTextColor(Color.WHITE);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootVw = mInflater.inflate(R.layout.songlist_v3, null);

		mLoadingContainer = mRootVw.findViewById(R.id.loading_container);
		mListContainer = mRootVw.findViewById(R.id.list_container);

		mLoadingContainer = findViewById(R.id.loading_container);
		mListContainer = findViewById(R.id.list_container);

		mListVw = (ListView) mListContainer.findViewById(R.id.listitems);

		mListVw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				CavsApplication instance = (CavsApplication) getApplicationContext();

				// Booking is offered only when the service exists and connectionStatus() returns
				// STATE_LOGIN; a missing service and any other status get different toasts.
				if (mServiceBinder != null && mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
					if (bookItem(position, id)) {
						finish();
					}
				} else if (mServiceBinder == null) {
					Toast.makeText(instance, "Server not connected.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(instance, "Device not login.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		mListVw.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
				if (mServiceBinder != null
						&& mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
					// The id is used as the cursor row; ArrayAdapter reports a row's position as
					// its id.
					addToFavoriteList((int) id);
				} else if (mServiceBinder == null) {
					Toast.makeText(getApplicationContext(), "Server not connected.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "Device not login.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		
        mvSeekBar = (VerticalSeekBar) findViewById(R.id.SeekBar01);

        mvSeekBar.setMax(100);
        mvSeekBar.setProgress(100);

        mvSeekBar.setOnSeekBarChangeListener(
                new VerticalSeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(VerticalSeekBar seekBar)
                    {
                        changeList(seekBar.getProgress());
                    }
                    @Override
                    public void onStartTrackingTouch(VerticalSeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser)
                    {
                    	changeList(progress);
                    }
                    
                    // Maps the bar to a list row; the bar is full at the top, so progress is
                    // inverted. Example: 400 items at progress 25 gives barPos 75 and row
                    // 400*75/100 = 300; progress 100 gives row 0.
                    private void changeList(int progress) {
                    	int items = mListVw.getCount();
                    	int barPos = 100 - progress;
                    	int listPos = 0;
                    	
                    	if (barPos > 0) {
                    		listPos = items * barPos / 100;
                    	}
                    	mListVw.setSelectionFromTop(listPos,0);
                    }
                });

		// The list stays hidden behind the loading view until loadList or MSG_DONE swaps them.
		mListContainer.setVisibility(View.INVISIBLE);
		mLoadingContainer.setVisibility(View.VISIBLE);
		mbReloadList = false;

		// Locks are taken here and held until onDestroy releases them.
		lockPower();

		CavsApplication instance = (CavsApplication) getApplicationContext();
		mServiceBinder = instance.getServiceBinder();
		
		// This local Timer is not stored in the mTimer field, so onDestroy does not cancel it; it
		// fires once after LOCAL_TIMER_PERIOD ms and sends MSG_LOAD, since mbInitList is still
		// false.
		Timer timer = new Timer();

		LocalTimerTask myTimerTask = new LocalTimerTask();
		timer.schedule(myTimerTask, LOCAL_TIMER_PERIOD);
	}

	private int threshold = 2;
	private int previousTotal = 0;
	private boolean loading = true;

	/**
	 * Records the highest item count seen while loading is true, then sets loading false; the
	 * other scroll fields are never read.
	 */
	public void onScroll(ListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
		}
	}

	public void onScrollStateChanged(ListView v, int s) {

	}

	private void loadList() {
		int cnt = 0;

		if (bDbg) {
			Log.d(TAG, "SelectSong open DB...");
		}

		// A selected database lists every row from position 0; otherwise miSearchMode chooses a
		// title query, an artist query or a list ordered by title, and also sets the matching sort
		// mode.
		if (CavsReservSys.mDb.isSelected()) {
			cnt = SongDb.getCount();
			SongDb.moveToPosition(0);
		} else {
			switch (CavsReservSys.miSearchMode) {
			case 0:
				cnt = SongDb.getTitleMatches(CavsReservSys.mstrQuery);
				miSortMode = MenuItemSortTitle;
				break;
			case 1:
				cnt = SongDb.getArtistMatches(CavsReservSys.mstrQuery);
				miSortMode = MenuItemSortArtist;
				break;
			// Mode 2 runs no query, so cnt stays 0, the empty-list title is shown, and the sort
			// mode is left as it was.
			case 2:
				break;
			default:
				cnt = SongDb.getAllListByTitle(CavsReservSys.mstrCodePage);
				miSortMode = MenuItemSortTitle;
				break;
			}
		}

		{
			mListContainer.setVisibility(View.VISIBLE);
			mLoadingContainer.setVisibility(View.INVISIBLE);
		}

		if (bDbg) {
			Log.d(TAG, "finish cursor.");
		}

		String entry;
		// A fresh list replaces any earlier one, so the adapter created below never shares entries
		// with an earlier load.
		mIndexList = new ArrayList<Integer>();

		{
			// With no rows the list container stays visible, with only a title that tells the user
			// the query matched nothing or the list is empty.
			if (cnt == 0) {
				if (CavsReservSys.mstrQuery.length() > 0) {
					mTitleText.setText("CAVSBOOK " + getString(R.string.no_results, CavsReservSys.mstrQuery));
				} else {
					mTitleText.setText("CAVSBOOK empty list");
				}
			} else {

				if (CavsReservSys.mstrQuery.length() > 0) {
					entry = String.format("CAVSBOOK - '%s' found %d songs", CavsReservSys.mstrQuery, cnt);
				} else {
					entry = String.format("CAVSBOOK - %d songs", cnt);
				}

				mTitleText.setText(entry);
				// Switches back to the loading view until MSG_DONE, since rows arrive in batches.
				mListContainer.setVisibility(View.INVISIBLE);
				mLoadingContainer.setVisibility(View.VISIBLE);

				final SonglistAdapterN m_adapter = new SonglistAdapterN(SelectSong.this, R.layout.list_row, mIndexList);
				mListVw.setAdapter(m_adapter);

				// The thread only counts; each message asks the handler for up to 1000 rows.
				// Example: 2500 rows send 1000, 1000, 500, then MSG_DONE. Messages are handled in
				// order, so MSG_DONE always follows the last batch.
				new Thread(new Runnable() {
					public void run() {
						final int total = SongDb.getCount();
						int cnt;

						if (bDbg) {
							Log.d(TAG, "init items " + total);
						}

						for (int n = 0; n < total; n += cnt) {
							Message msg = mHandler.obtainMessage(MSG_UPDATE);

							if ((total - n) > 1000) {
								cnt = 1000;
							} else {
								cnt = total - n;
							}

							msg.arg1 = cnt;
							mHandler.sendMessage(msg);
							if (bDbg) {
								Log.d(TAG, "add items " + n);
							}
						}

						Message msg = mHandler.obtainMessage(MSG_DONE);
						mHandler.sendMessage(msg);
						if (bDbg) {
							Log.d(TAG, "done.");
						}
					}
				}).start();
			}
		}

		// Stored in the field so onDestroy can cancel it; after a 1000 ms delay it polls every
		// LOCAL_TIMER_PERIOD ms, doing nothing until a request sets mbWaitBookResult.
		mTimer = new Timer();

		SelectTimerTask myTimerTask = new SelectTimerTask();
		mTimer.schedule(myTimerTask, 1000, LOCAL_TIMER_PERIOD);

		Button button = (Button) findViewById(R.id.buttonIndex);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The sort buttons act only when the mode changes, so pressing the active sort
				// again does not rebuild the list.
				if (miSortMode != MenuItemSortNumber) {
					miSortMode = MenuItemSortNumber;
					refreshList();
				}
			}
		});

		Button button1 = (Button) findViewById(R.id.buttonTitle);
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (miSortMode != MenuItemSortTitle) {
					miSortMode = MenuItemSortTitle;
					refreshList();
				}
			}
		});

		Button button2 = (Button) findViewById(R.id.buttonArtist);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (miSortMode != MenuItemSortArtist) {
					miSortMode = MenuItemSortArtist;
					refreshList();
				}
			}
		});

		Button button3 = (Button) findViewById(R.id.buttonBack);
		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	public void onClick(View v) {
		if (v.getId() == R.id.buttonIndex) {
			if (bDbg) {
				Log.d(TAG, "pressed " + v.toString());
			}
		}
	}

	/**
	 * Runs only when the database has rows and no rebuild is in progress. Because mbInitList is
	 * already true, the LocalTimerTask scheduled here sends MSG_RELOAD, not MSG_LOAD.
	 */
	private void refreshList() {
		if (SongDb.getCount() > 0 && mbReloadList == false) {
			mbReloadList = true;

			// Emptied before reloadList walks the cursor again, so the new order does not append
			// to the old one.
			mIndexList.clear();
			refreshView();

			mListContainer.setVisibility(View.INVISIBLE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			// Resets the side bar to the top, matching the rebuilt list starting at row 0.
			mvSeekBar.setProgress(100);

			Timer timer = new Timer();

			LocalTimerTask myTimerTask = new LocalTimerTask();
			timer.schedule(myTimerTask, LOCAL_TIMER_PERIOD);
		}
	}

	private void reloadList() {

		// Sorts by number through the mDb instance and by artist or title through the static
		// SongDb calls; any other mode falls back to title.
		if (miSortMode == MenuItemSortNumber) {
			CavsReservSys.mDb.sortByNumber();
		} else if (miSortMode == MenuItemSortArtist) {
			SongDb.sortByArtist();
		} else {
			SongDb.sortByTitle();
		}

		// Same batching as in loadList but with up to 200 rows per message. Example: 450 rows give
		// 200, 200, 50, then MSG_DONE.
		new Thread(new Runnable() {
			public void run() {
				final int total = SongDb.getCount();
				int cnt;

				if (bDbg) {
					Log.d(TAG, "init items " + total);
				}

				for (int n = 0; n < total; n += cnt) {
					Message msg = mHandler.obtainMessage(MSG_UPDATE);

					if ((total - n) > 200) {
						cnt = 200;
					} else {
						cnt = total - n;
					}

					msg.arg1 = cnt;
					mHandler.sendMessage(msg);
					if (bDbg) {
						Log.d(TAG, "add items " + n);
					}
				}

				Message msg = mHandler.obtainMessage(MSG_DONE);
				mHandler.sendMessage(msg);
				if (bDbg) {
					Log.d(TAG, "done.");
				}
			}
		}).start();

	}

	void updateList() {

		int total;

		total = SongDb.getCount();

		if (bDbg) {
			Log.d(TAG, "updateList total " + total);
		}

		// The loop adds total minus two entries, walking the cursor forward from wherever it
		// already is.
		for (int n = 2; n < total; n++) {
			mIndexList.add(new Integer(CavsReservSys.mDb.getIndex()));
			SongDb.moveToNext();
		}

		if (bDbg) {
			Log.d(TAG, "updateList DONE.");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart.");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume.");
	}

	/**
	 * Reads the song at cursor row index and opens the favorite dialog; returns false only when
	 * the database is empty, and true otherwise, even when the row has no title.
	 */
	private boolean addToFavoriteList(final int index) {

		String title, lyric;

		LayoutInflater factory;

		if (SongDb.getCount() > 0) {
			SongDb.moveToPosition(index);

			mstrSelectedNum = CvUtils.deletePrefixZero(SongDb.getString(0));
			title = SongDb.getString(1);
			lyric = SongDb.getString(2);

			// A row without a title opens no dialog but still reports true.
			if (title == null) {
				return true;
			}

			// a dialog view
			factory = LayoutInflater.from(this);
			final View vw = factory.inflate(R.layout.add_list_dialog, null);

			{
				((TextView) vw.findViewById(R.id.book_title)).setText(title);
			}

			((TextView) vw.findViewById(R.id.book_lyric)).setText("[ " + mstrSelectedNum + " ]  " + lyric);

			{
				((TextView) vw.findViewById(R.id.book_title)).setTextColor(Color.WHITE);
				((TextView) vw.findViewById(R.id.book_lyric)).setTextColor(Color.WHITE);
			}

			mCustomerName = (EditText) vw.findViewById(R.id.customer_name);

			// Pressing Add copies the typed name and posts MSG_ADD_FAV_LIST, so addFavoriteItem
			// runs on the handler's thread after the dialog click returns.
			mDlg = new AlertDialog.Builder(SelectSong.this).setTitle("Add to favorite list").setView(vw)
					.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
								mstrCustomerName = mCustomerName.getText().toString();
								mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_FAV_LIST));
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			mDlg.show();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Loads the song at cursor row id, resets pitch, tempo and name, and shows the booking dialog;
	 * the actual request is sent later, by MSG_BOOK.
	 */
	private boolean bookItem(final int pos, final long id) {

		String lyric;

		LayoutInflater factory;

		if (SongDb.getCount() > 0) {
			// Kept so the dialog's Add Fav. button can reopen the same row in addToFavoriteList.
			mnBookIndex = (int) id;
			SongDb.moveToPosition((int) id);

			mstrSelectedNum = CvUtils.deletePrefixZero(SongDb.getString(0));
			mstrSelectedTitle = SongDb.getString(1);
			lyric = SongDb.getString(2);

			// Reset here because the seek bar listeners only run on change; without them the
			// previous song's offsets would be booked.
			miTempoOffset = 0;
			miPitchOffset = 0;

			mstrCustomerName = null;

			// a dialog view
			factory = LayoutInflater.from(this);
			final View vw = factory.inflate(R.layout.book_dialog, null);

			{
				((TextView) vw.findViewById(R.id.book_title)).setText(mstrSelectedTitle);
			}

			((TextView) vw.findViewById(R.id.book_lyric)).setText("[ " + mstrSelectedNum + " ]  " + lyric);

			{
				((TextView) vw.findViewById(R.id.book_title)).setTextColor(Color.WHITE);
				((TextView) vw.findViewById(R.id.book_lyric)).setTextColor(Color.WHITE);
			}

			mSeekBarPitch = (SeekBar) vw.findViewById(R.id.seekbar_pitch);

			// The service's flags hide controls the server does not accept; hidden bars keep their
			// centered value, so their offset stays 0.
			if (!mServiceBinder.getFlagPitch()) {
				mSeekBarPitch.setVisibility(View.INVISIBLE);
				((TextView) vw.findViewById(R.id.pitch_label)).setVisibility(View.INVISIBLE);
			}

			// The bar goes from 0 to 24 with 12 as center, so the offset ranges from -12 to +12;
			// progress 15 gives a pitch of +3.
			mSeekBarPitch.setMax(24);
			mSeekBarPitch.setProgress(12);

			mSeekBarPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
					// Progress is shifted so the center means no change, and the label shows the
					// signed value only when it is not 0.
					miPitchOffset = value - 12;
					if (miPitchOffset == 0) {
						((TextView) vw.findViewById(R.id.pitch_label)).setText("Pitch ");
					} else {
						((TextView) vw.findViewById(R.id.pitch_label)).setText("Pitch  " + miPitchOffset);
					}
				}

				public void onStartTrackingTouch(SeekBar seek) {
				}

				public void onStopTrackingTouch(SeekBar seek) {
				}

			});

			mSeekBarTempo = (SeekBar) vw.findViewById(R.id.seekbar_tempo);

			if (!mServiceBinder.getFlagTempo()) {
				mSeekBarTempo.setVisibility(View.INVISIBLE);
				((TextView) vw.findViewById(R.id.tempo_label)).setVisibility(View.INVISIBLE);
			}

			// Tempo uses the same scheme: range 0..20, center 10, offset -10..+10; progress 7
			// gives -3.
			mSeekBarTempo.setMax(20);
			mSeekBarTempo.setProgress(10);

			mSeekBarTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
					miTempoOffset = value - 10;
					if (miTempoOffset == 0) {
						((TextView) vw.findViewById(R.id.tempo_label)).setText("Tempo  ");
					} else {
						((TextView) vw.findViewById(R.id.tempo_label)).setText("Tempo  " + miTempoOffset);
					}
				}

				public void onStartTrackingTouch(SeekBar seek) {
				}

				public void onStopTrackingTouch(SeekBar seek) {
				}

			});

			mCustomerName = (EditText) vw.findViewById(R.id.customer_name);

			// A hidden name field is ignored at booking time, because the Reserv handler reads it
			// only when isShown() is true.
			if (!mServiceBinder.getFlagCustomerName()) {
				mCustomerName.setVisibility(View.INVISIBLE);
				((TextView) vw.findViewById(R.id.name_label)).setVisibility(View.INVISIBLE);
			}
			
            mDlg = new AlertDialog.Builder(SelectSong.this)
            			.setTitle("Request reservation")
               			.setView(vw)
                	    .setPositiveButton("Reserv",new DialogInterface.OnClickListener() {
            	        public void onClick(DialogInterface dialog, int whichButton) {
            	            CavsApplication instance = (CavsApplication) getApplicationContext();

     						// Booking is sent only when getFlagRemocon() is non-zero and mnRcMode
     						// is not 2; otherwise only a toast is shown at the bottom of the
     						// screen.
     						if (mServiceBinder.getFlagRemocon() != 0 && instance.mConfig.mnRcMode != 2) {
	    	        	        	// When the field is hidden, mstrCustomerName stays null, as
	    	        	        	// set before the dialog opened.
	    	        	        	if(mCustomerName.isShown()) {
	    	        	        		mstrCustomerName = mCustomerName.getText().toString();
	    	        	        	}
	    	    					
	    	    					mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK));
     						} else {
     					        Toast t = Toast.makeText(instance, "Requires full version at www.songbook.example", Toast.LENGTH_LONG);
     					        t.setGravity(Gravity.BOTTOM, 0, 0);
     					        t.show();
     						}
            	           
            	        }             	        
            	    })
                   .setNeutralButton("Add Fav.", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                        	   // Opens a second dialog for the same song; this dialog closes on
                        	   // any button click.
                        	   addToFavoriteList(mnBookIndex);
                           }
                       })
                	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                	        public void onClick(DialogInterface dialog, int whichButton) {
                	        }
                	    }).create();
            	mDlg.show();		
		}
		// Returns false on every path, so the caller's finish() does not run and the list stays
		// open under the dialog.
		return false;
	}

	public void onProgressChanged(final SeekBar seek, final int value, final boolean fromTouch) {

	}

	/**
	 * Runs once per schedule; the first run loads the list, and every later one reloads it in the
	 * current sort order.
	 */
	class LocalTimerTask extends TimerTask {
		public void run() {

			if (!mbInitList) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD));
				mbInitList = true;
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_RELOAD));
			}
		}
	}

	/**
	 * Runs on the timer thread and polls the service's bookStatus() until an outcome or a timeout;
	 * it hands each outcome to the handler rather than touching views itself.
	 */
	class SelectTimerTask extends TimerTask {
		public void run() {

			if (mbWaitBookResult == false) {
				return;
			}

			// The countdown starts at 100 and ends on the tick after it reaches -1, so about 102
			// ticks of 300 ms, roughly 30.6 seconds after the request.
			if (miWaitBookTimeout < 0) {
				mbWaitBookResult = false;

				mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_TIMEOUT));
			} else {
				miWaitBookTimeout--;

				if (mServiceBinder != null) {

					// The wait is cleared before posting, so each request gives exactly one result
					// message; any other status keeps polling.
					int st = mServiceBinder.bookStatus();

					// 1: accepted, 2: not accepted, 3: no connection
					switch (st) {
					case CavsBackService.BOOK_RESP_CONFIRMED:
						mbWaitBookResult = false;

						mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_CONFIRMED));
						break;

					case CavsBackService.BOOK_RESP_REJECTED:
						mbWaitBookResult = false;
                        // The same status means a rejected booking or a favorite list the server
                        // has no record of, and mbFavorite chooses the message.
                        if (mbFavorite) {
                        	mbFavorite =false;
                        	mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_FAV_REJECTED));
                        } else {
                        	mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_REJECTED));
                        }
						break;

					case CavsBackService.BOOK_RESP_CANCELED:
						mbWaitBookResult = false;

						mHandler.sendMessage(mHandler.obtainMessage(MSG_BOOK_NO_CONNECT));
						break;

					default:
						break;

					}
				}
			}
		}// run()
	}

	/**
	 * Assumes reserveSong or addFavoriteItem opened mDlgProgress; every message routed here is
	 * produced only after one of them.
	 */
	private void displayBookResult(final String strMsg) {

		mDlgProgress.dismiss();

		Toast.makeText(this.getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();

	}

	/**
	 * Opens the progress dialog, sends the request, then arms the poller; the progress dialog must
	 * exist before any result can arrive.
	 */
	public void reserveSong() {

		mDlgProgress = ProgressDialog.show(this, null, "Request reservation...", true);

		// parseInt needs a decimal string; the leading zeros were removed in bookItem, and a
		// non-numeric number would throw NumberFormatException.
		mServiceBinder.requestBook(Integer.parseInt(mstrSelectedNum), miPitchOffset, miTempoOffset, mstrCustomerName);

		// 100 counts of the poller's period, about 30 seconds; set before the flag, so the poller
		// never sees the count an earlier timeout left.
		miWaitBookTimeout = 100;
		mbFavorite = false;
		mbWaitBookResult = true;
	}
	
	/**
	 * Same flow as reserveSong, except mbFavorite makes a rejection show the favorite-list
	 * message.
	 */
	public void addFavoriteItem() {

		mDlgProgress = ProgressDialog.show(this, null, "Adding to favorite list...", true);

		mServiceBinder.addFavorite(Integer.parseInt(mstrSelectedNum), mstrCustomerName);

		miWaitBookTimeout = 100;
		mbFavorite = true;
		mbWaitBookResult = true;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Log.d(TAG, "*** clicked BOOK ***");
		} else {
			Log.d(TAG, "*** clicked Cancel ***");
		}
	}

	/**
	 * Each item is a database index, not a song; text is looked up through mDb for every row
	 * drawn, and convertView is reused when the list recycles rows.
	 */
	private class SonglistAdapterN extends ArrayAdapter<Integer> {

		private ArrayList<Integer> items;

		public SonglistAdapterN(final Context context, final int textViewResourceId, final ArrayList<Integer> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row, null);
			}

			// The items list is mIndexList, so rows added by MSG_UPDATE show here after MSG_DONE
			// redraws the list.
			Integer t = items.get(position);

			if (t != null) {
				TextView tt = (TextView) v.findViewById(R.id.list_title);
				TextView bt = (TextView) v.findViewById(R.id.list_lyric);

				// The second line combines number and artist, in the same format as the dialogs'
				// lyric line.
				String lower = "[ " + CavsReservSys.mDb.getNumber(t) + " ]  " + CavsReservSys.mDb.getArtist(t);

				if (tt != null) {
					tt.setText(CavsReservSys.mDb.getTitle(t));
				}
				if (bt != null) {
					bt.setText(lower);
				}
			}

			return v;
		}
	}

	/**
	 * Tells the list that mIndexList changed, so its count and rows follow the contents.
	 */
	private void refreshView() {
		((ArrayAdapter<?>) mListVw.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Menu entries share the same change-only rule as the sort buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MenuItemSortNumber:
			if (miSortMode != MenuItemSortNumber) {
				miSortMode = MenuItemSortNumber;
				refreshList();
			}
			break;
		case MenuItemSortTitle:
			if (miSortMode != MenuItemSortTitle) {
				miSortMode = MenuItemSortTitle;
				refreshList();
			}
			break;
		case MenuItemSortArtist:
			if (miSortMode != MenuItemSortArtist) {
				miSortMode = MenuItemSortArtist;
				refreshList();
			}
			break;
		}
		// Returns false even for handled items.
		return false;
	}

	/**
	 * Stores a title and a preformatted line of number without leading zeros, then artist; the
	 * lyric argument is not kept.
	 */
	class Songlist {
		private String title;
		private String lyric;

		public Songlist(final String number, final String ttl, final String artist, final String lyric) {
			this.title = ttl;
			this.lyric = "[ " + CvUtils.deletePrefixZero(number) + " ]  " + artist;

			if (bDbg) {
				Log.d(TAG, title + this.lyric);
			}
		}

		public String getTitle() {
			return title;
		}

		public String getLyric() {
			return lyric;
		}

	}

	/**
	 * Cancels only the polling timer held in mTimer, then releases both locks taken by lockPower.
	 */
	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		super.onDestroy();
	}

	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Each lock is created and acquired only when its field is null, so calling this again does
	 * not take a second hold.
	 */
	private void lockPower() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
			mWakeLock.acquire();
		}

		if (mWifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock("wifilock");

			// A reference-counted lock needs one release per acquire; the null check keeps it to
			// one acquire, which matches the single release in onDestroy.
			mWifiLock.setReferenceCounted(true);
			mWifiLock.acquire();
		}
	}

	private WifiManager.WifiLock mWifiLock = null;


}
