/*
 * Drives the app's settings pages under Robolectric, with the Lamp class answering at the far end
 * of the Bluetooth link that ShadowLampDevice hands out. Each test launches the main screen,
 * either connected to the lamp or with no lamp, and reaches a page through setting(). It then
 * checks the dialog or toast shown, the exact bytes the lamp received, what the lamp stored and
 * the preferences written. The lamp answers on its own thread, so results are awaited with
 * Driver.until, and press() and the looper idles run dialog buttons and delayed work on the main
 * thread.
 */
package com.beldevik.topunivefull;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldevik.stubs.Lamp;
import com.beldevik.stubs.ShadowLampDevice;
import com.beldevik.topunivefull.common.Comm;
import com.beldevik.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLampDevice.class)
public class SettingsTest
{
	/**
	 * A new lamp for every test, since JUnit builds a fresh instance per test; its name is the one
	 * the name page must show at first.
	 */
	Lamp lamp = new Lamp("Topunive", "00:11:22:33:44:55");
	/**
	 * Set by each test before setting() is called, since setting() reads it.
	 */
	LEDActivity main;

	@Before
	public void setUp()
	{
		Driver.fresh_process();
	}

	// Settings, then the button at (row, column)
	<T extends Activity> T setting(int row, int button, Class<T> cls)
	{
		// Opens Settings from the main screen, which must already be launched; row picks the list
		// row and button the view in it, so row 0 with btn_setting_2 leads to the brightness range
		// page.
		Driver.click(main.getWindow().getDecorView(), R.id.btn_setting);
		SettingActivity settings = Driver.opened(main, SettingActivity.class);
		Driver.row(settings, R.id.list_setting, row).findViewById(button).performClick();
		return Driver.opened(settings, cls);
	}

	/**
	 * Clicks a button of the latest alert dialog, given as a DialogInterface.BUTTON_ constant, so
	 * a dialog must be showing; idling the looper afterwards lets work the click posts run before
	 * the test goes on. UpdateTest uses it too.
	 */
	static void press(int which)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Bytes received from index from onward; from must not exceed the count received or
	 * copyOfRange throws, and with 15 bytes and from 13 it gives the last two.
	 */
	static byte[] sent_after(Lamp lamp, int from)
	{
		byte[] all = lamp.received.toByteArray();
		return Arrays.copyOfRange(all, from, all.length);
	}

	@Test
	public void a_good_lamp_name_is_sent_then_the_lamp_resets_and_the_app_restarts()
	{
		main = Driver.launch_connected(lamp);
		SettingBluetoothActivity s = setting(0, R.id.btn_setting_1, SettingBluetoothActivity.class);
		EditText name = s.findViewById(R.id.edt_bluetooth_name);
		assertEquals("Topunive", name.getText().toString());
		// Each pair is a rejected name and the name of the string resource with the message
		// expected for it: empty, a leading digit, a space, a non-ASCII letter.
		String[][] bad = { { "", "please_enter_name" }, { "9lamp", "name_must_start_letter" }, { "Lamp 2", "name_valid_char" }, { "Lämp", "name_valid_char" } };
		for (String[] b : bad)
		{
			name.setText(b[0]);
			Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
			int id = s.getResources().getIdentifier(b[1], "string", s.getPackageName());
			// The input is the failure message, so a failing case names itself.
			assertEquals(b[0], s.getString(id), Driver.latest_dialog_message());
		}
		// None of the rejected names reached the lamp.
		assertEquals(0, lamp.received.size());

		name.setText("Desk_Lamp-2");
		Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
		Driver.until(() -> s.getString(R.string.bt_name_successfully).equals(Driver.latest_dialog_message()));
		assertEquals("Desk_Lamp-2", lamp.name);
		// Command 7, then the length 11, then the 11 characters: 13 bytes in all.
		assertArrayEquals(LampTest.bytes(7, 11, 'D', 'e', 's', 'k', '_', 'L', 'a', 'm', 'p', '-', '2'), lamp.received.toByteArray());
		press(DialogInterface.BUTTON_POSITIVE);
		Driver.until(() -> s.getString(R.string.count_down, 5).equals(ShadowToast.getTextOfLatestToast()));
		// After the 13 name bytes the app sends 9,1, which the lamp echoes before dropping the
		// link.
		assertArrayEquals(LampTest.bytes(9, 1), sent_after(lamp, 13));
		// Runs the five-second countdown to its end, after which the page is finishing.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(s.isFinishing());
		Driver.back_to_main();
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(LEDActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void a_lamp_name_with_no_answer_gives_the_timeout_error_unless_the_screen_is_left()
	{
		main = Driver.launch_connected(lamp);
		// The lamp still records what it gets but sends no answer, so the app runs into its
		// time-out.
		lamp.answers = false;
		SettingBluetoothActivity s = setting(0, R.id.btn_setting_1, SettingBluetoothActivity.class);
		((EditText)s.findViewById(R.id.edt_bluetooth_name)).setText("Lamp");
		Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
		// By 2100 ms the time-out has passed and its dialog is showing.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(s.getString(R.string.timeout), Driver.latest_dialog_message());

		// A second attempt, this time left at once.
		Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
		left_before_the_answer(s);
	}

	// The screen is closed at once: the time-out finds it closed and shows nothing on it
	static void left_before_the_answer(Activity s)
	{
		Driver.click(s.getWindow().getDecorView(), R.id.btn_back);
		// Dialogs shown so far; once the time-out has passed the count must not have grown.
		int shown = ShadowDialog.getShownDialogs().size();
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void a_brightness_range_left_before_the_lamp_answers_shows_no_error()
	{
		main = Driver.launch_connected(lamp);
		lamp.answers = false;
		SettingRangeActivity s = setting(0, R.id.btn_setting_2, SettingRangeActivity.class);
		Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
		left_before_the_answer(s);
		// the lamp reads on its own thread
		Driver.until(() -> lamp.received.size() >= 2);
		// The page sends its initial value, 6, with command 6 even though the screen was left.
		assertArrayEquals(LampTest.bytes(6, 6), lamp.received.toByteArray());
	}

	@Test
	public void the_brightness_range_is_sent_stored_and_used_by_the_light_page()
	{
		main = Driver.launch_connected(lamp);
		// This lamp accepts a minimum from 6 to 40, so 50 is refused with 6,0 and 20 is accepted.
		lamp.min_limit = 40;
		SettingRangeActivity s = setting(0, R.id.btn_setting_2, SettingRangeActivity.class);
		TextView value = s.findViewById(R.id.btn_min_brightness_value);
		assertEquals("6", value.getText().toString());
		WheelView wheel = s.findViewById(R.id.number_picker_range);
		// The wheel starts at 6, so item index = value - 6 and index 44 gives 50.
		wheel.setCurrentItem(50 - 6);
		assertEquals("50", value.getText().toString());
		Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
		Driver.until(() -> s.getString(R.string.failed_set_range).equals(Driver.latest_dialog_message()));
		// A refused value is not kept by the app.
		assertEquals(6, Public.min_brightness_value);

		wheel.setCurrentItem(20 - 6);
		Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
		Driver.until(() -> s.getString(R.string.saved_successfully).equals(Driver.latest_dialog_message()));
		// Both attempts reached the lamp: 6,50 then 6,20.
		assertArrayEquals(LampTest.bytes(6, 50, 6, 20), lamp.received.toByteArray());
		assertEquals(20, lamp.min);
		assertEquals(20, s.getSharedPreferences("TopunivePreference", 0).getInt("setting_min_value", 0));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
		Driver.back_to_main();
		// The light page's cold slider spans what is left above the minimum: 128 - 20 = 108.
		assertEquals(128 - 20, ((SeekBar)main.findViewById(R.id.seekbar_cold)).getMax());
	}

	@Test
	public void an_equalizer_preset_is_sent_and_stored_when_the_lamp_agrees()
	{
		main = Driver.launch_connected(lamp);
		// Settings row 2, second button, is the equalizer page.
		SettingEqualizerActivity s = setting(2, R.id.btn_setting_2, SettingEqualizerActivity.class);
		Driver.tap_row(s, R.id.list_equalizer, 3);
		Driver.until(() -> s.getString(R.string.saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
		// Tapping list row 3 sends command 8 with preset 3; the lamp echoes it, and the app stores
		// 3.
		assertArrayEquals(LampTest.bytes(8, 3), lamp.received.toByteArray());
		assertEquals(3, s.getSharedPreferences("TopunivePreference", 0).getInt("setting_equalizer", 0));
	}

	@Test
	public void an_equalizer_preset_without_a_lamp_prompts()
	{
		// Launched with no lamp, so the preset is never sent.
		main = Driver.launch();
		SettingEqualizerActivity s = setting(2, R.id.btn_setting_2, SettingEqualizerActivity.class);
		Driver.tap_row(s, R.id.list_equalizer, 3);
		assertEquals(s.getString(R.string.not_connected), Driver.latest_dialog_message());
	}

	@Test
	public void choosing_english_restarts_the_app_in_english()
	{
		main = Driver.launch();
		// Before the change the title is in the default language.
		assertEquals("灯光", ((TextView)main.findViewById(R.id.title)).getText().toString());
		SettingLanguageActivity s = setting(1, R.id.btn_setting_1, SettingLanguageActivity.class);
		// Row 1 of the language list is English; btn_tab_add then asks to confirm the restart.
		Driver.tap_row(s, R.id.list_language, 1);
		Driver.click(s.getWindow().getDecorView(), R.id.btn_tab_add);
		assertEquals(s.getString(R.string.sure_restart_app), Driver.latest_dialog_message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		Driver.back_to_main();
		assertEquals(LEDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A fresh launch reads the stored language, so the title, scene names and other pages are
		// now in English.
		main = Driver.launch();
		assertEquals("Light", ((TextView)main.findViewById(R.id.title)).getText().toString());
		assertEquals("Bright", Public.scenes.get_scene(0).name);
		SettingAboutActivity about = setting(3, R.id.btn_setting_2, SettingAboutActivity.class);
		assertEquals("About", ((TextView)about.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void about_and_qr_code_show_their_pages_and_close()
	{
		main = Driver.launch();
		SettingAboutActivity about = setting(3, R.id.btn_setting_2, SettingAboutActivity.class);
		assertEquals(about.getString(R.string.about_content), ((TextView)about.findViewById(R.id.lbl_about_content)).getText().toString());
		// btn_tab_add closes the About page, while the QR code page closes with btn_back.
		Driver.click(about.getWindow().getDecorView(), R.id.btn_tab_add);
		assertTrue(about.isFinishing());
		SettingQRCodeActivity qr = setting(3, R.id.btn_setting_1, SettingQRCodeActivity.class);
		assertEquals(qr.getString(R.string.setting_qrcode), ((TextView)qr.findViewById(R.id.title)).getText().toString());
		Driver.click(qr.getWindow().getDecorView(), R.id.btn_back);
		assertTrue(qr.isFinishing());
	}
}
