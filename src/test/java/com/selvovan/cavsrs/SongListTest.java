/*
 * Robolectric tests of the song list screen against a connected server with a 15-song catalogue.
 * They cover searching, sorting, scrolling, the booking dialog and adding to favorite lists. List
 * rows are read back as song numbers through the shared song database, and results are checked
 * against the server's queue, favorite lists and request counts. The full-version check stops
 * booking from the dialog, so booking is driven by setting the screen's fields and calling
 * reserveSong directly.
 */
package com.selvovan.cavsrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import karaoke.KaraokeServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongListTest extends ConnectedScreens {

	/**
	 * Each adapter item is an Integer key, and the song database maps it to the song number, so
	 * the result lists numbers in on-screen order.
	 */
	private static List<Integer> numbers(ListView list) {
		List<Integer> numbers = new ArrayList<>();
		for (int n = 0; n < list.getAdapter().getCount(); n++) {
			numbers.add(Integer.valueOf(CavsReservSys.mDb.getNumber((Integer) list.getAdapter().getItem(n))));
		}
		return numbers;
	}

	/** Presses a sort button and waits for the rebuilt list to show the expected order. */
	private static void sortBy(SelectSong screen, int button, Integer... expected) {
		screen.findViewById(button).performClick();
		ListView list = (ListView) screen.findViewById(R.id.listitems);
		// Sorting rebuilds the list asynchronously, so the order is polled until it matches. The
		// row count is then checked against the expected length.
		assertTrue(Driver.waitFor(() -> numbers(list).equals(Arrays.asList(expected))));
		Driver.rows(screen, expected.length);
	}

	@Test
	public void searchByTitleListsMatchesAndSorts() {
		SelectSong screen = driver.search(0, "in");
		ListView list = Driver.rows(screen, 3);
		assertEquals("CAVSBOOK - 'in' found 3 songs", Driver.title(screen));
		// Searching "in" gives 402, 105, 302 unsorted. Sorting by index orders them by number, and
		// sorting by artist gives 402, 302, 105.
		assertEquals(Arrays.asList(402, 105, 302), numbers(list));
		sortBy(screen, R.id.buttonIndex, 105, 302, 402);
		sortBy(screen, R.id.buttonArtist, 402, 302, 105);
	}

	@Test
	public void searchWithNoMatchSaysSo() {
		SelectSong screen = driver.search(1, "Nobody");
		// This wait only holds until the title has been set; the assertion that follows checks the
		// whole text.
		Driver.waitFor(() -> Driver.title(screen).contains("Nobody"));
		assertEquals("CAVSBOOK no songs found for 'Nobody'", Driver.title(screen));

		// digits too many for a song number are searched as text
		SelectSong number = driver.search(0, "12345678901");
		Driver.waitFor(() -> Driver.title(number).contains("1234"));
		assertEquals("CAVSBOOK no songs found for '12345678901'", Driver.title(number));
	}

	@Test
	public void allSongsScrollWithTheVerticalBar() {
		driver.menu(2);
		SelectSong screen = Driver.started(driver.main.get(), SelectSong.class);
		ListView list = Driver.rows(screen, 15);
		View bar = screen.findViewById(R.id.SeekBar01);
		// A zero height would put the touch at the top of the bar, so layout must have run first.
		assertTrue(bar.getHeight() > 0);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, bar.getHeight() / 2, 0));
		Driver.idle();
		// A tap at half the bar's height must scroll the 15-song list so that row 7 comes first.
		assertEquals(7, list.getFirstVisiblePosition());
	}

	private AlertDialog tap(SelectSong screen, int position) {
		ListView list = Driver.rows(screen, 3);
		list.performItemClick(list, position, position);
		Driver.idle();
		// A tap on a row opens the booking dialog, which is returned for inspection.
		return Driver.latestDialog();
	}

	@Test
	public void reserveStopsAtFullVersionCheckAndBooksBehindIt() throws Exception {
		SelectSong screen = driver.search(0, "in");
		// Position 1 of the unsorted "in" results is song 105.
		AlertDialog dialog = tap(screen, 1);
		assertEquals("Sunday in Brass", ((TextView) dialog.findViewById(R.id.book_title)).getText().toString());
		assertEquals("[ 105 ]  The Lanterns", ((TextView) dialog.findViewById(R.id.book_lyric)).getText().toString());
		((SeekBar) dialog.findViewById(R.id.seekbar_pitch)).setProgress(15);

		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The server's sync reply reports remote mode 0, so Reserve stops at a toast. After half a
		// second no booking (0x0140) has reached the server.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Requires full version"));
		Thread.sleep(500);
		assertEquals(0, driver.server.requests(0x0140));

		// behind the check: what its Reserve button does next with the name typed in
		Driver.set(screen, "mstrCustomerName", "Ann");
		// Through Driver.set, the test fills in the customer name the dialog would have read. The
		// pitch bar set to 15 earlier arrives as pitch 3, 12 being the centre.
		screen.reserveSong();
		assertTrue(Driver.waitFor(() -> "Confirmed your request.".equals(ShadowToast.getTextOfLatestToast())));
		KaraokeServer.Entry booked = driver.server.waiting().get(0);
		assertEquals(105, booked.number);
		assertEquals(3, booked.pitch);
		assertEquals(0, booked.tempo);
		assertEquals("Ann", booked.name);

		Driver.set(screen, "mstrSelectedNum", "999");
		// The server has no song 999, so it rejects the booking and the queue stays at one entry.
		screen.reserveSong();
		assertTrue(Driver.waitFor(() -> "Rejected your request.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, driver.server.waiting().size());
	}

	private String addToFavorites(SelectSong screen, int position, String name) {
		ListView list = Driver.rows(screen, 3);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Driver.idle();
		AlertDialog dialog = Driver.latestDialog();
		((EditText) dialog.findViewById(R.id.customer_name)).setText(name);
		// The toast is cleared first so that the wait sees only the toast from this click.
		ShadowToast.reset();
		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void longPressAddsToExistingFavoriteListOnly() {
		driver.service.addNewUser("Ann", null);
		assertTrue(Driver.waitFor(() -> driver.service.respStatus() == 1));
		// A response of 0 means Ann's list did not exist and was created.
		assertEquals(0, driver.service.getResponse());

		SelectSong screen = driver.search(0, "in");
		assertEquals("Confirmed your request.", addToFavorites(screen, 0, "Ann"));
		assertEquals(Arrays.asList(402), driver.server.favorites("Ann"));
		// Bob has no list, so the add is refused and no list is created for him.
		assertEquals("'Bob' No such Favorite List found.", addToFavorites(screen, 2, "Bob"));
		assertEquals(null, driver.server.favorites("Bob"));
	}

	@Test
	public void bookDialogShowsTitleAndLyricWithPitchCentred() {
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		BookDialog pref = new BookDialog(RuntimeEnvironment.getApplication(), attrs);
		pref.setInfo("Harbor Waltz", "[ 106 ]  Oscar Vale");
		View vw = pref.onCreateDialogView();
		assertEquals("Harbor Waltz", ((TextView) vw.findViewById(R.id.book_title)).getText().toString());
		assertEquals("[ 106 ]  Oscar Vale", ((TextView) vw.findViewById(R.id.book_lyric)).getText().toString());
		SeekBar pitch = (SeekBar) vw.findViewById(R.id.seekbar_pitch);
		assertEquals(24, pitch.getMax());
		// The pitch bar runs 0 to 24, and a new booking starts at 12, which stands for pitch 0.
		assertEquals(12, pitch.getProgress());
		assertEquals("Reserve", pref.getPositiveButtonText().toString());
	}
}
