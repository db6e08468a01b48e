/*
 * Robolectric tests of startup: the default config written on a first start, settings that survive
 * a reload, and downloading the song list from a server entered through the menu. A second start
 * skips the download when the stored time stamp matches. Tests that connect create a Driver, which
 * tearDown closes; the others drive the application or a bare activity alone.
 */
package com.selvovan.cavsrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Driver driver;

	@After
	public void tearDown() throws Exception {
		if (driver != null) driver.close();
	}

	@Test
	public void firstStartWritesDefaultConfigAndBindsService() {
		CavsApplication app = (CavsApplication) org.robolectric.RuntimeEnvironment.getApplication();
		Driver.idle();
		CavsConfig config = new CavsConfig(app);
		// A first start has already written the file, so loading it succeeds and yields the
		// defaults.
		assertEquals(1, config.loadConfig());
		assertEquals("0.0.0.0", config.getServerAddress());
		assertEquals("0000", config.mstrPincode);
		assertEquals(0, config.mnRcMode);
		assertNotNull(app.getServiceBinder());
	}

	@Test
	public void savedSettingsSurviveReload() {
		CavsApplication app = (CavsApplication) org.robolectric.RuntimeEnvironment.getApplication();
		app.getConfig().saveServerIp("127.0.0.1");
		app.getConfig().savePincode("12345");
		app.updateDbTime(1234567L);
		CavsConfig config = new CavsConfig(app);
		config.loadConfig();
		assertEquals("127.0.0.1", config.getServerAddress());
		assertEquals("12345", config.mstrPincode);
		assertEquals(1234567L, config.mlDbTimeStamp);

		app.getConfig().savePincode("0123456789");
		config.loadConfig();
		// Pin codes keep at most 8 characters, so "0123456789" reloads as "01234567".
		assertEquals("01234567", config.mstrPincode);
	}

	@Test
	public void serverAddressFromMenuDownloadsSongList() throws Exception {
		driver = new Driver().connect();
		File book = driver.app.getFileStreamPath(SongDb.LIST_DB_FILE);
		assertEquals(15, Files.readAllLines(book.toPath()).size());
		assertEquals(15, CavsReservSys.mDb.getTotalCount());
		assertEquals("Silver River Road", SongDb.findTitle(104));
		CavsConfig config = new CavsConfig(driver.app);
		config.loadConfig();
		// The stored time stamp is the server's, namely the song file's modification time, which
		// is what lets the next start detect an up-to-date list.
		assertEquals(Files.getLastModifiedTime(new File("stubs/karaoke/songs.txt").toPath()).toMillis(), config.mlDbTimeStamp);

		// a second start with that config finds the list up to date and downloads nothing
		driver.main.pause().stop().destroy();
		long written = book.lastModified();
		int updates = driver.server.requests(0x0120);
		int syncs = driver.server.requests(0x0110);
		// The restart must sync again (0x0110) but request no update (0x0120), leaving the book
		// file untouched.
		driver.main = Robolectric.buildActivity(CavsReservSys.class).setup();
		assertTrue(Driver.waitFor(() -> driver.server.requests(0x0110) > syncs
				&& Driver.title(driver.main.get()).contains("connected, 15 songs")));
		assertEquals(updates, driver.server.requests(0x0120));
		assertEquals(written, book.lastModified());
	}

	@Test
	public void songListWithAOneCharacterLineStillStarts() throws Exception {
		CavsApplication app = (CavsApplication) org.robolectric.RuntimeEnvironment.getApplication();
		// A line too short to be a song is skipped, so the one good line still counts and the app
		// starts with 1 song.
		Files.write(app.getFileStreamPath(SongDb.LIST_DB_FILE).toPath(),
				"eng|101|Blue Harbor Lights|Mira Cole\nx\n".getBytes("UTF-8"));
		ActivityController<CavsReservSys> main = Robolectric.buildActivity(CavsReservSys.class).setup();
		assertTrue(Driver.waitFor(() -> Driver.title(main.get()).equals("CAVSBOOK - server not set, 1 songs")));
		main.pause().stop().destroy();
	}

	@Test
	public void addressThatDoesNotResolveKeepsTheOldOne() throws Exception {
		driver = new Driver().connect();
		// "[::zz]" cannot be resolved. The config keeps the connected address, and the service's
		// copy stays equal to it.
		driver.enterServer("[::zz]");
		assertEquals("127.0.0.1", driver.app.getConfig().getServerAddress());
		assertEquals(driver.app.getConfig().miServerIp, driver.service.miServerIp);
	}
}
