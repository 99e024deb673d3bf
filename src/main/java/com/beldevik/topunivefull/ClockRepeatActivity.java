/*
 * Edits the weekday repeat mask of the shared Public.tmp_clock through an eight-row checkbox list.
 * onCreate decodes tmp_clock.repeat into the checked array. The list's click listener toggles
 * entries while keeping "never" and the days mutually exclusive, and the Adapter draws each row
 * from repeat and checked. Only the OK button writes the mask back; the back button and the side
 * tabs close without touching it. Bits 0 to 6 stand for Monday through Sunday, and 0 means never.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ClockRepeatActivity extends Activity{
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
	
	private ListView lv;
	private Adapter adapter;

	/**
	 * Row labels, where index 0 is never and 1 to 7 are Monday to Sunday; the array's length sets
	 * the row count.
	 */
	private String[] repeat;
	/**
	 * Parallel to repeat: row i is ticked when checked[i] is true.
	 */
	private boolean[] checked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.clock_repeat);

		Public.b_force_quit = false;
		
		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title = (TextView) findViewById(R.id.title);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		lbl_title.setText(getString(R.string.repeat));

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

		// Pressed-look feedback only; returning false lets the click listener below run.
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
		
		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
		

		// Records the target page in Public, sets b_force_quit and closes; any edited days are
		// dropped.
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
				// Packs rows 1 to 7 into bits 0 to 6, and checked[0] adds nothing, so never gives
				// 0. For Monday and Friday, checked[1] gives 1 and checked[5] gives 1<<4 = 16, so
				// the mask is 17.
				Public.tmp_clock.repeat = ((checked[1] ? 1 : 0) | (checked[2] ? 1 << 1 : 0)
						| (checked[3] ? 1 << 2 : 0)
						| (checked[4] ? 1 << 3 : 0)
						| (checked[5] ? 1 << 4 : 0)
						| (checked[6] ? 1 << 5 : 0) | (checked[7] ? 1 << 6 : 0));

				finish();
			}
		});

		repeat = new String[] { getString(R.string.never),
				getString(R.string.monday), getString(R.string.tuesday),
				getString(R.string.wednesday), getString(R.string.thursday),
				getString(R.string.friday), getString(R.string.saturday),
				getString(R.string.sunday) };

		// Defaults to never only, which is kept when the stored mask is 0.
		checked = new boolean[] { true, false, false, false, false, false,
				false, false };

		// Unpacks each bit back into its row; for mask 17, bits 0 and 4 tick Monday and Friday.
		// Bits above 6 are not read.
		if (Public.tmp_clock.repeat != 0) {
			checked[0] = false;
			checked[1] = (Public.tmp_clock.repeat & (1 << 0)) == 1 << 0;
			checked[2] = (Public.tmp_clock.repeat & (1 << 1)) == 1 << 1;
			checked[3] = (Public.tmp_clock.repeat & (1 << 2)) == 1 << 2;
			checked[4] = (Public.tmp_clock.repeat & (1 << 3)) == 1 << 3;
			checked[5] = (Public.tmp_clock.repeat & (1 << 4)) == 1 << 4;
			checked[6] = (Public.tmp_clock.repeat & (1 << 5)) == 1 << 5;
			checked[7] = (Public.tmp_clock.repeat & (1 << 6)) == 1 << 6;
		}

		lv = (ListView) findViewById(R.id.list_clock_repeat);
		adapter = new Adapter(this);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(ClickListener);
	}

	private OnItemClickListener ClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Toggles first, then restores the rules: turning never on clears every day, and
			// turning a day on clears never.
			checked[position] = !checked[position];

			if (position == 0 && checked[position] == true) {
				for (int i = 1; i < 8; i++) {
					checked[i] = false;
				}
			}

			if (position >= 1 && checked[position] == true) {
				checked[0] = false;
			}

			// If the toggle left nothing ticked, e.g. tapping never when it was the only one
			// checked, never is ticked again, so at least one row stays ticked after each click.
			boolean b_select = false;

			for (int i = 0; i < 8; i++) {
				if (checked[i]) {
					b_select = true;
					break;
				}
			}

			if (!b_select) {
				checked[0] = true;
			}

			// redraw the rows so the checkbox images follow checked
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Rows come straight from the outer repeat and checked arrays; getItem and getItemId return
	 * placeholders, and the click listener relies only on the position.
	 */
	public class Adapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public Adapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return repeat.length;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates the row and caches its two child views once; a recycled row gets its holder
			// back from the tag, so only the image and text are reset below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.checkbox_row, null);

				holder = new ViewHolder();

				holder.img_checkbox = (ImageView) convertView
						.findViewById(R.id.img_checkbox);
				holder.lbl_title = (TextView) convertView
						.findViewById(R.id.tv_checkbox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The image is set on every call because a recycled row still shows the state of its
			// earlier position.
			if (checked[position])
				holder.img_checkbox.setImageResource(R.drawable.checkbox_checked);
			else
				holder.img_checkbox.setImageResource(R.drawable.checkbox);

			if (position < repeat.length) {
				holder.lbl_title.setText(repeat[position]);
			}

			return convertView;
		}
	}

	/**
	 * Per-row cache of the checkbox image and label, stored as the row view's tag.
	 */
	public final class ViewHolder {
		public ImageView img_checkbox;
		public TextView lbl_title;
	}
}
