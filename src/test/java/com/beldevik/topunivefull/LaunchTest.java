/*
 * Checks start-up alone: the splash views show first, and once the splash ends they are gone and
 * the light page is up, with its title, three page buttons and the warm dial. The activity is
 * built directly rather than with Driver.launch, so the splash can be seen before it finishes.
 */
package com.beldevik.topunivefull;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Before
	public void setUp()
	{
		Driver.fresh_process();
	}

	@Test
	public void splash_hands_over_to_the_light_page()
	{
		LEDActivity a = Robolectric.buildActivity(LEDActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.splash_percent_2));
		Driver.until(() -> a.b_splash_finished);
		assertNull(a.findViewById(R.id.splash_percent_2));
		assertEquals(a.getString(R.string.led_page), ((TextView)a.findViewById(R.id.title)).getText().toString());
		for (int id : new int[] { R.id.btn_light, R.id.btn_scene, R.id.btn_clock })
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		assertTrue(a.findViewById(R.id.warm_bg).isShown());
	}
}
