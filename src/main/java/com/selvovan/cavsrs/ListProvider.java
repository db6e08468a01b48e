package com.selvovan.cavsrs;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content provider for the song list database.
 */
public class ListProvider extends ContentProvider {
    String TAG = "CAVSListProvider";

    public static String AUTHORITY = "com.selvovan.cavsrs.ListProvider";
    /**
     * Single directory URI for the song list; the matcher maps the same "songlist" path to
     * SEARCH_WORDS.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/songlist");

    // MIME types used for searching words or looking up a single definition
    public static final String WORDS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
            "/vnd.selvovan.cavsrs";
    public static final String DEFINITION_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
            "/vnd.selvovan.cavsrs";

    private SongListDb mListDb;

    // UriMatcher stuff
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    /**
     * Built once during static initialisation, so AUTHORITY must be assigned before this line; it
     * is declared earlier in the file, which keeps that order.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "songlist", SEARCH_WORDS);
        // Matches only a numeric last segment, such as "dictionary/17"; "dictionary/abc" gives
        // NO_MATCH and getType throws.
        matcher.addURI(AUTHORITY, "dictionary/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Both the bare suggestion path and the one carrying a typed query map to the same code,
        // so getType answers for either form.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Opening the database here is cheap setup; returning true tells the system the provider
        // loaded.
        mListDb = new SongListDb(getContext());
        return true;
    }

    /**
     * Queries are not supported; always returns null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
    	return null;
    }

    /**
     * Returns the MIME type for the provided search uri.
     */
    @Override
    public String getType(Uri uri) {
        // Unmatched URIs throw instead of returning null, so a caller with a wrong path gets an
        // exception.
        switch (sURIMatcher.match(uri)) {
        case SEARCH_WORDS:
            return WORDS_MIME_TYPE;
        case GET_WORD:
            return DEFINITION_MIME_TYPE;
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case REFRESH_SHORTCUT:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Always throws an UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws an UnsupportedOperationException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws an UnsupportedOperationException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
