/*
 * Builds the main menu as a plain ListView under a custom title bar, and keeps in static fields
 * the song database and search parameters that the song-list screen reads after it is started. A
 * Timer ticks every 300 ms and posts to a main-thread Handler, which calls checkService. That call
 * hands the service its starting state the first time the service is seen uninitialized. It also
 * reloads the database whenever the service flags new data, then rewrites the title with the
 * connection state and song count. Menu items set search parameters and open SelectSong, open
 * screens that need the service, or edit the server address; onDestroy stops the timer and
 * disables the service.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Launcher and main menu. Holds the song list the other screens read, starts the bound service
 * with the saved server address and song list state, and reloads the list once the service has
 * downloaded a new one.
 */
public class CavsReservSys extends Activity {

	/**
	 * Static so other screens reach the list without a reference to this activity; each onCreate
	 * replaces it with a new SongDb.
	 */
	public static SongDb mDb;
	/**
	 * Set before SelectSong starts: 0 for a title search, 1 for an artist search, 3 for the whole
	 * list.
	 */
	public static int miSearchMode;
	public static String mstrQuery = "";
	/**
	 * Only ever cleared here, in the whole-list case.
	 */
	public static String mstrCodePage;

	/**
	 * Milliseconds, used both as the first delay and as the repeat period.
	 */
	private final int LOCAL_TIMER_PERIOD = 300;

	private CavsApplication mApp;
	private TextView mTitleText;
	private Timer mTimer;

	// Created on the main thread, so the timer's ticks touch the views there.
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			checkService();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the framework refuses the feature; setFeatureInt
		// then fills the title once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		ListView menu = new ListView(this);
		setContentView(menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		// The title view lives in the custom title layout, so it can only be found after
		// setFeatureInt.
		mTitleText = (TextView) findViewById(R.id.titlebar_text);
		mTitleText.setTextColor(Color.WHITE);

		mApp = (CavsApplication) getApplicationContext();
		mDb = new SongDb(mApp);

		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.main_menu1)));
		// The click position goes straight to selectMenu, so the cases there must follow the order
		// of R.array.main_menu1.
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				selectMenu(position);
			}
		});

		mTimer = new Timer();
		// Ticks run on the Timer's own thread, so they only post message 0; checkService then runs
		// on the main thread, where it can set the title.
		mTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(0));
			}
		}, LOCAL_TIMER_PERIOD, LOCAL_TIMER_PERIOD);
	}

	private void checkService() {
		// Null until the application holds a binder; the tick just returns and the next one tries
		// again.
		CavsBackService binder = mApp.getServiceBinder();
		if (binder == null) return;

		CavsConfig config = mApp.getConfig();
		// Saved count, timestamp and address go to the service only while it reports itself
		// uninitialized.
		if (!binder.initialized()) {
			binder.initService(mDb.getTotalCount(), config.mlDbTimeStamp, config.miServerIp);
		}
		// The database is reloaded before the new count is handed to the service, and the flag is
		// cleared last so the next tick does not reload again.
		if (binder.checkDbUpdate()) {
			mDb.reload();
			binder.setSongCount(mDb.getTotalCount());
			binder.resetDbUpdate();
		}

		String state;
		// An unset address shows as 0 and wins over any connection state; otherwise, for example,
		// STATE_LOGIN with 15 songs gives "CAVSBOOK - connected, 15 songs".
		if (config.miServerIp == 0) {
			state = "server not set";
		} else if (binder.connectionStatus() == CavsBackService.STATE_LOGIN) {
			state = "connected";
		} else if (binder.connectionStatus() == CavsBackService.STATE_UPDATE_DB) {
			state = "downloading";
		} else {
			state = "connecting";
		}
		mTitleText.setText(String.format("CAVSBOOK - %s, %d songs", state, mDb.getTotalCount()));
	}

	private void selectMenu(int item) {
		switch (item) {
		case 0:
			askQuery("Title", 0);
			break;
		case 1:
			askQuery("Artist", 1);
			break;
		case 2:
			// The whole list runs with an empty query and no code page.
			mstrQuery = "";
			mstrCodePage = null;
			miSearchMode = 3;
			openSongList();
			break;
		case 3:
			openWithService(Favorite.class);
			break;
		case 4:
			openWithService(RemoteController.class);
			break;
		case 5:
			openWithService(PodiumController.class);
			break;
		case 6:
			setServer();
			break;
		}
	}

	private void openSongList() {
		// SelectSong lists a selection that is still set instead of running the query.
		mDb.clearSelection();
		startActivity(new Intent(this, SelectSong.class));
	}

	/**
	 * Favorites, remote and podium screens open only once a binder exists; before that the user
	 * gets a toast.
	 */
	private void openWithService(Class<?> screen) {
		if (mApp.getServiceBinder() != null) {
			startActivity(new Intent(this, screen));
		} else {
			Toast.makeText(this, "Server not connected.", Toast.LENGTH_SHORT).show();
		}
	}

	private void askQuery(String label, final int mode) {
		final View vw = LayoutInflater.from(this).inflate(R.layout.select_title, null);
		((TextView) vw.findViewById(R.id.label_title)).setText(label);

		new AlertDialog.Builder(this).setTitle("Search song").setView(vw)
				.setPositiveButton("Search", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Read only when Search is pressed; an empty query is passed on as it is.
						mstrQuery = ((EditText) vw.findViewById(R.id.editTitle)).getText().toString();
						miSearchMode = mode;
						openSongList();
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	private void setServer() {
		final CavsConfig config = mApp.getConfig();
		final View vw = LayoutInflater.from(this).inflate(R.layout.set_server, null);
		final EditText address = (EditText) vw.findViewById(R.id.server_address);
		address.setText(config.getServerAddress());

		new AlertDialog.Builder(this).setTitle("Server address").setMessage(R.string.set_server_info).setView(vw)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An address that does not resolve leaves the saved one as it was.
						config.saveServerIp(address.getText().toString());
						CavsBackService binder = mApp.getServiceBinder();
						// miServerIp is read after saveServerIp, so the service gets the new
						// address, or the old one if the new one did not resolve.
						if (binder != null) binder.setServerAddress(config.miServerIp);
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	@Override
	protected void onDestroy() {
		// Stops new ticks before the service is disabled.
		mTimer.cancel();
		CavsBackService binder = mApp.getServiceBinder();
		if (binder != null) binder.disableService();
		super.onDestroy();
	}
}
