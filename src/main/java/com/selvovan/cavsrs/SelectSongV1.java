/*
 * Shows the songs matching CavsReservSys.mstrQuery in a read-only list, with the kind of search
 * chosen by CavsReservSys.miSearchMode. onCreate opens SongListDb, keeps the query's cursor in a
 * field and attaches an adapter over the still-empty mSongList. onStart then copies every cursor
 * row into that list, and tapping a row shows a toast with its number and title. mHandler reacts
 * to status codes in arg1 by showing or dismissing the progress dialog or by finishing, and it
 * shows toasts whose text is under the "toast" key.
 */
package com.selvovan.cavsrs;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SelectSongV1 extends ListActivity {
    private static final String TAG = "CVSEL";
    private static boolean bDbg = true;
    public static final int MSG_STATUS_CHANGE = 1;
    public static final int MSG_READ = 2;
    public static final int MSG_WRITE = 3;
    public static final int MSG_DEVICE_NAME = 4;
    public static final int MSG_TOAST = 5;
    public static final String TOAST = "toast";
    
    static final int PROGRESS_DLG = 0;

    private SongListDb mListDb;
    private Cursor cursor;
    private ArrayList<Songlist> mSongList = null; 
    private TextView mtv = null;
    private ProgressDialog dlg; 

    /**
     * For MSG_STATUS_CHANGE, arg1 values 0, 3 and 4 dismiss dlg and clear it, 2 shows the
     * PROGRESS_DLG dialog and 10 finishes the activity; other values are ignored.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage( Message msg ) {
            switch( msg.what ) {
            case MSG_STATUS_CHANGE:
                if( bDbg ) Log.i( TAG, "STATUS_CHANGE: " + msg.arg1 );
                switch( msg.arg1 ) {
                case 0:
                case 3:
                case 4:
                    if( dlg != null ) {
                        dlg.dismiss();
                        dlg = null;
                    }
                    break;
                case 2:
                    showDialog( PROGRESS_DLG );
                    break;
                case 10:
                    finish();
                    break;
                }
                break;
            case MSG_READ: {
                byte[] readBuf = (byte[]) msg.obj;
                break;
            }
            case MSG_WRITE: {
                byte[] writeBuf = (byte[]) msg.obj;
                break;
            }
            case MSG_TOAST:
                Toast.makeText( getApplicationContext(), msg.getData().getString( TOAST ), Toast.LENGTH_LONG ).show();
                break;
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.song_list );
 
        // An indeterminate wait dialog kept in dlg. It is dismissed at the end of onCreate, and
        // again in onStart while dlg is still set.
        dlg = ProgressDialog.show( SelectSongV1.this, null, "Wait loading data ...", true );

        mListDb = new SongListDb( getApplicationContext() );
        mListDb.open();
      
        Log.d( TAG, "req cursor." );

        // Mode 0 searches titles, 1 artists and 2 lyrics; any other value lists every song by
        // title.
        switch( CavsReservSys.miSearchMode ) {
       		case 0:
       			cursor = mListDb.getTitleMatches( CavsReservSys.mstrQuery );
       			break;
       		case 1:
       			cursor = mListDb.getArtistMatches( CavsReservSys.mstrQuery );
       			break;
       		case 2:
           		cursor = mListDb.getLyricMatches( CavsReservSys.mstrQuery );
       			break;
       		default:
        		cursor = mListDb.getAllListByTitle(null);
        		break;
        }
       	Log.d( TAG, "finish cursor." );
        
        mSongList = new ArrayList<Songlist>();
        if( cursor == null )
       	    mtv.setText(getString(R.string.no_results, CavsReservSys.mstrQuery));
        else {
        
	        int cnt = cursor.getCount();
	        // The match count is shown only for a non-empty query.
	        if( CavsReservSys.mstrQuery.length() > 0 ) {
	       	    String strTemp = String.format( ">> '%s' found %d songs.", CavsReservSys.mstrQuery, cnt );
    	   	    mtv.setText(strTemp);
			}
            
	        // The adapter holds a reference to mSongList, so rows added to it in onStart appear
	        // without making a new adapter.
	        SonglistAdapter m_adapter = new SonglistAdapter(this, R.layout.list_row, mSongList);
   			setListAdapter(m_adapter);
        }
		dlg.dismiss(); 
		Log.d( TAG, "close wait dlg." );
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d( TAG, "onStart." );
 
        // A null cursor leaves mSongList empty, so the list shows no rows.
        if( cursor != null ) {
	    	int cnt = cursor.getCount();
        	int n;
        	
        	// Copies the four columns of each row, advancing the cursor after each one; runs on
        	// every onStart call, so each starts again from the first row.
        	mSongList.clear();
        	cursor.moveToFirst();
        	for( n = 0; n < cnt; n++ ) {
        		mSongList.add(new Songlist(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        		cursor.moveToNext();
        	}
        }
        
        if( dlg != null ) {
	        dlg.dismiss(); 
		    Log.d( TAG, "close wait dlg." );
        }
	}
	
    private void showResults(String query) {
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Get the cursor, positioned to the corresponding row in the result set
        if( cursor != null ) {
        	// The copy loop in onStart leaves the cursor past the last row, so it must be moved
        	// back here. For an ArrayAdapter the id equals the position, so this selects the
        	// tapped song's row.
        	cursor.moveToPosition((int)id);
        	
        	String StrNum = cursor.getString( 0 );
        	String strTitle = cursor.getString( 1 );
        	String strMsg = "id " + id + " [" + StrNum + "] " + strTitle;
        
        	Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Copies rows from wherever the cursor currently is, because it never moves to the first row,
     * and then dismisses dlg.
     */
    private class DisplayThread extends Thread {
	    public void run() {
        	int cnt = cursor.getCount();
        	int n;
        	
        	for( n = 0; n < cnt; n++ ) {
        		mSongList.add(new Songlist(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        		cursor.moveToNext();
        	}
        	dlg.dismiss(); 
	    }
	}

	/**
	 * Display strings built from a row's four columns. For no "12", t "Song", a "Band" and l "la
	 * la", title is "12:Song" and lyric is "[Band] / la la".
	 */
	class Songlist {
		private String title;
		private String lyric;
		
		public Songlist(String no, String t, String a, String l) {
			title = no + ":" + t;
			lyric = "[" + a + "] / " + l;
		}
		
		public String getTitle() {
	        return title;
		}
	
		public String getLyric() {
		        return lyric;
		}
	}

	/**
	 * Fills the title and lyric views of the list_row layout from each Songlist, reusing
	 * convertView when the ListView offers one. If a view lacks either text view, that field is
	 * left unset.
	 */
	private class SonglistAdapter extends ArrayAdapter<Songlist> {
        private ArrayList<Songlist> items;

        public SonglistAdapter(Context context, int textViewResourceId, ArrayList<Songlist> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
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
                        if(bt != null){
                              bt.setText(t.getLyric());
                        }
                }
                return v;
        }
	}
}
