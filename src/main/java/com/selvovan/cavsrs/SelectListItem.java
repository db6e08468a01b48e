/*
 * Lets the user pick songs from a list filled by a SongDb query, then returns the numbers of the
 * picked songs to the caller. onCreate reads the title and artist filters from the intent extras
 * "param1" and "param2", sets up the list and buttons, and posts MsgLoad to mHandler. initList
 * runs the query, and a background thread posts MsgUpdate batches and a final MsgDone. The handler
 * runs each of these on the main thread, copying rows into mSongList and then revealing the list.
 * Tapping a row toggles its flag, and setResults turns the flagged rows into indexed extras when
 * the Add button is pressed.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectListItem extends Activity {
	private static final String TAG = "CavsSel";
    private static boolean bDbg = false;
    
    /**
     * Message codes read by mHandler: MsgLoad starts the query, MsgUpdate copies msg.arg1 rows,
     * and MsgDone swaps the loading view for the list.
     */
    public static final int MsgLoad = 0;
    public static final int MsgUpdate = 1;
    public static final int MsgDone = 2;
    
    private String mstrTitle;
    private String mstrArtist;
    private TextView mTitleText;
    
    private ProgressDialog	mdlgProgress;

    private ListView mListVw;
    private LayoutInflater mInflater;
    private View mRootVw;
    private View mLoadingContainer;
    private View mListContainer;
    /**
     * Rows shown by mAdapter, which keeps this same list. Each row's selection lives in its
     * Songlist flag here, not in the ListView's checked state.
     */
    private ArrayList<Songlist> mSongList = null;
    private SonglistAdapter mAdapter;
    private SongDb mDb;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.songlist);
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar );

        Bundle extras = getIntent().getExtras();
        mstrTitle  = extras.getString("param1");
        mstrArtist = extras.getString("param2");
        if (bDbg) Log.d( TAG, "SelectList started... [" + mstrTitle + "] [" + mstrArtist + "]" );
        mTitleText = (TextView)findViewById(R.id.titlebar_text);
        
        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootVw = mInflater.inflate( R.layout.songlist, null );
        mLoadingContainer = mRootVw.findViewById( R.id.loading_container );
        mListContainer = mRootVw.findViewById( R.id.list_container );

        // These lookups replace the views found in the separately inflated mRootVw copy, so the
        // visibility changes below act on the layout actually shown by setContentView.
        mLoadingContainer = findViewById( R.id.loading_container );
        mListContainer = findViewById( R.id.list_container );
        	
        mListVw = (ListView) mListContainer.findViewById( R.id.listitems );
        mListVw.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // For an ArrayAdapter the item id equals the position, so moveToPosition points
                // SongDb at the tapped song for the log lines. The flag is toggled on the Songlist
                // object, and notifyDataSetChanged redraws its checkbox.
                Songlist t = mSongList.get(position);

                SongDb.moveToPosition((int)id);
                String strNum = SongDb.getString(0);
                String strTitle = SongDb.getString(1);
                SongDb.getString(2);

                if (t.getFlag()) {
                    t.setFlag(false);
                    if (bDbg) Log.d( TAG, "Unselect " + mListVw.getChoiceMode() + "..." + strNum + " " + strTitle );
                } else {
                    t.setFlag(true);
                    if (bDbg) Log.d( TAG, "Select " + position + "..." + strNum + " " + strTitle );
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        mSongList = new ArrayList<Songlist>();
        mAdapter = new SonglistAdapter(this, R.layout.list_row, mSongList);
        mListVw.setAdapter(mAdapter);
        mListVw.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);   // allow multiple choices
        // The list stays hidden behind the loading view until MsgDone arrives.
        mListContainer.setVisibility(View.INVISIBLE);
        mLoadingContainer.setVisibility(View.VISIBLE);

        // add action to OK button
        Button btnOK = (Button) findViewById(R.id.buttonAdd);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResults(true);
            	finish();
            }

        });

        // add action to CANCEL button
        Button btnCancel = (Button) findViewById(R.id.buttonBack);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResults(false);
                finish();
            }

        });

        // Loading starts 300 ms later through the handler, so onCreate returns and the loading
        // view can be drawn before initList runs the query on the main thread.
        mHandler.sendMessageDelayed( mHandler.obtainMessage(MsgLoad), 300 );
    }

    private Handler mHandler = new Handler() {
        public void handleMessage( Message msg ) {
            switch(msg.what) {
            case MsgLoad:   // init item
                initList();
                break;
            case MsgUpdate: // add items
                // Reads SongDb's current row and then advances, msg.arg1 times. A Handler delivers
                // messages in the order they were sent, so the batches of one load take
                // consecutive rows.
                for( int n = 0; n < msg.arg1; n++ ) {
                    mSongList.add(new Songlist(SongDb.getString(0), SongDb.getString(1), SongDb.getString(2)));
                    SongDb.moveToNext();
                }
                break;
            case MsgDone:
               	// Last step of a load: shows the list, removes the loading view from the layout
               	// and redraws every row, so rows added by MsgUpdate appear.
               	mListContainer.setVisibility(View.VISIBLE);
               	mLoadingContainer.setVisibility(View.GONE);
               	mListVw.invalidateViews();
                break;
            }
        }
    };

    private void initList() {           
        int cnt;
        
        if( bDbg ) Log.d( TAG, "SelectListItem open DB..." );
        // A title filter wins over an artist filter; with both empty, the whole list sorted by
        // title is queried. The result is then read through SongDb's static getCount and getString
        // calls.
        if (mstrTitle.length() > 0)
            SongDb.getTitleMatches(mstrTitle);
        else if (mstrArtist.length() > 0)
            SongDb.getArtistMatches(mstrArtist);
        else
            SongDb.getAllListByTitle(null);
        cnt = SongDb.getCount();
        // With no rows, MsgDone is sent at once, so the loading view is replaced by the empty list
        // and the title says why.
        if (cnt <= 0) {
            if (mstrTitle.length() > 0)
                mTitleText.setText("SongList " + getString(R.string.no_results, mstrTitle));
            else if (mstrArtist.length() > 0)
                mTitleText.setText("SongList " + getString(R.string.no_results, mstrArtist));
            else
                mTitleText.setText("SongList empty list");
            mHandler.sendMessage(mHandler.obtainMessage(MsgDone));
        } else {
            String strTemp;
            if (mstrTitle.length() > 0)
                strTemp = String.format("AddList - '%s' found %d songs", mstrTitle, cnt);
            else if (mstrArtist.length() > 0)
                strTemp = String.format("AddList - '%s' found %d songs", mstrArtist, cnt);
            else
                strTemp = String.format("AddList - %d songs", cnt);
            mTitleText.setText(strTemp);
            
            // post the rows to the handler in batches of 100
            new Thread(new Runnable() {
                public void run() {
                    int n;
                    // Only the batch sizes are worked out off the main thread; the rows themselves
                    // are read in handleMessage. With cnt 250 it sends MsgUpdate with arg1 100,
                    // 100 and 50, then MsgDone.
                    int cnt = SongDb.getCount();
                    if( bDbg ) Log.d( TAG, "init items " + cnt );
                    for( n = 0; n < cnt; n += 100 ) {
                        Message msg = mHandler.obtainMessage(MsgUpdate);                            
                        if (cnt - n > 100)
                            msg.arg1 = 100;
                        else
                            msg.arg1 = cnt - n;
                        mHandler.sendMessage(msg);
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(MsgDone));
                    if( bDbg ) Log.d( TAG, "done." );
                }
            }).start();
        }
        mTitleText.setTextColor(Color.WHITE);
    }

    /**
     * One list row. title holds the song title, and lyric the display line "[ no ]  a": for no
     * "1234" and a "Artist" that is "[ 1234 ]  Artist". num is the song number that setResults
     * returns, and bSelected is the toggle state, false when created.
     */
    class Songlist {
        private String title;
        private String lyric;
        private String num;
        private boolean bSelected;
		
        public Songlist(String no, String t, String a, String l) {
            title = t;
            lyric = "[ " + no + " ]  " + a;
            num = no;
            bSelected = false;
        }
	
        public Songlist(String no, String t, String a) {
            title = t;
            lyric = "[ " + no + " ]  " + a;
            num = no;
            bSelected = false;
        }
		
        public String getNumber() { return num; }
        public String getTitle() { return title; }
        public String getLyric() { return lyric; }
        public boolean getFlag() { return bSelected; }
        public void setFlag(boolean f) { bSelected = f; }
    }

    /**
     * Draws each Songlist with the list_row_check layout, whatever layout id is passed to the
     * constructor, and reuses convertView when the ListView offers one.
     */
    private class SonglistAdapter extends ArrayAdapter<Songlist> implements DialogInterface.OnClickListener {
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
                v = vi.inflate(R.layout.list_row_check, null);
            }
            Songlist t = items.get(position);
            if (t != null) {
                TextView tt = (TextView) v.findViewById(R.id.list_title);
                TextView bt = (TextView) v.findViewById(R.id.list_lyric);
                CheckBox chk = (CheckBox) v.findViewById(R.id.checkBox);
                if (tt != null) {
                    tt.setText(t.getTitle());
                }
                if (bt != null) {
                    bt.setText(t.getLyric());
                }
                if (chk != null) {
                    chk.setChecked(t.getFlag());
                    // The checkbox only mirrors the flag. Making it neither focusable nor
                    // clickable lets taps reach the ListView's item click listener, which does the
                    // toggling.
                    chk.setFocusable(false);
                    chk.setClickable(false);
                }
            }
            return v;
        }

        public void onClick(DialogInterface dialog, int which) {
            Log.d( TAG, "onClick " + which );
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Log.d( TAG, "*** clicked item ***" );
        } else {
            Log.d( TAG, "*** clicked Cancel ***" );
        }
    }

	/**
	 * setResults(false) sets no result, so the caller gets RESULT_CANCELED unless a result was set
	 * earlier; super then finishes the activity.
	 */
	public void onBackPressed() {
        setResults(false);
        super.onBackPressed();
    }

    /**
     * With bAdd false nothing is set. With bAdd true, flagged rows are numbered in list order: if
     * rows 2 and 5 are flagged, "index0" holds row 2's number, "index1" holds row 5's, and
     * RESULT_OK is set. With no flagged row, the empty extras go back with RESULT_CANCELED.
     */
    private void setResults( boolean bAdd ) {
        Bundle aBdl = new Bundle();
        int cnt,n,x;
        
        if (bAdd) {
            // The ListView count is the adapter count, which is the size of mSongList.
            cnt = mListVw.getCount();
            for( n = x = 0; n < cnt; n++ ) {
                Songlist t = mSongList.get(n);
                if (t.getFlag()) {
                    String indexNo = String.format("index%d", x);
                    aBdl.putString(indexNo, t.getNumber());
                    x++;
                }
            }
            Intent intent = new Intent();
            intent.putExtras(aBdl);
            if (x > 0) {
                setResult( Activity.RESULT_OK, intent);
            } else {
                setResult( Activity.RESULT_CANCELED, intent);
            }
        }
    }
}
