/*
 * Screen for setting up the alarm held in Public.tmp_clock, used both to add and to edit, as
 * chosen by Public.edit_type. Two cyclic wheels set hour and minute, and a fixed three-row list
 * opens the repeat, scene and ring screens, whose changes to tmp_clock appear when onResume
 * refreshes the list. The OK tab validates tmp_clock and saves it through Public.clocks.add or
 * edit. The LED and music tabs set Public.b_force_quit with a page in i_force_page and finish, and
 * onResume also finishes while that flag is set.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.beldevik.topunivefull.common.MusicLibrary;
import com.beldevik.topunivefull.common.Scene;
import com.beldevik.topunivefull.common.Song;
import com.beldevik.widget.OnWheelChangedListener;
import com.beldevik.widget.WheelView;
import com.beldevik.widget.adapters.NumericWheelAdapter;

import java.util.Calendar;

public class AddClockActivity extends Activity {
	private ListView lv;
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

	private WheelView hours;
	private WheelView mins;

	private Adapter adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.add_clock);

		// Reset on creation so a flag left from an earlier tab switch does not make onResume close
		// this new screen at once.
		Public.b_force_quit = false;

		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title = (TextView) findViewById(R.id.title);
		btn_setting = (Button) findViewById(R.id.btn_setting);

		lbl_title.setText(getString(R.string.add_clock));
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn_setting.setVisibility(View.INVISIBLE);

		// bottom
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

		// Touch listeners only swap nav-bar drawables for the pressed look; returning false lets
		// the click listeners below still get the tap.
		btn_tab_led.setOnTouchListener(new View.OnTouchListener() {
			@Override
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
		btn_tab_music.setOnTouchListener(new View.OnTouchListener() {

			@Override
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

		// Set after the defaults above, so the left segment and head start drawn as selected until
		// the LED tab is pressed and released.
		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);

		btn_tab_led.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Public.b_force_quit = true;
				// Page 0 is stored for the LED tab, 1 for the music tab.
				Public.i_force_page = 0;
				finish();
			}
		});

		btn_tab_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Public.b_force_quit = true;
				Public.i_force_page = 1;
				finish();
			}
		});

		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_add.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Ring 0 is rejected first whatever the scene; otherwise only scene and ring both
				// -1 is invalid, so scene 3 with ring -1 is saved as a clock without a ring.
				if (Public.tmp_clock.ring == 0) {
					Public.ShowAlert(getString(R.string.warning), getString(R.string.please_select_ring), AddClockActivity.this);
				} else if (Public.tmp_clock.scene == -1 && Public.tmp_clock.ring == -1) {
					Public.ShowAlert(getString(R.string.warning), getString(R.string.invalid_clock), AddClockActivity.this);
				} else {
					// saving
					Public.tmp_clock.time_hour = hours.getCurrentItem();
					Public.tmp_clock.time_minute = mins.getCurrentItem();
					// Clearing these makes AppService treat the saved clock as not yet fired, so
					// its first match ignores the repeat mask.
					Public.tmp_clock.triggered_first = false;
					Public.tmp_clock.b_triggered = false;
					Public.tmp_clock.b_runned = false;
					
					if (Public.edit_type == Public.EDIT_TYPE.Add) {
						Public.clocks.add(Public.tmp_clock);
					} else {
						Public.clocks.edit(Public.tmp_clock);
					}
					finish();
				}
			}
		});

		hours = (WheelView) findViewById(R.id.number_picker_hour);
		// Ranges start at 0, so the item index equals the hour (0 to 23) or minute (0 to 59) and
		// is stored directly; cyclic lets 59 wrap to 0.
		hours.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
		hours.setCyclic(true);

		mins = (WheelView) findViewById(R.id.number_picker_minute);
		mins.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
		mins.setCyclic(true);

		// Keeps the time in tmp_clock in step with the wheels as they turn; in edit mode onResume
		// sets the wheels back from these values.
		OnWheelChangedListener wheel_change = new OnWheelChangedListener() {
			
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (wheel == hours) {
					Public.tmp_clock.time_hour = newValue;
				} else if (wheel == mins) {
					Public.tmp_clock.time_minute = newValue;
				}
			}
		};
		hours.addChangingListener(wheel_change);
		mins.addChangingListener(wheel_change);

		lv = (ListView) findViewById(R.id.list_add_clock);
		adapter = new Adapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(ClockClickListener);

		// Add mode starts the wheels at the current time; edit mode leaves this to onResume, which
		// runs after onCreate and loads the time from tmp_clock.
		if (Public.edit_type == Public.EDIT_TYPE.Add) {
			Calendar c = Calendar.getInstance();
			int curHours = c.get(Calendar.HOUR_OF_DAY);
			int curMinutes = c.get(Calendar.MINUTE);
			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		}
	}

	private AdapterView.OnItemClickListener ClockClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = null;
			// Positions match the adapter rows: 0 repeat, 1 scene, 2 ring; getCount returns 3, so
			// no other position occurs.
			if (position == 0) {
				intent = new Intent(v.getContext(), ClockRepeatActivity.class);
			} else if (position == 1) {
				intent = new Intent(v.getContext(), SceneListActivity.class);
			} else if (position == 2) {
				intent = new Intent(v.getContext(), RingListActivity.class);
			}
			startActivity(intent);
		}
	};

	public class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public Adapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		
		public int getCount() {
			return 3;
		}

		
		public Object getItem(int position) {
			return null;
		}

		
		public long getItemId(int position) {
			return 0;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and its ViewHolder only when no recycled view is given; recycled rows
			// reuse the holder stored as the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.add_clock_row, null);
				holder = new ViewHolder();
				holder.lbl_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.lbl_value = (TextView) convertView.findViewById(R.id.tv_value);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == 0) {
				holder.lbl_title.setText(getString(R.string.repeat));
				holder.lbl_value.setText(Public.clocks.get_repeat_str(Public.tmp_clock));
			} else if (position == 1) {
				holder.lbl_title.setText(getString(R.string.scene));
				int id = Public.tmp_clock.scene;
				// Scene -1 means none; for any other id the scene name comes from Public.scenes.
				if (id == -1) {
					holder.lbl_value.setText(getString(R.string.none));
				} else {
					Scene scene = Public.scenes.get_scene_by_id(id);
					if (scene != null) {
						holder.lbl_value.setText(scene.name);
					}
				}
			} else if (position == 2) {
				holder.lbl_title.setText(getString(R.string.ring));
				int id = Public.tmp_clock.ring;
				// Ring -1 and an id not found in MusicLibrary both show none.
				if (id == -1) {
					holder.lbl_value.setText(getString(R.string.none));
				} else {
					Song song = MusicLibrary.get_song_by_id(Public.tmp_clock.ring);
					if (song == null) {
						holder.lbl_value.setText(getString(R.string.none));
					} else {
						holder.lbl_value.setText(song.TITLE);
					}
				}
			}
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView lbl_title;
		public TextView lbl_value;
	}

	
	protected void onResume() {
		super.onResume();
		// Finishing here when a tab set b_force_quit closes this screen as soon as it comes back
		// to the front, e.g. on return from a sub-screen.
		if (Public.b_force_quit) {
			finish();
		} else {
			// Edit mode reloads the wheels from tmp_clock on every resume, including the first one
			// after onCreate.
			if (Public.edit_type == Public.EDIT_TYPE.Edit) {
				hours.setCurrentItem(Public.tmp_clock.time_hour);
				mins.setCurrentItem(Public.tmp_clock.time_minute);
			}
			// Redraws the three rows so values changed in the repeat, scene or ring screens show
			// up.
			adapter.notifyDataSetChanged();
		}
	}
}
