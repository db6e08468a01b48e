/*
 * Lists songs from SongListDb. A non-empty "param1" extra searches by title, and an empty one
 * lists every song by title. A worker thread sends one MSG_UPDATE per cursor row and then
 * MSG_DONE. The UI-thread handler turns the cursor's current row into a Songlist, advances the
 * cursor and refreshes the adapter on each MSG_UPDATE. MSG_DONE swaps the loading view for the
 * list.
 */
package com.selvovan.cavsrs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectList extends Activity implements DialogInterface.OnClickListener
{
   private static boolean
            bDbg = false;
   private static final String
            TAG = "CavsSel";

   private ListView
             mListVw;
   private View
             mListContainer,
             mLoadingContainer;
   private Cursor 
             mCursor;
   private LayoutInflater
             mInflater;
   private TextView
             mTitleText;
   /**
    * Backing list of the adapter, which grows by one entry per MSG_UPDATE.
    */
   private ArrayList<Songlist> mSongList = null;
   private View mRootVw;
   private SongListDb mListDb;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      setContentView(R.layout.songlist);

      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
      // The "param1" extra must be present; an empty string lists all songs and anything else is
      // treated as a title search.
      String strTitle = getIntent().getExtras().getString("param1");

      if (bDbg) Log.d(TAG, "SelectList started... ["+strTitle+"]");

      mTitleText = (TextView) findViewById(R.id.titlebar_text);

      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mRootVw = mInflater.inflate(R.layout.songlist, null);
      mLoadingContainer = mRootVw.findViewById(R.id.loading_container);
      mListContainer = mRootVw.findViewById(R.id.list_container);

      // These lookups replace the views taken from the inflated copy above, so the containers used
      // later belong to the displayed layout.
      mLoadingContainer = findViewById(R.id.loading_container);
      mListContainer = findViewById(R.id.list_container);
      mListVw = (ListView) mListContainer.findViewById(
                                    R.id.listitems);
      mListVw.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      mListVw.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView parent, View child, int position, long id)
         {
            String sno, title, artist, lyric;
            int index;

            if (mCursor == null) return;
            // The row id is used as the cursor position when reading the four columns of the
            // tapped song.
            index = (int) id;
            mCursor.moveToPosition(index);
            sno = mCursor.getString(0);
            title = mCursor.getString(1);
            artist = mCursor.getString(2);
            lyric = mCursor.getString(3);
         }
      });

      if (bDbg) Log.d(TAG, "SelectSong open DB...");
      mListDb = new SongListDb(getApplicationContext());
      mListDb.open();

      if (bDbg) Log.d(TAG, "req cursor.");
      if (strTitle.length() > 0)
         mCursor = mListDb.getTitleMatches(strTitle);
      else
         mCursor = mListDb.getAllListByTitle(null);

      mSongList = new ArrayList<Songlist>();
      // With a null cursor, only a no-results or empty-list title is set and the loader thread is
      // never started.
      if (mCursor == null) 
      {
         if (strTitle.length() > 0)
            mTitleText.setText("SongList " +
                  getString(R.string.no_results, strTitle));
         else
            mTitleText.setText("SongList empty list");
      }
      else
      {
         String str;
         int nSongs = mCursor.getCount();

         // For example, 42 rows without a search give "SongList - 42 songs". A search shows
         // CavsReservSys.mstrQuery rather than the extra.
         if (strTitle.length() > 0)
         {
            str = String.format("SongList - '%s' found %d songs",
                     CavsReservSys.mstrQuery, nSongs);
         }
         else
         {
            str = String.format("SongList - %d songs", nSongs);
         }
         mTitleText.setText(str);

         // The list stays hidden behind the loading view until MSG_DONE arrives.
         mListContainer.setVisibility(View.INVISIBLE);
         mLoadingContainer.setVisibility(View.VISIBLE);

         SonglistAdapter m_adapter = new SonglistAdapter(this, R.layout.list_row, mSongList);
         mListVw.setAdapter(m_adapter);

         (new Thread(new Runnable()
         {
            public void run()
            {
               // The worker only counts rows and sends messages. All cursor reads and list changes
               // happen in the UI-thread handler, where ArrayAdapter's notifyDataSetChanged must
               // run.
               int i, cnt = mCursor.getCount();
               Message msg;

               if (bDbg) Log.d(TAG, "init items "+cnt);
               for (i = 0; i < cnt; i++)
               {
                  msg = mHandler.obtainMessage(MSG_UPDATE);
                  mHandler.sendMessage(msg);
               }
               msg = mHandler.obtainMessage(MSG_DONE);
               mHandler.sendMessage(msg);
               if (bDbg) Log.d(TAG, "done.");
            }
         })).start();
      }
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int button)
   {
      // Only logs whether the positive button or some other button was pressed.
      if (button == DialogInterface.BUTTON_POSITIVE)
      {
         Log.d(TAG, "*** clicked item ***");
      }
      else
      {
         Log.d(TAG, "*** clicked Cancel ***");
      }
   }

   /**
    * One row of the list. The title line is "number - title", with the number passed through
    * CvUtils.deletePrefixZero, and the second line is "artist / lyric".
    */
   class Songlist
   {
      private String  title, lyric;

      public Songlist(String number, String title, String artist, String lyric)
      {
         this.title = CvUtils.deletePrefixZero(number) + " - " + title;
         this.lyric = artist + " / " + lyric;
      }

      public String getTitle()
      {
         return this.title;
      }

      public String getLyric()
      {
         return this.lyric;
      }
   }

   public static final int
         MSG_UPDATE    = 0,
         MSG_DONE      = 1;

   private Handler mHandler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
            case MSG_UPDATE:
               // Reads the current row before advancing, so each MSG_UPDATE adds the row that
               // follows the one read by the previous message.
               mSongList.add(new Songlist(mCursor.getString(0), mCursor.getString(1),
                       mCursor.getString(2), mCursor.getString(3)));
               mCursor.moveToNext();
               ((ArrayAdapter<?>) mListVw.getAdapter()).notifyDataSetChanged();
               break;
            case MSG_DONE:
               mListContainer.setVisibility(View.VISIBLE);
               mLoadingContainer.setVisibility(View.GONE);
               break;
         }
         return;
      }
   };

   private class SonglistAdapter extends ArrayAdapter<Songlist>
   {
      private ArrayList<Songlist> items;

      public SonglistAdapter(Context context, int textViewResourceId, ArrayList<Songlist> items)
      {
         super(context, textViewResourceId, items);
         this.items = items;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // A recycled row is reused when given, and list_row is inflated only otherwise. Either
         // text view may be missing, and a missing one is skipped.
         View v = convertView;
         if (v == null)
         {
            LayoutInflater vi = (LayoutInflater)SelectList.this.
                                       getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_row, null);
         }
         Songlist t = items.get(position);
         if (t != null)
         {
            TextView tt = (TextView) v.findViewById(R.id.list_title);
            TextView bt = (TextView) v.findViewById(R.id.list_lyric);
            if (tt != null)
                  tt.setText(t.getTitle());
            if (bt != null)
                  bt.setText(t.getLyric());
         }
         return v;
      }
   }
};
