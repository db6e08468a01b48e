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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private static final int LOOPBACK = 0x7f000001;

	private static ServerSocket listen(int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		return server;
	}

	private static byte[] read(Socket s, int len) throws Exception {
		s.setSoTimeout(10000);
		byte[] data = new byte[len];
		InputStream in = s.getInputStream();
		for (int n = 0; n < len; n += in.read(data, n, len - n)) {
		}
		return data;
	}

	@Test
	public void bookServiceConnectsSendsAndReportsDisconnect() throws Exception {
		List<String> events = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				events.add(msg.what == 1 ? "state " + msg.arg1 : msg.getData().getString("toast"));
			}
		};
		CavsBookService book = new CavsBookService(handler);
		try (ServerSocket server = listen(3838)) {
			book.connect(LOOPBACK);
			Socket peer = server.accept();
			assertTrue(Driver.waitFor(() -> events.contains("state " + CavsBookService.STATE_CONNECTED)));
			assertEquals("state " + CavsBookService.STATE_CONNECTING, events.get(0));

			book.send(new byte[] { 'C', 'A', 'V', 'S', 9 }, 4);
			assertArrayEquals(new byte[] { 'C', 'A', 'V', 'S' }, read(peer, 4));
			peer.close();
			assertTrue(Driver.waitFor(() -> events.contains("disconnected.")));
		}
		book.stop();
	}

	@Test
	public void backServiceConnectsToTheAddressItIsGiven() throws Exception {
		CavsApplication app = (CavsApplication) RuntimeEnvironment.getApplication();
		Driver.idle();
		CavsBackService service = app.getServiceBinder();
		try (ServerSocket server = listen(0)) {
			service.miServerPort = server.getLocalPort();
			service.connect(LOOPBACK);
			Socket peer = server.accept();
			assertTrue(Driver.waitFor(() -> service.s != null && service.s.isConnected()));
			service.send(new byte[] { 'C', 'A', 'V', 'S' }, 4);
			assertArrayEquals(new byte[] { 'C', 'A', 'V', 'S' }, read(peer, 4));
			peer.close();
		}
		service.stop();
	}

	@Test
	public void clientConConnectsOnlyWhenTheServerIsUp() throws Exception {
		CavsApplication app = (CavsApplication) RuntimeEnvironment.getApplication();
		app.getConfig().saveServerIp("127.0.0.1");
		ClientCon.s = null;
		ClientCon con = new ClientCon();
		assertEquals(0, con.Connect(app));
		assertNull(ClientCon.s);
		try (ServerSocket server = listen(3838)) {
			assertEquals(1, con.Connect(app));
			Socket peer = server.accept();
			assertTrue(ClientCon.s.isConnected());
			peer.close();
		}
		con.Close();
		ClientCon.s = null;
	}

	@Test
	public void songListDbFindsEntriesByTitlePrefixAndNumber() {
		SongListDb db = new SongListDb(RuntimeEnvironment.getApplication()).open();
		db.insertEntry("eng", "105", "Sunday in Brass", "The Lanterns", "");
		db.insertEntry("spa", "402", "Camino del Sol", "Diego Fuentes", "");
		Cursor c = db.getTitleMatches("Sun");
		assertEquals(1, c.getCount());
		assertEquals("0000105", c.getString(c.getColumnIndex(SongListDb.KEY_NUMBER)));
		c = db.getNumberMatches("0000402");
		assertEquals("Camino del Sol", c.getString(c.getColumnIndex(SongListDb.KEY_TITLE)));
		assertNull(db.getTitleMatches("Moon"));
		db.close();
	}

	@Test
	public void listProviderAnswersMimeTypes() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String base = "content://" + ListProvider.AUTHORITY + "/";
		assertEquals(ListProvider.WORDS_MIME_TYPE, resolver.getType(ListProvider.CONTENT_URI));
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
		assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
	}
}
