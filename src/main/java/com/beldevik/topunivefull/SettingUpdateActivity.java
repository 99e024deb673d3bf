/*
 * Shows the update screen: two seconds after creation it asks Update to check for a new version,
 * then reacts to three in-app broadcasts by reporting the check result, showing download progress
 * as digit images, and handing a finished APK file to the system installer. Control passes from
 * the delayed check_version runnable, through the broadcast receiver registered in onCreate, to
 * start_update when the reported version is higher than the installed one. The handler, the Update
 * instance and the receiver are created in onCreate and released in onDestroy. Back is ignored
 * while Update reports a download in progress.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldevik.topunivefull.common.Update;

import java.io.File;

public class SettingUpdateActivity extends Activity {

	private Button btn_back, btn_setting, btn_tab_led, btn_tab_add, btn_tab_music;
	private TextView lbl_title;
	private LinearLayout ll_nav_bar_bg_left, ll_nav_bar_bg_right;
	private ImageView img_nav_bar_bg_head, img_nav_bar_bg_tail;

	/**
	 * Status views that the runnables posted from the broadcast receiver below fill in.
	 */
	public TextView lbl_info, lbl_version;
	public ProgressBar progress;
	public ImageView img_percent_1, img_percent_2;
	public Handler handler;
	public Update update;

	/**
	 * Posted from onCreate with a 2000 ms delay and hands this activity to Update; this screen
	 * learns the outcome only through the BROADCAST_CHECK_COMPLETE branch of mBroadcastReceiver.
	 */
	public Runnable check_version = new Runnable() {
		public void run() {
			update.check_version(SettingUpdateActivity.this);
		}
	};	
	/**
	 * Posted 1000 ms after a check reports a higher version; it is the only place this screen
	 * begins a download.
	 */
	public Runnable start_update = new Runnable() {
		public void run() {
			update.start_update();
		}
	};	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.setting_update);

		// Cleared on entry, so a forced quit is recorded only if a side tab is tapped below.
		Public.b_force_quit = false;
		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title = (TextView) findViewById(R.id.title);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		lbl_title.setText(getString(R.string.setting_update));		
		// Goes through onBackPressed rather than finish, so the download guard there also applies
		// to this button.
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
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




		
		// Swaps in the highlighted drawables on press and restores the plain ones on release or
		// cancel; returning false lets the click listener still fire.
		btn_tab_led.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
				}else if( (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) ){
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
				}
				return false;
			}
		});	
		btn_tab_music.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
				}else if( (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) ){
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
				}
				return false;
			}
		});

		// The side tabs record a forced quit in Public with page 0 for the led tab or 1 for the
		// music tab, then leave through onBackPressed, so during a download they set the flags but
		// the screen stays.
		btn_tab_led.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Public.b_force_quit = true;
				Public.i_force_page = 0;
				onBackPressed();
			}
		});
		btn_tab_music.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Public.b_force_quit = true;
				Public.i_force_page = 1;
				onBackPressed();
			}
		});

		// The middle tab is drawn as an OK button here and only leaves the screen.
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		handler = new Handler();
		update = new Update();
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		img_percent_1 = (ImageView) findViewById(R.id.splash_percent_1);
		img_percent_2 = (ImageView) findViewById(R.id.splash_percent_2);
		lbl_info = (TextView) findViewById(R.id.lbl_update);
		lbl_version = (TextView) findViewById(R.id.lbl_current_version);

		// The three action strings must match those used by the sender; RECEIVER_NOT_EXPORTED
		// keeps broadcasts from other apps from being delivered.
		IntentFilter filter_update = new IntentFilter();
		filter_update.addAction("BROADCAST_CHECK_COMPLETE");
		filter_update.addAction("BROADCAST_DOWN_COMPLETE");
		filter_update.addAction("BROADCAST_DOWN_PERCENT");
		registerReceiver(mBroadcastReceiver, filter_update, Context.RECEIVER_NOT_EXPORTED);

		hide_percent_value();
		lbl_info.setText(getString(R.string.checking_new_version));
		lbl_info.invalidate();

		// The check starts only after the receiver is registered, so a quick completion broadcast
		// is not missed.
		handler.postDelayed(check_version, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String ver = String.format("%s%s", getString(R.string.current_version), Public.getAppVersionName(this));
		lbl_version.setText(ver);
	}

	@Override
	protected void onDestroy() {
		// Unregistering and dropping every pending callback keeps check_version, start_update and
		// posted UI runnables from running after the views are gone.
		unregisterReceiver(mBroadcastReceiver);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While update reports a download, Back does nothing, so neither the back button nor any
		// tab can close the screen mid-download.
		if (update == null || !update.is_downloading())
			super.onBackPressed();
	}
	
	public void hide_percent_value(){
		img_percent_1.setVisibility(View.INVISIBLE);
		img_percent_2.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Draws 0–99 with two digit images named splash_<digit>: 7 becomes "7", hiding the left image
	 * and showing splash_7 on the right; 42 shows splash_4 and splash_2. Any other length, such as
	 * "100", changes no image.
	 */
	public void show_percent_value(int pro){
		String str = String.format("%d", pro);
		if (str.length() == 1) {
			img_percent_1.setVisibility(View.INVISIBLE);
			img_percent_2.setVisibility(View.VISIBLE);
			Resources res = getResources();
			String mDrawableName = "splash_" + str;
			int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());
			Drawable drawable = res.getDrawable(resID);
			img_percent_2.setImageDrawable(drawable);
		}else if (str.length() == 2) {
			img_percent_1.setVisibility(View.VISIBLE);
			Resources res = getResources();
			String mDrawableName = "splash_" + str.charAt(0);
			int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());
			Drawable drawable = res.getDrawable(resID);
			img_percent_1.setImageDrawable(drawable);
			
			img_percent_2.setVisibility(View.VISIBLE);
			String mDrawableName2 = "splash_" + str.charAt(1);
			int resID2 = res.getIdentifier(mDrawableName2 , "drawable", getPackageName());
			Drawable drawable2 = res.getDrawable(resID2);
			img_percent_2.setImageDrawable(drawable2);
		}
	}
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Versions are compared as floats: installed "1.2" against file "1.3" gives 1.2 < 1.3,
			// so "found new version" is shown and start_update runs 1000 ms later. Equal or lower
			// reports the latest version, and an empty file_version reports failure. A version
			// name that is not a number makes parseFloat throw NumberFormatException.
			if ("BROADCAST_CHECK_COMPLETE".equals(action)) {
				handler.postDelayed(new Runnable() {
					public void run() {
						if (update.file_version != "") {
							float current = Float.parseFloat(Public.getAppVersionName(SettingUpdateActivity.this));
							float new_ver = Float.parseFloat(update.file_version);
							if(current >= new_ver){
								hide_percent_value();
								progress.setVisibility(View.INVISIBLE);
								lbl_info.setText(getString(R.string.latest_version_already));
							}else{
								lbl_info.setText(getString(R.string.found_new_version));
								handler.postDelayed(start_update, 1000);
							}
						}else{
							hide_percent_value();
							progress.setVisibility(View.INVISIBLE);
							lbl_info.setText(getString(R.string.failed_get_version));
						}
					}
				}, 1);
			}else if ("BROADCAST_DOWN_PERCENT".equals(action)) {
				handler.postDelayed(new Runnable() {
					public void run() {
						lbl_info.setText(getString(R.string.downloading));
						// Reads the captured broadcast intent; PERCENT is the whole-number
						// progress that show_percent_value draws.
						int percent = intent.getExtras().getInt("PERCENT");
						show_percent_value(percent);
					}
				}, 1);
			}else if ("BROADCAST_DOWN_COMPLETE".equals(action)) {
				handler.postDelayed(new Runnable() {
					public void run() {
						progress.setVisibility(View.INVISIBLE);
						// The label depends only on whether a download path was set; the digit
						// images end hidden either way.
						lbl_info.setText(getString(update.file_download_path != "" ? R.string.download_complete : R.string.failed_download));
						show_percent_value(100);
						hide_percent_value();
					}
				}, 1);

				if(update.file_download_path != ""){
					File apkfile= new File(update.file_download_path);
					if(apkfile.exists()){
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
						startActivity(i);
					}
				}
			}
		}
	};
}
