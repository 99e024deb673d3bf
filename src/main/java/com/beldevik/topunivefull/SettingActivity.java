/*
 * Shows the settings menu as a list of count rows, each holding two buttons that open a settings
 * sub-screen picked by the row's position (0 to 3). onCreate keeps the bundle, resets the shared
 * and local state, and calls load_view, which wires the header, the tab bar and the list adapter.
 * When the activity resumes, it finishes if a sub-screen set Public.b_force_quit. Otherwise, if
 * Public.require_update_setting is set, it first re-runs onCreate and load_view with b_force set
 * so a row is inflated afresh. In both non-finishing cases it then runs the refresh runnable so
 * the list rebinds its rows.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SettingActivity extends Activity {
		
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
	
	private SettingAdapter 	setting_adapter;
	private ListView 		lv_setting;
	
	/**
	 * Row count handed to the list by getCount; getView fills in text and images only for
	 * positions 0 to 3.
	 */
	public int count;
	
	public Handler handler;
	
	/**
	 * When true, the next getView call inflates a new row instead of reusing convertView; that
	 * call clears it, so it forces one fresh inflation only.
	 */
	public boolean b_force;
	
	/**
	 * Kept so onResume can pass the same bundle back to onCreate when it rebuilds the screen.
	 */
	public Bundle saved_instance_state;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		saved_instance_state = savedInstanceState;
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting);
		
		// Clears any quit request left by an earlier tab press, so a stale flag does not close
		// this screen on its first resume.
		Public.b_force_quit = false;
		
		b_force = false;
		
		handler = new Handler();
		// Four rows of two buttons cover the eight settings sub-screens.
		count = 4;
		
		load_view();
		
	}
	
	/**
	 * Rebinds every view and listener and installs a new adapter; it runs from onCreate and again
	 * from onResume after a settings update, so each call replaces what the earlier one set up.
	 */
	public void load_view() {
		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title =(TextView) findViewById(R.id.title);
    	btn_setting = (Button) findViewById(R.id.btn_setting);

    	lbl_title.setText(getString(R.string.setting));
    	// Qualified with SettingActivity.this because the call sits inside an anonymous listener.
    	btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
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
		// Returning false from both touch listeners keeps the tap flowing to the click listeners
		// set below.
		btn_tab_led.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
				}
					return false;
				}		
			});
		btn_tab_music.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
				}
					return false;
				}		
			});
    	// Sets the shared quit request with i_force_page 0 (LED) or 1 (music) before finishing, so
    	// the request also passes to whatever screen resumes next.
    	btn_tab_led.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			Public.b_force_quit = true;
    			Public.i_force_page = 0;
				finish();
    		}
    	});
    	btn_tab_music.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			Public.b_force_quit = true;
    			Public.i_force_page = 1;
				finish();
    		}
    	});
    	btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
    	btn_tab_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
    	
    	btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
    	btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);
    	
	
		lv_setting = (ListView) findViewById(R.id.list_setting);
		setting_adapter = new SettingAdapter(this);
		lv_setting.setAdapter(setting_adapter);	
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
		
		// A tab press in any sub-screen sets this flag and finishes that sub-screen; finishing
		// here as well passes the request down past this screen.
		if ( Public.b_force_quit ) {
			finish();
		}
		else {
			if ( Public.require_update_setting == true ) {
				Public.require_update_setting = false;
				
				// Calling onCreate again re-runs setContentView and resets the flags and count, so
				// b_force must be set after it, because onCreate sets it back to false.
				onCreate(saved_instance_state);
				b_force = true;
				
				load_view();
			}
			
			// Restores the row count before the refresh; runOnUiThread runs the action at once
			// when called on the UI thread, as onResume is.
			count = 4;
		    runOnUiThread(run);
		}
	}
	
	/**
	 * Resets the row count and runs the same list refresh that onResume uses.
	 */
	Runnable delay4 = new Runnable(){
    	public void run() {
			count = 4;
		    runOnUiThread(run);
    	}
    };
    
    /**
     * Asks the adapter and the ListView to rebind, invalidate and lay out every row, so rows built
     * before a settings change are redrawn.
     */
    Runnable run = new Runnable() {
    	public void run() {
			setting_adapter.notifyDataSetChanged();
			setting_adapter.notifyDataSetInvalidated();
			
			lv_setting.invalidateViews();
			lv_setting.refreshDrawableState();
			lv_setting.requestLayout();
    	}
    };
	
    /**
     * Caches a row's two buttons so recycled rows skip findViewById.
     */
    public final class ViewHolder {

    	public Button btn_1;
		public Button btn_2;
    }
	
	public class SettingAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public SettingAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return count;
		}

		
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// The click listeners below capture pos, so each button keeps the row it was bound
			// for.
			int pos = position;
			
			// A reused row is inflated anew only when b_force asks for it.
			if (convertView == null || b_force == true) {
				b_force = false;
				
				convertView = mInflater.inflate(R.layout.setting_row, null);
				
				holder = new ViewHolder();

				holder.btn_1 = (Button)convertView.findViewById(R.id.btn_setting_1);
				holder.btn_2 = (Button)convertView.findViewById(R.id.btn_setting_2);
								
				convertView.setTag(holder);
				
			} else {
				
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.btn_2.setVisibility(View.VISIBLE);
			
			// Each position fixes the label and image of both buttons, for example row 0 shows
			// Bluetooth on the left and Range on the right; positions above 3 keep whatever the
			// reused or newly inflated row already shows.
			if ( pos == 0 ) {
				holder.btn_1.setBackgroundResource(R.drawable.btn_setting_bluetooth);
				holder.btn_1.setText(R.string.setting_bluetooth);
				holder.btn_2.setBackgroundResource(R.drawable.btn_setting_range);
				holder.btn_2.setText(R.string.setting_range);
			}
			else if ( pos == 1 ) {
				holder.btn_1.setBackgroundResource(R.drawable.btn_setting_language);
				holder.btn_1.setText(R.string.setting_language);
				holder.btn_2.setBackgroundResource(R.drawable.btn_setting_scene);
				holder.btn_2.setText(R.string.setting_scene);
			}
			else if ( pos == 2 ) {
				holder.btn_1.setBackgroundResource(R.drawable.btn_setting_update);
				holder.btn_1.setText(R.string.setting_update);
				holder.btn_2.setBackgroundResource(R.drawable.btn_setting_equalizer);
				holder.btn_2.setText(R.string.setting_equalizer);
			}
			else if ( pos == 3 ) {
				holder.btn_1.setBackgroundResource(R.drawable.btn_setting_qrcode);
				holder.btn_1.setText(R.string.setting_qrcode);
				holder.btn_2.setBackgroundResource(R.drawable.btn_setting_about);
				holder.btn_2.setText(R.string.setting_about);
			}
			
			// A new listener replaces the old one on every bind, so a recycled row opens the
			// screen for its current position, e.g. the left button of row 2 opens
			// SettingUpdateActivity.
			holder.btn_1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( pos == 0 ) {
						final Intent intent = new Intent(v.getContext(), SettingBluetoothActivity.class);
                        startActivity(intent);
					}
					else if ( pos == 1 ) {
						final Intent intent = new Intent(v.getContext(), SettingLanguageActivity.class);
                        startActivity(intent);
					}
					else if ( pos == 2 ) {
						final Intent intent = new Intent(v.getContext(), SettingUpdateActivity.class);
                        startActivity(intent);				
					}
					else if ( pos == 3 ) {
						final Intent intent = new Intent(v.getContext(), SettingQRCodeActivity.class);
                        startActivity(intent);				
					}
				}
		    });
			
			// The right-hand buttons map rows 0 to 3 to the Range, Scene, Equalizer and About
			// screens.
			holder.btn_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( pos == 0 ) {
						final Intent intent = new Intent(v.getContext(), SettingRangeActivity.class);
                        startActivity(intent);
					}
					else if ( pos == 1 ) {
						final Intent intent = new Intent(v.getContext(), SettingSceneActivity.class);
                        startActivity(intent);	
					}
					else if ( pos == 2 ) {
						final Intent intent = new Intent(v.getContext(), SettingEqualizerActivity.class);
                        startActivity(intent);						
					}
					else if ( pos == 3 ) {
						final Intent intent = new Intent(v.getContext(), SettingAboutActivity.class);
                        startActivity(intent);						
					}
				}
		    });
			
			return convertView;
		}
		
	}
	
}
