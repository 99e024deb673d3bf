package com.beldevik.topunivefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldevik.stubs.Lamp;
import com.beldevik.stubs.MediaLibrary;
import com.beldevik.topunivefull.common.Comm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// Drives the app as its user does, under Robolectric
public class Driver
{
	// A new process: the app's statics as the VM leaves them, Bluetooth on, an SD card in
	public static void fresh_process()
	{
		// The chat service left by an earlier test is stopped before the reference is dropped, so
		// it cannot keep acting on the new test's state.
		if (Comm.mChatService != null)
			Comm.mChatService.stop();
		Comm.mChatService = null;
		Comm.mConnectedDeviceName = null;
		Lamp.current = null;
		Public.db = null;
		Public.clocks = null;
		Public.scenes = null;
		Public.sleep_timer = null;
		Public.b_ui_showing = false;
		Public.b_ui_loading = false;
		Public.main_page = 0;
		Public.led_page = 0;
		Public.b_force_quit = false;
		Public.b_force_quit_app = false;
		Public.require_update_main = false;
		Public.toast_msg = null;
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// Runs the main looper, to which the app's threads post, until the condition holds
	public static void until(BooleanSupplier cond)
	{
		// The limit is 10 s of wall-clock time. A condition that never comes true fails with
		// "timed out" instead of hanging the run.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass moves the main looper's clock 50 ms and runs what is due. The 5 ms real
			// sleep gives the app's own threads time to post.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits ms of real time while running the main looper. Looper time moves 50 ms per pass, so it
	 * runs ahead of ms.
	 */
	public static void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * main is kept for back_to_main. screens maps each activity made by opened() to its
	 * controller, for back_to.
	 */
	static ActivityController<LEDActivity> main;
	static Map<Activity, ActivityController<?>> screens = new HashMap<>();

	// Launches the app and waits out the splash
	public static LEDActivity launch()
	{
		main = Robolectric.buildActivity(LEDActivity.class).setup();
		LEDActivity a = main.get();
		until(() -> a.b_splash_finished);
		return a;
	}

	// The screen the app has just started from `from`
	public static <T extends Activity> T opened(Activity from, Class<T> cls)
	{
		// Takes the started intent off the queue, so the next call sees the one after it.
		Intent it = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
		screens.put(c.get(), c);
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	// The main screen comes to the front again
	public static void back_to_main()
	{
		// A pause and resume is what the main screen goes through when another screen closes over
		// it.
		main.pause().resume();
		idle(300);
	}

	// A screen opened with opened() comes to the front again
	public static void back_to(Activity a)
	{
		// Only activities made by opened() are in screens; any other gives null here.
		screens.get(a).pause().resume();
		ShadowLooper.idleMainLooper();
	}

	// Silent WAV songs of 10, 20, 30... seconds in a folder, served as the phone's media library
	public static void songs(File dir, String... names) throws Exception
	{
		// 8000 Hz, 8 bit, mono is 8000 bytes a second. Song i gets 80000 * (i + 1) bytes: 80000 is
		// 10 s, 160000 is 20 s.
		AudioFormat fmt = new AudioFormat(8000, 8, 1, true, false);
		for (int i = 0; i < names.length; i++)
		{
			byte[] pcm = new byte[80000 * (i + 1)];
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length),
				AudioFileFormat.Type.WAVE, new File(dir, names[i] + ".wav"));
		}
		MediaLibrary.serve(dir);
	}

	// Runs the screen's animations (a page turn) to their end
	public static void settle(Activity a)
	{
		View root = a.getWindow().getDecorView();
		// root.draw needs a canvas the size of the window. 40 frames of 16 ms is 640 ms of looper
		// time.
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++)
		{
			root.draw(c);
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}

	// A row of a list, as it is laid out on the screen
	public static View row(Activity a, int list_id, int position)
	{
		ListView lv = a.findViewById(list_id);
		// A child's index is its position less the first visible one. A position that never gets
		// laid out ends in a timeout.
		until(() -> lv.getChildCount() > position - lv.getFirstVisiblePosition());
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	public static void tap_row(Activity a, int list_id, int position)
	{
		ListView lv = a.findViewById(list_id);
		// performItemClick returns false when no listener ran, which fails the test.
		assertTrue(lv.performItemClick(row(a, list_id, position), position, 0));
		ShadowLooper.idleMainLooper();
	}

	// The app's remembered lamp
	public static void remember(Lamp lamp)
	{
		// commit writes at once, so a launch right after sees the address.
		RuntimeEnvironment.getApplication().getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE)
			.edit().putString("setting_last_bt_address", lamp.address).commit();
	}

	// Launches the app with the lamp paired at the remembered address, and waits for the link
	public static LEDActivity launch_connected(Lamp lamp)
	{
		lamp.pair();
		remember(lamp);
		LEDActivity a = launch();
		// Waits for link state 3 and for the lamp's cold value to reach Public, so the lamp's
		// first report has been read.
		until(() -> Comm.mChatService.getState() == 3 && Public.value_cold == lamp.cold);
		return a;
	}

	// The drawable resource a view shows as its background, or in it
	public static int shown(View v)
	{
		// An ImageView's own drawable wins; its background is used only when it has none.
		Drawable d = v instanceof ImageView && ((ImageView)v).getDrawable() != null ? ((ImageView)v).getDrawable() : v.getBackground();
		return Shadows.shadowOf(d).getCreatedFromResId();
	}

	// The number the digit images show, counting only the visible ones
	public static int digits(Activity a, String prefix, int... ids)
	{
		// Each visible image adds its resource name less the prefix: "warm_2", "warm_2" with
		// prefix "warm_" give 22. Hidden images add nothing, and with none visible parseInt("")
		// throws.
		String s = "";
		for (int id : ids)
		{
			View v = a.findViewById(id);
			if (v.getVisibility() == View.VISIBLE)
				s += a.getResources().getResourceEntryName(shown(v)).substring(prefix.length());
		}
		return Integer.parseInt(s);
	}

	public static String latest_dialog_message()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no dialog shown this gives "", so a message check fails on the text rather than on
		// null.
		return d == null ? "" : Shadows.shadowOf(d).getMessage().toString();
	}

	public static void click(View root, int id)
	{
		// performClick returns false when the view has no click listener.
		assertTrue(root.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}
}
