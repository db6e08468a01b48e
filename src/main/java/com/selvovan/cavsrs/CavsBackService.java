/*
 * Keeps a TCP link from an Android service to a song-booking server and relays the app's requests
 * over it. Public synchronized request methods store their parameters in fields and set
 * miRequestService. The background loop, once in STATE_LOGIN, sends the matching packet under the
 * same lock and then resets the field. Replies are parsed in checkRxData from framed packets and
 * written into fields that the UI polls through getters such as bookStatus, respStatus and
 * checkBookList. After a connect, the loop sends a sync request, may download the whole song
 * catalogue (STATE_UPDATE_DB), and then reaches STATE_LOGIN; an I/O failure sets STATE_ABORT and
 * nulls the channel, so the next pass reconnects. A separate Socket-based ConnectThread and
 * ConnectedThread pair is driven by connect, connected, send and stop.
 */
package com.selvovan.cavsrs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SocketChannel;

public class CavsBackService extends Service {
	private static final String TAG = "CAVSBack";
	private static final boolean bDbg = false;
	private Context mContext;

	/**
	 * Socket shared by ConnectThread and ConnectedThread; connectionLost and connectionFailed
	 * reset it to null.
	 */
	static public Socket s = null;
	/**
	 * Channel used by the background loop; null means not connected, and the loop's next pass
	 * calls connectServer.
	 */
	private SocketChannel sChannel = null;
	/**
	 * Pending request code; 0 means none. Request methods that check it return 2 while it is
	 * positive, so only one request is queued at a time.
	 */
	private int miRequestService;
	/**
	 * Command codes sent in the header. Most replies use the same code with 0x8000 added, e.g.
	 * REQ_BOOK 0x0140 is answered by RESP_BOOK 0x8140.
	 */
	private static final int REQ_POLL_DEV = 256;
	private static final int REQ_SYNC_DB = 0x0110;
	private static final int REQ_UPDATE_DB = 0x0120;
	private static final int REQ_BOOK = 0x0140;
	private static final int REQ_USER_FAVORITE = 0x200;
	private static final int REQ_NEW_USER = 0x201;
	private static final int REQ_SET_FAVORITE = 0x202;
	private static final int REQ_ADD_FAVORITE = 0x203;
	private static final int REQ_ADD_FAVORITE_FORCE = 0x204;
	private static final int REQ_REMOTE_CONTROLLER = 0x400;
	private static final int REQ_BOOKLIST = 0x410;
	private static final int REQ_BOOKLIST2 = 0x420;
	private static final int REQ_BOOKLIST3 = 0x430;
	/**
	 * Parameters of the pending request, read by sendBook and sendAddFavoriteItem on the loop
	 * thread.
	 */
	private int miRequestNumber;
	private String mstrRequestName;
	private int miRequestPitch;
	private int miRequestTempo;
	private int miRequestRc;
	/**
	 * A remote-control key is queued apart from miRequestService, so it can go out in the same
	 * pass as another request.
	 */
	private boolean mbRequestRc;
	private static final int RESP_SYNC_DB = 0x8110;
	private static final int RESP_UPDATE_DB = 0x8120;
	private static final int RESP_DONE_UPDATE_DB = 0x8121;
	private static final int RESP_MULTIUPDATE_DB = 0x8124;
	private static final int RESP_BOOK = 0x8140;
	/**
	 * -1 while waiting (set when a request is posted), 0 rejected, 1 confirmed; bookStatus maps
	 * these. The add-favorite reply counts pktResp 0 as confirmed, while the booking reply counts
	 * a zero result int as rejected.
	 */
	private int miRespBook;
	/**
	 * Values returned by bookStatus.
	 */
	public static final int BOOK_RESP_WAIT = 0;
	public static final int BOOK_RESP_CONFIRMED = 1;
	public static final int BOOK_RESP_REJECTED = 2;
	public static final int BOOK_RESP_CANCELED = 3;

	private static final int RESP_USER_FAVORITE = 0x8200;
	private static final int RESP_NEW_USER = 0x8201;
	private static final int RESP_SET_FAVORITE = 0x8202;
	private static final int RESP_ADD_FAVORITE = 0x8203;
	private static final int RESP_MESSAGE = 0x81000;

	private int miServerResp; // -1 : waiting, 0 : response received
	/**
	 * pktResp of the last new-user or favorite-list reply, returned by getResponse.
	 */
	private int miServerRespResult;
	private static final int RESP_BOOKLIST = 0x8410;
	private static final int RESP_BOOKLIST2 = 0x8420;
	private static final int RESP_BOOKLIST3 = 0x8430;
	/**
	 * Set when a booklist reply changes any entry; cleared only by resetBookList and
	 * clearBookList.
	 */
	private boolean mbBooklistUpdated;
	/**
	 * True while checkRxData is copying a v2 or v3 booklist reply, so checkBookList reports no
	 * update while the copy is half done.
	 */
	private boolean mbBookListUpdateFlag;
	private int miRespFavoriteList;

	/**
	 * Every header is 16 bytes: these 4 tag bytes, then three ints in ByteBuffer's default
	 * big-endian order.
	 */
	private static final byte TAG_ID0 = (byte) 'C'; // packet tag
	private static final byte TAG_ID1 = (byte) 'A'; // packet tag
	private static final byte TAG_ID2 = (byte) 'V'; // packet tag
	private static final byte TAG_ID3 = (byte) 'S'; // packet tag

	// [Tag]+[Command]+[Length]+[Response]+[Data]
	// [Tag] : "CAVS"
	// [Command] : Requested Service Code
	// [Length] : Length of data
	// [Response]: Server response code

	public static final int MaxBookList = 32;
	/**
	 * A v2 booklist reply carries 12 entries and a v3 reply carries 4; the local arrays are sized
	 * for MaxBookList (32).
	 */
	public static final int MaxActualBookList2 = 12;
	public static final int MaxActualBookList3 = 4;
	/**
	 * Names and passwords always go out as exactly 20 UTF-16 chars (40 bytes), truncated or padded
	 * with NULs.
	 */
	public static final int MaxCustomerNameLength = 20;

	/**
	 * Host messages are a fixed 40 chars.
	 */
	public static final int MaxMessageLength = 40;

	private NotificationManager mNM;
	/**
	 * Notification ids, assigned in onCreate; each new notification under the same id replaces the
	 * previous one.
	 */
	public static int MOOD_NOTIFICATIONS;
	public static int MOOD_MSG_NOTIFICATIONS;

	/**
	 * miState is changed through setState; the loop's protocol phase is kept separately in
	 * miConnectionStatus.
	 */
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECT_FAILED = 3;
	public static final int STATE_CONNECTED = 4; // now connected to the server
	public static final int STATE_LOGIN = 10; // ready for requests
	public static final int STATE_ABORT = 32; // connection lost

	private static final int STATE_CHECK_DB = 5;
	public static final int STATE_UPDATE_DB = 6;

	/**
	 * Sized to FavoriteList.MaxFavoriteList in onCreate; entries greater than 0 count as used in
	 * getFavoriteItemCount.
	 */
	private static int[] mFavoriteList;
	/**
	 * Pause in ms after a failed connectServer before the loop retries.
	 */
	private static final long CONNECT_DELAY = 1200L;

	/**
	 * Gate set by initService and cleared by disableService; while false the loop drops any
	 * connection and idles, and notifyConnect posts nothing.
	 */
	private boolean mbInit;
	public int miServerIp = 0;
	public int miServerPort = 3838;

	public String mstrError;

	/**
	 * Compared with the count and time in the server's sync reply to decide whether the catalogue
	 * must be downloaded again.
	 */
	private int miCurrentSongCount;
	private long mlDbTimeStamp;
	private SongListDb mDb = null;
	private static final int LedRed = 0;
	private static final int LedGreen = 1;
	private static final int LedBlue = 2;

	/**
	 * Protocol phase of the loop; request methods accept work only when it equals STATE_LOGIN.
	 */
	private int miConnectionStatus = 0;
	private int miState;
	private String mstrUserName;
	private String mstrUserPassword;
	private String mstrHostMessage;
	private String mstrNewUserName;
	private char[] mchMessage;
	private boolean mbSongDbUpdated;
	public boolean mbEnablePitch;
	public boolean mbEnableTempo;
	public boolean mbEnableSync;
	public boolean mbEnableCancel;
	public boolean mbEnableCustomerName;
	/**
	 * Filled from the sync reply; setFlagRemocon can overwrite it locally.
	 */
	public byte mcRemoconMode;
	private int miCurrentPitchOffset;
	private int miCurrentTempoOffset;
	/**
	 * Flat name store, 20 chars per booklist entry; entry i starts at i * 20.
	 */
	private char[] mchBookListName;
	private int mBookList[];
	private int mBookListPitch[];
	private int mBookListTempo[];

	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private volatile Thread mBackThread; // runs backgroundThread until onDestroy

	/**
	 * Owns rxBuf and txBuf; all sends and all reply parsing happen on this single thread.
	 */
	private Runnable backgroundThread = new Runnable() {
		private int pktCmd;
		private int pktLen;
		private int pktResp;
		private int iCurrentIndex; // index of the next expected song entry
		// Song count from the sync reply; 0 makes requestUpdateDb refuse, so no download starts.
		private int iTotalSongs;
		// Collects partial reads across passes; a packet body larger than capacity minus 16 (8176
		// bytes) is rejected by isValidTag.
		private ByteBuffer rxBuf = ByteBuffer.allocateDirect(8192);
		// Holds one outgoing packet; each send method clears it first and flips it before writing.
		private ByteBuffer txBuf = ByteBuffer.allocateDirect(1024);
		private char[] charCode;

		@Override
		public void run() {
			int iCount = 0;
			charCode = new char[3];

			// Runs until onDestroy sets mBackThread to null; the check is made once per pass, so
			// the current pass finishes first.
			while (mBackThread == Thread.currentThread()) {
				if (!mbInit) {
					if (sChannel != null) {
						disconnectServer();
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// No server address: close any open channel and poll every 300 ms until one is
				// set.
				if (miServerIp == 0) {
					if (sChannel != null) {
						connectionLost();
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					iCount++;
					continue;
				}

				// Clearing rxBuf after each attempt keeps bytes from an earlier connection from
				// being parsed as new packets.
				if (sChannel == null) {
					if (!connectServer()) {
						try {
							Thread.sleep(CONNECT_DELAY);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					rxBuf.clear();
					continue;
				}

				switch (miConnectionStatus) {
				case STATE_LOGIN:
					// The request methods post under the same lock, so none lands between handling and reset
					synchronized (CavsBackService.this) {
						// Sends the pending request, if any, in the same locked block that then
						// resets it.
						switch (miRequestService) {
						case REQ_USER_FAVORITE: // LOAD FAVORITE LIST
							sendUserInfo(miRequestService, mstrUserName);
							break;
						case REQ_NEW_USER: // ADD NEW USER
							sendUserInfo(miRequestService, mstrNewUserName);
							break;
						case REQ_BOOK: // SONG REQUEST
							sendBook();
							break;
						case REQ_ADD_FAVORITE: // ADD ITEM TO FAVORITE LIST
						case REQ_ADD_FAVORITE_FORCE: // ADD ITEM TO FAVORITE LIST
							sendAddFavoriteItem(miRequestService);
							break;
						case REQ_SET_FAVORITE: // UPDATE FAVORITE LIST
							sendUpdateFavoriteList();
							break;
						case REQ_BOOKLIST: // QUERY BOOKLIST
						case REQ_BOOKLIST2: // QUERY BOOKLIST v2
						case REQ_BOOKLIST3: // QUERY BOOKLIST v3
							queryBookList();
							miRequestService = 0;
							break;
						default:
							break;
						}
						// Resets the request so it is sent only once and the next request method
						// call is accepted.
						miRequestService = 0;
						if (mbRequestRc) {
							mbRequestRc = false;
							sendRcKey();
						}
					}
					break;
				case STATE_ABORT:
					break;
				// Sends the local timestamp; on success the phase becomes STATE_CHECK_DB, which
				// has no case, so the loop only reads until RESP_SYNC_DB moves it on. On a write
				// failure connectionLost has already set STATE_ABORT.
				case STATE_CONNECTED:
					if (requestSyncDb()) {
						miConnectionStatus = STATE_CHECK_DB;
					}
					break;
				case STATE_UPDATE_DB:
					break;
				default:
					break;
				}

				// Runs on every pass, whatever the phase, so replies are read while a request is
				// waiting.
				checkRxData();

			}
		}

		// Header-only packet with length 0; the key code travels in the header's response field.
		private void sendRcKey() {
			txBuf.clear();
			setHeader(txBuf, REQ_REMOTE_CONTROLLER, 0, miRequestRc);
			txBuf.flip();
			mstrError = "";
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				mstrError = "connection aborted.";
			}
		}

		// Header-only packet whose command is the pending booklist code (v1, v2 or v3).
		private void queryBookList() {
			txBuf.clear();
			setHeader(txBuf, miRequestService, 0);
			txBuf.flip();
			mstrError = "";
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				mstrError = "connection aborted.";
			}
		}

		// Body is 52 bytes: song number, pitch and tempo ints, then a 40-byte name.
		private void sendBook() {
			int len;
			txBuf.clear();
			setHeader(txBuf, REQ_BOOK, 4 + 4 + 4 + MaxCustomerNameLength * 2);
			txBuf.putInt(miRequestNumber);
			txBuf.putInt(miRequestPitch);
			txBuf.putInt(miRequestTempo);
			if (mstrRequestName == null) {
				len = 0;
			} else {
				len = mstrRequestName.length();
			}
			// Max name length is 20 characters...
			if (len > MaxCustomerNameLength) {
				len = MaxCustomerNameLength;
			}
			// A null name gives len 0, so the second loop writes 20 NULs; "Ann" gives 3 chars and
			// then 17 NULs.
			int n;
			for (n = 0; n < len; n++) {
				txBuf.putChar(mstrRequestName.charAt(n));
			}
			for (; n < MaxCustomerNameLength; n++) {
				txBuf.putChar('\0');
			}

			txBuf.flip();
			mstrError = "";
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				mstrError = "connection aborted.";
			}
		}

		// Same layout as sendBook without pitch and tempo, 44 bytes of body; cmd selects the
		// normal or the forced add.
		private void sendAddFavoriteItem(int cmd) {
			int len;
			txBuf.clear();
			setHeader(txBuf, cmd, 4 + MaxCustomerNameLength * 2);
			txBuf.putInt(miRequestNumber);
			if (mstrRequestName == null) {
				len = 0;
			} else {
				len = mstrRequestName.length();
			}
			// Max name length is 20 characters...
			if (len > MaxCustomerNameLength) {
				len = MaxCustomerNameLength;
			}
			int n;
			for (n = 0; n < len; n++) {
				txBuf.putChar(mstrRequestName.charAt(n));
			}
			for (; n < MaxCustomerNameLength; n++) {
				txBuf.putChar('\0');
			}

			txBuf.flip();
			mstrError = "";
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				mstrError = "connection aborted.";
			}
		}

		// Header length is 40 without a password and 80 with one, matching the fields written
		// below; strName must not be null, since length() is called on it.
		private void sendUserInfo(int cmd, String strName) {
			int len;

			txBuf.clear();
			if (mstrUserPassword == null) {
				setHeader(txBuf, cmd, MaxCustomerNameLength * 2);
			} else {
				setHeader(txBuf, cmd, MaxCustomerNameLength * 4);
			}
			len = strName.length();
			// Max name length is 20 characters...
			if (len > MaxCustomerNameLength) {
				len = MaxCustomerNameLength;
			}
			int n;
			for (n = 0; n < len; n++) {
				txBuf.putChar(strName.charAt(n));
			}
			for (; n < MaxCustomerNameLength; n++) {
				txBuf.putChar('\0');
			}

			if (mstrUserPassword != null) {
				len = mstrUserPassword.length();
				// Max password length is 20 characters...
				if (len > MaxCustomerNameLength) {
					len = MaxCustomerNameLength;
				}
				for (n = 0; n < len; n++) {
					txBuf.putChar(mstrUserPassword.charAt(n));
				}
				for (; n < MaxCustomerNameLength; n++) {
					txBuf.putChar('\0');
				}
			}
			txBuf.flip();
			mstrError = "";
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				mstrError = "connection aborted.";
			}
		}

		// Body is the current user name, the password when one is set, then every favorite slot as
		// an int; mstrUserName comes from loadFavoriteList or a successful new-user reply.
		private void sendUpdateFavoriteList() {
			int len;
			int n;

			txBuf.clear();
			if (mstrUserPassword == null) {
				setHeader(txBuf, REQ_SET_FAVORITE,
						MaxCustomerNameLength * 2 + FavoriteList.MaxFavoriteList * 4);
			} else {
				setHeader(txBuf, REQ_SET_FAVORITE,
						MaxCustomerNameLength * 4 + FavoriteList.MaxFavoriteList * 4);
			}
			len = mstrUserName.length();
			// Max name length is 20 characters...
			if (len > MaxCustomerNameLength) {
				len = MaxCustomerNameLength;
			}
			for (n = 0; n < len; n++) {
				txBuf.putChar(mstrUserName.charAt(n));
			}
			for (; n < MaxCustomerNameLength; n++) {
				txBuf.putChar('\0');
			}

			if (mstrUserPassword != null) {
				len = mstrUserPassword.length();
				// Max password length is 20 characters...
				if (len > MaxCustomerNameLength) {
					len = MaxCustomerNameLength;
				}
				for (n = 0; n < len; n++) {
					txBuf.putChar(mstrUserPassword.charAt(n));
				}
				for (; n < MaxCustomerNameLength; n++) {
					txBuf.putChar('\0');
				}
			}

			for (n = 0; n < FavoriteList.MaxFavoriteList; n++) {
				txBuf.putInt(mFavoriteList[n]);
			}

			txBuf.flip();
			mstrError = "";
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				mstrError = "connection aborted.";
			}
		}

		private void clearFavoriteList() {
			int n;

			for (n = 0; n < FavoriteList.MaxFavoriteList; n++) {
				mFavoriteList[n] = 0;
			}
		}

		// Reads the favorite slots from the reply body in order, one int each.
		private void copyFavoriteList() {
			int n;

			for (n = 0; n < FavoriteList.MaxFavoriteList; n++) {
				mFavoriteList[n] = rxBuf.getInt();
			}
		}

		// Handles one catalogue item for mDb: a negative index ends the download and moves to
		// STATE_LOGIN; otherwise it reads four char strings whose lengths came first.
		private void updateDbItem() {
			int index = rxBuf.getInt();
			int lenNumber = rxBuf.get();
			int lenTitle = rxBuf.get();
			int lenLyric = rxBuf.get();
			int lenArtist = rxBuf.get();
			if (index < 0) {
				miConnectionStatus = STATE_LOGIN;
				notifyConnect(1);
				return;
			} else {
				String strNumber = "";
				String strTitle = "";
				String strArtist = "";
				String strLyric = "";
				if (lenNumber > 0) {
					char[] chars = new char[lenNumber];
					for (int n = 0; n < lenNumber; n++) {
						chars[n] = rxBuf.getChar();
					}
					strNumber = new String(chars);
				}
				if (lenTitle > 0) {
					char[] chars = new char[lenTitle];
					for (int n = 0; n < lenTitle; n++) {
						chars[n] = rxBuf.getChar();
					}
					strTitle = new String(chars);
				}

				if (lenLyric > 0) {
					char[] chars = new char[lenLyric];
					for (int n = 0; n < lenLyric; n++) {
						chars[n] = rxBuf.getChar();
					}
					strLyric = new String(chars);
				}
				if (lenArtist > 0) {
					char[] chars = new char[lenArtist];
					for (int n = 0; n < lenArtist; n++) {
						chars[n] = rxBuf.getChar();
					}
					strArtist = new String(chars);
				}

				// Only the expected index is stored; any other index is dropped and no further
				// request is sent from here.
				if (index == iCurrentIndex) {
					mDb.insertEntry(strNumber, strTitle, strArtist, strLyric);
					iCurrentIndex += 1;
					if (iCurrentIndex >= iTotalSongs) {
						CavsApplication app = (CavsApplication) getApplicationContext();
						app.updateDbTime(mlDbTimeStamp);
						miConnectionStatus = STATE_LOGIN;
						notifyConnect(1);
					} else {
						requestUpdateDb();
					}
				}
			}
		}

		// Item layout: int index, four length bytes (number, title, lyric, artist), a 3-char
		// language code, then the strings in that order. Returns 1 when the download should end
		// (negative index, unknown code, last item, or unexpected index) and 0 after asking for
		// the next item.
		private int updateSongListItem() throws IOException {
			int index = rxBuf.getInt();
			int lenNumber = rxBuf.get();
			int lenTitle = rxBuf.get();
			int lenLyric = rxBuf.get();
			int lenArtist = rxBuf.get();

			if (index < 0) {
				return 1;
			} else {
				String strNumber = "";
				String strTitle = "";
				String strArtist = "";
				int n;
				// get() returns a signed byte, so a length is at most 127 and fits this 256-char
				// scratch array.
				char[] chars = new char[256];

				charCode = new char[3];
				for (n = 0; n < 3; n++) {
					charCode[n] = rxBuf.getChar();
				}
				String strCode = new String(charCode);
				// An unknown language code moves the position to the limit, discarding the rest of
				// the read data, and ends the download.
				if (CvUtils.getLanguageCodeIndex(strCode) < 0) {
					rxBuf.position(rxBuf.limit());
					return 1;
				}

				if (lenNumber > 0) {
					for (n = 0; n < lenNumber; n++) {
						chars[n] = rxBuf.getChar();
					}
					strNumber = new String(chars, 0, lenNumber);
				}
				if (lenTitle > 0) {
					for (n = 0; n < lenTitle; n++) {
						chars[n] = rxBuf.getChar();
					}
					strTitle = new String(chars, 0, lenTitle);
				}

				// Lyric chars are read only to move past them; they are not stored.
				if (lenLyric > 0) {
					for (n = 0; n < lenLyric; n++) {
						chars[n] = rxBuf.getChar();
					}
				}
				if (lenArtist > 0) {
					for (n = 0; n < lenArtist; n++) {
						chars[n] = rxBuf.getChar();
					}
					strArtist = new String(chars, 0, lenArtist);
				}
				if (index == iCurrentIndex) {
					SongDb.insertEntry(mContext, strCode, strNumber, strTitle,
							strArtist);
					iCurrentIndex += 1;
					if (iCurrentIndex >= iTotalSongs) {
						CavsApplication app = (CavsApplication) getApplicationContext();
						app.updateDbTime(mlDbTimeStamp);
						mbSongDbUpdated = true;
						return 1;
					} else {
						requestUpdateDb();
						return 0;
					}
				}
			}
			// An index other than the expected one also ends the download; the caller then moves
			// to STATE_LOGIN.
			return 1;
		}

		// One leading index is followed by items records, each with its own lengths and code;
		// index advances per record. Example: index 10, items 3, iCurrentIndex 11: record 10 is
		// skipped, 11 and 12 are inserted, and iCurrentIndex ends at 13.
		private int updateMultiSongListItem(int items) throws IOException {
			int index = rxBuf.getInt();
			if (index < 0) {
				return 1;
			} else {

				charCode = new char[3];
				char[] chars = new char[256];

				for (int c = 0; c < items; c++) {

					int lenNumber = rxBuf.get();
					int lenTitle = rxBuf.get();
					int lenLyric = rxBuf.get();
					int lenArtist = rxBuf.get();

					String strNumber = "";
					String strTitle = "";
					String strArtist = "";
					int n;

					for (n = 0; n < 3; n++) {
						charCode[n] = rxBuf.getChar();
					}
					String strCode = new String(charCode);
					if (CvUtils.getLanguageCodeIndex(strCode) < 0) {
						rxBuf.position(rxBuf.limit());
						return 1;
					}

					if (lenNumber > 0) {
						for (n = 0; n < lenNumber; n++) {
							chars[n] = rxBuf.getChar();
						}
						strNumber = new String(chars, 0, lenNumber);
					}
					if (lenTitle > 0) {
						for (n = 0; n < lenTitle; n++) {
							chars[n] = rxBuf.getChar();
						}
						strTitle = new String(chars, 0, lenTitle);
					}

					if (lenLyric > 0) {
						for (n = 0; n < lenLyric; n++) {
							chars[n] = rxBuf.getChar();
						}
					}
					if (lenArtist > 0) {
						for (n = 0; n < lenArtist; n++) {
							chars[n] = rxBuf.getChar();
						}
						strArtist = new String(chars, 0, lenArtist);
					}

					if (index == iCurrentIndex) {
						SongDb.insertEntry(mContext, strCode, strNumber,
								strTitle, strArtist, null);
						iCurrentIndex += 1;
					}
					index++;
				}
				// After each batch, either finish (store the time and close the insert session) or
				// ask for the next batch from iCurrentIndex.
				if (iCurrentIndex >= iTotalSongs) {
					CavsApplication app = (CavsApplication) getApplicationContext();
					app.updateDbTime(mlDbTimeStamp);
					mbSongDbUpdated = true;
					SongDb.closeEntry();
					return 1;
				} else {
					requestUpdateDb();
					return 0;
				}
			}
		}

		// The channel is non-blocking, so read returns 0 when nothing arrived; the 10 ms sleep
		// keeps the loop from spinning. Bytes are appended after any partial packet kept from the
		// last pass.
		private void checkRxData() {

			try {
				if (!sChannel.isConnected()) {
					connectionLost();
					return;
				} else {
					int numBytesRead = sChannel.read(rxBuf);
					if (numBytesRead < 0) {
						connectionLost();
						return;
					}
					if (numBytesRead == 0) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
						return;
					}
				}
				rxBuf.flip();

				while (isValidTag(rxBuf)) {
					// The end is taken from the body start, so the next packet is found even when
					// a handler reads less than pktLen.
					int pktEnd = rxBuf.position() + pktLen;
					switch (pktCmd) {
					// On success the new name becomes the current user with an empty favorite
					// list.
					case RESP_NEW_USER:
						miServerResp = 0;
						miRespFavoriteList = pktResp;
						miServerRespResult = pktResp;
						if (miServerRespResult == 0) {
							clearFavoriteList();
							mstrUserName = mstrNewUserName;
						}
						break;
					case RESP_ADD_FAVORITE:
						if (pktResp == 0) {
							miRespBook = 1;
						} else {
							miRespBook = 0;
						}
						break;
					case RESP_USER_FAVORITE:
						copyFavoriteList();
						miRespFavoriteList = pktResp;
						miServerResp = 0;
						miServerRespResult = pktResp;
						break;
					// Body: int song total, long database time, six flag and mode bytes, two
					// padding bytes.
					case RESP_SYNC_DB:
						iCurrentIndex = 0;
						iTotalSongs = rxBuf.getInt();
						long dbtime = rxBuf.getLong();
						mbEnablePitch = rxBuf.get() > 0;
						mbEnableTempo = rxBuf.get() > 0;
						mbEnableSync = rxBuf.get() > 0;
						mbEnableCancel = rxBuf.get() > 0;
						mbEnableCustomerName = rxBuf.get() > 0;
						mcRemoconMode = rxBuf.get();
						rxBuf.get();
						rxBuf.get(); // alignment.
						// A differing time or count wipes the local catalogue and downloads it
						// again; the new time is stored by updateDbTime only after the last item.
						if (dbtime != mlDbTimeStamp
								|| iTotalSongs != miCurrentSongCount) {
							SongDb.deleteAll(mContext);
							// false when the total is 0 or the write failed; with 0 songs the
							// phase goes straight to STATE_LOGIN with an empty table.
							if (requestUpdateDb()) {
								miConnectionStatus = STATE_UPDATE_DB;
								notifyConnect(2);
								mlDbTimeStamp = dbtime;
							} else {
								miConnectionStatus = STATE_LOGIN;
								notifyConnect(1);
							}
						} else {
							miConnectionStatus = STATE_LOGIN;
							notifyConnect(1);
						}
						break;
					case RESP_UPDATE_DB:
						if (updateSongListItem() > 0) {
							miConnectionStatus = STATE_LOGIN;
							notifyConnect(1);
						}
						break;
					case RESP_MULTIUPDATE_DB:
						if (updateMultiSongListItem(pktResp) > 0) {
							miConnectionStatus = STATE_LOGIN;
							notifyConnect(1);
						}
						break;
					// Body: a result int, then 12 ints that are read past.
					case RESP_BOOK:
						int resp = rxBuf.getInt();
						for (int n = 0; n < MaxActualBookList2; n++) {
							rxBuf.getInt();
						}
						if (resp == 0) {
							miRespBook = 0;
						} else {
							miRespBook = 1;
						}
						break;
					// 32 song numbers; the update flag is raised only if some entry changed.
					case RESP_BOOKLIST:
						boolean bListUpdated = false;
						for (int n = 0; n < MaxBookList; n++) {
							int num = rxBuf.getInt();
							if (num != mBookList[n]) {
								bListUpdated = true;
								mBookList[n] = num;
							}
						}
						if (bListUpdated) {
							mbBooklistUpdated = true;
						}
						break;
					// Body: 12 ints, 12 pitch bytes, 12 tempo bytes, then 12 * 20 name chars, 552
					// bytes in all. The current offsets come from entry 0.
					case RESP_BOOKLIST2:
						bListUpdated = false;
						mbBookListUpdateFlag = true;
						for (int n = 0; n < MaxActualBookList2; n++) {
							int num = rxBuf.getInt();
							if (num != mBookList[n]) {
								bListUpdated = true;
								mBookList[n] = num;
							}
						}
						for (int n = 0; n < MaxActualBookList2; n++) {
							int num = rxBuf.get();
							if (num != mBookListPitch[n]) {
								bListUpdated = true;
								mBookListPitch[n] = num;
							}
						}
						for (int n = 0; n < MaxActualBookList2; n++) {
							int num = rxBuf.get();
							if (num != mBookListTempo[n]) {
								bListUpdated = true;
								mBookListTempo[n] = num;
							}
						}
						miCurrentTempoOffset = mBookListTempo[0];
						miCurrentPitchOffset = mBookListPitch[0];

						for (int n = 0; n < MaxActualBookList2
								* MaxCustomerNameLength; n++) {
							mchBookListName[n] = rxBuf.getChar();
						}
						if (bListUpdated) {
							mbBooklistUpdated = true;
						}
						mbBookListUpdateFlag = false;
						break;
					// Body: tempo and pitch ints first, then 4 numbers, 4 pitch bytes, 4 tempo
					// bytes and 4 * 20 name chars, 192 bytes in all.
					case RESP_BOOKLIST3:
						bListUpdated = false;
						mbBookListUpdateFlag = true;
						miCurrentTempoOffset = rxBuf.getInt();
						miCurrentPitchOffset = rxBuf.getInt();
						for (int n = 0; n < MaxActualBookList3; n++) {
							int num = rxBuf.getInt();
							if (num != mBookList[n]) {
								bListUpdated = true;
								mBookList[n] = num;
							}
						}
						for (int n = 0; n < MaxActualBookList3; n++) {
							int num = rxBuf.get();
							if (num != mBookListPitch[n]) {
								bListUpdated = true;
								mBookListPitch[n] = num;
							}
						}
						for (int n = 0; n < MaxActualBookList3; n++) {
							int num = rxBuf.get();
							if (num != mBookListTempo[n]) {
								bListUpdated = true;
								mBookListTempo[n] = num;
							}
						}
						for (int n = 0; n < MaxActualBookList3
								* MaxCustomerNameLength; n++) {
							mchBookListName[n] = rxBuf.getChar();
						}
						if (bListUpdated) {
							mbBooklistUpdated = true;
						}
						mbBookListUpdateFlag = false;
						break;
					// Fixed 40-char text; posted at once as a notification.
					case RESP_MESSAGE:
						for (int n = 0; n < MaxMessageLength; n++) {
							mchMessage[n] = rxBuf.getChar();
						}
						mstrHostMessage = new String(mchMessage);
						notifyHostMessage();
						break;
					default:
						break;
					}
					// Skips any unread body bytes so the next header is read from the right place.
					rxBuf.position(pktEnd);
				}
				// Everything consumed: empty the buffer. Otherwise compact moves the partial
				// packet to the front. If the buffer is then full it is kept as is; if the kept
				// data does not start with 'C' it is dropped.
				if (rxBuf.remaining() <= 0) {
					rxBuf.clear();
					return;
				} else {
					rxBuf.compact();
					if (rxBuf.remaining() < 1) {
						return;
					}
					if (rxBuf.get(0) != TAG_ID0) {
						rxBuf.clear();
					}
				}
			} catch (BufferUnderflowException e) {
				Log.e(TAG, "malformed packet", e);
				rxBuf.clear();
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
			}
		}

		// Needs a full 16-byte header. A wrong tag or an out-of-range length discards everything
		// left. An incomplete body rewinds 16 bytes so the header is read again next pass. On
		// true, the position is at the body start and pktCmd, pktLen and pktResp are set.
		private boolean isValidTag(ByteBuffer buf) {
			if (buf.remaining() < 16) {
				return false;
			}

			if (buf.get() != TAG_ID0) {
				buf.position(buf.limit());
				return false;
			}
			if (buf.get() != TAG_ID1) {
				buf.position(buf.limit());
				return false;
			}
			if (buf.get() != TAG_ID2) {
				buf.position(buf.limit());
				return false;
			}
			if (buf.get() != TAG_ID3) {
				buf.position(buf.limit());
				return false;
			}
			pktCmd = buf.getInt();
			pktLen = buf.getInt();
			pktResp = buf.getInt();

			if (pktLen < 0 || pktLen > buf.capacity() - 16) {
				buf.position(buf.limit());
				return false;
			}

			if (buf.remaining() < pktLen) {
				buf.position(buf.position() - 16);
				return false;
			}

			return true;
		}

		// Asks for items starting at iCurrentIndex; the body is the index and the total, 8 bytes.
		private boolean requestUpdateDb() {
			if (iTotalSongs == 0) {
				return false;
			}

			txBuf.clear();
			setHeader(txBuf, REQ_UPDATE_DB, 4 + 4);
			txBuf.putInt(iCurrentIndex);
			txBuf.putInt(iTotalSongs);
			txBuf.flip();
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				return false;
			}
			return true;
		}

		// Sends the local catalogue time so the server can reply with its own count and time.
		private boolean requestSyncDb() {
			txBuf.clear();
			setHeader(txBuf, REQ_SYNC_DB, 8);
			txBuf.putLong(mlDbTimeStamp);
			txBuf.flip();
			try {
				sChannel.write(txBuf);
			} catch (IOException e) {
				connectionLost();
				e.printStackTrace();
				return false;
			}
			return true;
		}

		// Response field is always 0 here; the overload below puts a value in it.
		private void setHeader(ByteBuffer buf, int cmd, int len) {
			buf.put(TAG_ID0);
			buf.put(TAG_ID1);
			buf.put(TAG_ID2);
			buf.put(TAG_ID3);
			buf.putInt(cmd);
			buf.putInt(len);
			buf.putInt(0);
		}

		private void setHeader(ByteBuffer buf, int cmd, int len, int rc) {
			buf.put(TAG_ID0);
			buf.put(TAG_ID1);
			buf.put(TAG_ID2);
			buf.put(TAG_ID3);
			buf.putInt(cmd);
			buf.putInt(len);
			buf.putInt(rc);
		}

		// Blocking connect first, then non-blocking mode, so later reads in checkRxData return at
		// once. Example: miServerIp 0xC0A8000A yields bytes 192, 168, 0, 10.
		private boolean connectServer() {
			setState(STATE_CONNECTING);
			final byte[] ipAddr = new byte[4];
			ipAddr[0] = (byte) (miServerIp >> 24);
			ipAddr[1] = (byte) (miServerIp >> 16);
			ipAddr[2] = (byte) (miServerIp >> 8);
			ipAddr[3] = (byte) (miServerIp >> 0);
			try {
				InetAddress addr = InetAddress.getByAddress(ipAddr);
				notifyConnect(0);
				sChannel = SocketChannel.open();
				if (sChannel == null) {
					return false;
				} else {
					InetSocketAddress sa = new InetSocketAddress(addr,
							miServerPort);
					sChannel.connect(sa);
					sChannel.configureBlocking(false);
					setState(STATE_CONNECTED);
					miConnectionStatus = STATE_CONNECTED;
					return true;
				}
			} catch (IllegalBlockingModeException e) {
				sChannel = null;
				return false;
			} catch (ClosedChannelException e) {
				sChannel = null;
				return false;
			} catch (UnknownHostException e) {
				sChannel = null;
				return false;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				connectionFailed(e);
				sChannel = null;
				return false;
			}
		}

		// Non-blocking connect variant that polls finishConnect every 500 ms until the link is up.
		private boolean connectServerOrg() {
			setState(STATE_CONNECTING);
			final byte[] ipAddr = new byte[4];
			ipAddr[0] = (byte) (miServerIp >> 24);
			ipAddr[1] = (byte) (miServerIp >> 16);
			ipAddr[2] = (byte) (miServerIp >> 8);
			ipAddr[3] = (byte) (miServerIp >> 0);
			InetAddress addr;
			try {
				addr = InetAddress.getByAddress(ipAddr);
				notifyConnect(0);
				sChannel = SocketChannel.open();
				if (sChannel != null) {
					sChannel.configureBlocking(false);
					sChannel.connect(new InetSocketAddress(addr, miServerPort));
					while (!sChannel.finishConnect()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					setState(STATE_CONNECTED);
					miConnectionStatus = STATE_CONNECTED;
					return true;
				} else {
					return false;
				}
			} catch (ClosedChannelException e) {
				return false;
			} catch (UnknownHostException e) {
				return false;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				connectionFailed(e);
				return false;
			}
		}

		// Closes the link and removes every notification this app has posted.
		private void disconnectServer() {
			if (sChannel != null) {
				// connectionLost closes the channel
				connectionLost();
				notifyClear();
			}
		}

	};

	/**
	 * notifyConnect(0) posts nothing here, because mbInit is still false; miServerResp -1 makes
	 * respStatus report waiting.
	 */
	public void onCreate() {
		super.onCreate();
		miState = STATE_NONE;
		mbInit = false;
		mFavoriteList = new int[FavoriteList.MaxFavoriteList];
		mContext = getApplicationContext();
		mDb = new SongListDb(mContext);
		mDb.open();
		mchMessage = new char[MaxMessageLength];
		mbEnablePitch = false;
		mbEnableTempo = false;
		mbEnableSync = false;
		mbEnableCancel = false;
		mbEnableCustomerName = false;
		mcRemoconMode = 0;
		mbSongDbUpdated = false;
		mchBookListName = new char[MaxBookList * MaxCustomerNameLength];
		mBookList = new int[MaxBookList];
		mBookListPitch = new int[MaxBookList];
		mBookListTempo = new int[MaxBookList];
		mbBooklistUpdated = false;
		mbBookListUpdateFlag = false;
		MOOD_NOTIFICATIONS = 1128355411;
		MOOD_MSG_NOTIFICATIONS = 1129729363;

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyConnect(0);
		miServerResp = -1;
	}

	public String getHostMessage() {
		return mstrHostMessage;
	}

	/**
	 * Posts the last host message with sound, vibration and lights under its own id, so it does
	 * not replace the connection status.
	 */
	private void notifyHostMessage() {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(mContext, NotificationMsg.class), 0);
		Notification notification = new Notification(R.drawable.alarm_on_16,
				"New message", System.currentTimeMillis());
		notification.setLatestEventInfo(mContext, null, mstrHostMessage,
				contentIntent);
		notification.defaults |= Notification.DEFAULT_SOUND; // Sound
		notification.defaults |= Notification.DEFAULT_VIBRATE; // Vibrating
		notification.defaults |= Notification.DEFAULT_LIGHTS; // LED
		mNM.notify(MOOD_MSG_NOTIFICATIONS, notification);

	}

	// con : 1 = connected, 2 = downloading, otherwise connecting
	private void notifyConnect(int con) {
		// Nothing is shown until initService has run; each call replaces the previous status under
		// the same id.
		if (mbInit == false) {
			return;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, CavsReservSys.class), 0);
		Notification notification;
		if (con == 1) {
			notification = new Notification(R.drawable.stat_con, "Connected.",
					System.currentTimeMillis());
			notification.setLatestEventInfo(this, null, "connected.",
					contentIntent);
		} else if (con == 2) {
			notification = new Notification(R.drawable.stat_data,
					"Downloading...", System.currentTimeMillis());
			notification.setLatestEventInfo(this, null, "downloading...",
					contentIntent);
		} else {
			notification = new Notification(R.drawable.stat_discon,
					"Connecting...", System.currentTimeMillis());
			notification.setLatestEventInfo(this, null, "connecting...",
					contentIntent);
		}
		mNM.notify(MOOD_NOTIFICATIONS, notification);
	}

	private void notifyClear() {
		mNM.cancelAll();
	}

	private void displayDownloadStatus(int level) {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, CavsReservSys.class), 0);
		Notification notification = new Notification(R.drawable.stat_data,
				"Downloading...", System.currentTimeMillis());
		notification.setLatestEventInfo(this, null, "downloading ... " + level,
				contentIntent);
	}

	/**
	 * Returns 0 accepted, 1 not logged in, 2 another request pending, 3 bad song number or null
	 * name. miRespBook -1 makes bookStatus report waiting until the reply.
	 */
	public synchronized int addFavorite(int sno, String name) {
		if (miConnectionStatus != STATE_LOGIN) {
			return 1;
		} else if (miRequestService > 0) {
			return 2;
		}
		if (sno <= 0 || name == null) {
			return 3;
		}
		miRespBook = -1;
		miRequestNumber = sno;
		mstrRequestName = name;
		miRequestService = REQ_ADD_FAVORITE;
		return 0;
	}

	/**
	 * Same checks and returns as addFavorite, but posts the forced-add code.
	 */
	public synchronized int addFavoriteForce(int sno, String name) {
		if (miConnectionStatus != STATE_LOGIN) {
			return 1;
		} else if (miRequestService > 0) {
			return 2;
		}
		if (sno <= 0 || name == null) {
			return 3;
		}
		miRespBook = -1;
		miRequestNumber = sno;
		mstrRequestName = name;
		miRequestService = REQ_ADD_FAVORITE_FORCE;
		return 0;
	}

	public boolean getFlagPitch() {
		return mbEnablePitch;
	}

	public boolean getFlagTempo() {
		return mbEnableTempo;
	}

	public boolean getFlagSync() {
		return mbEnableSync;
	}

	public boolean getFlagCancel() {
		return mbEnableCancel;
	}

	public boolean getFlagCustomerName() {
		return mbEnableCustomerName;
	}

	public byte getFlagRemocon() {
		return mcRemoconMode;
	}

	public void setFlagRemocon(byte val) {
		mcRemoconMode = val;
	}

	public boolean initialized() {
		return mbInit;
	}

	public boolean checkDbUpdate() {
		return mbSongDbUpdated;
	}

	public void resetDbUpdate() {
		mbSongDbUpdated = false;
	}

	/**
	 * Setting 0 makes the loop close the link on its next pass.
	 */
	public void setServerAddress(int iServerIp) {
		miServerIp = iServerIp;
	}

	public void setSongCount(int totals) {
		miCurrentSongCount = totals;
	}

	/**
	 * Must be called before the loop does any network work; it also sets the values compared with
	 * the sync reply.
	 */
	public void initService(int totals, long lDbTimeStamp, int iServerIp) {
		mlDbTimeStamp = lDbTimeStamp;
		miServerIp = iServerIp;
		miCurrentSongCount = totals;
		mbInit = true;
	}

	public void disableService() {
		mbInit = false;
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean checkNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Bound clients get the service object from getService; requestBook here returns 1 whatever it
	 * is given.
	 */
	public class cvBackBinder extends Binder {
		CavsBackService getService() {
			return CavsBackService.this;
		}

		int requestBook(int sno, int pitchOffset, int tempoOffset) {
			return 1;
		}
	}

	private final IBinder binder = new cvBackBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Starts one loop thread; later start commands are ignored while it exists.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (mBackThread != null) {
			return;
		}
		mBackThread = new Thread(null, backgroundThread, "cavsBackground");
		mBackThread.start();
	}

	/**
	 * Nulling mBackThread ends the loop after its current pass; the channel and the database are
	 * closed here.
	 */
	@Override
	public void onDestroy() {
		mBackThread = null;
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		if (sChannel != null) {
			try {
				sChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sChannel = null;
		}
		mNM.cancel(MOOD_NOTIFICATIONS);
		super.onDestroy();
	}

	/**
	 * Ignored unless logged in; a second code before the loop runs overwrites the first.
	 */
	public synchronized void sendRcCode(int code) {
		if (miConnectionStatus == STATE_LOGIN) {
			mbRequestRc = true;
			miRequestRc = code;
		}
	}

	public int connectionStatus() {
		return miConnectionStatus;
	}

	public String getFavoriteLabel() {
		return mstrUserName;
	}

	/**
	 * Returns -1 for an index outside the favorite list.
	 */
	public int getFavoriteItem(int n) {
		if (n < 0 || n >= FavoriteList.MaxFavoriteList) {
			return -1;
		}
		return mFavoriteList[n];
	}

	public int getFavoriteItemCount() {
		int cc;
		int n;

		cc = 0;
		for (n = 0; n < FavoriteList.MaxFavoriteList; n++) {
			if (mFavoriteList[n] > 0) {
				cc++;
			}
		}
		return cc;
	}

	/**
	 * favList must hold at least MaxFavoriteList entries; no login or busy check, so it replaces
	 * any pending request.
	 */
	public synchronized void saveFavoriteList(int favList[]) {
		for (int n = 0; n < FavoriteList.MaxFavoriteList; n++) {
			mFavoriteList[n] = favList[n];
		}
		miRequestService = REQ_SET_FAVORITE;
	}

	/**
	 * Returns 0 accepted, 1 not logged in, 2 another request pending; the name may be null, which
	 * is sent as 20 NULs.
	 */
	public synchronized int requestBook(int sno, int iPitchOffset, int iTempoOffset,
			String name) {
		if (miConnectionStatus != STATE_LOGIN) {
			return 1;
		} else if (miRequestService > 0) {
			return 2;
		}
		miRespBook = -1;
		miRequestNumber = sno;
		miRequestPitch = iPitchOffset;
		miRequestTempo = iTempoOffset;
		mstrRequestName = name;
		miRequestService = REQ_BOOK;
		return 0;
	}

	public void resetBookList() {
		mbBooklistUpdated = false;
	}

	/**
	 * Posts a v2 booklist query; neither this nor requestBookListVer2 checks for a pending
	 * request, so either replaces it.
	 */
	public synchronized void requestBookList() {
		if (miConnectionStatus == STATE_LOGIN) {
			miRequestService = REQ_BOOKLIST2;
		}
	}

	public synchronized void requestBookListVer2() {
		if (miConnectionStatus == STATE_LOGIN) {
			miRequestService = REQ_BOOKLIST3;
		}
	}

	public void clearBookList() {
		int n;

		mbBooklistUpdated = false;
		mbBookListUpdateFlag = false;
		for (n = 0; n < MaxBookList; n++) {
			mBookList[n] = 0;
			mBookListPitch[n] = 0;
			mBookListTempo[n] = 0;
		}
	}

	public int getCurrentTempoOffset() {
		return miCurrentTempoOffset;
	}

	public int getCurrentPitchOffset() {
		return miCurrentPitchOffset;
	}

	public boolean getBookListUpdateFlag() {
		return mbBooklistUpdated;
	}

	public boolean checkBookList() {
		if (mbBookListUpdateFlag) {
			return false; // the list is being updated...
		}
		return mbBooklistUpdated;
	}

	public int getBookList(int idx) {
		if (idx < 0 || idx >= MaxBookList) {
			return 0;
		}
		return mBookList[idx];
	}

	public int getBookListPitch(int idx) {
		if (idx < 0 || idx >= MaxBookList) {
			return 0;
		}
		return mBookListPitch[idx];
	}

	public int getBookListTempo(int idx) {
		if (idx < 0 || idx >= MaxBookList) {
			return 0;
		}
		return mBookListTempo[idx];
	}

	/**
	 * Index 0 always returns null; a name ends at the first NUL or after 20 chars, and an empty
	 * name gives null.
	 */
	public String getBookListCustomerName(int idx) {
		int len;

		if (idx <= 0 || idx >= MaxBookList) {
			return null;
		}
		int offset = idx * MaxCustomerNameLength;
		len = 0;
		for (int n = 0; n < MaxCustomerNameLength; n++) {
			if (mchBookListName[n + offset] == '\0') {
				break;
			}
			len++;
		}
		if (len == 0) {
			return null;
		}
		return new String(mchBookListName, offset, len);
	}

	/**
	 * Returns 1 if not logged in; otherwise posts the request and sets miServerResp -1 so
	 * respStatus reports waiting until RESP_USER_FAVORITE arrives.
	 */
	public synchronized int loadFavoriteList(String strName, String strPin) {
		if (miConnectionStatus != STATE_LOGIN) {
			return 1;
		} else {
			miRequestService = REQ_USER_FAVORITE;
			mstrUserName = strName;
			mstrUserPassword = strPin;
			miServerResp = -1;
		}
		return 0;
	}

	/**
	 * The new name is adopted as mstrUserName only when the server's reply is 0.
	 */
	public synchronized int addNewUser(String strName, String strPin) {
		if (miConnectionStatus != STATE_LOGIN) {
			return 1;
		} else {
			miRequestService = REQ_NEW_USER;
			mstrNewUserName = strName;
			mstrUserPassword = strPin;
			miServerResp = -1;
		}
		return 0;
	}

	public int getResponse() {
		return miServerRespResult;
	}

	public int respStatus() { // 0 : waiting
								// 1 : available
								// 3 : N/A
		if (miConnectionStatus != STATE_LOGIN) {
			return 3;
		} else if (miServerResp < 0) {
			return 0;
		} else {
			return 1;
		}
	}

	public int bookStatus() { // 0 : waiting
								// 1 : confirmed
								// 2 : rejected
								// 3 : N/A
		if (miConnectionStatus != STATE_LOGIN) {
			return BOOK_RESP_CANCELED;
		} else if (miRespBook == 0) {
			return BOOK_RESP_REJECTED;
		} else if (miRespBook > 0) {
			return BOOK_RESP_CONFIRMED;
		} else {
			return BOOK_RESP_WAIT;
		}
	}

	private synchronized void setState(int state) {
		miState = state;
	}

	/**
	 * Cancels both socket threads without changing miState.
	 */
	public synchronized void start() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Cancels a pending connect only when the state is STATE_CONNECTING; the new ConnectThread
	 * calls connected() once its socket connects.
	 */
	public synchronized void connect(int iServerIp) {

		if (miState == STATE_CONNECTING) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectThread = new ConnectThread(iServerIp);
		mConnectThread.start();

		setState(STATE_CONNECTING);
	}

	public synchronized void connected() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectedThread = new ConnectedThread();
		mConnectedThread.start();

		setState(STATE_CONNECTED);
	}

	/**
	 * Reads the thread reference under the lock but writes outside it, so a slow write does not
	 * hold the service lock.
	 */
	public void send(byte[] out, int len) {
		ConnectedThread r;

		synchronized (this) {
			if (miState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}

		r.send(out, len);
	}

	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Closes the channel and sets STATE_ABORT; the nulled channel makes the loop reconnect on its
	 * next pass.
	 */
	private void connectionLost() {
		s = null;
		if (sChannel != null) {
			try {
				sChannel.close();
			} catch (IOException e) {
			}
		}
		sChannel = null;
		miConnectionStatus = STATE_ABORT;
		setState(STATE_ABORT);
	}

	/**
	 * Drops both references without closing either one.
	 */
	private void connectionFailed(IOException e) {
		s = null;
		sChannel = null;
	}

	/**
	 * Makes a blocking connect to the given address on miServerPort, then hands the socket to
	 * connected().
	 */
	private class ConnectThread extends Thread {
		private final int miIp;

		public ConnectThread(int iServerIp) {
			miIp = iServerIp;
		}

		public void run() {

			try {
				// send a connect request and block until a connection or
				// exception is thrown
				s = new Socket();
				s.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {
						(byte) (miIp >> 24), (byte) (miIp >> 16), (byte) (miIp >> 8), (byte) miIp }), miServerPort));
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				connectionFailed(e);
				return;
			}
			// Clears itself first, so connected() does not cancel it and close the new socket
			synchronized (CavsBackService.this) {
				mConnectThread = null;
			}
			connected();
		}

		public void cancel() {
			try {
				if (s != null) s.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Reads the shared socket's input into a scratch buffer until end of stream or an error, then
	 * calls connectionLost; the read bytes are not used.
	 */
	private class ConnectedThread extends Thread {
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread() {
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the socket input and output streams
			try {
				tmpIn = s.getInputStream();
				tmpOut = s.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					if (mmInStream.read(buffer) < 0) {
						connectionLost();
						break;
					}
				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
					connectionLost();
					break;
				}
			}
		}

		/**
		 * Write errors are logged and not passed to the caller.
		 */
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void send(byte[] buf, int len) {
			try {
				mmOutStream.write(buf, 0, len);
			} catch (IOException e) {
				Log.e(TAG, "write error " + e.getMessage(), e);
			}
		}

		public void cancel() {
			try {
				if (s != null) s.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Logs number, pitch and tempo of the first 12 booklist entries.
	 */
	private void dumpBookList() {
		for (int n = 0; n < MaxActualBookList2; n++) {
			int sno = getBookList(n);
			int pitch = getBookListPitch(n);
			int tempo = getBookListTempo(n);
			Log.d(TAG, String.format("%d %d %d %d", n, sno, pitch, tempo));
		}
	}
}
