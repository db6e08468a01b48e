package com.selvovan.cavsrs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example (README): Robolectric hosts the app. This does the Android host's part and no
 * more (the build's robolectric.bindRealServices binds CavsBackService; startService's part is one
 * onStartCommand call), launches the main menu, enters the server address given by -Dcavs.server
 * (default 127.0.0.1) through the Server address item, and prints the title bar and the menu once
 * the song list is there, or after 30 s. Start the song server (stubs/karaoke) first.
 */
@RunWith(RobolectricTestRunner.class)
public class CavsBookStart {

	@Test
	public void start() throws InterruptedException {
		CavsApplication app = (CavsApplication) RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		app.getServiceBinder().onStartCommand(null, 0, 1);

		CavsReservSys main = Robolectric.buildActivity(CavsReservSys.class).setup().get();
		ListView menu = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		menu.performItemClick(menu, 6, 6);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.server_address)).setText(System.getProperty("cavs.server", "127.0.0.1"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TextView title = (TextView) main.findViewById(R.id.titlebar_text);
		long end = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		} while (!title.getText().toString().contains("connected,") && System.currentTimeMillis() < end);

		System.out.println(title.getText());
		for (int n = 0; n < menu.getCount(); n++) {
			System.out.println("  " + menu.getItemAtPosition(n));
		}
		app.getServiceBinder().disableService();
	}
}
