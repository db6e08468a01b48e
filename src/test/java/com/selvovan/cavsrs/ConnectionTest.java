/*
 * Robolectric tests of the app's networking and data pieces. The tests open loopback sockets and
 * answer them by hand, so each byte the app reads or writes can be checked. Packets are built as a
 * 16-byte header ("CAVS", command, data length, response code, big-endian as ByteBuffer writes
 * them) followed by the data. Because the app's threads and timers post back to the main looper,
 * waits go through Driver.waitFor, which keeps that looper running. Further tests cover ClientCon,
 * SongListDb rows, ListProvider MIME types and TouchTextVw touch handling.
 */
package com.selvovan.cavsrs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private static final int LOOPBACK = 0x7f000001;

	private static ServerSocket listen(int port) throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		// accept fails after 10 s instead of hanging the test run.
		server.setSoTimeout(10000);
		return server;
	}

	private static byte[] read(Socket s, int len) throws Exception {
		s.setSoTimeout(10000);
		byte[] data = new byte[len];
		InputStream in = s.getInputStream();
		// Loops because one socket read may return fewer bytes than asked for.
		for (int n = 0; n < len; n += in.read(data, n, len - n)) {
		}
		return data;
	}

	private static ByteBuffer packet(int cmd, int resp, int len) {
		// For example packet(0x8110, 0, 20) is 36 bytes: the header, then 20 data bytes left at
		// zero unless the caller puts more.
		return ByteBuffer.allocate(16 + len).put(new byte[] { 'C', 'A', 'V', 'S' }).putInt(cmd).putInt(len).putInt(resp);
	}

	private static byte[] message(String text) {
		// The 80 data bytes hold up to 40 two-byte chars; the rest stays zero.
		ByteBuffer b = packet(0x81000, 0, 80);
		for (char c : text.toCharArray()) b.putChar(c);
		return b.array();
	}

	/** Sends the parts in one write. */
	private static void send(Socket peer, byte[]... parts) throws Exception {
		// The parts are joined first, so any split the service sees comes from the tests' own
		// separate sends.
		ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
		for (byte[] part : parts) b.put(part);
		peer.getOutputStream().write(b.array());
	}

	/** Starts the app's service on a server that the test answers by hand, up to its sync request. */
	private static Socket serve(CavsBackService service, ServerSocket server) throws Exception {
		// The port must be set before initService and onStartCommand, so the service dials this
		// server.
		service.miServerPort = server.getLocalPort();
		service.initService(0, 0L, LOOPBACK);
		service.onStartCommand(null, 0, 1);
		Socket peer = server.accept();
		// The service's first request is a 24-byte packet (header plus 8 data bytes).
		read(peer, 16 + 8);
		return peer;
	}

	private static CavsBackService service() {
		// Idling lets the application bind its service before the binder is read.
		Driver.idle();
		return ((CavsApplication) RuntimeEnvironment.getApplication()).getServiceBinder();
	}

	/** A session whose handler notes each state and toast it is sent. */
	private static CavsBookService session(List<String> events) {
		return new CavsBookService(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				// what 1 carries a state in arg1; any other message is a toast text.
				events.add(msg.what == 1 ? "state " + msg.arg1 : msg.getData().getString("toast"));
			}
		});
	}

	@Test
	public void bookServiceConnectsSendsAndReportsDisconnect() throws Exception {
		List<String> events = new ArrayList<>();
		List<String> otherEvents = new ArrayList<>();
		CavsBookService book = session(events);
		CavsBookService other = session(otherEvents);
		try (ServerSocket server = listen(3838)) {
			// The session dials port 3838, where this test listens.
			book.connect(LOOPBACK);
			Socket peer = server.accept();
			assertTrue(Driver.waitFor(() -> events.contains("state " + CavsBookService.STATE_CONNECTED)));
			// CONNECTING must be the first event, before CONNECTED.
			assertEquals("state " + CavsBookService.STATE_CONNECTING, events.get(0));

			// Only the first 4 of the 5 bytes are checked on the peer's side.
			book.send(new byte[] { 'C', 'A', 'V', 'S', 9 }, 4);
			assertArrayEquals(new byte[] { 'C', 'A', 'V', 'S' }, read(peer, 4));

			// A newer session has its own socket: stopping the first one leaves it up
			other.connect(LOOPBACK);
			Socket otherPeer = server.accept();
			assertTrue(Driver.waitFor(() -> otherEvents.contains("state " + CavsBookService.STATE_CONNECTED)));
			book.stop();
			peer.setSoTimeout(10000);
			// -1 shows the first session's socket was closed, while the second stays usable below.
			assertEquals(-1, peer.getInputStream().read());
			other.send(new byte[] { 'C', 'A', 'V', 'S' }, 4);
			assertArrayEquals(new byte[] { 'C', 'A', 'V', 'S' }, read(otherPeer, 4));
			otherPeer.close();
			// A close from the server's side reaches the handler as the "disconnected." toast.
			assertTrue(Driver.waitFor(() -> otherEvents.contains("disconnected.")));
		}
		other.stop();
	}

	@Test
	public void backServiceJoinsPacketsSplitAcrossReads() throws Exception {
		CavsBackService service = service();
		try (ServerSocket server = listen(0)) {
			Socket peer = serve(service, server);
			byte[] sync = packet(0x8110, 0, 20).array(); // no songs, stamp 0: nothing to download
			// 10 bytes are less than the 16-byte header, so the service has to hold them until the
			// rest arrives 300 ms later.
			send(peer, Arrays.copyOf(sync, 10));
			Thread.sleep(300);
			send(peer, Arrays.copyOfRange(sync, 10, sync.length));
			assertTrue(Driver.waitFor(() -> service.connectionStatus() == CavsBackService.STATE_LOGIN));

			// A whole packet, then the start of the next one
			assertEquals(0, service.requestBook(105, 3, 0, "Ann"));
			read(peer, 16 + 12 + 40);
			byte[] book = packet(0x8140, 0, 52).putInt(1).array();
			// One write carries a whole 96-byte message and the first 20 bytes of the book reply,
			// whose first data int is 1.
			send(peer, message("Next up: Ann"), Arrays.copyOf(book, 20));
			Thread.sleep(300);
			send(peer, Arrays.copyOfRange(book, 20, book.length));
			assertTrue(Driver.waitFor(() -> service.bookStatus() == CavsBackService.BOOK_RESP_CONFIRMED));
			assertTrue(service.getHostMessage().startsWith("Next up: Ann"));
		}
		service.disableService();
	}

	@Test
	public void backServiceSkipsDataItDoesNotRead() throws Exception {
		CavsBackService service = service();
		try (ServerSocket server = listen(0)) {
			Socket peer = serve(service, server);
			// An unknown reply with data, then a sync that asks for one song
			send(peer, packet(0x9999, 0, 8).array(), packet(0x8110, 0, 20).putInt(1).putLong(5).array());
			read(peer, 16 + 8);
			// 4 + 4 + 28 bytes fill the stated 36.
			ByteBuffer song = packet(0x8120, 0, 36).putInt(0).put(new byte[] { 3, 4, 0, 4 });
			for (char c : "xx?105SongBand".toCharArray()) song.putChar(c); // no such language
			byte[] message = message("still here");
			// The message is cut after 20 bytes, that is its header plus 4 data bytes.
			send(peer, song.array(), Arrays.copyOf(message, 20));
			// LOGIN is reached while the message is still incomplete.
			assertTrue(Driver.waitFor(() -> service.connectionStatus() == CavsBackService.STATE_LOGIN));

			// The remaining bytes must be joined to the held part before the message text appears.
			send(peer, Arrays.copyOfRange(message, 20, message.length));
			assertTrue(Driver.waitFor(() -> service.getHostMessage() != null
					&& service.getHostMessage().startsWith("still here")));
		}
		service.disableService();
	}

	@Test
	public void backServiceReconnectsAfterAReset() throws Exception {
		CavsBackService service = service();
		try (ServerSocket server = listen(0)) {
			Socket peer = serve(service, server);
			send(peer, packet(0x8110, 0, 20).array());
			assertTrue(Driver.waitFor(() -> service.connectionStatus() == CavsBackService.STATE_LOGIN));
			// Linger 0 makes close send a reset rather than a normal end of stream.
			peer.setSoLinger(true, 0);
			peer.close();
			// A new connection bringing another 24-byte request shows the service dialled again.
			read(server.accept(), 16 + 8);
		}
		service.disableService();
	}

	@Test
	public void backServiceRunsOneBackgroundThreadUntilDestroyed() throws Exception {
		CavsBackService service = service();
		Set<Thread> before = backgroundThreads();
		// Two start commands, ids 1 and 2, must still leave only one new thread.
		service.onStartCommand(null, 0, 1);
		service.onStartCommand(null, 0, 2);
		Set<Thread> started = backgroundThreads();
		started.removeAll(before);
		assertEquals(1, started.size());
		service.onDestroy();
		Thread thread = started.iterator().next();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	private static Set<Thread> backgroundThreads() {
		Set<Thread> threads = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The service's thread is found by its name.
			if (t.getName().equals("cavsBackground") && t.isAlive()) threads.add(t);
		}
		return threads;
	}

	@Test
	public void backServiceConnectsToTheAddressItIsGiven() throws Exception {
		CavsApplication app = (CavsApplication) RuntimeEnvironment.getApplication();
		Driver.idle();
		CavsBackService service = app.getServiceBinder();
		// Opening and closing a server yields a port where nothing listens, so the first connect
		// is refused.
		try (ServerSocket closed = listen(0)) {
			service.miServerPort = closed.getLocalPort();
		}
		service.connect(LOOPBACK); // refused
		// Gives the refused attempt time to fail before the next connect.
		Thread.sleep(500);
		try (ServerSocket server = listen(0)) {
			service.miServerPort = server.getLocalPort();
			service.connect(LOOPBACK);
			Socket peer = server.accept();
			assertTrue(Driver.waitFor(() -> service.s != null && service.s.isConnected()));
			service.send(new byte[] { 'C', 'A', 'V', 'S' }, 4);
			assertArrayEquals(new byte[] { 'C', 'A', 'V', 'S' }, read(peer, 4));
			peer.close();
			// The service drops its socket to null once the peer closes.
			assertTrue(Driver.waitFor(() -> service.s == null));
		}
		service.stop();
	}

	@Test
	public void clientConConnectsOnlyWhenTheServerIsUp() throws Exception {
		CavsApplication app = (CavsApplication) RuntimeEnvironment.getApplication();
		// ClientCon takes the address from the saved config.
		app.getConfig().saveServerIp("127.0.0.1");
		// ClientCon.s is static and Robolectric keeps statics between tests, so it is cleared
		// first.
		ClientCon.s = null;
		ClientCon con = new ClientCon();
		// With nothing on 3838 yet, Connect returns 0 and leaves no socket.
		assertEquals(0, con.Connect(app));
		assertNull(ClientCon.s);
		try (ServerSocket server = listen(3838)) {
			assertEquals(1, con.Connect(app));
			Socket peer = server.accept();
			assertTrue(ClientCon.s.isConnected());
			peer.close();
			con.Close();
			// After Close, a second Connect succeeds on the same server.
			assertEquals(1, con.Connect(app));
			server.accept().close();
		}
		con.Close();
	}

	@Test
	public void songListDbFindsEntriesByTitlePrefixAndNumber() {
		SongListDb db = new SongListDb(RuntimeEnvironment.getApplication()).open();
		long row = db.insertEntry("eng", "105", "Sunday in Brass", "The Lanterns", "");
		db.insertEntry("spa", "402", "Camino del Sol", "Diego Fuentes", "");
		Cursor c = db.getTitleMatches("Sun");
		assertEquals(1, c.getCount());
		// Numbers are stored padded to seven digits: "105" becomes "0000105".
		assertEquals("0000105", c.getString(c.getColumnIndex(SongListDb.KEY_NUMBER)));
		c = db.getNumberMatches("0000402");
		assertEquals("Camino del Sol", c.getString(c.getColumnIndex(SongListDb.KEY_TITLE)));
		// No match gives null rather than an empty cursor.
		assertNull(db.getTitleMatches("Moon"));

		// rows are updated and deleted by the index that insert gave
		assertEquals(1, db.updateEntry(row, "105", "Sunday in Silver", "The Lanterns", ""));
		c = db.getNumberMatches("0000105");
		assertEquals("Sunday in Silver", c.getString(c.getColumnIndex(SongListDb.KEY_TITLE)));
		assertTrue(db.deleteEntry(row));
		assertNull(db.getNumberMatches("0000105"));
		db.close();
	}

	@Test
	public void listProviderAnswersMimeTypes() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String base = "content://" + ListProvider.AUTHORITY + "/";
		assertEquals(ListProvider.WORDS_MIME_TYPE, resolver.getType(ListProvider.CONTENT_URI));
		// A numeric id after dictionary/ is a single entry; a non-numeric one such as abc is
		// rejected with IllegalArgumentException.
		assertEquals(ListProvider.DEFINITION_MIME_TYPE, resolver.getType(Uri.parse(base + "dictionary/17")));
		assertEquals(SearchManager.SUGGEST_MIME_TYPE,
				resolver.getType(Uri.parse(base + SearchManager.SUGGEST_URI_PATH_QUERY + "/sun")));
		assertEquals(SearchManager.SHORTCUT_MIME_TYPE,
				resolver.getType(Uri.parse(base + SearchManager.SUGGEST_URI_PATH_SHORTCUT)));
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse(base + "dictionary/abc")));
	}

	@Test
	public void touchTextViewDeclinesTouches() {
		TouchTextVw view = new TouchTextVw(RuntimeEnvironment.getApplication());
		view.setOnClickListener(v -> { });
		long t = SystemClock.uptimeMillis();
		// The view declines the down event even with a click listener set.
		assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
	}
}
