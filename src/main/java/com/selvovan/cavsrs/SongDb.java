/*
 * Loads a song catalogue from an app-private text file into four static parallel lists: title,
 * artist, song number and language code index, all sharing one position per song. Searches run
 * over these lists. They fill the static mSelectIndex with matching positions, store the count,
 * sort the selection and reset mnCursor to 0. getString, getIndex, moveToNext and moveToPosition
 * then read the selection row by row, much like a database cursor. Because all of this state is
 * static, every instance and every static caller share one loaded catalogue and one selection.
 * Searches find nothing until a constructor or reload has filled the lists. insertEntry appends
 * lines in the format loadData parses, and deleteAll empties the file.
 */
package com.selvovan.cavsrs;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongDb {
	
	/**
	 * Number of songs loaded; every loop over the parallel lists is bounded by this count, not by
	 * a list size.
	 */
	private static int mnTotalItems;
	private static List<String> mTitleIndex;
	private static List<String> mArtistIndex;
	private static List<Integer> mNumberIndex;
	private static List<Integer> mCodeIndex;
	
	/**
	 * Positions into the parallel lists for the current search result, in display order.
	 */
	private static List<Integer> mSelectIndex;
	private static int mnSelectCount;
	/**
	 * Position within mSelectIndex of the current row, read by getString and getIndex.
	 */
	private static int mnCursor;
	private static boolean mbSelected;	
	private Context mContext;
	private String mstrError;
	
	public static String LIST_DB_FILE = "songbook.dat";
	private static final boolean mbDbg = false;
	
	class SongItem {
		public String mstrCode;
		public String mstrNum;
		public String mstrTitle;
		public String mstrArtist;
		
		public SongItem(String code, String number, String ttl, String artist) {
			mstrCode = code;
			mstrNum = number;
			mstrTitle = ttl;
			mstrArtist = artist;
		}
	};
	
    /**
     * Orders selected positions by ascending song number, comparing the numbers stored at those
     * positions.
     */
    private static final Comparator<Integer> snumComparator = new Comparator<Integer>(){
    	public int compare(Integer first, Integer second) 
    	{   	    	 
            return mNumberIndex.get(first)- mNumberIndex.get(second);    	        	 
    	}   		
    };
    
    /**
     * Orders selected positions by artist using String.compareTo, which is case-sensitive, so
     * "abba" sorts after "Zed".
     */
    private static final Comparator<Integer> artistComparator = new Comparator<Integer>()
    {
        public int compare(Integer first,Integer second)
        {	           		        	
            String artistfirst = mArtistIndex.get(first);
            String artistsecond = mArtistIndex.get(second);
            
            return artistfirst.compareTo(artistsecond);            
        }
    }; 

    /**
     * Same ordering as artistComparator, applied to titles.
     */
    private static final Comparator<Integer> titleComparator = new Comparator<Integer>()
    {
        public int compare(Integer first,Integer second)
        {	           		        	
            String titlefirst = mTitleIndex.get(first);
            String titlesecond = mTitleIndex.get(second);
            
            return titlefirst.compareTo(titlesecond);            
        }
    };  
    
	/**
	 * Loading here replaces the shared static lists, so building a second SongDb reloads the
	 * catalogue for every caller.
	 */
	public SongDb(Context context) {
		mContext = context;
		loadData();
		mnSelectCount = 0;
	}
	
	// returns 0 when the number can't be parsed
	private int convertSongNumber(String str) {		
		int n;
		
		n = 0;			
		try {
			n = Integer.parseInt(str);
		} catch( NumberFormatException e) {
			n = 0;			
		}
		
		return n;
	}	
	
	/**
	 * Reads one song per line as "code|number|title|artist" or "code|number|title"; lines starting
	 * with "# " are skipped. It returns false and stops at the first bad line. The lists are
	 * replaced at the start of each load, so a failed load leaves the entries parsed before the
	 * bad line. An unparsable or zero song number fails without setting mstrError.
	 */
	private boolean loadData() {
	 
		mstrError = "";
		
		try {
			InputStream is = mContext.openFileInput(LIST_DB_FILE);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF8"), 8192);		
			int skipcount = 0;
    		mnTotalItems = 0;
    		mTitleIndex = new ArrayList<String>();
    		mArtistIndex = new ArrayList<String>();
    		mNumberIndex = new ArrayList<Integer>();
    		mCodeIndex = new ArrayList<Integer>();		    		
		    String str;
		    int mark;
		    
			// The loop ends through the break on end of file; an empty file loads as zero songs
			// and returns true.
			do {				
				str = in.readLine();
				if( str==null ) break;
				
				// an empty line is treated as an error
				if( str.length() <= 0 ) {
					mstrError = "Internal Error!!!";
					is.close();
					return false;
				}
				
				// strip BOM mark
				mark = str.charAt(0);
				// Either byte-order mark is stripped from any line it starts, not just the first.
				if( mark == 0xfeff || mark == 0xfffe ) { 
					str = str.substring(1);
				}
				 
				// A line of one character, or none after stripping, has no "# " and fails the format
				// check below.
				String strMark = str.substring(0, Math.min(2, str.length()));
				if (strMark.equals("# ")) {
					skipcount++;
					continue;
				} else {
					int firstmark = str.indexOf('|');
					if( firstmark < 0 ) {
						// Counts the lines read before this one: 5 items and 2 comments give "at line 7".
						mstrError = "Invalid format [ "+str+" ] at line "+(mnTotalItems+skipcount);
						is.close();
						return false;
					}
					
					int secondmark = str.indexOf('|', firstmark+1);
					if( secondmark < 0 ) {
						mstrError = "Invalid format [ "+str+" ] at line "+(mnTotalItems+skipcount);
						is.close();
						return false;
					}
					
					int thirdmark = str.indexOf('|', secondmark+1);
					
					
					String strCode = null, strNumber = null, strTitle = null, strArtist = null;
					// "c|42|Song|Band" gives code "c", number "42", title "Song" and artist
					// "Band"; everything after the third bar becomes the artist, bars included.
					if( thirdmark < 0 ) { // has no artist
						strCode = str.substring(0, firstmark);
						strNumber = str.substring(firstmark+1, secondmark);
					    strTitle = str.substring(secondmark+1);
					    strArtist = "";
					} else {	// has artist					    
					    strCode = str.substring(0, firstmark);
					    strNumber = str.substring(firstmark+1, secondmark);
					    strTitle = str.substring(secondmark+1, thirdmark);
					    strArtist = str.substring(thirdmark+1);
					}
					
					int sno = convertSongNumber(strNumber);
					if( sno == 0) {
						is.close();
						return false;
					}
					
					mTitleIndex.add(strTitle);
					mArtistIndex.add(strArtist);
					mNumberIndex.add(sno);
					// The stored code is the index CvUtils derives from the code text, which match
					// and countCodePage later compare against.
					mCodeIndex.add((int)CvUtils.getLanguageCodeIndex(strCode));					
					mnTotalItems++;
				}
				
			} while( str != null );
			
			is.close();
			
			return true;
			
		} catch (IOException e) {
			mstrError = "Failed to open song list.";
			return false;
		}		    	
	}
	
	public void reload() {
		loadData();
	}
	

	
	public int getTotalCount() {
		return mnTotalItems;		
	}
	
	/**
	 * "42" becomes "0000042"; strings of 7 or more characters come back unchanged.
	 */
	private String padSongNumber(String sno) { // left-pads with zeros to 7 digits
		if( sno.length() < 7 ) {
			char[] snum = new char[7];
			int start = 7 - sno.length();
			int n;
    		for( n = 0; n < start; n++ ) snum[n] = '0';
    		for( n = 0; n < sno.length(); n++ ) snum[n+start] = sno.charAt(n);
    	
    		return new String(snum);
		}
		return sno;
		
	}
	
	/**
	 * Starts a fresh empty selection but leaves mnSelectCount as it was; each search sets the
	 * count itself.
	 */
	private static void resetSelection() {   		 
		mSelectIndex = new ArrayList<Integer>();
		mnCursor = 0;
	}
	
	private void dumpSelection() {
		int i;
		int n = mSelectIndex.size();
		
		for( i = 0; i < n; i++ ) {
			 Log.d("CDB","item "+String.valueOf(i)+" "+mSelectIndex.get(i));						
		}
	}
	
	/**
	 * Only ASCII digits pass, so "12a" and "" both give false.
	 */
	public static boolean isNumeric(String str)  {  
		int a;
		
		int len = str.length();
		if( len > 0 ) {
			for( a = 0 ; a < len; a++ ) {
				char ch = str.charAt(a);
				if( ch < '0' || ch > '9' ) return false;			
			}
			return true;
		}
		
		return false;  
	}
	
	/**
	 * Selects songs whose artist contains the query, ignoring case, since the query is upper-cased
	 * here and findMatch upper-cases each artist. With query "7", artists containing "7" are
	 * selected first. If none of them is song 7, every song numbered 7 is appended, so a song
	 * never appears twice. The result is then sorted by artist, which mixes the appended songs in
	 * with the rest.
	 */
	public static int getArtistMatches(String artist) {		
		  
		int i;
		String str;
		String art;
		int sno;
		int index = -1;
		
		int count = 0;
		
		// housekeeping     
 		resetSelection();
 		
 		art = artist.toUpperCase();
 		 		
 		sno = -1;
 		// A query of digits only is also treated as a song number; one too long for an int is
 		// matched as text only.
 		if( isNumeric(art) ) {
 			try {
 				sno = Integer.parseInt(art);
 			} catch( NumberFormatException e ) {
 			}
		}
 		
		for( i = 0; i < mnTotalItems; i++ ) {
			str = mArtistIndex.get(i);
			if( findMatch(str, art) ) {			
				mSelectIndex.add(i);
				count++;
				if( sno > 0 ) {
					if( mNumberIndex.get(i) == sno ) { // selected song index
						index = i;
					}
				}
			}		
 		}
		
		// numeric query: if no matched entry has that song number, also add the songs with that number
		if( sno > 0 && index < 0 ) {			
			for( i = 0; i < mnTotalItems; i++ ) {		
				if( sno > 0 ) {
					if( mNumberIndex.get(i) == sno ) { // selected song index
						mSelectIndex.add(i);
						count++;
					}
				}		
	 		}
		}
				
		mnSelectCount = count;
		
		sortByArtist();
		
		mbSelected = true;		
 		
		return count;
	}
	
	/**
	 * The caller must pass an upper-case pattern, since only the text is upper-cased here. For
	 * text "Hello" and pattern "LO", the 'L' at 2 fails on the next char, and the 'L' at 3 is
	 * followed by 'O', so the result is true. Once a first-char hit leaves too little text for the
	 * pattern, no later start can fit either, which is why false is returned at once.
	 */
	private static boolean findMatch(String text, String pattern) {
		
		// invalid search return true for finding all!!!
		if(pattern == null || pattern.length() == 0)
			return true;
			
		if(text == null)
			return false;
		
		// plain substring search
		int tlen = text.length();
		int plen = pattern.length();		
		int i,j;
		
		// pseudo upper case...
		String t = text.toUpperCase();
		
		char p1 = pattern.charAt(0); 
		
		for(i = 0; i< tlen; i++) {		
			if( t.charAt(i)==p1) {
				if( (i+plen) <= tlen ) {
					// first char matches, check the rest
					for(j = 1; j < plen; j++) {
						if( t.charAt(i+j) != pattern.charAt(j))
							break;
					}
					
					if( j >= plen) return true;				
				} else
					return false;
			}
		}
			
		return false;
	}

	/**
	 * Works like getArtistMatches, but on titles, and sorts the result by title.
	 */
	public static int getTitleMatches(String title) {		
		  
		int i;
		String str;
		String ttl;
		int sno;
		int index = -1;
		
		int count = 0;
		
		// housekeeping     
 		resetSelection();
 		
 		ttl = title.toUpperCase();
 		 		
 		sno = -1;
 		if( isNumeric(ttl) ) {
 			try {
 				sno = Integer.parseInt(ttl);
 			} catch( NumberFormatException e ) {
 			}
		}
 		
		for( i = 0; i < mnTotalItems; i++ ) {
			str = mTitleIndex.get(i);
			if( findMatch(str, ttl) ) {			
				mSelectIndex.add(i);
				count++;
				if( sno > 0 ) {
					if( mNumberIndex.get(i) == sno ) { // selected song index
						index = i;
					}
				}
			}		
 		}
		
		// numeric query: if no matched entry has that song number, also add the songs with that number
		if( sno > 0 && index < 0 ) {			
			for( i = 0; i < mnTotalItems; i++ ) {		
				if( sno > 0 ) {
					if( mNumberIndex.get(i) == sno ) { // selected song index
						mSelectIndex.add(i);
						count++;
					}
				}		
	 		}
		}
		
		
		mnSelectCount = count;
		
		sortByTitle();
		
		mbSelected = true;		
 		
		return count;
	}
	
	/**
	 * Every sort puts the cursor back on the first selected row.
	 */
	public static void sortByArtist() {
		Collections.sort(mSelectIndex, artistComparator);   	    
		mnCursor = 0;
	}	
	
	public void sortByNumber() {
		Collections.sort(mSelectIndex, snumComparator);   	    
		mnCursor = 0;
	}
	
	public static void sortByTitle() {
		Collections.sort(mSelectIndex, titleComparator);   	    
		mnCursor = 0;
	}
	
	public static int getAllListByTitle(String code) {
		return match(code, true);
	}
	
	/**
	 * A null code selects all songs; any other code selects the songs whose stored code index
	 * equals CvUtils.getLanguageCodeIndex(code). The selection is then sorted by title or by
	 * artist.
	 */
	private static int match(String code, boolean bTitle) {
		int count = 0;
		int i;
		int codepage;    		
		
		// housekeeping     
 		resetSelection();
 		
 		if( code == null ) {
 			for( i = 0; i < mnTotalItems; i++ ) {
 				mSelectIndex.add(i);
 				count++;
 			}
 		} else {
 			codepage = CvUtils.getLanguageCodeIndex(code);
 		    		
 			for( i = 0; i < mnTotalItems; i++ ) {
 				if( mCodeIndex.get(i) == codepage ) {
 	 				mSelectIndex.add(i);
 	 				count++;
 				}
 			}
 		}
		
		mnSelectCount = count; 
				
		if( bTitle ) sortByTitle(); else sortByArtist();	
		
		mbSelected = true;
		
		return count;
	}
	
	public int getAllListByArtist(String code) {
		return match(code, false);		
	}
	
	/**
	 * Selects songs the same way as match, then orders them by song number.
	 */
	public int getAllListByNumber(String code) {
		int count = 0;
		int i;
		int codepage;    		
		
		// housekeeping     
 		resetSelection();
 		
 		if( code == null ) {
 			for( i = 0; i < mnTotalItems; i++ ) {
 				mSelectIndex.add(i);
 				count++;
 			}
 		} else {
 			codepage = CvUtils.getLanguageCodeIndex(code);
 		    		
 			for( i = 0; i < mnTotalItems; i++ ) {
 				if( mCodeIndex.get(i) == codepage ) {
 	 				mSelectIndex.add(i);
 	 				count++;
 				}
 			}
 		}
		
		mnSelectCount = count; 
				
		sortByNumber();	
		
		mbSelected = true;
		
		return count;
	}
	
	public void clearSelection() {
		mbSelected = false;
		resetSelection();
	}
	
	public boolean isSelected() {
		return mbSelected;
	}
	
	public int countCodePage(String code) {
		int i;    		
		int count = 0;
		
		if( code != null ) {
 			short codepage = CvUtils.getLanguageCodeIndex(code);
 			
 			for( i = 0; i < mnTotalItems; i++ ) {
 				if( mCodeIndex.get(i) == codepage ) count++;
 			}
 			
 			return count;	
 		} else {
 			return 0;
 		}
	}

	/**
	 * Reads the current row: column 0 is the song number as plain decimal without padding, 1 the
	 * title and 2 the artist; any other column gives null. The selection must not be empty.
	 */
	public static String getString(int index) {
		String str = null;
		
		if( index == 0 ) {
			str = Integer.toString(mNumberIndex.get(mSelectIndex.get(mnCursor)));
		}
		else if( index == 1 ) {
			str = mTitleIndex.get(mSelectIndex.get(mnCursor));
		}
		else if( index == 2 ) {
			str = mArtistIndex.get(mSelectIndex.get(mnCursor));
		}
		
		return str;
	}
	
	/**
	 * Gives the current row's position in the full lists, which getNumber, getArtist and getTitle
	 * take as their index.
	 */
	public int getIndex() {
		return mSelectIndex.get(mnCursor);
	}
	
	public String getNumber(int index) {
		return Integer.toString(mNumberIndex.get(index));
	}
	
	public String getArtist(int index) {
		return mArtistIndex.get(index);
	}
	
	public String getTitle(int index) {
		return mTitleIndex.get(index);
	}
	
	public static int getCount() {
		return mnSelectCount;		
	}
	
	/**
	 * Stops on the last row instead of passing it: with 3 selected rows, repeated calls move the
	 * cursor 0, 1, 2, 2.
	 */
	public static void moveToNext() {
		if( mnCursor < (mnSelectCount-1) ) mnCursor++;					
	}
	
	/**
	 * Positions at or past the selected count are ignored and leave the cursor where it was.
	 */
	public static void moveToPosition(int idx) {
		if( idx < mnSelectCount ) mnCursor = idx;					
	}
	
	/**
	 * Returns the title of the first loaded song with that number, or null if none has it;
	 * findArtist does the same for artists.
	 */
	public static String findTitle(int sno) {
		String strTitle = null;
		for( int n = 0; n < mnTotalItems; n++ ) {
			if(mNumberIndex.get(n) == sno) {
				strTitle = mTitleIndex.get(n);
				break;
			}	
		}
		return strTitle;
	}
	
	public static String findArtist(int sno) {
		String strArtist = null;
		for( int n = 0; n < mnTotalItems; n++ ) {
			if(mNumberIndex.get(n) == sno) {
				strArtist = mArtistIndex.get(n);
				break;
			}			
		}
		return strArtist;
	}
	
	/**
	 * Appends one line that loadData can parse, opening and closing the file on each call. The
	 * in-memory lists do not change until reload is called.
	 */
	public static void insertEntry(Context context, String code, String number, String title, String artist) throws IOException {
		OutputStream os = context.openFileOutput(LIST_DB_FILE,Context.MODE_APPEND );
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF8"), 8192);
		
		out.write(code);
		out.write("|");
		out.write(number);
		out.write("|");
		out.write(title);
		out.write("|");
		out.write(artist);
		out.newLine();
		out.flush();
		out.close();
		os.flush();
		os.close();		
	}
	
	/**
	 * Writer kept open between calls of the six-argument insertEntry until closeEntry closes it.
	 */
	static OutputStream mOs;
	static BufferedWriter mOut;
	
	public static void insertEntry(Context context, String code, String number, String title, String artist, String lyric) throws IOException {
		// The first call after a closeEntry, or the very first call, opens the file for appending;
		// later calls reuse that writer.
		if(mOs == null ) {
			mOs = context.openFileOutput(LIST_DB_FILE,Context.MODE_APPEND );
			mOut = new BufferedWriter(new OutputStreamWriter(mOs, "UTF8"), 8192);
		}
		
		mOut.write(code);
		mOut.write("|");
		mOut.write(number);
		mOut.write("|");
		mOut.write(title);
		mOut.write("|");
		mOut.write(artist);
		mOut.newLine();
	}
	
	/**
	 * Flushes and closes the shared writer; clearing mOs makes the next insertEntry open the file
	 * again.
	 */
	public static void closeEntry() throws IOException {
		mOut.flush();
		mOut.close();
		mOs.flush();
		mOs.close();
		mOs = null;
	}
	
	/**
	 * MODE_PRIVATE opens the file truncated and nothing is written, so the file is left empty and
	 * the next load finds zero songs.
	 */
	public static void deleteAll(Context context) throws IOException {
		OutputStream os = context.openFileOutput(LIST_DB_FILE,Context.MODE_PRIVATE);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF8"), 8192);
		
		out.flush();
		out.close();
		os.flush();
		os.close();		
	}
}
