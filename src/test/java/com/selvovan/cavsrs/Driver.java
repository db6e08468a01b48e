package com.selvovan.cavsrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import karaoke.KaraokeServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the Android host's part for the tests: the stand-in song server in-process, the service
 * that CavsApplication binds, its one onStartCommand call, and the launcher driven as a user would.
 */
class Driver {
	final KaraokeServer server;
	CavsApplication app;
	CavsBackService service;
	ActivityController<CavsReservSys> main;

	Driver() throws Exception {
		// Robolectric keeps static fields from test to test; this test starts with no song list.
		set(SongDb.class, "mnTotalItems", 0);
		set(SongDb.class, "mOs", null);
		set(SongDb.class, "mbSelected", false);
		server = new KaraokeServer(Paths.get("stubs/karaoke/songs.txt"), 0);
		server.start();
		app = (CavsApplication) RuntimeEnvironment.getApplication();
		idle();
		service = app.getServiceBinder();
		service.miServerPort = server.getPort();
		service.onStartCommand(null, 0, 1);
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Sets a screen's field as the code past the full-version check would. */
	static void set(Object screen, String name, Object value) throws Exception {
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(screen, value);
	}

	/** Launches the main menu, enters this machine's address and waits for the song list. */
	Driver connect() {
		main = Robolectric.buildActivity(CavsReservSys.class).setup();
		enterServer("127.0.0.1");
		assertTrue(title(main.get()), waitFor(() -> title(main.get()).contains("connected, 15 songs")));
		return this;
	}

	void enterServer(String address) {
		menu(6);
		AlertDialog d = latestDialog();
		((EditText) d.findViewById(R.id.server_address)).setText(address);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Searches from the main menu (item 0 title, 1 artist) and opens the song list it starts. */
	SelectSong search(int item, String text) {
		menu(item);
		AlertDialog d = latestDialog();
		((EditText) d.findViewById(R.id.editTitle)).setText(text);
		click(d, DialogInterface.BUTTON_POSITIVE);
		return started(main.get(), SelectSong.class);
	}

	static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits until the list shows this many rows. */
	static ListView rows(Activity a, int count) {
		ListView list = (ListView) a.findViewById(R.id.listitems);
		assertTrue(waitFor(() -> list.getCount() == count && list.getParent() instanceof View
				&& ((View) a.findViewById(R.id.list_container)).getVisibility() == View.VISIBLE));
		return list;
	}

	void menu(int item) {
		ListView list = (ListView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(list, item, item);
		idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.titlebar_text)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, as the app's timers and threads post to it, until cond holds. */
	static boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	void close() throws Exception {
		// A main menu left running would go on polling, and re-enable, the next test's service.
		if (main != null) main.pause().stop().destroy();
		service.disableService();
		server.close();
	}
}
