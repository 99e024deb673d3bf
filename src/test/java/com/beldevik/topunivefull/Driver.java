package com.beldevik.topunivefull;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.view.View;

import com.beldevik.stubs.Lamp;
import com.beldevik.topunivefull.common.Comm;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// Drives the app as its user does, under Robolectric
public class Driver
{
	// A new process: the app's statics as the VM leaves them, Bluetooth on, an SD card in
	public static void fresh_process()
	{
		if (Comm.mChatService != null)
			Comm.mChatService.stop();
		Comm.mChatService = null;
		Comm.mConnectedDeviceName = null;
		Lamp.current = null;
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
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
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

	public static void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() >= end);
	}

	// Launches the app and waits out the splash
	public static LEDActivity launch()
	{
		LEDActivity a = Robolectric.buildActivity(LEDActivity.class).setup().get();
		until(() -> a.b_splash_finished);
		return a;
	}

	public static void click(View root, int id)
	{
		assertTrue(root.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}
}
