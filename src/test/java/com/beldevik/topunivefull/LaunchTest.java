package com.beldevik.topunivefull;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void splash_hands_over_to_the_main_screen()
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<LEDActivity> c = Robolectric.buildActivity(LEDActivity.class).setup();
		LEDActivity a = c.get();
		assertNotNull(a.findViewById(R.id.splash_percent_2));
		long end = System.currentTimeMillis() + 5000;
		while (!a.b_splash_finished && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) {}
			org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertTrue(a.b_splash_finished);
		assertEquals(a.getString(R.string.led_page), ((TextView)a.findViewById(R.id.title)).getText().toString());
		assertNotNull(a.findViewById(R.id.btn_light));
	}
}
