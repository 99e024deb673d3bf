/*
 * Tests the app's Bluetooth side against a stub lamp that ShadowLampDevice puts in place. Covered
 * are picking and remembering a lamp, the switch, the warm dial, the cold slider, values the lamp
 * reports, raw packets read by Comm, and a dropped link. Each test starts from
 * Driver.fresh_process, so statics left by an earlier test don't carry over. It then launches the
 * app bare or through launch_connected and waits with Driver.until, because the app's threads post
 * their results to the main looper. The lamp's fields show what it was last told, and received
 * holds every byte it got, in order.
 */
package com.beldevik.topunivefull;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.beldevik.stubs.Lamp;
import com.beldevik.stubs.ShadowLampDevice;
import com.beldevik.topunivefull.common.Comm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLampDevice.class)
public class LampTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets a lamp as the Lamp constructor
	 * leaves it.
	 */
	Lamp lamp = new Lamp("Topunive", "00:11:22:33:44:55");

	@Before
	public void setUp()
	{
		Driver.fresh_process();
	}

	/**
	 * Lets packets be written as plain ints. Values above 127 wrap to negative bytes: 200 becomes
	 * -56.
	 */
	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return b;
	}

	/**
	 * Runs the main looper right after the event, so any click or listener the touch posts has run
	 * before the test reads anything.
	 */
	static void touch(Activity a, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void connect_from_the_menu_remembers_the_lamp_and_reconnects_at_the_next_start()
	{
		lamp.pair();
		LEDActivity a = Driver.launch();
		// The menu key shows a popup window. Its content view holds the item that starts the
		// device list for a result.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Driver.click(menu, R.id.ll_menu);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

		// The device list is built from the very intent the main screen started, so it gets the
		// same extras.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		Driver.click(list.getWindow().getDecorView(), R.id.button_scan);
		// Scanning must start discovery. An ACTION_FOUND broadcast for a second, unpaired device
		// must then show up in the new-devices list, with its text ending in the address.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		ShadowLooper.idleMainLooper();
		ListView found = list.findViewById(R.id.new_devices);
		assertTrue(found.getAdapter().getItem(0).toString().endsWith("66:77:88:99:AA:BB"));
		ListView paired = list.findViewById(R.id.paired_devices);
		// Tapping the paired row picks the stub lamp and finishes the list. The list's result is
		// then handed back to the main screen here, with the same pick intent.
		View row = paired.getAdapter().getView(0, null, paired);
		assertTrue(paired.performItemClick(row, 0, 0));
		assertTrue(list.isFinishing());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// Waits for the state launch_connected also waits for, plus a device name, before the
		// toast is checked.
		Driver.until(() -> Comm.mChatService.getState() == 3 && Comm.mConnectedDeviceName != null);
		assertEquals(a.getString(R.string.title_connected_to, "Topunive"), ShadowToast.getTextOfLatestToast());

		// The test remembers nothing itself here, so the reconnection can only come from the
		// address the app saved when the lamp was picked.
		Driver.fresh_process();
		lamp.pair();
		Driver.launch();
		Driver.until(() -> Comm.mChatService.getState() == 3 && "Topunive".equals(Comm.mConnectedDeviceName));
	}

	@Test
	public void tapping_the_no_paired_devices_line_in_english_connects_to_nothing()
	{
		// Language 1 gives the English texts, so the placeholder row can be compared with a fixed
		// string.
		RuntimeEnvironment.getApplication().getSharedPreferences("TopunivePreference", 0).edit().putInt("setting_language", 1).commit();
		LEDActivity a = Driver.launch();
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Driver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.ll_menu);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		// With nothing paired, the list holds only this placeholder line. Tapping it must neither
		// finish the screen nor set a result.
		assertEquals("No paired devices", paired.getAdapter().getItem(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertFalse(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void connecting_with_no_lamp_answering_tells_the_user()
	{
		lamp.pair();
		// The address stays paired and is remembered, but no lamp answers it, so the start-up
		// connection attempt fails.
		Lamp.current = null;
		Driver.remember(lamp);
		LEDActivity a = Driver.launch();
		Driver.until(() -> a.getString(R.string.failed_to_connect).equals(ShadowToast.getTextOfLatestToast()));
		// State 1 is what the service falls back to after the failure. The lost-link test below
		// expects the same state.
		assertEquals(1, Comm.mChatService.getState());
	}

	@Test
	public void switch_sends_on_then_off_and_its_look_follows()
	{
		LEDActivity a = Driver.launch_connected(lamp);
		View sw = a.findViewById(R.id.btn_switch);
		sw.performClick();
		// Each tap waits until the lamp has seen the change before the button's look is checked.
		Driver.until(() -> lamp.on == 1);
		assertEquals(R.drawable.btn_led_select, Driver.shown(sw));
		sw.performClick();
		Driver.until(() -> lamp.on == 0 && Public.value_switch == 0);
		assertEquals(R.drawable.btn_led, Driver.shown(sw));
		// Everything the lamp received for the two taps, in order, with nothing else sent.
		assertArrayEquals(bytes(1, 1, 1, 0), lamp.received.toByteArray());
	}

	@Test
	public void switch_without_a_lamp_prompts_and_sends_nothing()
	{
		lamp.pair();
		LEDActivity a = Driver.launch();
		// With no link, the tap only raises a dialog, and the button keeps its off look.
		a.findViewById(R.id.btn_switch).performClick();
		assertEquals(a.getString(R.string.not_connected), Driver.latest_dialog_message());
		assertEquals(R.drawable.btn_led, Driver.shown(a.findViewById(R.id.btn_switch)));
	}

	@Test
	public void dragging_on_the_dial_sends_the_warm_value_and_the_digits_follow()
	{
		lamp.on = 1;
		LEDActivity a = Driver.launch_connected(lamp);
		View dial = a.findViewById(R.id.warm_bg);
		int[] pos = new int[2];
		dial.getLocationOnScreen(pos);
		// the left edge of the dial, level with its centre: a quarter turn from the bottom
		touch(a, MotionEvent.ACTION_DOWN, pos[0] + 2, pos[1] + dial.getHeight() / 2);
		touch(a, MotionEvent.ACTION_UP, pos[0] + 2, pos[1] + dial.getHeight() / 2);
		// The quarter turn sends 29. The digits show 29*100/128 = 22 after truncation. Only the
		// first two bytes are compared, since more packets may follow them.
		Driver.until(() -> lamp.warm == 29);
		assertArrayEquals(bytes(2, 29), Arrays.copyOf(lamp.received.toByteArray(), 2));
		assertEquals(22, Driver.digits(a, "warm_", R.id.img_warm_value_1, R.id.img_warm_value_2, R.id.img_warm_value_3));
	}

	@Test
	public void moving_the_slider_sends_the_cold_value_and_the_digits_follow()
	{
		lamp.on = 1;
		LEDActivity a = Driver.launch_connected(lamp);
		SeekBar bar = a.findViewById(R.id.seekbar_cold);
		int[] pos = new int[2];
		bar.getLocationOnScreen(pos);
		// A point three quarters along the bar and halfway down it.
		float x = pos[0] + bar.getWidth() * 3 / 4f, y = pos[1] + bar.getHeight() / 2f;
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		// The bar's progress sits 6 below the value sent (see the reported-values test: 32 gives
		// progress 26). The range check pins the value to the upper half of 0..128.
		int sent = bar.getProgress() + 6;
		assertTrue(sent > 64 && sent <= 128);
		Driver.until(() -> lamp.cold == sent);
		// The digits show the value as a percent of 128: a value of 100 would show 100*100/128 =
		// 78.
		assertEquals(sent * 100 / 128, Driver.digits(a, "cold_", R.id.img_cold_value_1, R.id.img_cold_value_2, R.id.img_cold_value_3));
	}

	@Test
	public void what_the_lamp_reports_shows_on_the_screen()
	{
		lamp.on = 1;
		lamp.warm = 96;
		lamp.cold = 32;
		LEDActivity a = Driver.launch_connected(lamp);
		// Worked through: warm 96 shows 96*100/128 = 75, and cold 32 puts the bar at 26 and shows
		// 25.
		Driver.until(() -> Public.b_lamp_on);
		assertEquals(R.drawable.btn_led_select, Driver.shown(a.findViewById(R.id.btn_switch)));
		assertEquals(75, Driver.digits(a, "warm_", R.id.img_warm_value_1, R.id.img_warm_value_2, R.id.img_warm_value_3));
		assertEquals(32 - 6, ((SeekBar)a.findViewById(R.id.seekbar_cold)).getProgress());
		assertEquals(25, Driver.digits(a, "cold_", R.id.img_cold_value_1, R.id.img_cold_value_2, R.id.img_cold_value_3));
	}

	@Test
	public void comm_reads_every_packet_kind_even_when_they_arrive_together()
	{
		// No lamp is needed here. The bytes go straight to Comm's handler, as if read from the
		// link.
		Driver.launch();
		// Several packets back to back in one read. Each must be split out on its own.
		byte[] in = bytes(1, 1, 2, 200, 3, 7, 4, 10, 20, 6, 1, 7, 0, 8, 5, 9, 1);
		Comm.mHandler.obtainMessage(Comm.MESSAGE_READ, in.length, -1, in).sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Public.value_switch);
		assertEquals(10, Public.value_warm);
		assertEquals(20, Public.value_cold);
		String[] actions = { "BROADCAST_UPDATE_SWITCH", "BROADCAST_UPDATE_WARM", "BROADCAST_UPDATE_COLD",
			"BROADCAST_UPDATE_SCENE", "BROADCAST_ACK_RANGE", "BROADCAST_ACK_BLUETOOTH", "BROADCAST_ACK_EQUALIZER",
			"BROADCAST_ACK_RESET_BLUETOOTH" };
		// The extra each broadcast must carry, under a key named like its action, paired by
		// position with actions.
		int[] values = { 1, 200, 7, 10, 1, 0, 5, 1 };
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = 0; i < actions.length; i++)
		{
			final String action = actions[i];
			// Takes the last broadcast of each action, so earlier ones of the same action don't
			// count. get fails if the action was never sent.
			Intent it = sent.stream().filter(b -> action.equals(b.getAction())).reduce((x, y) -> y).get();
			assertEquals(action, values[i], it.getIntExtra(action, -1));
		}
	}

	@Test
	public void a_lost_link_is_reported_and_nothing_more_is_sent()
	{
		LEDActivity a = Driver.launch_connected(lamp);
		Comm.sendBinary(bytes(9, 1));	// the lamp resets its Bluetooth and drops the link
		Driver.until(() -> a.getString(R.string.disconnected).equals(ShadowToast.getTextOfLatestToast()));
		// State 1 again, as after a failed connect.
		assertEquals(1, Comm.mChatService.getState());
		int before = lamp.received.size();
		// Neither a raw send nor a tap on the switch may add bytes at the lamp. The tap falls back
		// to the not-connected dialog.
		Comm.sendBinary(bytes(1, 1));
		a.findViewById(R.id.btn_switch).performClick();
		Driver.idle(200);
		assertEquals(before, lamp.received.size());
		assertEquals(a.getString(R.string.not_connected), Driver.latest_dialog_message());
	}
}
