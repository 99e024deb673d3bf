/*
 * Shows a two-row language picker inside the shared navigation bar and stores the chosen row.
 * onResume loads the saved row index into select_row. List taps move select_row, and the adapter
 * redraws the checkmark to match. The OK button closes the screen when the chosen row already
 * equals Public.language. Otherwise it asks for confirmation, then updates Public.language, calls
 * Public.switch_language, saves the index to preferences, raises both quit flags and finishes. The
 * tab buttons also finish this screen, after setting Public.b_force_quit and Public.i_force_page,
 * the static fields this screen shares with the rest of the app.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SettingLanguageActivity extends Activity {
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
	
	public ListView list_language;
	public Adapter adapter;
	public int select_row;
	public String[] langs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.setting_language);
		// Clears the shared quit flag on creation; every handler below that sets it true does so
		// just before finish().
		Public.b_force_quit = false;

		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title = (TextView) findViewById(R.id.title);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		lbl_title.setText(getString(R.string.setting_language));
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SettingLanguageActivity.this.finish();
			}
		});
		
		// INVISIBLE rather than GONE, so the hidden button still keeps its space in the title bar
		// layout.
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
		
		// While pressed, the left segment and head images switch to their _select variants, and
		// they switch back on release or cancel. Returning false lets the event go on to the click
		// listener set below.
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
		
		// Mirrors the LED tab listener for the right segment and tail images.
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
		
		// The LED tab leaves with i_force_page 0 and the music tab with 1, both with b_force_quit
		// true.
		btn_tab_led.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Public.b_force_quit = true;
				Public.i_force_page = 0;
				SettingLanguageActivity.this.finish();
			}
		});
		
		btn_tab_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Public.b_force_quit = true;
				Public.i_force_page = 1;
				SettingLanguageActivity.this.finish();
			}
		});

		// The middle tab is drawn as an OK button for this screen.
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// No dialog when the selection is unchanged; for example, with Public.language 0
				// and row 0 still selected, the screen just closes.
				if(Public.language == select_row) {
					SettingLanguageActivity.this.finish();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingLanguageActivity.this);
					builder.setTitle(getString(R.string.restart));
					builder.setMessage(getString(R.string.sure_restart_app));
					// The back key and outside taps cannot close the dialog, so one of its two
					// buttons must be pressed.
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							// Public.language is updated before switch_language runs.
							Public.language = select_row;
							Public.switch_language(SettingLanguageActivity.this);
							
							// Uses the same preference file and key that onResume reads, so the
							// saved row shows as checked when the screen reopens.
							SharedPreferences settings = SettingLanguageActivity.this.getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("setting_language", select_row);
							// commit() writes synchronously, so the value is stored before
							// finish() below.
							editor.commit();
							
							// Unlike the tab buttons, this path also sets b_force_quit_app.
							Public.b_force_quit = true;
							Public.b_force_quit_app = true;
							SettingLanguageActivity.this.finish();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();					
				}
			}
		});
		
		btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
		btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);

		// The array order defines the row indexes: row 0 is language_1 and row 1 is language_2.
		// select_row and the stored setting_language are indexes into this array.
		langs = new String[] {getString(R.string.language_1), getString(R.string.language_2)};
		list_language = (ListView)findViewById(R.id.list_language);
		adapter = new Adapter(this);
		list_language.setAdapter(adapter);
		list_language.setOnItemClickListener(ClickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume runs after onCreate and on every return, so select_row is reloaded from storage
		// each time, with 0 when nothing is saved. A tapped but unconfirmed row is therefore
		// replaced by the stored one.
		SharedPreferences settings = this.getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE);
		select_row = settings.getInt("setting_language", 0);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A tap only records the row and redraws the list; nothing is saved until the OK dialog is
	 * confirmed.
	 */
	private AdapterView.OnItemClickListener ClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			select_row = position;
			adapter.notifyDataSetChanged();
		}		
	};
	
	/**
	 * Reads langs and select_row from the enclosing activity, so its row count is langs.length,
	 * which is 2 here.
	 */
	public class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public Adapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return langs.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycles convertView and keeps its child views in a ViewHolder tag, so findViewById runs
		 * only when a row is first inflated.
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

			holder.lbl_title.setText(langs[position]);
			// Both branches set the image because a recycled row keeps its old checkbox state. For
			// example, with select_row 1, row 0 gets the plain checkbox and row 1 the checked one.
			if(position == select_row)
				holder.img_checkbox.setImageResource(R.drawable.checkbox_checked);
			else
				holder.img_checkbox.setImageResource(R.drawable.checkbox);

			return convertView;
		}
	}
	
	/**
	 * Caches one row's checkbox image and label.
	 */
	public final class ViewHolder {
		public ImageView img_checkbox;
		public TextView lbl_title;
	}
}
