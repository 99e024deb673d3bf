/*
 * Tests the scene page and the screens that add and edit scenes, with the stub lamp on. Covered
 * are sending a scene, the not-connected prompt, adding a scene with a picked picture, deleting,
 * editing from the settings, and the four built-in scenes. After launch, Public.scenes holds the
 * built-ins at positions 0 to 3, and custom appends to it directly. pick feeds picture URIs back
 * to a screen as results of its pick request. Saved scenes are checked again through a new Scenes
 * object or after a fresh process. A scene's picture is a PNG under Public.sd_path, named after
 * the scene's id.
 */
package com.beldevik.topunivefull;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldevik.stubs.Lamp;
import com.beldevik.stubs.MediaLibrary;
import com.beldevik.stubs.ShadowLampDevice;
import com.beldevik.topunivefull.common.Scene;
import com.beldevik.topunivefull.common.Scenes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLampDevice.class)
public class SceneTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Lamp lamp = new Lamp("Topunive", "00:11:22:33:44:55");

	@Before
	public void setUp()
	{
		Driver.fresh_process();
		// The lamp starts on in every test here, before any connection.
		lamp.on = 1;
	}

	static Scene custom(String name, int warm, int cold, boolean default_pic)
	{
		Scene s = new Scene();
		s.b_custom = true;
		s.name = name;
		s.value_warm = warm;
		s.value_cold = cold;
		s.default_pic = default_pic;
		Public.scenes.add(s);
		// Returns the list's last scene, the one just added, whose id names its picture file.
		return Public.scenes.get_scene(Public.scenes.get_size() - 1);
	}

	// A photo on the phone, the media library's picture 1; picture 2 is not on the phone
	Uri photo(int id) throws Exception
	{
		// Each call makes a new folder and serves only that folder. The id only chooses which
		// content URI the screen is given.
		File photos = tmp.newFolder();
		try (FileOutputStream out = new FileOutputStream(new File(photos, "photo.png")))
		{
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MediaLibrary.serve(photos);
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	}

	// Picks each picture in turn with the screen's local picture button
	static void pick(Activity a, Uri... pictures)
	{
		Driver.click(a.getWindow().getDecorView(), R.id.btn_local_scene_pic);
		// The button must start an ACTION_PICK for a result. Every URI is then delivered as a
		// result of that same request, one after another.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		for (Uri p : pictures)
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(p));
	}

	static LEDActivity scene_page(LEDActivity a)
	{
		Driver.click(a.getWindow().getDecorView(), R.id.btn_scene);
		// The wait lets the page change finish before the title is read.
		Driver.idle(300);
		assertEquals(a.getString(R.string.scene_page), ((TextView)a.findViewById(R.id.title)).getText().toString());
		return a;
	}

	@Test
	public void tapping_a_scene_sends_it_to_the_lamp_and_marks_it()
	{
		LEDActivity a = Driver.launch_connected(lamp);
		// The four built-ins fill rows 0 and 1, two to a row, so Sofa lands first in row 2.
		custom("Sofa", 40, 90, true);
		scene_page(a);
		View built_in = Driver.row(a, R.id.list_scene, 0);
		assertEquals(R.drawable.btn_mode_bright, Driver.shown(built_in.findViewById(R.id.btn_scene_1)));
		assertEquals(R.drawable.btn_mode_reading, Driver.shown(built_in.findViewById(R.id.btn_scene_2)));
		assertEquals(a.getString(R.string.mode_reading), ((TextView)built_in.findViewById(R.id.btn_scene_2)).getText().toString());
		View row = Driver.row(a, R.id.list_scene, 2);
		assertEquals("Sofa", ((TextView)row.findViewById(R.id.lbl_name_1)).getText().toString());
		row.findViewById(R.id.btn_scene_1).performClick();
		Driver.until(() -> lamp.warm == 40 && lamp.cold == 90);
		// The scene goes out as one packet carrying warm and then cold. Only its first three bytes
		// are compared.
		assertArrayEquals(LampTest.bytes(4, 40, 90), Arrays.copyOf(lamp.received.toByteArray(), 3));
		// The row is fetched again after the wait, because the list may have redrawn it with the
		// selected look.
		Driver.idle(200);
		assertEquals(R.drawable.btn_mode_custom_select, Driver.shown(Driver.row(a, R.id.list_scene, 2).findViewById(R.id.btn_scene_1)));
	}

	@Test
	public void tapping_a_scene_after_the_link_is_lost_prompts()
	{
		LEDActivity a = Driver.launch_connected(lamp);
		scene_page(a);
		// The same link reset as in LampTest. The wait for state 1 makes sure the tap comes after
		// the drop.
		com.beldevik.topunivefull.common.Comm.sendBinary(LampTest.bytes(9, 1));
		Driver.until(() -> com.beldevik.topunivefull.common.Comm.mChatService.getState() == 1);
		Driver.row(a, R.id.list_scene, 1).findViewById(R.id.btn_scene_2).performClick();
		assertEquals(a.getString(R.string.not_connected), Driver.latest_dialog_message());
	}

	@Test
	public void adding_a_scene_with_a_picked_picture_stores_the_lamps_light() throws Exception
	{
		LEDActivity a = Driver.launch_connected(lamp);
		scene_page(a);
		Driver.click(a.getWindow().getDecorView(), R.id.btn_tab_add);	// back to the light page, to set the light
		Driver.idle(300);
		// On the light page, the same tab button opens the add-scene screen.
		Driver.click(a.getWindow().getDecorView(), R.id.btn_tab_add);
		AddSceneActivity add = Driver.opened(a, AddSceneActivity.class);

		// Saving without a name is refused with a dialog, and only the four built-ins remain.
		Driver.click(add.getWindow().getDecorView(), R.id.btn_tab_add);
		assertEquals(add.getString(R.string.please_enter_name), Driver.latest_dialog_message());
		assertEquals(4, Public.scenes.get_size());

		// Picture 2 has no file behind it, so the flag stays hidden. Picture 1 does, and the flag
		// shows.
		pick(add, photo(2));
		assertEquals(View.INVISIBLE, add.findViewById(R.id.btn_local_scene_flag).getVisibility());
		pick(add, photo(1));
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_local_scene_flag).getVisibility());

		((EditText)add.findViewById(R.id.edt_scene_name)).setText("Desk");
		Driver.click(add.getWindow().getDecorView(), R.id.btn_tab_add);
		assertTrue(add.isFinishing());
		// The new scene takes position 4 and the lamp's current light, and its picture is written
		// as its id plus .png.
		Scene s = Public.scenes.get_scene(4);
		assertEquals("Desk", s.name);
		assertEquals(lamp.warm, s.value_warm);
		assertEquals(lamp.cold, s.value_cold);
		assertTrue(new File(Public.sd_path + "/" + s.id + ".png").exists());

		Driver.back_to_main();
		// Back on the main screen, the app is still on the scene page, with the new scene and its
		// picture in row 2.
		assertEquals(1, Public.led_page);
		View row = Driver.row(a, R.id.list_scene, 2);
		assertEquals("Desk", ((TextView)row.findViewById(R.id.lbl_name_1)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_custom_pic_1).getVisibility());

		Driver.fresh_process();
		Driver.launch();
		assertEquals("Desk", Public.scenes.get_scene(4).name);
	}

	@Test
	public void a_long_press_deletes_a_custom_scene_but_not_a_built_in_one()
	{
		LEDActivity a = Driver.launch_connected(lamp);
		Scene s = custom("Sofa", 40, 90, false);
		String pic = Public.sd_path + "/" + s.id + ".png";
		// The folder must exist before the picture can be written where the app looks for it.
		new File(Public.sd_path).mkdirs();
		Public.bmp_to_file(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), pic);
		scene_page(a);
		Driver.row(a, R.id.list_scene, 0).findViewById(R.id.btn_scene_1).performLongClick();
		Driver.idle(100);
		// A long press on a built-in scene leaves its delete button hidden.
		assertEquals(View.INVISIBLE, Driver.row(a, R.id.list_scene, 0).findViewById(R.id.btn_delete_1).getVisibility());

		Driver.row(a, R.id.list_scene, 2).findViewById(R.id.btn_scene_1).performLongClick();
		Driver.idle(100);
		View delete = Driver.row(a, R.id.list_scene, 2).findViewById(R.id.btn_delete_1);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// While delete is offered, the tab button reads back. After the delete it reads add again,
		// the picture file is gone, and storage holds only the built-ins.
		assertEquals(a.getString(R.string.back), ((TextView)a.findViewById(R.id.btn_tab_add)).getText().toString());
		delete.performClick();
		assertEquals(a.getString(R.string.add), ((TextView)a.findViewById(R.id.btn_tab_add)).getText().toString());
		assertEquals(4, Public.scenes.get_size());
		assertFalse(new File(pic).exists());
		assertEquals(4, new Scenes(a).get_size());
	}

	@Test
	public void settings_scene_edits_a_custom_scene_and_saves_no_picture_picked_for_another() throws Exception
	{
		LEDActivity a = Driver.launch_connected(lamp);
		custom("Sofa", 40, 90, true);
		String pic = Public.sd_path + "/" + custom("Bed", 10, 10, false).id + ".png";
		new File(Public.sd_path).mkdirs();
		Public.bmp_to_file(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), pic);
		// Bed's picture bytes are kept, so the test can show later that saving Bed leaves them
		// untouched.
		byte[] bed_pic = Files.readAllBytes(new File(pic).toPath());
		Driver.click(a.getWindow().getDecorView(), R.id.btn_setting);
		SettingActivity settings = Driver.opened(a, SettingActivity.class);
		// The second button of settings row 1 opens scene editing, which starts on the first
		// custom scene, Sofa.
		Driver.row(settings, R.id.list_setting, 1).findViewById(R.id.btn_setting_2).performClick();
		SettingSceneActivity edit = Driver.opened(settings, SettingSceneActivity.class);
		EditText name = edit.findViewById(R.id.edt_scene_name);
		assertEquals("Sofa", name.getText().toString());
		// The picked pictures belong to Sofa, which is shown at the time. The second one has a
		// real file behind it.
		pick(edit, photo(2), photo(1));

		// This button opens the scene list, and row 1 there is Bed.
		Driver.click(edit.getWindow().getDecorView(), R.id.btn_setting);
		Driver.tap_row(edit, R.id.list_scene, 1);
		assertEquals("Bed", name.getText().toString());
		name.setText("Bedroom");
		Driver.click(edit.getWindow().getDecorView(), R.id.btn_tab_add);
		assertEquals(edit.getString(R.string.saved_successfully), Driver.latest_dialog_message());
		// Bed is stored at position 5, after the built-ins and Sofa. Its picture must keep the
		// same bytes, so the picture picked while Sofa was shown is not saved over it.
		assertEquals("Bedroom", new Scenes(a).get_scene(5).name);
		assertArrayEquals(bed_pic, Files.readAllBytes(new File(pic).toPath()));
	}

	@Test
	public void settings_scene_with_no_custom_scene_warns_and_closes()
	{
		LEDActivity a = Driver.launch();
		Driver.click(a.getWindow().getDecorView(), R.id.btn_setting);
		SettingActivity settings = Driver.opened(a, SettingActivity.class);
		Driver.row(settings, R.id.list_setting, 1).findViewById(R.id.btn_setting_2).performClick();
		SettingSceneActivity edit = Driver.opened(settings, SettingSceneActivity.class);
		assertEquals(edit.getString(R.string.no_custom_scene), Driver.latest_dialog_message());
		// The dialog's negative button must close the editing screen.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Driver.idle(50);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void built_in_scenes_are_made_once_with_ids_1_to_4_and_names_in_the_apps_language()
	{
		Driver.launch();
		// A second Scenes reading the same storage still finds four scenes, so the built-ins are
		// not added again.
		Scenes again = new Scenes(org.robolectric.RuntimeEnvironment.getApplication());
		assertEquals(4, again.get_size());
		for (int i = 0; i < 4; i++)
			assertEquals(i + 1, again.get_scene(i).id);
		// No language setting is stored, so these names show the app's default language.
		assertEquals("明亮模式", Public.scenes.get_scene(0).name);
		assertEquals("夜灯模式", Public.scenes.get_scene(3).name);
	}
}
