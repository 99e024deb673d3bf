/*
 * Lets the user edit the custom scenes held in Public.scenes, which are every entry after the
 * first four. onCreate wires the views and either loads the scene at index 4 or, when there are no
 * such entries, shows a dialog that closes the screen. Tapping a row in the list loads that scene
 * into the name field and the picture buttons. Picking a gallery image writes a scaled copy to
 * tmp.png. Saving stores the name, the current Public.value_cold and value_warm and the picture
 * choice through Public.tmp_scene. The state that ties these steps together is b_default_pic,
 * b_picked, select_row and the tmp.png file.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SettingSceneActivity extends Activity {

	private LinearLayout ll_nav_bar_bg_left;
	private LinearLayout ll_nav_bar_bg_right;

	private ImageView img_nav_bar_bg_head;
	private ImageView img_nav_bar_bg_tail;

	private Button btn_back;
	private TextView lbl_title;
	private EditText edt_name;
	private Button btn_default;
	private Button btn_local_flag;
	private Button btn_local;
	private Button btn_setting;
	private LinearLayout ll_scene_list;
	private Button btn_tab_led;
	private Button btn_tab_add;
	private Button btn_tab_music;
	/**
	 * True while the scene uses the default picture rather than a local one. The add button saves
	 * this value into the scene.
	 */
	private boolean b_default_pic;
	/**
	 * True once a local picture is available, either from a new pick (tmp.png) or from the scene's
	 * existing id.png file. The default button only switches to local mode when this is true.
	 */
	private boolean b_picked;


	private ListView lv;
	private Adapter adapter;
	/**
	 * Index into Public.scenes, not a list position. It is always the tapped list position plus 4,
	 * because the list skips the first four scenes.
	 */
	private int select_row;
	public Handler handler=new Handler();
	/**
	 * Request code passed to the gallery picker and checked again in onActivityResult.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	private String picturePath; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_scene);
		// Cleared on entry. The two tab buttons set it to true, together with Public.i_force_page
		// (0 or 1), just before they finish this screen.
		Public.b_force_quit = false;
		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title = (TextView) findViewById(R.id.title);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		btn_tab_led = (Button) findViewById(R.id.btn_tab_led);
		btn_tab_add = (Button) findViewById(R.id.btn_tab_add);
		btn_tab_music= (Button) findViewById(R.id.btn_tab_music);

		ll_nav_bar_bg_left = (LinearLayout) findViewById(R.id.ll_nav_bar_bg_left);
		ll_nav_bar_bg_right = (LinearLayout) findViewById(R.id.ll_nav_bar_bg_right); 

		img_nav_bar_bg_head = (ImageView) findViewById(R.id.img_nav_bar_bg_head);
		img_nav_bar_bg_tail = (ImageView) findViewById(R.id.img_nav_bar_bg_tail); 

		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left); 
		ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);  

		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head); 
		img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);  

		// Swaps the left nav-bar pieces to their pressed images while a finger is down and
		// restores them on up or cancel. Returning false leaves the event unconsumed, so the click
		// listener below still fires.
		btn_tab_led.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)//if the action equals the value when finger touch down do something.
				{                	
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select); 
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);  
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)//if the action equals the value when finger leave the screen do something.
				{

					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left); 
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);       	
				}
				return false;
			}
		});
		// Same pressed-state handling as the LED tab, applied to the right nav-bar pieces.
		btn_tab_music.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)//if the action equals the value when finger touch down do something.
				{                	
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select); 
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select); 
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)//if the action equals the value when finger leave the screen do something.
				{

					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right); 
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);  	
				}
				return false;
			}
		});


		lbl_title.setText(getString(R.string.setting_scene)); 

		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		edt_name = (EditText) findViewById(R.id.edt_scene_name); 
		btn_default= (Button) findViewById(R.id.btn_default_scene_pic); 
		btn_local= (Button) findViewById(R.id.btn_local_scene_pic); 
		btn_local_flag= (Button) findViewById(R.id.btn_local_scene_flag); 
		btn_local_flag.setVisibility(View.INVISIBLE);		
		ll_scene_list= (LinearLayout) findViewById(R.id.ll_scene_list); 



		btn_tab_led.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Public.b_force_quit=true;
				Public.i_force_page=0;
				finish();           
			}
		}); 
		btn_tab_music.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Public.b_force_quit=true;
				Public.i_force_page=1;
				finish();           
			}
		}); 
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The name check runs first, so an empty name is reported even if no picture has
				// been chosen either.
				if(edt_name.getText().toString().length()<=0)
				{
					Public.ShowAlert(getString(R.string.warning),getString(R.string.please_enter_name),SettingSceneActivity.this);
				}
				else if(b_default_pic==false && b_picked==false)
				{
					Public.ShowAlert(getString(R.string.warning),getString(R.string.please_pick_picture),SettingSceneActivity.this);
				}
				else{
					// The brightness values come from the global Public.value_cold and value_warm,
					// not from the loaded scene, so saving overwrites the scene's stored values
					// with the current ones.
					Public.tmp_scene.b_custom=true;
					Public.tmp_scene.name=edt_name.getText().toString();
					Public.tmp_scene.value_cold=Public.value_cold;
					Public.tmp_scene.value_warm=Public.value_warm;
					Public.tmp_scene.default_pic=b_default_pic;
					Public.scenes.edit(Public.tmp_scene);
					// A freshly picked image lives in tmp.png until this point. Renaming it to the
					// scene id (for example 7.png for id 7) makes it the file that load_scene
					// looks for.
					if(b_default_pic==false && b_picked==true)
					{
						int id=Public.tmp_scene.id;
						Public.file_rename(Public.sd_path+"/tmp.png", Public.sd_path+"/"+id+".png");
					}
					Public.ShowInfo(getString(R.string.succeeded),getString(R.string.saved_successfully),SettingSceneActivity.this);

				}

			}
		});
		btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
		btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);

		btn_setting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(ll_scene_list.isShown())
					ll_scene_list.setVisibility(View.INVISIBLE);
				else
					ll_scene_list.setVisibility(View.VISIBLE);            
			}
		}); 	

		// Toggles between the default and local picture, but only leaves default mode when a local
		// picture is available. For example, with b_default_pic true and b_picked false the else
		// branch runs and the scene stays on the default picture.
		btn_default.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(b_default_pic && b_picked)
				{
					b_default_pic=false;
					btn_default.setBackgroundResource(R.drawable.default_scene_pic);
					btn_local_flag.setVisibility(View.VISIBLE);	
				}
				else
				{
					b_default_pic=true;  
					btn_default.setBackgroundResource(R.drawable.default_scene_pic_select);
					btn_local_flag.setVisibility(View.INVISIBLE);	
				}
			}
		});


		// Opens the system image picker. The result arrives in onActivityResult under
		// RESULT_LOAD_IMAGE.
		btn_local.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				// Start the Intent
				startActivityForResult(i, RESULT_LOAD_IMAGE); 
			}
		});
		btn_local_flag.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				// Start the Intent
				startActivityForResult(i, RESULT_LOAD_IMAGE); 
			}
		});

		// Starting state before the first load: default picture, nothing picked, and index 4, the
		// first custom scene.
		b_default_pic=true;
		b_picked=false;
		select_row=4;

		lv = (ListView) findViewById(R.id.list_scene);
		adapter = new Adapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(ClickListener);

		// A size of 4 or less leaves no entries past index 3, so the list would be empty. The
		// dialog cannot be dismissed by back, and its only button closes the screen.
		if(Public.scenes.get_size()<=4)
		{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.warning))
			.setMessage(getString(R.string.no_custom_scene))
			.setCancelable(false)
			.setNegativeButton(getString(R.string.ok),  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish(); 


				}
			})
			.show();
		}
		else load_scene();	

	}
	@Override 
	protected void onResume(){ 
		super.onResume(); 
	}



	private AdapterView.OnItemClickListener ClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,
				View view,
				final int position,
				final long id) {
			// Converts the list position to a scene index, so row 0 loads scene 4.
			select_row=position+4;
			ll_scene_list.setVisibility(View.INVISIBLE);
			load_scene();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Resets the picture state, then copies the scene at select_row into Public.tmp_scene and the
	 * form. If get_scene returns null, the form keeps its previous contents.
	 */
	public void load_scene()
	{
		b_picked=false;
		// Drops any unsaved picked image so it cannot be renamed onto a different scene when that
		// scene is saved.
		Public.file_delete(Public.sd_path+"/tmp.png");	// 丢弃未保存的图片
		Public.tmp_scene=Public.scenes.get_scene(select_row);
		if(Public.tmp_scene!=null)
		{
			b_default_pic=Public.tmp_scene.default_pic;
			ll_scene_list.setVisibility(View.INVISIBLE);
			edt_name.setText(Public.tmp_scene.name); 

			if(Public.tmp_scene.default_pic)
			{
				btn_default.setBackgroundResource(R.drawable.default_scene_pic_select);
				btn_local.setBackgroundResource(R.drawable.btn_local_scene_pic);
				btn_local_flag.setVisibility(View.INVISIBLE);	
			}
			else
			{
				btn_default.setBackgroundResource(R.drawable.default_scene_pic);
				btn_local_flag.setVisibility(View.VISIBLE);
				int id=Public.tmp_scene.id;
				String pic=Public.sd_path+"/"+id+".png";
				// When the scene's own image file is missing, b_picked stays false. Saving in
				// local mode then asks the user to pick a picture.
				if(Public.file_exist(pic) )
				{
					Drawable d=Public.get_drawable_from_file(pic); 
					btn_local.setBackgroundDrawable(d);  
					b_picked=true; 	
				}
				else btn_local.setBackgroundResource(R.drawable.btn_local_scene_pic);			

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores other request codes, a cancelled pick and a missing result intent.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor == null) return;	// 图片不可用
			if (!cursor.moveToFirst()) { cursor.close(); return; }

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// A negative column index means the provider does not expose a file path, so the path
			// is set to null.
			picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
			cursor.close();
			// String picturePath contains the path of selected Image
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
			// Decodes at a quarter of the width and height, so a 2048x1536 image loads as 512x384.
			// It is then passed to Public.bitmapZoom with 320 and 240.
			options.inSampleSize=4;
			options.inPurgeable=true;
			options.inInputShareable=true;
			Bitmap bmp=BitmapFactory.decodeFile(picturePath,options);
			if (bmp == null) return;	// 不是可读的图片
			bmp=Public.bitmapZoom(bmp,320,240);
			// The scaled image goes to tmp.png and is made permanent only when the add button
			// saves the scene.
			picturePath=Public.sd_path+"/tmp.png";
			Public.bmp_to_file(bmp,picturePath);
			Drawable d=Public.get_drawable_from_file(picturePath); 
			btn_local.setBackgroundDrawable(d);   
			b_picked=true;
			// A successful pick switches the scene to local-picture mode and shows the flag button
			// over the local image.
			b_default_pic=false;
			btn_default.setBackgroundResource(R.drawable.default_scene_pic);	 
			btn_local_flag.setVisibility(View.VISIBLE);	
		}
	}
	/**
	 * Supplies one row per custom scene. getItem and getItemId return placeholders, because the
	 * click listener works from the position alone.
	 */
	public class Adapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public Adapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Excludes the first four scenes: with 7 scenes in total the list shows 3 rows.
			return Public.scenes.get_size()-4;
		}

		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {

			return 0;
		}

		/**
		 * Reuses a recycled row through its ViewHolder tag and inflates a new one only when none
		 * is given. The checkbox image is always hidden, and the title is read from scene
		 * position+4.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.checkbox_row, null);
				holder = new ViewHolder();

				holder.img_checkbox = (ImageView) convertView.findViewById(R.id.img_checkbox);
				holder.lbl_title = (TextView) convertView.findViewById(R.id.tv_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			holder.img_checkbox.setVisibility(View.INVISIBLE); 
			holder.lbl_title.setText(Public.scenes.get_scene(position+4).name); 


			return convertView;
		}
	}
	/**
	 * Caches a row's child views so getView does not repeat findViewById on recycled rows.
	 */
	public final class ViewHolder{

		public ImageView img_checkbox;
		public TextView lbl_title; 
	}

}
