/*
 * Tests the music page against three silent WAV songs that setUp writes to a temporary folder and
 * serves as the phone's media library. Covered are adding songs to the playlist, playing and
 * stepping through it, album art, the loop modes, the volume bar, deleting songs, media buttons
 * and a phone call. music_page seeds the playlist straight into the app's database, then restarts
 * the process so the app loads it at launch. Player state is read from MusicPlayer's statics. Some
 * tests advance the main looper's clock by a song's length so that the song reaches its end.
 */
package com.beldevik.topunivefull;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldevik.topunivefull.common.AlbumView;
import com.beldevik.topunivefull.common.MusicPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception
	{
		Driver.fresh_process();
		// The songs last 10, 20 and 30 s. The dash in the first name splits it into artist Abba
		// and title Dancing. The other two have no artist.
		Driver.songs(tmp.getRoot(), "Abba - Dancing", "Birds", "Clouds");
	}

	// The app with the songs in its playlist, on the music page
	static LEDActivity music_page(int... songs)
	{
		// The first launch sets up the database. After the songs are written into it, a fresh
		// process and a second launch make the app read the playlist back.
		Driver.launch();
		Public.db.open();
		for (int id : songs)
			Public.db.insert_music_record(id);
		Public.db.close();
		Driver.fresh_process();
		LEDActivity a = Driver.launch();
		// settle runs the page turn to its end, so the title check sees the music page.
		Driver.click(a.getWindow().getDecorView(), R.id.btn_tab_music);
		Driver.settle(a);
		assertEquals(a.getString(R.string.music), ((TextView)a.findViewById(R.id.title)).getText().toString());
		return a;
	}

	static String text(LEDActivity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	@Test
	public void songs_are_added_to_the_playlist_one_by_one_or_all_once_and_deleted_ones_stay_gone()
	{
		LEDActivity a = music_page();
		Driver.click(a.getWindow().getDecorView(), R.id.btn_tab_add);
		MusicListActivity list = Driver.opened(a, MusicListActivity.class);
		// Adding one song gives its button the selected look and disables it, and the playlist
		// grows to one song.
		assertEquals("Birds", ((TextView)Driver.row(list, R.id.list_music, 1).findViewById(R.id.tv_song_title)).getText().toString());
		Driver.row(list, R.id.list_music, 1).findViewById(R.id.btn_song_add).performClick();
		Driver.idle(100);
		View add = Driver.row(list, R.id.list_music, 1).findViewById(R.id.btn_song_add);
		assertEquals(R.drawable.song_add_select, Driver.shown(add));
		assertFalse(add.isEnabled());
		assertEquals(1, MusicPlayer.song_lists.size());

		// After a long press, select all adds the other two songs, and no add button stays
		// enabled.
		assertTrue(Driver.row(list, R.id.list_music, 0).performLongClick());
		Driver.idle(100);
		Driver.click(list.getWindow().getDecorView(), R.id.btn_select_all);
		Driver.idle(100);
		assertEquals(3, MusicPlayer.song_lists.size());
		for (int i = 0; i < 3; i++)
			assertFalse(Driver.row(list, R.id.list_music, i).findViewById(R.id.btn_song_add).isEnabled());

		// Birds (added alone) and Abba (added by select all) are deleted
		Driver.back_to_main();
		ListView lv = a.findViewById(R.id.list_music);
		for (int i = 0; i < 2; i++)
		{
			// The long-click listener is called directly on row 0. Each delete removes the top
			// row, so two rounds clear the playlist's first two songs.
			lv.getOnItemLongClickListener().onItemLongClick(lv, Driver.row(a, R.id.list_music, 0), 0, 0);
			Driver.idle(100);
			Driver.row(a, R.id.list_music, 0).findViewById(R.id.btn_song_delete).performClick();
		}
		// A fresh process and launch show that the deletes reached the database.
		Driver.fresh_process();
		Driver.launch();
		assertEquals(1, MusicPlayer.song_lists.size());
		assertEquals("Clouds", MusicPlayer.song_lists.get(0).TITLE);
	}

	@Test
	public void a_tapped_song_plays_and_the_controls_move_through_the_playlist() throws Exception
	{
		// A picture beside the songs. The album view then shows a bitmap rather than a drawable
		// resource.
		try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "cover.png")))
		{
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		LEDActivity a = music_page(1, 2, 3);
		Driver.tap_row(a, R.id.list_music, 1);
		Driver.idle(300);
		assertTrue(MusicPlayer.is_playing());
		assertEquals("Birds", text(a, R.id.lbl_music_title));
		assertEquals(a.getString(R.string.unknown_artist), text(a, R.id.lbl_music_artist));
		assertEquals(R.drawable.pause, Driver.shown(a.findViewById(R.id.btn_play)));
		assertTrue(((ImageView)a.findViewById(R.id.view_album)).getDrawable() instanceof BitmapDrawable);

		Driver.click(a.getWindow().getDecorView(), R.id.btn_play);
		assertFalse(MusicPlayer.is_playing());
		Driver.click(a.getWindow().getDecorView(), R.id.btn_play);
		assertTrue(MusicPlayer.is_playing());
		// Birds is row 1, so two forwards go to Clouds and then wrap to the first song.
		Driver.click(a.getWindow().getDecorView(), R.id.btn_forward);
		Driver.click(a.getWindow().getDecorView(), R.id.btn_forward);
		Driver.idle(300);
		assertEquals("Dancing", text(a, R.id.lbl_music_title));
		assertEquals("Abba", text(a, R.id.lbl_music_artist));
		Driver.click(a.getWindow().getDecorView(), R.id.btn_backward);
		// Backward from row 0 wraps to the last row, 2.
		assertEquals(2, MusicPlayer.get_current_id());
	}

	@Test
	public void the_album_view_shows_the_default_picture_without_album_art()
	{
		LEDActivity a = music_page(1);
		// No picture is in the folder, so the view falls back to default_album once the album has
		// had time to load.
		Driver.idle(600);
		assertEquals(R.drawable.default_album, Driver.shown(a.findViewById(R.id.view_album)));
	}

	@Test
	public void the_loop_button_cycles_and_the_end_of_a_song_follows_it()
	{
		LEDActivity a = music_page(1, 2, 3);
		Driver.tap_row(a, R.id.list_music, 0);
		// Past the end of the first song, playback moves on to row 1.
		ShadowLooper.idleMainLooper(10100, java.util.concurrent.TimeUnit.MILLISECONDS);	// "Dancing" lasts 10 s
		assertEquals(1, MusicPlayer.get_current_id());
		// Each tap moves to the next mode: from all to random, then to single, then back to all.
		Driver.click(a.getWindow().getDecorView(), R.id.btn_loop);
		assertEquals(R.drawable.btn_loop_random, Driver.shown(a.findViewById(R.id.btn_loop)));
		Driver.click(a.getWindow().getDecorView(), R.id.btn_loop);
		assertEquals(R.drawable.btn_loop_1, Driver.shown(a.findViewById(R.id.btn_loop)));
		// In single mode, Birds (row 1) ends after 20 s and starts again, so the row stays 1 and
		// playback goes on.
		ShadowLooper.idleMainLooper(20100, java.util.concurrent.TimeUnit.MILLISECONDS);	// "Birds" lasts 20 s
		assertEquals(1, MusicPlayer.get_current_id());
		assertTrue(MusicPlayer.is_playing());
		Driver.click(a.getWindow().getDecorView(), R.id.btn_loop);
		assertEquals(R.drawable.btn_loop_all, Driver.shown(a.findViewById(R.id.btn_loop)));
	}

	@Test
	public void the_volume_bar_sets_the_music_volume_and_follows_the_volume_keys()
	{
		LEDActivity a = music_page(1);
		AudioManager audio = (AudioManager)a.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = a.findViewById(R.id.seekbar_vol);
		// The bar stays hidden until the volume button is tapped.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		Driver.click(a.getWindow().getDecorView(), R.id.btn_volume);
		Driver.idle(100);
		assertTrue(bar.isShown());

		int[] pos = new int[2];
		bar.getLocationOnScreen(pos);
		// The point is halfway across and a quarter down. The expected 3/4 of max, within 1, means
		// higher on the bar is louder.
		float x = pos[0] + bar.getWidth() / 2f, y = pos[1] + bar.getHeight() / 4f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(max * 3 / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);	// what the system does on the key
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		Driver.idle(300);
		// The bar's progress follows the stream's level scaled up. If the bar's max were 150 and
		// the stream's 15, level 1 would give progress 10, within 1.
		assertEquals(bar.getMax() / max, bar.getProgress(), 1);
	}

	@Test
	public void a_long_press_on_the_playlist_offers_delete_which_stops_and_removes_the_song()
	{
		LEDActivity a = music_page(1, 2);
		Driver.tap_row(a, R.id.list_music, 0);
		assertTrue(MusicPlayer.is_playing());
		ListView lv = a.findViewById(R.id.list_music);
		lv.getOnItemLongClickListener().onItemLongClick(lv, Driver.row(a, R.id.list_music, 0), 0, 0);
		Driver.idle(100);
		View delete = Driver.row(a, R.id.list_music, 0).findViewById(R.id.btn_song_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting the playing song stops the player and leaves one song. The restart shows that
		// Birds is what the database kept.
		assertFalse(MusicPlayer.is_playing());
		assertEquals(1, MusicPlayer.song_lists.size());
		Driver.fresh_process();
		Driver.launch();
		assertEquals("Birds", MusicPlayer.song_lists.get(0).TITLE);
	}

	@Test
	public void media_buttons_drive_the_player_and_a_call_pauses_it()
	{
		LEDActivity a = music_page(1, 2);
		Context app = RuntimeEnvironment.getApplication();
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
			new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		// Play/pause starts playback with no song chosen. Next then moves to row 1.
		app.sendBroadcast(key);
		ShadowLooper.idleMainLooper();
		assertTrue(MusicPlayer.is_playing());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
			new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		ShadowLooper.idleMainLooper();
		assertEquals(1, MusicPlayer.get_current_id());

		// A phone-state broadcast, then a ringing call set on the telephony shadow. After the
		// idles, playback must have stopped.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
		Driver.idle(300);
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(MusicPlayer.is_playing());
	}
}
