/*
 * Shows a static QR-code settings page framed by the same title bar and three-tab navigation bar
 * used by the other setting screens. It holds no data of its own and only changes state through
 * static fields of Public. The back and OK buttons just finish the activity. The LED and music
 * tabs finish it after setting Public.b_force_quit to true and Public.i_force_page to 0 or 1.
 * While a tab is held down, touch listeners swap in highlighted bar images.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingQRCodeActivity extends Activity {
	private Button btn_back;
	private TextView lbl_title;
	private Button btn_setting;
	private Button btn_tab_led;
	private Button btn_tab_add;
	private Button btn_tab_music;
	private ImageView img_nav_bar_bg_head;
	private ImageView img_nav_bar_bg_tail;
	private LinearLayout ll_nav_bar_bg_left;
	private LinearLayout ll_nav_bar_bg_right;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.setting_qrcode);
		// Resets the shared quit flag on entry; only the two tab handlers below set it back to
		// true.
		Public.b_force_quit = false;
		
		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title = (TextView) findViewById(R.id.title);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		lbl_title.setText(getString(R.string.setting_qrcode));
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SettingQRCodeActivity.this.finish();
			}
		});
		
		// Hidden but kept in the layout, so the title stays where the other screens place it.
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
		
		// Highlights the left segment and head while the LED tab is pressed and restores them on
		// release or cancel. Returning false keeps the click listener firing.
		btn_tab_led.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {  
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
				} else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
				}
				return false; 
			}
		});
		
		// Same highlighting for the right segment and tail under the music tab.
		btn_tab_music.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {  
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
				} else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
				}
				return false; 
			}
		});
		
		// Page 0 is requested from the LED tab and page 1 from the music tab, each with the quit
		// flag raised.
		btn_tab_led.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Public.b_force_quit = true;
				Public.i_force_page = 0;
				SettingQRCodeActivity.this.finish();
			}
		});
		
		btn_tab_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Public.b_force_quit = true;
				Public.i_force_page = 1;
				SettingQRCodeActivity.this.finish();
			}
		});
		
		// The middle tab is reused as an OK button that only closes the screen.
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SettingQRCodeActivity.this.finish();
			}
		});
		
		// Tab images are set at the end of onCreate, after all listeners are attached.
		btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
		btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);
	}
}
