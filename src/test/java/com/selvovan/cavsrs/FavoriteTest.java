/*
 * Robolectric tests of the Favorite screen, each starting with the main menu connected to an
 * in-process KaraokeServer and its songs synced. Lists are seeded through service calls and then
 * driven through the screen's buttons and dialogs. Results are checked both on screen and in the
 * server's favorites(name). Activity results are handed back by hand, and one test calls
 * reserveSong directly to book behind the full-version check.
 */
package com.selvovan.cavsrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import karaoke.KaraokeServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest extends ConnectedScreens {

	/** Opens the favorite list from the main menu and loads the name through the Load button. */
	private Favorite load(String name) {
		// Item 3 opens Favorite only when the service binder exists, which the connected setup
		// guarantees.
		driver.menu(3);
		Favorite screen = Driver.started(driver.main.get(), Favorite.class);
		screen.findViewById(R.id.buttonLoad).performClick();
		AlertDialog d = Driver.latestDialog();
		((EditText) d.findViewById(R.id.user_name)).setText(name);
		// The positive button sends the load request for the typed name.
		Driver.click(d, DialogInterface.BUTTON_POSITIVE);
		return screen;
	}

	private static ListView rows(Favorite screen, int count) {
		ListView list = (ListView) screen.findViewById(R.id.favorite_list_vw);
		// Rows arrive from the service asynchronously, so the count is polled.
		assertTrue(Driver.waitFor(() -> list.getCount() == count));
		return list;
	}

	private void favorites(String name, Integer... numbers) {
		// The server's list must match in order, not just in content.
		assertTrue(Driver.waitFor(() -> Arrays.asList(numbers).equals(driver.server.favorites(name))));
	}

	/** Gives the stand-in a list for the name through the service, as a long press -> Add would. */
	private void addFavorite(int number, String name) {
		// 0 means the request was sent; bookStatus 1 marks the server's reply.
		assertEquals(0, driver.service.addFavoriteForce(number, name));
		assertTrue(Driver.waitFor(() -> driver.service.bookStatus() == 1));
	}

	@Test
	public void missingListIsCreatedThenSongsAddedByTitle() {
		Favorite screen = load("Cy");
		// Loading a name the server has no list for asks to create one.
		assertTrue(Driver.waitFor(() -> Driver.latestDialog() != null
				&& "Create new list for 'Cy'?".equals(shadowOf(Driver.latestDialog()).getMessage())));
		Driver.click(Driver.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Driver.waitFor(() -> Driver.title(screen).equals("CAVSBook Favorite - Cy")));
		assertEquals(0, rows(screen, 0).getCount());
		favorites("Cy");

		screen.findViewById(R.id.buttonAddTitle).performClick();
		AlertDialog search = Driver.latestDialog();
		((EditText) search.findViewById(R.id.editTitle)).setText("in");
		Driver.click(search, DialogInterface.BUTTON_POSITIVE);
		Activity picker = Driver.started(screen, SelectListItem.class);
		ListView list = Driver.rows(picker, 3);
		assertEquals("AddList - 'in' found 3 songs", Driver.title(picker));
		// Rows 0 and 2 are picked, which the server later holds as 402 then 302.
		list.performItemClick(list, 0, 0);
		list.performItemClick(list, 2, 2);
		picker.findViewById(R.id.buttonAdd).performClick();
		assertTrue(picker.isFinishing());

		// Robolectric does not deliver a finished activity's result, so the picker's code and
		// intent are handed to the screen here.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Driver.idle();
		assertEquals("You selected 2 songs.", shadowOf(Driver.latestDialog()).getMessage());
		Driver.click(Driver.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("added 2 songs.", ShadowToast.getTextOfLatestToast());
		assertEquals("1) Camino del Sol", ((Favorite.Songlist) rows(screen, 2).getItemAtPosition(0)).getTitle());
		favorites("Cy", 402, 302);
	}

	@Test
	public void loadedListShowsItsSongsAndDeleteIsSavedOnBack() {
		addFavorite(402, "Di");
		addFavorite(302, "Di");
		Favorite screen = load("Di");
		ListView list = rows(screen, 2);
		assertEquals("CAVSBook Favorite - Di", Driver.title(screen));
		// Lyric rows read "[ number ]  artist".
		assertEquals("[ 302 ]  Kenji Aoki", ((Favorite.Songlist) list.getItemAtPosition(1)).getLyric());

		// A long press deletes at once; the server keeps the song until Back saves the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("'[402]Camino del Sol' deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals("1) Tokyo Rain Song", ((Favorite.Songlist) rows(screen, 1).getItemAtPosition(0)).getTitle());
		screen.findViewById(R.id.buttonBack).performClick();
		assertTrue(screen.isFinishing());
		favorites("Di", 302);
	}

	@Test
	public void rowsOfAListWithGapsActOnTheirOwnSongs() {
		addFavorite(402, "Gus");
		assertEquals(0, driver.service.loadFavoriteList("Gus", null));
		assertTrue(Driver.waitFor(() -> driver.service.respStatus() == 1));
		// A zero slot is a gap; songs sit in slots 0, 2 and 4, and the server lists them without
		// gaps.
		int[] slots = new int[128];
		slots[0] = 402;
		slots[2] = 302;
		slots[4] = 105;
		driver.service.saveFavoriteList(slots);
		favorites("Gus", 402, 302, 105);

		Favorite screen = load("Gus");
		ListView list = rows(screen, 3);
		// The row number comes from the slot: row 1 holds slot 2, so it reads "3)".
		assertEquals("3) Tokyo Rain Song", ((Favorite.Songlist) list.getItemAtPosition(1)).getTitle());
		list.performItemClick(list, 1, 1);
		Driver.idle();
		assertEquals("Tokyo Rain Song", ((TextView) Driver.latestDialog().findViewById(R.id.book_title)).getText().toString());
		Driver.click(Driver.latestDialog(), DialogInterface.BUTTON_NEGATIVE);

		// Row 2 is slot 4, so song 105 is deleted rather than whatever sits at index 2 of the
		// slots.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		assertEquals("'[105]Sunday in Brass' deleted.", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.buttonBack).performClick();
		favorites("Gus", 402, 302);
	}

	@Test
	public void emptyNameAsksAgain() {
		load("");
		assertEquals("Invalid user information", ShadowToast.getTextOfLatestToast());
		AlertDialog again = Driver.latestDialog();
		assertTrue(again.isShowing());
		assertTrue(again.findViewById(R.id.user_name) instanceof EditText);
		// An empty name sends no 0x0200 request at all.
		assertEquals(0, driver.server.requests(0x0200));
	}

	@Test
	public void reserveStopsAtFullVersionCheckAndBooksBehindIt() throws Exception {
		addFavorite(105, "Eve");
		Favorite screen = load("Eve");
		ListView list = rows(screen, 1);
		list.performItemClick(list, 0, 0);
		Driver.idle();
		AlertDialog dialog = Driver.latestDialog();
		assertEquals("Sunday in Brass", ((TextView) dialog.findViewById(R.id.book_title)).getText().toString());
		assertEquals("Eve", ((TextView) dialog.findViewById(R.id.customer_name)).getText().toString());
		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The reserve stops at the check; after 500 ms the server has still seen no 0x0140
		// request.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Requires full version"));
		Thread.sleep(500);
		assertEquals(0, driver.server.requests(0x0140));

		// Calling reserveSong directly goes past the check, and the server queues 105 for Eve.
		screen.reserveSong();
		assertTrue(Driver.waitFor(() -> "Confirmed your request.".equals(ShadowToast.getTextOfLatestToast())));
		KaraokeServer.Entry booked = driver.server.waiting().get(0);
		assertEquals(105, booked.number);
		assertEquals("Eve", booked.name);
	}
}
