/*
 * Robolectric tests of the remote-control, podium and host-message screens, run against a live
 * karaoke server that the inherited driver is connected to. Each test books songs through the
 * background service, opens a screen from the main menu, and then checks that the screen shows the
 * server's queue or that its keys change the server's state. The service talks to the server on
 * other threads, so every check waits with Driver.waitFor instead of asserting at once.
 */
package com.selvovan.cavsrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest extends ConnectedScreens {

	/** Books through the service, as the booking dialogs do past the full-version check. */
	private void book(int number, int pitch, int tempo, String name) {
		// The first wait holds until the service accepts the request, and the second until its
		// book status reads 1. This way bookings made one after another reach the server in order,
		// which the queue assertions depend on.
		assertTrue(Driver.waitFor(() -> driver.service.requestBook(number, pitch, tempo, name) == 0));
		assertTrue(Driver.waitFor(() -> driver.service.bookStatus() == 1));
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void remoteControllerShowsQueueStatusAndFollowsIt() {
		book(101, 0, 0, "Ann");
		book(302, 1, -1, "Bob");
		// Key code 0x101 is PLAY. It moves the first waiting song (101) to playing and leaves 302
		// alone in the waiting list.
		driver.service.sendRcCode(0x101);
		assertTrue(Driver.waitFor(() -> driver.server.playing() != null));

		driver.menu(4);
		RemoteController screen = Driver.started(driver.main.get(), RemoteController.class);
		View root = screen.getWindow().getDecorView();
		// This remote layout has no play key of its own.
		assertNull(screen.findViewById(R.id.rc_play));
		// textView2 holds the playing song's number and title, while textView1 lists each waiting
		// song as "[ number ] title - name".
		assertTrue(Driver.waitFor(() -> text(root, R.id.textView2).equals("101\nBlue Harbor Lights")));
		assertEquals("[ 302 ] Tokyo Rain Song - Bob\n", text(root, R.id.textView1));

		// A booking made while the screen is open must show up on it without reopening, so the
		// screen keeps following the queue.
		book(403, 0, 0, "Cy");
		assertTrue(Driver.waitFor(() -> text(root, R.id.textView1)
				.equals("[ 302 ] Tokyo Rain Song - Bob\n[ 403 ] Blue Guitar Night - Cy\n")));
	}

	@Test
	public void podiumShowsNextSongsAndItsKeysDriveThePlayer() {
		book(101, 2, -1, "Ann");
		book(302, 0, 0, "Bob");
		book(403, 0, 0, "Cy");
		driver.menu(5);
		PodiumController screen = Driver.started(driver.main.get(), PodiumController.class);
		View root = screen.getWindow().getDecorView();
		// The third slot filling with 403 shows that the three name, title and artist slots hold
		// the next three waiting songs.
		assertTrue(Driver.waitFor(() -> text(root, R.id.ttxTitle3).equals("Blue Guitar Night")));
		assertEquals("Ann", text(root, R.id.ttxCustomer1));
		assertEquals("Blue Harbor Lights", text(root, R.id.ttxTitle1));
		assertEquals("Mira Cole", text(root, R.id.ttxArtist1));

		screen.findViewById(R.id.rc_play).performClick();
		// After PLAY, 101 leaves the waiting list, so the slots shift up: Bob moves to slot 1 and
		// slot 3 empties.
		assertTrue(Driver.waitFor(() -> text(root, R.id.ttxTitle3).isEmpty()));
		assertEquals(101, driver.server.playing().number);
		assertEquals("Bob", text(root, R.id.ttxCustomer1));
		SeekBar pitch = (SeekBar) screen.findViewById(R.id.seekBarPitch);
		SeekBar tempo = (SeekBar) screen.findViewById(R.id.seekBarTempo);
		// The bars sit 12 above the song's values. Pitch 2 shows as 14 and tempo -1 as 11.
		assertEquals(14, pitch.getProgress());
		assertEquals(11, tempo.getProgress());

		screen.findViewById(R.id.rc_pitch_up).performClick();
		// One pitch-up takes the server's pitch from 2 to 3 and the bar from 14 to 15.
		assertTrue(Driver.waitFor(() -> pitch.getProgress() == 15));
		assertEquals(3, driver.server.playing().pitch);

		screen.findViewById(R.id.rc_stop).performClick();
		assertTrue(Driver.waitFor(() -> driver.server.playing() == null));
	}

	@Test
	public void podiumOutOfSightLetsThePhoneSleepAndStopsPolling() throws Exception {
		driver.menu(5);
		ActivityController<PodiumController> podium = Robolectric.buildActivity(PodiumController.class,
				shadowOf(driver.main.get()).getNextStartedActivity()).setup();
		// Command 0x0420 is the queue poll, so a rising count means the open podium is polling the
		// server.
		assertTrue(Driver.waitFor(() -> driver.server.requests(0x0420) > 0));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		podium.pause().stop();
		// Leaving the screen must release the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The pause and the idle let a poll already in flight finish before the count is taken.
		// Otherwise a late poll would break the equality check below.
		Thread.sleep(500);
		Driver.idle();
		int polls = driver.server.requests(0x0420);
		// The loop keeps the main looper turning for 1.5 s, during which any scheduled poll would
		// have run.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;) {
			Driver.waitFor(() -> true);
		}
		assertEquals(polls, driver.server.requests(0x0420));

		// Coming back must take the wake lock again and restart polling.
		podium.start().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(Driver.waitFor(() -> driver.server.requests(0x0420) > polls));
		podium.pause().stop().destroy();
	}

	@Test
	public void remoteKeysBehindTheCheckReachTheServer() {
		book(105, 0, 0, "Ann");
		driver.menu(4);
		RemoteController screen = Driver.started(driver.main.get(), RemoteController.class);
		// A bare view carrying each key's id is passed straight to onClick, reaching the key
		// handling without the screen's buttons.
		View key = new View(screen);
		int[] ids = { R.id.rc_num7, R.id.rc_play, R.id.rc_stop };
		for (int n = 0; n < ids.length; n++) {
			// The new local is effectively final, so the lambda can capture it. Each key sends one
			// 0x0400 request, so after the nth key the count is n.
			int sent = n + 1;
			key.setId(ids[n]);
			screen.onClick(key);
			assertTrue(Driver.waitFor(() -> driver.server.requests(0x0400) == sent));
			if (ids[n] == R.id.rc_play) assertEquals(105, driver.server.playing().number);
		}
		// Only PLAY changes the queue by starting 105. The digit key leaves it unchanged, and STOP
		// clears the song again.
		assertNull(driver.server.playing());
	}

	@Test
	public void hostMessageBecomesNotificationThatOpensIt() {
		NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the service sets its state just before it posts the connected notification
		assertTrue(Driver.waitFor(() -> shadowOf(nm).getNotification(CavsBackService.MOOD_NOTIFICATIONS).icon == R.drawable.stat_con));

		// The server sends the text to every connected client, and the service turns it into a
		// second notification alongside the connection one.
		driver.server.message("Happy hour at nine");
		assertTrue(Driver.waitFor(() -> shadowOf(nm).getNotification(CavsBackService.MOOD_MSG_NOTIFICATIONS) != null));
		Notification n = shadowOf(nm).getNotification(CavsBackService.MOOD_MSG_NOTIFICATIONS);
		assertEquals(R.drawable.alarm_on_16, n.icon);

		// Opening the message screen from the notification's own intent checks that the
		// notification leads to it.
		NotificationMsg msg = Robolectric.buildActivity(NotificationMsg.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		TextView text = (TextView) ((ViewGroup) msg.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("Happy hour at nine"));
		// Showing the message must also cancel its notification.
		assertNull(shadowOf(nm).getNotification(CavsBackService.MOOD_MSG_NOTIFICATIONS));
		text.performClick();
		Driver.idle();
		// A tap on the text closes the message screen.
		assertTrue(msg.isFinishing());
	}
}
