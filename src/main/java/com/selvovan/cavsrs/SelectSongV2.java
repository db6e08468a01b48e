/*
 * Shows the songs found by a search in a list with a count in a custom title bar. onCreate opens a
 * SongListDb and runs the query that CavsReservSys.miSearchMode and CavsReservSys.mstrQuery
 * select. It copies every returned row into a Songlist, and a SonglistAdapter draws each one as
 * two lines of text. Tapping a row moves the same cursor to that row and shows its number and
 * title in a toast. mHandler reacts to status codes by dismissing the wait dialog, showing it
 * again, or finishing the activity.
 */
package com.selvovan.cavsrs;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SelectSongV2 extends ListActivity {	
	private SongListDb mListDb;		
	private Cursor cursor;	
	private TextView mtitleText;	
	private DisplayThread mthread;
	private ProgressDialog dlg;

	private ArrayList<Songlist> mSongList = null;	
	private static final String TAG = "CVSEL";		
	static final int PROGRESS_DLG = 0;
	
	// debug 
	private static boolean bDbg = true;	
	
	// Defines of Handler
    public static final int MSG_STATUS_CHANGE	= 1;
    public static final int MSG_READ = 2;
    public static final int MSG_WRITE = 3;
    public static final int MSG_DEVICE_NAME	= 4;
    public static final int MSG_TOAST = 5;

    // Key names received from the Handler-activity
    public static final String TOAST = "toast";    
  
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts requestWindowFeature only before setContentView, and the custom title
        // layout can be set only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.song_list);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);        
        mtitleText = (TextView)findViewById(R.id.titlebar_text);        
        mtitleText.setTextColor(Color.BLUE);        
        // dlg keeps this dialog so the status cases in mHandler can dismiss it too; here it is
        // shown and dismissed within this one onCreate call.
        dlg = ProgressDialog.show(SelectSongV2.this, null, "Wait loading data ...", true);
        mListDb = new SongListDb(getApplicationContext());            
        mListDb.open();
		Log.d(TAG, "req cursor.");
    	// Mode 0 searches titles, 1 artists and 2 lyrics, each with the same query text; any other
    	// mode asks for the full list ordered by title, with no filter argument.
    	switch( CavsReservSys.miSearchMode ) {
    		case 0: cursor = mListDb.getTitleMatches(CavsReservSys.mstrQuery); break;
    		case 1: cursor = mListDb.getArtistMatches(CavsReservSys.mstrQuery); break;
    		case 2: cursor = mListDb.getLyricMatches(CavsReservSys.mstrQuery); break;
    		default: cursor = mListDb.getAllListByTitle(null); break;
    	}
		Log.d(TAG, "finish cursor.");
		
		mSongList = new ArrayList<Songlist>();
		          
        if( cursor!=null ) {
        	int sc = cursor.getCount();
        	String msg;
        	// A non-empty query names itself in the title, so "love" with 12 rows gives "CAVSBOOK
        	// - 'love' found 12 songs."; an empty one gives "CAVSBOOK - 12 songs.".
        	if( CavsReservSys.mstrQuery.length() > 0 )
        		msg = String.format("CAVSBOOK - '%s' found %d songs.",CavsReservSys.mstrQuery, sc);
        	else
        		msg = String.format("CAVSBOOK - %d songs.", sc);
        	mtitleText.setText(msg);        		        	        		          	        	
        	// Every row of the cursor is copied into the list. The cursor is read before any move
        	// call, so this relies on it already being on its first row.
        	for (int i=0;i<sc;i++){    			
    			// Columns 0 to 3 go to Songlist as number, title, artist and lyric, in that order.
    			mSongList.add(new Songlist(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));    			
    			cursor.moveToNext(); 
    		}                
            // The adapter holds mSongList in cursor order, so list position n shows cursor row n.
            SonglistAdapter m_adapter = new SonglistAdapter(SelectSongV2.this, R.layout.list_row, mSongList);
            setListAdapter(m_adapter);
        }
        else {
        	// With no cursor, no adapter is set and the title shows the no_results string built
        	// with the query text.
        	mtitleText.setText("CAVSBOOK "+this.getString(R.string.no_results, CavsReservSys.mstrQuery));        	
        }
        dlg.dismiss();      
        Log.d(TAG, "close wait dlg.");
    }	
	
	@Override
	protected void onStart() {
	    super.onStart();
	    Log.d(TAG, "onStart.");
	  }
		
    private void showResults(String query) {
    }
    
    // The on-click listener for the song list items
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	String msg;
    	if( cursor != null ) {
    		// ArrayAdapter reports an item's position as its id, and the rows were copied in
    		// cursor order, so this lands on the tapped song; the third row gives id 2 and row 2.
    		cursor.moveToPosition((int)id);
    		String strNum = cursor.getString(0);
    		String strTitle = cursor.getString(1);
    		// For id 2, number "42" and title "Song", the toast reads "id 2 [42] Song".
    		msg = "id " + id  + " [" + strNum + "] " + strTitle;
    		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    	}
    	
    }
	
    // The Handler for status changes and toast messages
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	byte[] buf;

            switch (msg.what) {
            case MSG_STATUS_CHANGE:
                if(bDbg)Log.i(TAG, "STATUS_CHANGE: " + msg.arg1);
                // Status 0, 3 and 4 all dismiss the wait dialog, 2 shows the PROGRESS_DLG dialog,
                // and 10 closes the activity; other values do nothing.
                switch (msg.arg1) {
                case 0:
					// Clearing dlg after dismissing it makes a later status 0, 3 or 4 skip the
					// dismiss.
					if(dlg != null){
					  dlg.dismiss();
					  dlg = null;
					}
                    break;
                case 2:
						showDialog(PROGRESS_DLG);
					break;
				case 3:
					if(dlg != null){
					  dlg.dismiss();
					  dlg = null;
					}
					break;
				case 4:
					if(dlg != null){
					  dlg.dismiss();
					  dlg = null;
					}
                	break;
				case 10:
					finish();
					break;
                }
                break;
            case MSG_READ:
            	buf = (byte[])msg.obj;
            	break;
            case MSG_WRITE:
                buf = (byte[])msg.obj;
            	break;
            case MSG_TOAST:
                // The toast text is read from the message's data bundle under the TOAST key.
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    private class DisplayThread extends Thread {    	
		public void run(){ 			
  
		}
	}
    
    private class SongListCursorAdapter extends CursorAdapter {
		public SongListCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}
   
		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			TextView tt = (TextView) v.findViewById(R.id.list_title); 
			TextView bt = (TextView) v.findViewById(R.id.list_lyric);
			
			tt.setText(cursor.getString(0) + " : " + cursor.getString(1));
			bt.setText("[ "+cursor.getString(2)+" ] / " + cursor.getString(3));
		}
   
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = 
				(LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.list_row, parent, false);
			return v;
		}
    }
    
    /**
     * Holds one song as the two ready-made lines of text that a list row shows.
     */
    class Songlist {

		private String title;		
		private String lyric;
		
		/**
		 * Joins number and title into one line and artist and lyric into another: ("42", "Song",
		 * "Band", "la la") gives "42 - Song" and "Band / la la".
		 */
		public Songlist(String number, String title, String artist, String lyric)
		{
			this.title = number + " - " + title;
			this.lyric = artist + " / " + lyric;		
		}
		
		public String getTitle() {
			return title;		
		}

		public String getLyric() {
			return lyric;		
		}
		
	}
    
    /**
     * Fills list_row layouts from a list of Songlist items, putting the title line in list_title
     * and the second line in list_lyric.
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
			// A recycled row view is reused as is, and a new one is inflated only when the list
			// has none to offer.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row, null);
			}
			Songlist t = items.get(position);
			// Each null check lets a null item or a layout without one of the two text views go
			// through without a crash.
			if (t != null) {
				TextView tt = (TextView) v.findViewById(R.id.list_title); 
				TextView bt = (TextView) v.findViewById(R.id.list_lyric);
				if (tt != null) {
					tt.setText(t.getTitle());                            
				}
				if(bt != null){
					bt.setText(t.getLyric());
				}
			}
			return v;
		}
	}    
}
