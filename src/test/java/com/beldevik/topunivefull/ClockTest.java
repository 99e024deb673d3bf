/*
 * Robolectric tests for alarms and the sleep timer. Some drive the activities by tapping rows and
 * buttons. Others run AppService against a paired lamp and check the bytes the lamp receives and
 * whether MusicPlayer plays. Tests and app share the static fields in Public, such as db, clocks
 * and sleep_timer, which tests often set directly. Time is steered through the default time zone,
 * because Public.get_hour and get_minute read it at each call. Persistence is checked by reloading
 * through Driver.fresh_process and a new launch, or through a new Clocks read from the database.
 */
package com.beldevik.topunivefull;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beldevik.service.AppService;
import com.beldevik.stubs.Lamp;
import com.beldevik.stubs.ShadowLampDevice;
import com.beldevik.topunivefull.common.Clock;
import com.beldevik.topunivefull.common.Clocks;
import com.beldevik.topunivefull.common.DbHelper;
import com.beldevik.topunivefull.common.MusicPlayer;
import com.beldevik.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLampDevice.class)
public class ClockTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Lamp lamp = new Lamp("Topunive", "00:11:22:33:44:55");
	ServiceController<AppService> service;
	/**
	 * The default zone is saved because some tests replace it, and tearDown puts it back.
	 */
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception
	{
		Driver.fresh_process();
		Driver.songs(tmp.getRoot(), "Morning", "Rain");
	}

	// The system stops the service: its loop ends, and leaves the next test alone
	@After
	public void tearDown() throws Exception
	{
		TimeZone.setDefault(zone);
		if (service == null)
			return;
		Thread loop = service.get().thread;
		service.destroy();
		// The join is bounded at 3 s so a loop that fails to stop fails the assertion instead of
		// hanging the run.
		loop.join(3000);
		assertFalse(loop.isAlive());
	}

	// The alarm service started with the lamp paired, early in a minute, after the alarms for that minute are set
	// (as a user sets them before their time: the service's thread and the test share one database)
	void start_service(Runnable set_alarms)
	{
		lamp.pair();
		Driver.remember(lamp);
		Calendar now = Calendar.getInstance();
		// Late in a minute, the test waits until just after the next one starts. At second 52 it
		// waits (61 - 52) * 1000 = 9000 ms, so alarms set for the current minute are still due
		// when the service starts.
		if (now.get(Calendar.SECOND) > 50)
			Driver.idle((61 - now.get(Calendar.SECOND)) * 1000);
		// The database and clock list are created before set_alarms runs, so the alarms it adds
		// are stored where the service will read them.
		Public.db = new DbHelper(RuntimeEnvironment.getApplication());
		Public.clocks = new Clocks(RuntimeEnvironment.getApplication());
		set_alarms.run();
		service = Robolectric.buildService(AppService.class).create();
	}

	static LEDActivity clock_page(LEDActivity a)
	{
		Driver.click(a.getWindow().getDecorView(), R.id.btn_clock);
		Driver.idle(300);
		return a;
	}

	static Clock clock(int hour, int minute, int repeat, int scene, int ring)
	{
		Clock c = new Clock();
		c.on = true;
		c.time_hour = hour;
		c.time_minute = minute;
		c.repeat = repeat;
		c.scene = scene;
		c.ring = ring;
		Public.clocks.add(c);
		// Returns the list's last entry rather than c, so later edits go to the object the list
		// holds.
		return Public.clocks.get_clock(Public.clocks.get_size() - 1);
	}

	static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void adding_an_alarm_with_repeat_scene_and_ring_lists_it()
	{
		LEDActivity a = clock_page(Driver.launch());
		Driver.click(a.getWindow().getDecorView(), R.id.btn_tab_add);
		AddClockActivity add = Driver.opened(a, AddClockActivity.class);
		// Saving before anything is chosen shows the invalid_clock dialog and stores no alarm.
		Driver.click(add.getWindow().getDecorView(), R.id.btn_tab_add);
		assertEquals(add.getString(R.string.invalid_clock), Driver.latest_dialog_message());
		assertEquals(0, Public.clocks.get_size());

		((WheelView)add.findViewById(R.id.number_picker_hour)).setCurrentItem(7);
		((WheelView)add.findViewById(R.id.number_picker_minute)).setCurrentItem(5);
		Driver.tap_row(add, R.id.list_add_clock, 0);
		ClockRepeatActivity repeat = Driver.opened(add, ClockRepeatActivity.class);
		// Rows 1 to 5 are Monday to Friday. As the last test shows, row 1 sets bit 0 and row 7
		// sets bit 6, so this gives 0x1f.
		for (int day = 1; day <= 5; day++)
			Driver.tap_row(repeat, R.id.list_clock_repeat, day);
		Driver.click(repeat.getWindow().getDecorView(), R.id.btn_tab_add);
		Driver.tap_row(add, R.id.list_add_clock, 1);
		SceneListActivity scenes = Driver.opened(add, SceneListActivity.class);
		Driver.tap_row(scenes, R.id.list_scene, 2);
		Driver.click(scenes.getWindow().getDecorView(), R.id.btn_tab_add);
		Driver.tap_row(add, R.id.list_add_clock, 2);
		RingListActivity rings = Driver.opened(add, RingListActivity.class);
		Driver.tap_row(rings, R.id.list_music, 2);
		Driver.click(rings.getWindow().getDecorView(), R.id.btn_tab_add);
		Driver.back_to(add);
		assertEquals(add.getString(R.string.work_day), text(Driver.row(add, R.id.list_add_clock, 0), R.id.tv_value));
		assertEquals(add.getString(R.string.mode_reading), text(Driver.row(add, R.id.list_add_clock, 1), R.id.tv_value));
		assertEquals("Rain", text(Driver.row(add, R.id.list_add_clock, 2), R.id.tv_value));

		Driver.click(add.getWindow().getDecorView(), R.id.btn_tab_add);
		assertTrue(add.isFinishing());
		Driver.back_to_main();
		View row = Driver.row(a, R.id.list_clock, 0);
		assertEquals("07:05", text(row, R.id.tv_clock_title));
		assertEquals(a.getString(R.string.work_day), text(row, R.id.tv_clock_repeat));
		Clock c = Public.clocks.get_clock(0);
		// 0x1f is bits 0 to 4, Monday to Friday, and both scene and ring come from row 2 of their
		// lists.
		assertEquals(Arrays.asList(0x1f, 2, 2), Arrays.asList(c.repeat, c.scene, c.ring));
	}

	@Test
	public void tapping_an_alarm_edits_it()
	{
		LEDActivity a = Driver.launch();
		clock(6, 30, 0, 1, -1);
		clock_page(a);
		Driver.tap_row(a, R.id.list_clock, 0);
		AddClockActivity edit = Driver.opened(a, AddClockActivity.class);
		WheelView hours = edit.findViewById(R.id.number_picker_hour);
		assertEquals(6, hours.getCurrentItem());
		assertEquals(30, ((WheelView)edit.findViewById(R.id.number_picker_minute)).getCurrentItem());
		hours.setCurrentItem(9);
		Driver.click(edit.getWindow().getDecorView(), R.id.btn_tab_add);
		Driver.back_to_main();
		assertEquals("09:30", text(Driver.row(a, R.id.list_clock, 0), R.id.tv_clock_title));
		assertEquals(1, Public.clocks.get_size());
		// A new Clocks reads the database again, showing the change was stored and not only kept
		// in memory.
		assertEquals(9, new Clocks(a).get_clock(0).time_hour);
	}

	@Test
	public void an_alarm_is_switched_off_and_deleted_from_its_row_and_that_is_kept()
	{
		LEDActivity a = Driver.launch();
		clock(6, 30, 0, 1, -1);
		clock(7, 0, 0x7f, 1, -1);
		clock_page(a);
		Driver.row(a, R.id.list_clock, 0).findViewById(R.id.btn_clock_onoff).performClick();
		Driver.idle(100);
		assertEquals(R.drawable.btn_switch_off, Driver.shown(Driver.row(a, R.id.list_clock, 0).findViewById(R.id.btn_clock_onoff)));
		// The long press makes each row show its delete button. Row 1, the 7:00 every-day alarm,
		// is deleted, and the 6:30 alarm switched off in row 0 should remain.
		assertTrue(Driver.row(a, R.id.list_clock, 0).performLongClick());
		Driver.idle(100);
		View delete = Driver.row(a, R.id.list_clock, 1).findViewById(R.id.btn_clock_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();

		Driver.fresh_process();
		Driver.launch();
		assertEquals(1, Public.clocks.get_size());
		assertFalse(Public.clocks.get_clock(0).on);
	}

	@Test
	public void the_alarm_opens_the_app_sends_its_scene_and_plays_its_ring()
	{
		start_service(() -> {
			clock(Public.get_hour(), Public.get_minute(), 0, 2, 1);
			// The second alarm for the same minute is switched off and saved through edit, so only
			// the first should fire.
			clock(Public.get_hour(), Public.get_minute(), 0, 3, -1).on = false;
			Public.clocks.edit(Public.clocks.get_clock(1));
		});
		Driver.until(() -> {
			// Robolectric records the LEDActivity intent that the service starts but does not
			// launch it, so the test launches the activity itself next.
			Intent it = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return it != null && LEDActivity.class.getName().equals(it.getComponent().getClassName());
		});
		Driver.launch();
		Driver.until(() -> lamp.warm == 128 && lamp.cold == 128 && MusicPlayer.is_playing());
		assertEquals("Morning", MusicPlayer.ring_song.TITLE);
		// Only scene 2 was sent: command 4 with warm and cold both 128, three bytes in all.
		assertArrayEquals(LampTest.bytes(4, 128, 128), lamp.received.toByteArray());
	}

	@Test
	public void an_alarm_whose_ring_is_gone_from_the_phone_sends_its_scene_and_rings_nothing()
	{
		// Ring 99 matches none of the two songs, so the scene is still sent but nothing plays.
		start_service(() -> clock(Public.get_hour(), Public.get_minute(), 0, 2, 99));
		Driver.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Driver.launch();
		Driver.until(() -> lamp.received.size() >= 3);
		Driver.idle(300);
		assertFalse(MusicPlayer.is_playing());
	}

	@Test
	public void an_every_day_alarm_goes_off_again_at_its_minute_the_next_day()
	{
		start_service(() -> {
			// The zone is set before the alarm is taken from the clock, so its hour and minute are
			// local to GMT-10.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-10:00"));
			clock(Public.get_hour(), Public.get_minute(), 0x7f, 2, 1);
		});
		Driver.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Driver.launch();
		Driver.until(() -> lamp.received.size() == 3 && MusicPlayer.is_playing());

		// In GMT the local time is 10 hours later, away from the alarm's minute, for 2.5 s.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		Driver.idle(2500);
		MusicPlayer.pause();
		lamp.received.reset();
		// 24 hours on from the first day: the next day, at the same minute
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
		Driver.until(() -> lamp.received.size() == 3 && MusicPlayer.is_playing());
		assertArrayEquals(LampTest.bytes(4, 128, 128), lamp.received.toByteArray());
	}

	@Test
	public void the_sleep_timer_switches_the_lamp_off_when_its_time_is_up()
	{
		lamp.on = 1;
		LEDActivity a = Driver.launch_connected(lamp);
		clock(6, 30, 0, 1, -1);
		clock_page(a);
		// With one alarm listed, row 1 opens the sleep timer.
		Driver.tap_row(a, R.id.list_clock, 1);
		SleepTimerActivity timer = Driver.opened(a, SleepTimerActivity.class);
		Driver.tap_row(timer, R.id.list_sleep_timer, 1);
		Driver.click(timer.getWindow().getDecorView(), R.id.btn_tab_add);
		assertEquals(1, a.getSharedPreferences("TopunivePreference", 0).getInt("setting_sleep_timer_value", -1));
		Driver.back_to_main();
		Driver.row(a, R.id.list_clock, 1).findViewById(R.id.btn_clock_onoff).performClick();
		assertEquals(a.getString(R.string.sleep_timer_info, a.getString(R.string.sleep_timer_2)), ShadowToast.getTextOfLatestToast());

		// twenty minutes later
		int start = Public.get_hour() * 60 + Public.get_minute() - 20 + 24 * 60;
		Public.sleep_timer.start_hour = start / 60 % 24;
		Public.sleep_timer.start_minute = start % 60;
		service = Robolectric.buildService(AppService.class).create();
		// Waits for the lamp to report off and for the app to record it in Public.b_lamp_on.
		Driver.until(() -> lamp.on == 0 && Public.b_lamp_on == false);
		assertArrayEquals(LampTest.bytes(9, 2, 1), lamp.received.toByteArray());
		assertFalse(Public.sleep_timer.on);
		assertEquals(a.getString(R.string.sleep_timer_is_time_up), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeat_text_names_never_everyday_work_days_or_the_days()
	{
		LEDActivity a = Driver.launch();
		Clock c = new Clock();
		// 1 | 1 << 6 is 0x41, Monday and Sunday, shown as their short names joined by a space.
		int[] repeats = { 0, 0x7f, 0x1f, 1 | 1 << 6 };
		String[] texts = { a.getString(R.string.never), a.getString(R.string.everyday), a.getString(R.string.work_day),
			a.getString(R.string.monday_s) + " " + a.getString(R.string.sunday_s) };
		for (int i = 0; i < repeats.length; i++)
		{
			c.repeat = repeats[i];
			assertEquals(texts[i], Public.clocks.get_repeat_str(c));
		}
	}

	@Test
	public void ticked_days_make_the_repeat_bits_monday_first_and_never_clears_them()
	{
		Driver.launch();
		Public.tmp_clock = new Clock();
		ClockRepeatActivity repeat = Robolectric.buildActivity(ClockRepeatActivity.class).setup().get();
		Driver.tap_row(repeat, R.id.list_clock_repeat, 1);
		Driver.tap_row(repeat, R.id.list_clock_repeat, 7);
		Driver.click(repeat.getWindow().getDecorView(), R.id.btn_tab_add);
		assertEquals(1 | 1 << 6, Public.tmp_clock.repeat);
		// WEEK at get_week() - 1 holds today's repeat bit. On a Wednesday, get_week() is 3 and the
		// bit is 1 << 2, which is 4.
		assertEquals(1 << (Public.get_week() - 1), new AppService().WEEK[Public.get_week() - 1]);

		repeat = Robolectric.buildActivity(ClockRepeatActivity.class).setup().get();
		// Row 0 clears every ticked day, leaving repeat at 0.
		Driver.tap_row(repeat, R.id.list_clock_repeat, 0);
		Driver.click(repeat.getWindow().getDecorView(), R.id.btn_tab_add);
		assertEquals(0, Public.tmp_clock.repeat);
	}
}
