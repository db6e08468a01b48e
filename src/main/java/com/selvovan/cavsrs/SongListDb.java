/*
 * Stores a song catalogue in an SQLite FTS3 table and answers full-text searches and sorted
 * listings over it. The outer class hands writes to the nested helper, which holds the shared
 * handle mDb; open() or openTmpDb() must run before any insert, update, delete, count or
 * getAllEntries call, since those use mDb directly. Searches and sorted lists instead go through
 * the private query methods, which fetch a readable database themselves, map columns through
 * mColumnMap and return null rather than an empty cursor. A bulk reload fills a second FTS3 table
 * and then swaps it in for the main one.
 */
package com.selvovan.cavsrs;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.IOException;
import java.util.HashMap;

public class SongListDb {
   
  /**
   * Main table read by every search; the temp table is only a staging area that replace later
   * renames onto this name.
   */
  private static final String MyDB_TABLE = "FTSCavsBook";
  private static final String MyTempDB_TABLE = "TempCavsBook";

  public static final String KEY_CODE = "ccode";
  public static final String KEY_NUMBER = "snum";
  public static final String KEY_ARTIST = "artist";
  public static final String KEY_LYRIC = "lyric";
  public static final String KEY_TITLE = "title";
  public static final String KEY_ID = "_id";
  

  private static final String TAG = "CAVSBookDB";
  private static final String DATABASE_NAME = "CavsBookDb";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, which drops the
   * main table and recreates it empty.
   */
  private static final int DATABASE_VERSION = 2;

  /**
   * Default projection for searches and lists: ccode and _id are left out, so result cursors carry
   * only the song fields.
   */
  private String mColumns[] = {KEY_NUMBER, KEY_TITLE, KEY_ARTIST, KEY_LYRIC};
  private String mColumnIndex[] = {KEY_NUMBER};
  /**
   * Given to SQLiteQueryBuilder as its projection map, so only keys added in buildColumnMap can be
   * requested through query.
   */
  private static final HashMap<String, String> mColumnMap = buildColumnMap();
  private final SongListDbHelper mDbHelper;  
  
  public SongListDb(Context context) {
    mDbHelper = new SongListDbHelper(context);
  }
  // open the CAVS book db
  public SongListDb open() throws SQLException {
	// Stores the handle in the helper, where the direct writes and counts read it; until this
	// runs, mDb is set only if onCreate has just run.
	mDbHelper.mDb = mDbHelper.getWritableDatabase();
    return this;
  }


  public void close() {
    // Closes the handle shared with the helper, so direct writes need another open() call
    // afterwards.
    mDbHelper.mDb.close();
  }
  
  // list counts with the given ccode
  public int getListCount(String code) {
	// MATCH on ccode is a full-text token match; for "eng" it counts rows whose ccode holds that
	// word. Only the row count is used, so a single column is fetched.
	Cursor cursor = mDbHelper.mDb.query(MyDB_TABLE, 
			new String[]{SongListDb.KEY_NUMBER}, 
			SongListDb.KEY_CODE + " MATCH ? " ,
			new String []{code}, null, null, null, null);
	int cnt = cursor.getCount();
	cursor.close();
	return cnt;
  }
    

  /**
   * Tags the row with the code "eng"; returns the new rowid, or -1 if the insert fails.
   */
  public long insertEntry(String sno, String title, String artist, String lyric) {
  
    return mDbHelper.insertEntry(sno, title, artist, lyric);
  }

  public long insertEntry(String ccode, String sno, String title, String artist, String lyric) {
    
    return mDbHelper.insertEntry(ccode, sno, title, artist, lyric);
  }

  /**
   * Writes to the staging table, which exists only after openTmpDb has run.
   */
  public long insertTempEntry(String ccode, String sno, String title, String artist, String lyric) {
    
    return mDbHelper.insertTempEntry(ccode, sno, title, artist, lyric);
  }
  
  public boolean deleteEntry(long rowIndex) {
    
    // The FTS3 table never fills its _id column; a row is found by the rowid that insert returns.
    return mDbHelper.mDb.delete(MyDB_TABLE, "rowid = ?", new String[] { String.valueOf(rowIndex) }) > 0;
  }

  public boolean deleteAllEntries() {

    return mDbHelper.deleteAllEntries();
  }
  
  public Cursor getAllEntries() {
	  // Uses the raw handle rather than the query methods: no projection map, no ordering, and an
	  // empty cursor instead of null when the table has no rows.
	  return mDbHelper.mDb.query(MyDB_TABLE, new String[] {
			KEY_ID, KEY_NUMBER, KEY_TITLE,
			KEY_ARTIST, KEY_LYRIC}, null, null, null, null, null);
		}

  public SongListDb openTmpDb() throws SQLException {
	  // Opens the handle, then drops and recreates the staging table, so rows left from an earlier
	  // unfinished reload are discarded.
	  mDbHelper.mDb = mDbHelper.getWritableDatabase();
	  mDbHelper.openTmpDb();
  return this;
  }

  public void replace() {
	    // Call only after the staging table is filled; the main table's contents are replaced
	    // wholesale.
	    mDbHelper.replace();
	  }

  public int updateEntry(long rowIndex, String sno, String title, String artist, String lyric) {
	  return mDbHelper.updateEntry(rowIndex, sno, title, artist, lyric);
  }

  
  /**
   * Each key maps to itself except _id and the two search-suggestion columns, which are aliased to
   * the FTS3 rowid, so a caller asking for _id gets the rowid that inserts return.
   */
  private static HashMap<String, String> buildColumnMap() {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put(KEY_CODE, KEY_CODE);
    map.put(KEY_NUMBER, KEY_NUMBER);
    map.put(KEY_TITLE, KEY_TITLE);
    map.put(KEY_LYRIC, KEY_LYRIC);
    map.put(KEY_ARTIST, KEY_ARTIST);
    map.put(KEY_ID, "rowid AS " +
            KEY_ID);
    map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
    		SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
    map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
    		SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
  }

  public Cursor getList(String rowId, String[] columns) {
    // rowId is bound as a string argument; null comes back when no row has that rowid.
    String selection = "rowid = ?";
    
	String[] selectionArgs = new String[] {rowId};

    return query(selection, selectionArgs, columns);
    /* This builds a query that looks like:
     *     SELECT <columns> FROM <table> WHERE rowid = <rowId>
     */
  }


  public Cursor getTitleMatches(String query) {
	    String selection = KEY_TITLE + " MATCH ?";
     
	    
	    String[] selectionArgs = new String[] {query+"*"};

	    return query(selection, selectionArgs, mColumns);

	    /* This builds a query that looks like:
	     *     SELECT <columns> FROM <table> WHERE title MATCH 'query*'
	     * which is an FTS3 search for the query text (plus a wildcard) inside the title column.
	     */
  }


	public Cursor getNumberMatches(String query) {
		String selection = KEY_NUMBER + " MATCH ?";

		// Same prefix search as getTitleMatches, run against the number column, which holds the
		// zero-padded form from convSongNumber.
		String[] selectionArgs = new String[] { query + "*" };

		return query(selection, selectionArgs, mColumns);
	}

	public Cursor getArtistMatches(String query) {
		String selection = KEY_ARTIST + " MATCH ?";

		// Prefix search on the artist column, returning the default song columns.
		String[] selectionArgs = new String[] { query + "*" };

		return query(selection, selectionArgs, mColumns);
	}

	public Cursor getLyricMatches(String query) {
		String selection = KEY_LYRIC + " MATCH ?";

		String[] selectionArgs = new String[] { query + "*" };

		return query(selection, selectionArgs, mColumns);
	}
	
	public Cursor getAllListByNumber(String lang) {
		// A null code lists every row; any other value keeps only rows whose ccode matches it.
		// Padding makes the text sort follow numeric order: "0000009" comes before "0000042".
		if ( lang == null ) {
		return query(null, null, mColumns, KEY_NUMBER + " ASC");
		}
		return query(SongListDb.KEY_CODE + " MATCH ? ", new String[] {lang}, mColumns, KEY_NUMBER + " ASC");
			}
		
	public Cursor getAllListByArtist(String lang) {
		if ( lang == null ) {
		return query(null, null, mColumns, KEY_ARTIST + " ASC");
		}
		return query(SongListDb.KEY_CODE + " MATCH ? ", new String[] {lang}, mColumns, KEY_ARTIST + " ASC");
			}
	
	public Cursor getAllListByTitle(String lang) {
		if ( lang == null ) {
		return query(null, null, mColumns, KEY_TITLE + " ASC");
		}
		return query(SongListDb.KEY_CODE + " MATCH ? ", new String[] {lang}, mColumns, KEY_TITLE + " ASC");
			}
	

	/**
	 * Returns the cursor already moved to its first row, or null when nothing matches, so callers
	 * test for null instead of checking getCount.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(MyDB_TABLE);
    builder.setProjectionMap(mColumnMap);

    Cursor cursor = builder.query(mDbHelper.getReadableDatabase(),
            columns, selection, selectionArgs, null, null, null);

    if (cursor == null) {
        return null;
    } else if (!cursor.moveToFirst()) {
        cursor.close();
        return null;
    }
    return cursor;
  }

	/**
	 * Same as the three-argument form, with order passed through unchanged as the ORDER BY clause.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns, String order) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(MyDB_TABLE);
		builder.setProjectionMap(mColumnMap);

		Cursor cursor = builder.query(mDbHelper.getReadableDatabase(), columns,
				selection, selectionArgs, null, null, order);

		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

  
  /**
   * This creates/opens the database.
   */
  static class SongListDbHelper extends SQLiteOpenHelper {
  
    private final Context mHelperContext;
    private SQLiteDatabase mDb;
  
    private static final String FTS_DB_CREATE =
      "CREATE VIRTUAL TABLE " + MyDB_TABLE + " USING fts3 (" +
              KEY_ID + " integer primary key autoincrement, " +
              KEY_CODE + " text not null, " +
              KEY_NUMBER + " text not null, " +
              KEY_TITLE + " text not null, " +
              KEY_LYRIC + " text not null, " +
              KEY_ARTIST + " text not null);";
     
    /**
     * Column list matches FTS_DB_CREATE exactly, which lets replace rename this table onto the
     * main one.
     */
    private static final String TEMP_DB_CREATE =
    	      "CREATE VIRTUAL TABLE " + MyTempDB_TABLE + " USING fts3 (" +
    	              KEY_ID + " integer primary key autoincrement, " +
    	              KEY_CODE + " text not null, " +
    	              KEY_NUMBER + " text not null, " +
    	              KEY_TITLE + " text not null, " +
    	              KEY_LYRIC + " text not null, " +
    	              KEY_ARTIST + " text not null);";

    /**
     * Empties the main table but keeps it; run by deleteAllEntries.
     */
    private static final String DEL_ITEMS =
      "DELETE FROM " + MyDB_TABLE + ";";    

    SongListDbHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      mHelperContext = context;
    }
        // called to initialize a cavs songlist db      
    @Override
    public void onCreate(SQLiteDatabase db) {   
      // Keeps the handle so helper writes work during the first open as well.
      mDb = db;
      mDb.execSQL(FTS_DB_CREATE);
    } 


    private void loadSongList() {
        // Runs loadList on a new thread; an IOException is rethrown unchecked on that thread and
        // never reaches the caller.
        new Thread(new Runnable() {
            public void run() {
                try {
                    loadList();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
     
       }

   final void loadList() throws IOException {
    }
   
   
   public long insertEntry(String sno, String title, String artist, String lyric) {
       
       ContentValues initialValues = new ContentValues();
       initialValues.put(KEY_CODE, "eng");
       // Number stored zero-padded so that sorting the text column gives numeric order.
       initialValues.put(KEY_NUMBER, convSongNumber(sno));
       initialValues.put(KEY_TITLE, title);
       initialValues.put(KEY_LYRIC, lyric);
       initialValues.put(KEY_ARTIST, artist);
               
       // Insert it into the database.
       return mDb.insert(MyDB_TABLE, null, initialValues);
   }
   
   public long insertEntry(String ccode, String sno, String title, String artist, String lyric) {
	       
	       ContentValues initialValues = new ContentValues();
	       initialValues.put(KEY_CODE, ccode);
	       initialValues.put(KEY_NUMBER, convSongNumber(sno));
	       initialValues.put(KEY_TITLE, title);
	       initialValues.put(KEY_LYRIC, lyric);
	       initialValues.put(KEY_ARTIST, artist);
	               
	       // Insert it into the database.
	       return mDb.insert(MyDB_TABLE, null, initialValues);
	   }

   public long insertTempEntry(String ccode, String sno, String title, String artist, String lyric) {
	       
	       ContentValues initialValues = new ContentValues();
	       initialValues.put(KEY_CODE, ccode);
	       initialValues.put(KEY_NUMBER, convSongNumber(sno));
	       initialValues.put(KEY_TITLE, title);
	       initialValues.put(KEY_LYRIC, lyric);
	       initialValues.put(KEY_ARTIST, artist);
	               
	       // Insert it into the database.
	       return mDb.insert(MyTempDB_TABLE, null, initialValues);
	   }

	/**
	 * Rewrites every field of the row and resets its code to "eng"; returns the number of rows
	 * changed, 0 when the rowid is absent.
	 */
	public int updateEntry(long rowIndex, String sno, String title,
			String artist, String lyric) {

		// Rows are found by the rowid that insert returns; the FTS3 _id column stays empty.
		String where = "rowid = ?";

		// data to update for the given rowIndex
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_CODE, "eng");
		newValues.put(KEY_NUMBER, convSongNumber(sno));
		newValues.put(KEY_TITLE, title);
		newValues.put(KEY_ARTIST, artist);
		newValues.put(KEY_LYRIC, lyric);

		// Update it in the database.
		return mDb.update(MyDB_TABLE, newValues, where, new String[] { String.valueOf(rowIndex) });
	}

	/**
	 * Same as the form above, but stores the caller's code instead of "eng".
	 */
	public int updateEntry(long rowIndex, String lang, String sno, String title,
			String artist, String lyric) {
		
		String where = "rowid = ?";
		
		// data to update for the given rowIndex
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_CODE, lang);
		newValues.put(KEY_NUMBER, convSongNumber(sno));
		newValues.put(KEY_TITLE, title);
		newValues.put(KEY_ARTIST, artist);
		newValues.put(KEY_LYRIC, lyric);
		
		// Update it in the database.
		return mDb.update(MyDB_TABLE, newValues, where, new String[] { String.valueOf(rowIndex) });
	}

	/**
	 * Updates a row of the staging table, so it needs openTmpDb first.
	 */
	public int updateTempEntry(long rowIndex, String lang, String sno, String title,
			String artist, String lyric) {
		
		String where = "rowid = ?";
		
		// data to update for the given rowIndex
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_CODE, lang);
		newValues.put(KEY_NUMBER, convSongNumber(sno));
		newValues.put(KEY_TITLE, title);
		newValues.put(KEY_ARTIST, artist);
		newValues.put(KEY_LYRIC, lyric);
		
		// Update it in the database.
		return mDb.update(MyTempDB_TABLE, newValues, where, new String[] { String.valueOf(rowIndex) });
	}
   
    // left-pads the song number with zeros to 7 characters
    private String convSongNumber(String sno) {
        // Example: "42" has length 2, so nz = 5 and the result is "0000042"; a number of seven or
        // more characters is returned unchanged. A null sno throws NullPointerException.
        if ( sno.length() < 7 ) {
            char[] snum = new char[7];
            int nz = 7 - sno.length();
            for ( int i=0; i<nz; i++ ) {
                snum[i] = '0';
            }
            for ( int i=0; i<sno.length(); i++ ) {
                snum[i + nz] = sno.charAt(i);
            }
            return new String(snum);
        }
        else {
            return sno;
        }
    }
	      
   
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Only the main table is dropped; onCreate then rebuilds it and also points mDb at this
      // handle.
      db.execSQL("DROP TABLE IF EXISTS " + MyDB_TABLE);
      onCreate(db);
    }

    public boolean deleteAllEntries() {
        // Always returns true; an SQL error throws instead of returning false.
        mDb.execSQL(DEL_ITEMS);
      return true;
    }

    public boolean openTmpDb() {
        mDb.execSQL("DROP TABLE IF EXISTS " + MyTempDB_TABLE);
        mDb.execSQL(TEMP_DB_CREATE);
      return true;
    }

	public void replace() {
    // The drop must come first, because SQLite refuses to rename a table onto a name that is still
    // in use.
    mDb.execSQL("DROP TABLE IF EXISTS " + MyDB_TABLE);
    mDb.execSQL("ALTER TABLE " + MyTempDB_TABLE + " RENAME TO " + MyDB_TABLE);
	}
 
  }

  

}
