/*
 * Shows one customer's favorite song list, held by the shared service binder, and lets the user
 * load it, add songs found through a separate search activity, delete entries, save the list back,
 * and request a booking of a song with pitch and tempo offsets. Clicks and dialog buttons post
 * messages to mHandler, which runs on the main thread and dispatches to requestList, addUser,
 * addItems or reserveSong. Server requests are asynchronous: those methods set a wait flag and a
 * tick countdown, and MyTimerTask polls the binder every 300 ms and posts the outcome back to
 * mHandler. mFavoriteList holds up to 128 song numbers by slot, and mSongList is the display copy
 * rebuilt from it and bound through SonglistAdapter. A list must be loaded, which sets mbLoaded,
 * before songs can be added or the list is saved on exit.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Favorite extends Activity {

	private static final String TAG = "CAVSFav";

	/**
	 * Public message codes that MyTimerTask posts to mHandler for booking outcomes; their values
	 * are distinct from the private codes below, so one switch in mHandler can handle both sets.
	 */
	public static final int MsgBookConfirmed = 0x2004;
	public static final int MsgBookRejected = 0x2005;
	public static final int MsgBookNoConnect = 0x2003;
	public static final int MsgBookTimeout = 0x2002;

	/**
	 * Fetched once in onCreate from the application object; most UI paths check it for null and
	 * for connection status STATE_LOGIN before calling it.
	 */
	private CavsBackService mServiceBinder;

	/**
	 * Row models for the list view; mAdapter holds this same list, so clearing or appending here
	 * and then calling notifyDataSetChanged updates the screen.
	 */
	private ArrayList<Songlist> mSongList = null;

	private String mstrUserName;
	private String mstrNewUserName;

	private FavoriteList mFavoriteList;

	/**
	 * Song numbers returned by the search activity, packed at the front with zeros after; sized
	 * 128 to match the favorite list capacity.
	 */
	int mNums[];

	private AlertDialog mDlg;
	private AlertDialog mSelectDlg;
	private EditText mCustomerName;

	private ListView mListVw;

	private String mstrSelectedTitle;
	private String mstrSelectedArtist;
	private String mstrCustomerName;
	private String mstrSelectedNum;
	private SonglistAdapter mAdapter;

	/**
	 * Pitch offset in the range -12..+12, derived from the pitch seek bar position 0..24.
	 */
	private int miPitchOffset;
	/**
	 * Tempo offset in the range -10..+10, derived from the tempo seek bar position 0..20.
	 */
	private int miTempoOffset;
	private SeekBar mSeekBarPitch;
	private SeekBar mSeekBarTempo;

	/**
	 * Favorite slot of the song shown in the booking dialog; the dialog's Delete button removes
	 * this slot.
	 */
	private int mnSelectedIndex;

	/**
	 * Set by setupList once a list has come from the service; it gates adding songs and saving on
	 * exit.
	 */
	private boolean mbLoaded;
	/**
	 * Marks that the pending response belongs to a load or create-user request, so MsgResponded
	 * rebuilds the list on success or offers to create one on failure.
	 */
	private boolean mbListRequested;

	private final int MsgLoadList = 1;
	private final int MsgCancelList = 2;
	private final int MsgSelectList = 0x10;
	private final int MsgAddList = 0x11;
	private final int MsgInvalidNewUserName = 0x100;
	private final int MsgInvalidNewUserPassword = 0x101;
	private final int MsgNewUser = 0x110;
	private final int MsgBook = 0x120;
	private final int MsgResponded = 0x180;
	private final int MsgRespTimeout = 0x18f;
	private final int MsgCloseSelectDlg = 0x200;

	private final int MENU_ITEM_NEW = 1;
	private final int MENU_ITEM_LOAD = 2;
	private final int MENU_ITEM_ADD_TITLE = 3;
	private final int MENU_ITEM_ADD_ARTIST = 4;
	private final int MENU_ITEM_SAVE = 5;
	private final int MENU_ITEM_BACK = 6;

	private final int BOOK_TIMEOUT = 30000;
	/**
	 * Each timer tick is 300 ms, so a countdown of 100 ticks lasts about 30 s: the counter goes
	 * from 100 to -1 over 101 ticks, and the next tick reports the timeout, about 102 × 300 ms in
	 * all.
	 */
	private final int LOCAL_TIMER_PERIOD = 300;
	private Timer mTimer;
	/**
	 * These three fields are written on the main thread and read and cleared on the timer thread;
	 * one countdown serves whichever wait is armed.
	 */
	private volatile boolean mbWaitResp;
	private volatile boolean mbWaitBookResult;
	private volatile int miWaitBookTimeout;
	/**
	 * Shown while a request is pending; it is dismissed when a response, a booking result or a
	 * timeout arrives.
	 */
	private ProgressDialog mDlgProgress;

	// Polls the service for booking and request results.
	class MyTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's background thread, so it never touches views and reports only by
		 * posting messages to mHandler. A pending booking takes priority over a pending response.
		 */
		public void run() {
			if (mbWaitBookResult) {
				// The countdown is checked before each poll, so the timeout fires on the first
				// tick after it drops below zero.
				if (miWaitBookTimeout < 0) {
					mbWaitBookResult = false;

					mHandler
							.sendMessage(mHandler.obtainMessage(MsgBookTimeout));
				} else {
					miWaitBookTimeout--;
					if (mServiceBinder != null) {
						// Status 1, 2 and 3 end the wait with a confirmed, rejected or
						// no-connection message; any other value leaves the wait armed for the
						// next tick.
						int st = mServiceBinder.bookStatus();
						switch (st) {
						case CavsBackService.BOOK_RESP_CONFIRMED:
							// The flag is cleared before posting so the next tick cannot post the
							// same result twice.
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler
									.obtainMessage(MsgBookConfirmed));
							break;
						case CavsBackService.BOOK_RESP_REJECTED:
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler
									.obtainMessage(MsgBookRejected));
							break;
						case CavsBackService.BOOK_RESP_CANCELED:
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler
									.obtainMessage(MsgBookNoConnect));
							break;
						default:
							break;
						}
					}
				}
			} else if (mbWaitResp) {
				if (miWaitBookTimeout < 0) {
					mbWaitResp = false;

					mHandler.sendMessage(mHandler
							.obtainMessage(MsgRespTimeout));
				} else {
					miWaitBookTimeout--;
					if (mServiceBinder != null) {
						// Only status 1 ends this wait. The service's response code travels as
						// arg1, and mHandler treats 0 as success.
						int st = mServiceBinder.respStatus();
						if (st == 1) {
							mbWaitResp = false;
							// Also cancels any booking wait, so a late booking poll cannot follow
							// this response.
							mbWaitBookResult = false;
							mHandler.sendMessage(mHandler.obtainMessage(
									MsgResponded, mServiceBinder.getResponse(), 0));

						}
					}
				}
			}
		}
	}

	/**
	 * Builds the screen, starts the polling timer, wires the list and buttons, and loads the list
	 * automatically when the service already has a favorite label.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A custom title feature has to be requested before setContentView and filled in after it,
		// so these calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.favorite_vw);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		mFavoriteList = new FavoriteList();

		mNums = new int[FavoriteList.MaxFavoriteList];

		CavsApplication app = (CavsApplication) getApplicationContext();
		mServiceBinder = app.getServiceBinder();

		mTimer = new Timer();
		MyTimerTask myTimerTask = new MyTimerTask();

		// The first poll comes after 1 s and then every LOCAL_TIMER_PERIOD ms until onDestroy
		// cancels the timer.
		mTimer.schedule(myTimerTask, 1000, LOCAL_TIMER_PERIOD);

		mSongList = new ArrayList<Songlist>();
		mListVw = (ListView) findViewById(R.id.favorite_list_vw);

		// A tap books the song only when the connection status is STATE_LOGIN; bookItem opens the
		// booking dialog and always returns false, so the activity stays open.
		mListVw.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View child,
					int position, long id) {
				if (mServiceBinder != null) {
					if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
						if (bookItem(position, slotAt(position)))
							finish();
					}
				}
			}
		});

		// Rows list the filled slots in order, so the row position is turned into its slot.
		mListVw.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View child,
					int position, long id) {
				if (mServiceBinder != null) {
					if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
						deleteFromFavoriteList(slotAt(position));
					} else {
						// not login
						Toast.makeText(getApplicationContext(),
								"Device not login.", Toast.LENGTH_SHORT).show();
					}
				} else {
					// not connected
					Toast.makeText(getApplicationContext(), "Server not connected.",
							Toast.LENGTH_SHORT).show();
				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});

		mAdapter = new SonglistAdapter(this, R.layout.list_row, mSongList);
		mListVw.setAdapter(mAdapter);

		Button button01 = (Button) findViewById(R.id.buttonLoad);
		button01.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				getUserInfo();
			}
		});

		Button button02 = (Button) findViewById(R.id.buttonAddTitle);
		button02.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				addSongByTitle();
			}
		});

		Button button03 = (Button) findViewById(R.id.buttonAddArtist);
		button03.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				addSongByArtist();
			}
		});

		Button button04 = (Button) findViewById(R.id.buttonBack);
		button04.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Saves only a list that was loaded and reports changes; the activity closes
				// either way.
				if (mbLoaded == true) {
					if (mFavoriteList.mbModified)
						saveList();
				}
				finish();
			}
		});

		mbLoaded = false;
		mbWaitResp = false;

		// If the service already knows a favorite label, it becomes the user name and the load is
		// posted, so requestList runs only after onCreate returns and the handler takes the
		// message.
		mstrCustomerName = mServiceBinder.getFavoriteLabel();
		if(mstrCustomerName!=null&&mstrCustomerName.length()>0){
			mstrUserName = mstrCustomerName;
			mHandler.sendMessage(mHandler.obtainMessage(MsgLoadList));
		}
	}

	/**
	 * The menu mirrors the buttons and adds Save and Back.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ITEM_LOAD, 0, "Load List");
		menu.add(0, MENU_ITEM_ADD_TITLE, 0, "Add.Title");
		menu.add(0, MENU_ITEM_ADD_ARTIST, 0, "Add.Artist");
		menu.add(0, MENU_ITEM_SAVE, 0, "Save List");
		menu.add(0, MENU_ITEM_BACK, 0, "Back");

		return true;
	}

	/**
	 * Dispatches menu picks to the same methods the buttons use.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
			break;
		}
		return false;
	}

	/**
	 * The favorite slot shown at a row: rows list the filled slots in order, so a list with gaps
	 * shows slots 0 and 2 at rows 0 and 1. Returns -1 past the last filled slot.
	 */
	private int slotAt(int position) {
		for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
			if (mFavoriteList.getNumber(n) > 0 && position-- == 0)
				return n;
		}
		return -1;
	}

	/**
	 * Slots outside 0..127 are ignored. The song number is read before the delete so the toast can
	 * still name it, then the rows are rebuilt from the favorite list. Nothing is sent to the
	 * service here; the change reaches it through saveList later.
	 */
	private void deleteFromFavoriteList(int index) {
		if (index < 0 || index >= FavoriteList.MaxFavoriteList)
			return;

		int sno = mFavoriteList.getNumber(index);

		String strTitle = SongDb.findTitle(sno);

		mFavoriteList.delete(index);

		refreshList();

		Toast.makeText(getApplicationContext(),
				"'[" + sno + "]" + strTitle + "' deleted.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks for a customer name when connected. The dialog cannot be cancelled by touching outside
	 * it, so the user must choose Load or Cancel; Load posts MsgLoadList, and the handler reopens
	 * this dialog if the name is empty.
	 */
	private void getUserInfo() {

		if (mServiceBinder != null) {
			if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
				LayoutInflater factory = LayoutInflater.from(this);
				final View view = factory.inflate(R.layout.uname_dialog, null);
				mDlg = new AlertDialog.Builder(this)
						.setTitle("Customer")
						.setView(view)
						.setCancelable(false)
						.setPositiveButton("Load",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										EditText input = (EditText) view
												.findViewById(R.id.user_name);
										mstrUserName = input.getText()
												.toString();
										mHandler.sendMessage(mHandler
												.obtainMessage(MsgLoadList));
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										mHandler.sendMessage(mHandler
												.obtainMessage(MsgCancelList));
									}
								}).create();

				mDlg.show();
			} else {
				Toast.makeText(getApplicationContext(),
						"Server not connected!!!", Toast.LENGTH_SHORT).show();
			}
		} else {
			// not connected
			Toast.makeText(getApplicationContext(),
					"Server not connected!!!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Collects a new user name and two PIN entries. The name must be non-empty, and both PINs must
	 * be non-empty and equal by compareTo; each failure posts a message that toasts the reason and
	 * reopens this dialog, and only a full pass posts MsgNewUser.
	 */
	private void newUser() {
		if (mServiceBinder != null) {
			if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(
						R.layout.new_user_dialog, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("New user").setView(textEntryView)
						.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										EditText input = (EditText) textEntryView
												.findViewById(R.id.user_name);
										mstrNewUserName = input.getText()
												.toString();

										if (mstrNewUserName.length() <= 0) {
											mHandler.sendMessage(mHandler
													.obtainMessage(MsgInvalidNewUserName));
										} else {
											input = (EditText) textEntryView
													.findViewById(R.id.user_new_password);
											String strPin1 = input.getText()
													.toString();
											input = (EditText) textEntryView
													.findViewById(R.id.user_verify_password);
											String strPin2 = input.getText()
													.toString();

											if (strPin1.length() <= 0
													|| strPin2.length() <= 0) {
												mHandler.sendMessage(mHandler
														.obtainMessage(MsgInvalidNewUserPassword));
											} else {
												if (strPin1.compareTo(strPin2) == 0) {
													mHandler.sendMessage(mHandler
															.obtainMessage(MsgNewUser));
												} else {
													mHandler.sendMessage(mHandler
															.obtainMessage(MsgInvalidNewUserPassword));
												}
											}
										}
									}
								})
						.setNegativeButton(R.string.dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});

				AlertDialog newUserDialog = builder.create();
				newUserDialog.show();
			} else {
				Toast.makeText(getApplicationContext(),
						"Server not connected!!!", Toast.LENGTH_SHORT).show();
			}
		} else {
			// not connected
			Toast.makeText(getApplicationContext(),
					"Server not connected!!!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the create-user request. A return above 0 is treated as not connected and ends at
	 * once; otherwise it arms the response wait for 100 ticks. mbListRequested is set so that a
	 * successful response loads the new list and a failed one offers creation again.
	 */
	public void addUser() {
		int rc;
		mDlgProgress = ProgressDialog.show(this, null,
				"Wait to create a new user '" + mstrNewUserName + "' ...",
				true);

		rc = mServiceBinder.addNewUser(mstrNewUserName, null);

		if (rc > 0) {
			mDlgProgress.dismiss();
			toast("Server not connected");
		} else {
			miWaitBookTimeout = 100;
			mbWaitResp = true;
			mbListRequested = true;
		}
	}

	/**
	 * Opens an artist search dialog, but only when connected, a list is loaded and the service
	 * reports fewer than 128 favorites.
	 */
	private void addSongByArtist() {
		if (mServiceBinder != null) {
			if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
				if (mbLoaded == false) {
					Toast.makeText(getApplicationContext(),
							"List not loaded!!!", Toast.LENGTH_SHORT).show();
				} else {
					int cnt = mServiceBinder.getFavoriteItemCount();
					if (cnt >= FavoriteList.MaxFavoriteList) {
						Toast.makeText(getApplicationContext(),
								"FavoriteList full!!!", Toast.LENGTH_SHORT)
								.show();
					} else {
						LayoutInflater factory = LayoutInflater.from(this);
						final View textEntryVw = factory.inflate(
								R.layout.select_title, null);

						TextView tv = (TextView) textEntryVw
								.findViewById(R.id.label_title);
						// The layout is shared with the title search, so only its label changes
						// here.
						tv.setText("Artist");

						EditText editInput = (EditText) textEntryVw
								.findViewById(R.id.editTitle);
						// Pressing Go on the keyboard does not pass through a dialog button, so it
						// posts MsgCloseSelectDlg, which dismisses the dialog before starting the
						// search.
						editInput
								.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									public boolean onEditorAction(TextView v,
											int actionId, KeyEvent event) {
										boolean bRc = false;
										if (actionId == EditorInfo.IME_ACTION_GO) {
											mstrSelectedTitle = "";
											mstrSelectedArtist = v.getText()
													.toString();
											mHandler.sendMessage(mHandler
													.obtainMessage(MsgCloseSelectDlg));
											bRc = true;
										}
										return bRc;
									}
								});

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("Search song")
								.setView(textEntryVw)
								.setPositiveButton(
										"Search",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												EditText input = (EditText) textEntryVw
														.findViewById(R.id.editTitle);
												String str = input.getText()
														.toString();
												// An empty title together with the typed artist
												// tells the search activity to match by artist.
												mstrSelectedTitle = "";
												mstrSelectedArtist = str;
												mHandler.sendMessage(mHandler
														.obtainMessage(MsgSelectList));
											}
										})
								.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										});

						mSelectDlg = builder.create();
						mSelectDlg.show();
					}
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Server not connected!!!", Toast.LENGTH_SHORT).show();
			}
		} else {
			// not connected
			Toast.makeText(getApplicationContext(),
					"Server not connected!!!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same checks and dialog as the artist search, but the typed text goes into the title and the
	 * artist is left empty.
	 */
	private void addSongByTitle() {
		if (mServiceBinder != null) {
			if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
				if (mbLoaded == false) {
					Toast.makeText(getApplicationContext(),
							"List not loaded!!!", Toast.LENGTH_SHORT).show();
				} else {
					int cnt = mServiceBinder.getFavoriteItemCount();
					if (cnt >= FavoriteList.MaxFavoriteList) {
						Toast.makeText(getApplicationContext(),
								"FavoriteList full!!!", Toast.LENGTH_SHORT)
								.show();
					} else {
						LayoutInflater factory = LayoutInflater.from(this);
						final View textEntryVw = factory.inflate(
								R.layout.select_title, null);

						EditText editInput = (EditText) textEntryVw
								.findViewById(R.id.editTitle);
						editInput
								.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									public boolean onEditorAction(TextView v,
											int actionId, KeyEvent event) {
										boolean bRc = false;
										if (actionId == EditorInfo.IME_ACTION_GO) {
											mstrSelectedTitle = v.getText()
													.toString();
											mstrSelectedArtist = "";
											mHandler.sendMessage(mHandler
													.obtainMessage(MsgCloseSelectDlg));
											bRc = true;
										}
										return bRc;
									}
								});

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("Search song")
								.setView(textEntryVw)
								.setPositiveButton(
										"Search",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												EditText input = (EditText) textEntryVw
														.findViewById(R.id.editTitle);
												String str = input.getText()
														.toString();
												mstrSelectedTitle = str;
												mstrSelectedArtist = "";
												mHandler.sendMessage(mHandler
														.obtainMessage(MsgSelectList));
											}
										})
								.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										});

						mSelectDlg = builder.create();
						mSelectDlg.show();
					}
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Server not connected!!!", Toast.LENGTH_SHORT).show();
			}
		} else {
			// not connected
			Toast.makeText(getApplicationContext(),
					"Server not connected!!!", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Merges the numbers picked in the search activity into the favorite list. A number is skipped
	 * if it is already present or if add refuses it. If anything was added, the list is saved at
	 * once and refreshList rebuilds the rows from the slots: with 3 songs listed and 2 added, the
	 * new rows read "4)" and "5)", and a song that filled a gap shows in its slot's place.
	 */
	private void addItems() {
		int cnt = 0;
		int sno;

		for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
			sno = mNums[n];
			if (mFavoriteList.find(sno)) {
				continue;
			}
			if (!mFavoriteList.add(sno)) {
				continue;
			}
			cnt++;
		}
		if (cnt > 0) {
			saveList();
			refreshList();

			Toast.makeText(getApplicationContext(), "added " + cnt + " songs.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the search activity with title and artist as "param1" and "param2"; its result comes
	 * back in onActivityResult with request code 0.
	 */
	private void selectItem(String strTitle, String strArtist) {

		Bundle bundle = new Bundle();

		bundle.putString("param1", strTitle);
		bundle.putString("param2", strArtist);

		// Create new intent
		Intent intent = new Intent(getApplicationContext(),
				com.selvovan.cavsrs.SelectListItem.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	/**
	 * Same request pattern as addUser: show progress, send the load, treat a return above 0 as not
	 * connected, and otherwise arm a 100-tick response wait with mbListRequested set.
	 */
	private void requestList() {
		int rc;
		mDlgProgress = ProgressDialog.show(this, null,
				"Loading '" + mstrUserName + "'s favorite list ...", true);

		rc = mServiceBinder.loadFavoriteList(mstrUserName, null);

		if (rc > 0) {
			mDlgProgress.dismiss();
			toast("Server not connected");
		} else {
			mbListRequested = true;
			miWaitBookTimeout = 100;
			mbWaitResp = true;
		}
	}

	/**
	 * Sends the whole mNumbers array of the favorite list to the service; when the service is
	 * missing or the status is not STATE_LOGIN, nothing is sent and no message is shown.
	 */
	private void saveList() {

		if (mServiceBinder != null) {
			if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
				mServiceBinder.saveFavoriteList(mFavoriteList.mNumbers);
			}
		}
	}

	/**
	 * A null label shows the menu hint; otherwise the label follows the fixed prefix.
	 */
	private void setTitleText(String str) {
		TextView tv;
		tv = (TextView) findViewById(R.id.titlebar_text);
		if (str == null) {
			tv.setText("CAVSBook Favorite - press MENU to select");
		} else {
			tv.setText("CAVSBook Favorite - " + str);
		}

		tv.setTextColor(Color.WHITE);
	}

	private void toast(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Row model: title is the row label plus the song title, and lyric holds the song number,
	 * passed through CvUtils.deletePrefixZero, plus the artist.
	 */
	class Songlist {
		private String title;
		private String lyric;

		public Songlist(int index, String number, String title, String artist,
				String lyric) {
			this.title = index + ") " + title;
			this.lyric = "[ " + CvUtils.deletePrefixZero(number) + " ]  "
					+ artist;
		}

		public Songlist(int index, String numbers, String title, String artist) {
			this.title = index + ") " + title;
			this.lyric = "[ " + CvUtils.deletePrefixZero(numbers) + " ]  "
					+ artist;
		}

		public String getTitle() {
			return title;
		}

		public String getLyric() {
			return lyric;
		}
	}

	/**
	 * Reuses a recycled row view when one is given and inflates list_row only when it is not;
	 * items is the same list as mSongList.
	 */
	private class SonglistAdapter extends ArrayAdapter<Songlist> {
		private ArrayList<Songlist> items;

		public SonglistAdapter(Context context, int textViewResourceId,
				ArrayList<Songlist> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row, null);
			}
			Songlist o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.list_title);
				TextView bt = (TextView) v.findViewById(R.id.list_lyric);
				if (tt != null) {
					tt.setText(o.getTitle());
				}
				if (bt != null) {
					bt.setText(o.getLyric());
				}
			}
			return v;
		}
	}

	/**
	 * Created as a field on the main thread, so it is bound to the main looper; every UI change
	 * the timer asks for happens here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MsgLoadList:
				// An empty name shows a toast and reopens the name dialog instead of sending a
				// request.
				if (mstrUserName.length() <= 0) {
					toast("Invalid user information");
					getUserInfo();
				} else {
					requestList();
				}

				break;
			case MsgCancelList:
				break;
			case MsgSelectList:
				selectItem(mstrSelectedTitle, mstrSelectedArtist);
				break;
			case MsgAddList:
				addItems();
				break;
			case MsgCloseSelectDlg:
				// Reached only from the keyboard Go action, which leaves the dialog open, so it is
				// dismissed here before the search activity starts.
				mSelectDlg.dismiss();
				selectItem(mstrSelectedTitle, mstrSelectedArtist);
				break;
			case MsgInvalidNewUserName:
				toast("Invalid user name.");
				newUser();
				break;
			case MsgInvalidNewUserPassword:
				toast("Invalid password.");
				newUser();
				break;
			case MsgNewUser:
				addUser();
				break;
			case MsgBook:
				Toast.makeText(getApplicationContext(), mstrSelectedNum
						+ " pitch " + miPitchOffset + "tempo " + miTempoOffset,
						Toast.LENGTH_LONG).show();
				reserveSong();
				break;
			case MsgBookConfirmed:
				displayBookResult("Confirmed your request.");
				break;
			case MsgBookRejected:
				displayBookResult("Rejected your request.");
				break;
			case MsgBookNoConnect:
				displayBookResult("Server not connected.");
				break;
			case MsgBookTimeout:
				displayBookResult("Waiting timeout");
				break;
			case MsgResponded:
				// Cleared to null so the timeout path does not dismiss it a second time.
				if (mDlgProgress != null) {
					mDlgProgress.dismiss();
					mDlgProgress = null;
				}
				// arg1 0 means success: after a load or create request, the list is copied from
				// the service and redrawn. A failure on a load or create request offers to create
				// a list for that name; any other failure just toasts.
				if (msg.arg1 == 0) {
					if (mbListRequested == true) {
						setupList();
						refreshList();
						mbListRequested = false;
					}
				} else {
					if (mbListRequested == true) {
						mbListRequested = false;
						askNewUser();
					} else
						toast("request failed.");
				}
				break;
			case MsgRespTimeout:
				if (mDlgProgress != null) {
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

	/**
	 * Offers to create a list for the name that failed to load, reusing it as the new user name
	 * and posting MsgNewUser so addUser runs on the handler.
	 */
	private void askNewUser() {
		if (mServiceBinder != null) {
			if (mServiceBinder.connectionStatus() == CavsBackService.STATE_LOGIN) {
				String arg = "Create new list for '" + mstrUserName + "'?";
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle("New User")
						.setMessage(arg)
						.setPositiveButton("Create",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,

									int whichButton) {
										mstrNewUserName = mstrUserName;
										mHandler.sendMessage(mHandler
												.obtainMessage(MsgNewUser));
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});

				AlertDialog confirm = dlg.create();
				confirm.show();

			} else {
				Toast.makeText(getApplicationContext(),
						"Server not connected!!!", Toast.LENGTH_SHORT).show();
			}
		} else {
			// not connected
			Toast.makeText(getApplicationContext(),
					"Server not connected!!!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * mstrSelectedNum was formatted from an int in bookItem, so parseInt gets a plain decimal.
	 * Arms the booking wait for 100 ticks, and MyTimerTask reports the result.
	 */
	public void reserveSong() {
		mDlgProgress = ProgressDialog.show(this, null, "Request reservation...",
				true);

		mServiceBinder.requestBook(Integer.parseInt(mstrSelectedNum), miPitchOffset,
				miTempoOffset,
				mstrCustomerName);
		miWaitBookTimeout = 100;
		mbWaitBookResult = true;
	}

	/**
	 * Closes the reservation progress dialog and shows the outcome.
	 */
	private void displayBookResult(String strMsg) {
		mDlgProgress.dismiss();
		Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Opens the booking dialog for the song in favorite slot id; slots with no positive number do
	 * nothing.
	 */
	private boolean bookItem(int pos, long id) {
		int number;
		String strArtist;

		number = mFavoriteList.getNumber((int) id);

		if (number > 0) {
			mnSelectedIndex = (int) id;
			mstrSelectedNum = String.format("%d", number);

			mstrSelectedTitle = SongDb.findTitle(number);

			strArtist = SongDb.findArtist(number);

			// Offsets are reset first because the seek bars below get their centre positions
			// before their listeners are attached, so no listener runs for the initial value.
			miTempoOffset = 0;
			miPitchOffset = 0;
			mstrCustomerName = mServiceBinder.getFavoriteLabel();

			LayoutInflater factory = LayoutInflater.from(this);
			final View vw = factory.inflate(R.layout.book_dialog, null);
			((TextView) vw.findViewById(R.id.book_title))
					.setText(mstrSelectedTitle);
			((TextView) vw.findViewById(R.id.book_lyric)).setText("[ "
					+ mstrSelectedNum + " ]  " + strArtist);
			((TextView) vw.findViewById(R.id.book_title))
					.setTextColor(Color.WHITE);
			((TextView) vw.findViewById(R.id.book_lyric))
					.setTextColor(Color.WHITE);

			mSeekBarPitch = (SeekBar) vw.findViewById(R.id.seekbar_pitch);
			if (mServiceBinder.getFlagPitch() == false) {
				mSeekBarPitch.setVisibility(SeekBar.INVISIBLE);
				((TextView) vw.findViewById(R.id.pitch_label))
						.setVisibility(SeekBar.INVISIBLE);
			}
			// Position 12 of 24 is the centre: moving to 15 gives miPitchOffset 15 - 12 = +3 and
			// the label "Pitch  3".
			mSeekBarPitch.setMax(24);
			mSeekBarPitch.setProgress(12);
			mSeekBarPitch
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							miPitchOffset = progress - 12;
							if (miPitchOffset == 0)
								((TextView) vw.findViewById(R.id.pitch_label))
										.setText("Pitch ");
							else
								((TextView) vw.findViewById(R.id.pitch_label))
										.setText("Pitch  " + miPitchOffset);

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					});

			mSeekBarTempo = (SeekBar) vw.findViewById(R.id.seekbar_tempo);
			if (mServiceBinder.getFlagTempo() == false) {
				mSeekBarTempo.setVisibility(SeekBar.INVISIBLE);
				((TextView) vw.findViewById(R.id.tempo_label))
						.setVisibility(SeekBar.INVISIBLE);
			}
			// Position 10 of 20 is the centre: moving to 7 gives miTempoOffset 7 - 10 = -3 and the
			// label "Tempo  -3".
			mSeekBarTempo.setMax(20);
			mSeekBarTempo.setProgress(10);
			mSeekBarTempo
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							miTempoOffset = progress - 10;
							if (miTempoOffset == 0)
								((TextView) vw.findViewById(R.id.tempo_label))
										.setText("Tempo  ");
							else
								((TextView) vw.findViewById(R.id.tempo_label))
										.setText("Tempo  " + miTempoOffset);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					});

			mCustomerName = (EditText) vw.findViewById(R.id.customer_name);
			if (mServiceBinder.getFlagCustomerName() == false) {
				mCustomerName.setVisibility(EditText.INVISIBLE);
				((TextView) vw.findViewById(R.id.name_label))
						.setVisibility(SeekBar.INVISIBLE);
			} else {
				// The field only shows the favorite label; it is disabled and not focusable, so
				// the user cannot edit it.
				mCustomerName.setEnabled(false);
				mCustomerName.setText(mstrCustomerName);
				// make read_only
				mCustomerName.setFocusable(false);
				mCustomerName.setFocusableInTouchMode(false);

				mCustomerName.setTextColor(Color.WHITE);

			}
			mDlg = new AlertDialog.Builder(this)
					.setTitle("Request reservation")
					.setView(vw)
					.setPositiveButton("Reserve",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									CavsApplication app = (CavsApplication) getApplicationContext();

									// Booking goes ahead only when getFlagRemocon() is non-zero
									// and the app's mnRcMode is not 2; otherwise a toast is shown
									// and nothing is sent.
									if(mServiceBinder.getFlagRemocon()!=0&&app.mConfig.mnRcMode!=2){
										// The name is read back only when the field is visible;
										// otherwise the label set above is kept.
										if (mCustomerName.isShown()) {
											mstrCustomerName = mCustomerName.getText()
													.toString();
										}
										
										mHandler.sendMessage(mHandler
												.obtainMessage(MsgBook));
									}else{
										Toast toast=Toast.makeText(app, "Requires full version at www.vendor.example", Toast.LENGTH_LONG);
										toast.setGravity(Gravity.BOTTOM, 0, 0);
										toast.show();
									}
								}
							})
					.setNeutralButton("Delete",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes the slot remembered when the dialog opened, not the
									// row that was tapped later.
									deleteFromFavoriteList(mnSelectedIndex);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			mDlg.show();
		}
		return false;
	}

	/**
	 * Marks the list as loaded, clears the local copy, and copies every slot with a positive
	 * number from the service, keeping slot positions.
	 */
	private void setupList() {
		int number;
		mbLoaded = true;

		mFavoriteList.reset();

		for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
			number = mServiceBinder.getFavoriteItem(n);
			if (number > 0)
				mFavoriteList.setNumber(n, number);
		}
	}

	/**
	 * Rebuilds mNums from the extras "index0" to "index127", packing the present ones at the
	 * front: if only index0 and index5 are present, they land in mNums[0] and mNums[1] and count
	 * is 2. A confirmation then posts MsgAddList, which calls addItems.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String arg;
		String strNum;
		int count = 0;

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {

			for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
				// Cleared first so numbers from an earlier selection cannot remain behind the new
				// ones.
				mNums[n] = 0;
			}

			for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
				arg = String.format("index%d", n);
				strNum = data.getStringExtra(arg);

				if (strNum != null) {
					mNums[count] = Integer.parseInt(strNum);
					count++;
				}
			}

			if (count > 0) {
				arg = String.format("You selected %d songs.", count);
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle("Add to Favorite List")
						.setMessage(arg)
						.setPositiveButton("Add",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,

									int whichButton) {
										mHandler.sendMessage(mHandler
												.obtainMessage(MsgAddList));
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});

				AlertDialog confirm = dlg.create();
				confirm.show();
			}
		}
	}

	/**
	 * Same save-on-exit rule as the Back button.
	 */
	@Override
	public void onBackPressed() {
		if (mbLoaded == true) {
			if (mFavoriteList.mbModified)
				saveList();
		}
		super.onBackPressed();
	}

	/**
	 * Rebuilds every row from the 128 slots. Rows are labelled slot + 1, so gaps show: with slots
	 * 0 and 2 filled, the rows read "1)" and "3)".
	 */
	private void refreshList() {
		mSongList.clear();

		if (mServiceBinder != null) {
			int number;
			String strTitle;
			String strArtist;
			String strNumber;

			for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
				number = mFavoriteList.getNumber(n);
				if (number <= 0)
					continue;

				strNumber = String.format("%d", number);

				strTitle = SongDb.findTitle(number);

				strArtist = SongDb.findArtist(number);

				mSongList.add(new Songlist(n + 1, strNumber, strTitle,
						strArtist));
			}
			// The title bar shows the service's favorite label, or the menu hint when there is no
			// service.
			setTitleText(mServiceBinder.getFavoriteLabel());
		} else
			setTitleText(null);

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Cancelling the timer stops MyTimerTask from polling the service and posting to this
	 * activity's handler after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}


}
