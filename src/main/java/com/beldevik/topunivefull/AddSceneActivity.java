/*
 * Collects a name and a picture choice for a new custom scene, then appends it to the shared
 * Public.scenes list. onCreate wires a navigation bar whose middle tab becomes the OK button. The
 * default and local buttons, together with onActivityResult, keep two flags, b_default_pic and
 * b_picked, and OK checks them before building the Scene from Public's current cold and warm
 * values. A picked gallery image is downscaled and saved as tmp.png under Public.sd_path. Once the
 * scene is added, that file is renamed after the id from get_max_id. The side tabs and OK leave
 * through Public.b_force_quit, which onResume honours.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldevik.topunivefull.common.Scene;

public class AddSceneActivity extends Activity {

	private Button btn_back;
	private TextView lbl_title;
	private Button btn_setting;
	private Button btn_tab_led;
	private Button btn_tab_add;
	private Button btn_tab_music;
	private LinearLayout ll_nav_bar_bg_left;
	private LinearLayout ll_nav_bar_bg_right;
	private ImageView img_nav_bar_bg_head;
	private ImageView img_nav_bar_bg_tail;
	private EditText edt_name;
	private Button btn_default;
	private Button btn_local;
	private Button btn_local_flag;

	/**
	 * Holds the gallery file path while decoding, then is reused for the tmp.png path the scaled
	 * copy is written to.
	 */
	private String picturePath;
	/**
	 * Request code passed to the picker and checked in onActivityResult, so results from any other
	 * request are ignored.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * True while the built-in picture is the chosen one; it starts true at the end of onCreate.
	 */
	private boolean b_default_pic;
	/**
	 * Set only after a gallery image was decoded and saved as tmp.png; once set it stays true for
	 * this screen, so the local picture remains available for toggling.
	 */
	private boolean b_picked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.add_scene);

		// Cleared on creation so a quit request left over from an earlier screen doesn't make
		// onResume close this one at once.
		Public.b_force_quit = false;
		
		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title = (TextView) findViewById(R.id.title);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		lbl_title.setText(getString(R.string.add_scene));

		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btn_setting.setVisibility(View.INVISIBLE);

		btn_tab_led = (Button) findViewById(R.id.btn_tab_led);
		btn_tab_add = (Button) findViewById(R.id.btn_tab_add);
		btn_tab_music = (Button) findViewById(R.id.btn_tab_music);
		ll_nav_bar_bg_left = (LinearLayout) findViewById(R.id.ll_nav_bar_bg_left);
		ll_nav_bar_bg_right = (LinearLayout) findViewById(R.id.ll_nav_bar_bg_right);
		img_nav_bar_bg_head = (ImageView) findViewById(R.id.img_nav_bar_bg_head);
		img_nav_bar_bg_tail = (ImageView) findViewById(R.id.img_nav_bar_bg_tail);

		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
		ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);

		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
		img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);

		// Only swaps the left half of the bar to its pressed look and back; returning false leaves
		// the event unconsumed, so the click listener set later still fires.
		btn_tab_led.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ll_nav_bar_bg_left
							.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
					img_nav_bar_bg_head
							.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					ll_nav_bar_bg_left
							.setBackgroundResource(R.drawable.nav_bar_bg_left);
					img_nav_bar_bg_head
							.setBackgroundResource(R.drawable.nav_bar_bg_head);
				}

				return false;
			}
		});
		
		btn_tab_music.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ll_nav_bar_bg_right
							.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
					img_nav_bar_bg_tail
							.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					ll_nav_bar_bg_right
							.setBackgroundResource(R.drawable.nav_bar_bg_right);
					img_nav_bar_bg_tail
							.setBackgroundResource(R.drawable.nav_bar_bg_tail);
				}

				return false;
			}
		});
		
		// The left half starts out with its selected look.
		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);

		edt_name = (EditText) findViewById(R.id.edt_scene_name);
		btn_default = (Button) findViewById(R.id.btn_default_scene_pic);
		btn_local = (Button) findViewById(R.id.btn_local_scene_pic);
		btn_local_flag = (Button) findViewById(R.id.btn_local_scene_flag);
		// Shown only while the local picture is the selected one, as a second way into the gallery
		// picker.
		btn_local_flag.setVisibility(View.INVISIBLE);
		
		// Sets b_force_quit with a target page (0 here, 1 for the music tab) before closing, so
		// screens that check the flag on resume close as well.
		btn_tab_led.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Public.b_force_quit = true;
				Public.i_force_page = 0;
				finish();
			}
		});

		btn_tab_music.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Public.b_force_quit = true;
				Public.i_force_page = 1;
				finish();
			}
		});

		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty name is reported before a missing picture; the scene is built only when
				// both checks pass.
				if (edt_name.getText().toString().length() <= 0) {
					Public.ShowAlert(getString(R.string.warning), getString(R.string.please_enter_name),
							AddSceneActivity.this);
				} else if (!b_default_pic && !b_picked) {
					Public.ShowAlert(getString(R.string.warning), getString(R.string.please_pick_picture),
							AddSceneActivity.this);
				} else {
					// The current cold and warm values in Public are copied into the new scene
					// along with the name and picture choice.
					Scene tmp = new Scene();
					
					tmp.b_custom = true;
					tmp.name = edt_name.getText().toString();
					tmp.value_cold = Public.value_cold;
					tmp.value_warm = Public.value_warm;
					tmp.default_pic = b_default_pic;
					Public.scenes.add(tmp);
					
					// Only a local pick has a file to keep: tmp.png is renamed to the id returned
					// by get_max_id after the add, e.g. 7 gives 7.png under sd_path.
					if(b_default_pic == false && b_picked == true){
						int id = Public.scenes.get_max_id();
						Public.file_rename(Public.sd_path + "/tmp.png", Public.sd_path + "/" + id + ".png");
					}
					
					// Leaves toward page 0 with led_page set to 1, using the same force-quit flag
					// as the tabs.
					Public.b_force_quit = true;
					Public.i_force_page = 0;
					Public.led_page = 1;	
					finish();
				}		
			}
		});


		btn_default.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With a local picture picked, each click switches between default and local:
				// true/true becomes false and shows the flag, false/true becomes true. Without a
				// pick, the default simply stays selected.
				if (b_default_pic == true && b_picked == true) {
					b_default_pic = false;
					btn_default
							.setBackgroundResource(R.drawable.default_scene_pic);
					btn_local_flag.setVisibility(View.VISIBLE);
				} else {
					b_default_pic = true;
					btn_default
							.setBackgroundResource(R.drawable.default_scene_pic_select);
					btn_local_flag.setVisibility(View.INVISIBLE);
				}

			}
		});

		btn_local.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					// Opens the system gallery; the chosen image comes back through
					// onActivityResult under RESULT_LOAD_IMAGE.
					Intent i = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});
		
		btn_local_flag.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

					Intent i = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});

		// Initial state: default picture selected and nothing picked, which matches the hidden
		// flag button and lets OK succeed with just a name.
		b_default_pic = true;
		b_picked = false;
	}

	@Override
	protected void onResume() {
		// Finishes instead of showing when a tab has requested a quit, so a pending request closes
		// this screen as soon as it comes back to the front.
		if (Public.b_force_quit == true) {
			finish();
		} else {
			super.onResume();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and results without data are ignored.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();

			// Asks the media provider for the file path column of the picked image.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor == null) return;	// 图片不可用
			if (!cursor.moveToFirst()) { cursor.close(); return; }

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// A missing DATA column leaves picturePath null.
			picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
			cursor.close();

			// inSampleSize 4 decodes at a quarter of each side, e.g. 4000x3000 becomes 1000x750,
			// before bitmapZoom targets 320 by 240.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = 4;
			options.inPurgeable = true;
			options.inInputShareable = true;

			Bitmap tmp = BitmapFactory.decodeFile(picturePath, options);
			if (tmp == null) return;	// 不是可读的图片
			tmp = Public.bitmapZoom(tmp, 320, 240);
			// Every pick writes to the same tmp.png path, and OK renames that file later.
			picturePath = Public.sd_path + "/tmp.png";

			Public.bmp_to_file(tmp, picturePath);

			// Shows the saved copy on the local button as a preview.
			Drawable d = Public.get_drawable_from_file(picturePath);
			btn_local.setBackgroundDrawable(d);
			
			// A successful pick makes local the choice, so the default button loses its selected
			// look and the flag button appears.
			b_picked = true;
			b_default_pic = false;
			btn_default.setBackgroundResource(R.drawable.default_scene_pic);
			btn_local_flag.setVisibility(View.VISIBLE);
		}
	}
}
