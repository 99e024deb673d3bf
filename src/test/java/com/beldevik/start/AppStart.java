/*
 * Robolectric start-up scenario rather than an assertion test. It prepares three song files and
 * pairs a lamp whose address is stored in preferences, then launches LEDActivity. Once the lamp is
 * connected, it renders the window to target/start.png and prints the title, the lamp's state and
 * the number of songs. GraphicsMode NATIVE makes Robolectric draw real pixels for the screenshot.
 */
package com.beldevik.start;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.beldevik.stubs.Lamp;
import com.beldevik.stubs.ShadowLampDevice;
import com.beldevik.topunivefull.Driver;
import com.beldevik.topunivefull.LEDActivity;
import com.beldevik.topunivefull.R;
import com.beldevik.topunivefull.common.Comm;
import com.beldevik.topunivefull.common.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start: the phone (Robolectric) with Bluetooth on, a paired lamp at the remembered address and a few songs opens the app
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLampDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Driver.fresh_process();
		File media = new File("target/start-media");
		media.mkdirs();
		Driver.songs(media, "Morning Light", "Rain", "Slow River");
		Lamp lamp = new Lamp("Topunive", "00:11:22:33:44:55");
		lamp.pair();
		// The address is committed under setting_last_bt_address in TopunivePreference before
		// launch, so it is stored when the activity starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE)
			.edit().putString("setting_last_bt_address", lamp.address).commit();

		LEDActivity a = Driver.launch();
		// Both conditions are needed: state 3 is set synchronously, while the device name is
		// stored later by Comm's handler on the main looper.
		Driver.until(() -> Comm.mChatService.getState() == 3 && Comm.mConnectedDeviceName != null);
		Driver.idle(300);

		View root = a.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size into an ARGB_8888 bitmap.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Title: " + ((TextView)a.findViewById(R.id.title)).getText());
		System.out.println("Lamp " + Comm.mConnectedDeviceName + ": switch " + (lamp.on == 1 ? "on" : "off")
			+ ", warm " + lamp.warm + ", cold " + lamp.cold);
		System.out.println("Songs: " + MusicLibrary.song_lists.size());
		System.out.println("Screenshot: target/start.png");
	}
}
