/*
 * Tests the app's update check and download against UpdateServer, a local HTTP server for a
 * temporary folder holding version.txt and TopuniveFull.apk. The app reports version 1.0, so the
 * served version decides whether it downloads, and a missing apk or absent server gives the
 * failure texts. The work runs off the main thread, so each outcome is awaited with Driver.until
 * and read from the update page's label or from the next started activity.
 */
package com.beldevik.topunivefull;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beldevik.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	/**
	 * A fresh folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp()
	{
		Driver.fresh_process();
	}

	/**
	 * Stops the server after every test so the next one can bind the same address; stop() does
	 * nothing when no server was started.
	 */
	@After
	public void tearDown()
	{
		UpdateServer.stop();
	}

	/**
	 * Writes the version text and a zero-filled 64 KiB apk, then serves the folder in 4096-byte
	 * pieces 20 ms apart: 16 pieces, about 320 ms, long enough for several percents to show.
	 */
	void server_has(String version) throws Exception
	{
		Files.write(new File(tmp.getRoot(), "version.txt").toPath(), version.getBytes());
		Files.write(new File(tmp.getRoot(), "TopuniveFull.apk").toPath(), new byte[64 * 1024]);
		UpdateServer.serve(tmp.getRoot());
	}

	static String info(SettingUpdateActivity s)
	{
		return ((TextView)s.findViewById(R.id.lbl_update)).getText().toString();
	}

	@Test
	public void a_newer_version_is_downloaded_with_its_percent_shown_and_handed_to_the_installer() throws Exception
	{
		server_has("2.0");
		SettingUpdateActivity s = Robolectric.buildActivity(SettingUpdateActivity.class).setup().get();
		assertEquals(s.getString(R.string.current_version) + "1.0", ((TextView)s.findViewById(R.id.lbl_current_version)).getText().toString());
		Driver.until(() -> s.update.is_downloading());
		// Back during the download does not close the page.
		s.onBackPressed();
		assertFalse(s.isFinishing());
		Set<Integer> seen = new HashSet<>();
		Driver.until(() -> {
			// The percent is read only while the second digit view is shown; the set keeps
			// distinct values, so more than two means the display advanced during the download.
			if (s.findViewById(R.id.splash_percent_2).getVisibility() == View.VISIBLE)
				seen.add(Driver.digits(s, "splash_", R.id.splash_percent_1, R.id.splash_percent_2));
			return !s.update.is_downloading();
		});
		assertTrue(seen.toString(), seen.size() > 2);
		Driver.until(() -> s.getString(R.string.download_complete).equals(info(s)));
		File apk = new File(Public.sd_path, "TopuniveFull.apk");
		assertEquals(64 * 1024, apk.length());
		Intent install = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a VIEW intent of the apk type, pointing at the saved file by its file
		// URI.
		assertEquals("file://" + apk.getPath(), install.getData().toString());
	}

	@Test
	public void a_download_that_fails_says_so_and_installs_nothing() throws Exception
	{
		server_has("2.0");
		// Without the apk the server answers 404 for it while the version is still found.
		new File(tmp.getRoot(), "TopuniveFull.apk").delete();
		SettingUpdateActivity s = Robolectric.buildActivity(SettingUpdateActivity.class).setup().get();
		Driver.until(() -> s.getString(R.string.failed_download).equals(info(s)));
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void the_same_version_is_already_the_latest() throws Exception
	{
		// Equal to the current 1.0, so nothing is downloaded or installed.
		server_has("1.0");
		SettingUpdateActivity s = Robolectric.buildActivity(SettingUpdateActivity.class).setup().get();
		Driver.until(() -> s.getString(R.string.latest_version_already).equals(info(s)));
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void no_server_answering_fails_to_get_the_version()
	{
		// No server was started, so the version request fails.
		SettingUpdateActivity s = Robolectric.buildActivity(SettingUpdateActivity.class).setup().get();
		Driver.until(() -> s.getString(R.string.failed_get_version).equals(info(s)));
	}

	@Test
	public void the_app_checks_at_start_and_offers_the_update_screen() throws Exception
	{
		// 1.5 is newer than 1.0, so the main screen's start-up check offers the update, and the
		// positive button opens the update page.
		server_has("1.5");
		LEDActivity a = Driver.launch();
		Driver.until(() -> a.getString(R.string.update_now).equals(Driver.latest_dialog_message()));
		SettingsTest.press(DialogInterface.BUTTON_POSITIVE);
		Driver.opened(a, SettingUpdateActivity.class);
	}
}
