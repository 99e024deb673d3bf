/*
 * Shows a single-choice list of scenes for the clock being edited in Public.tmp_clock, where row 0
 * means no scene and row i+1 stands for Public.scenes entry i. onCreate maps the clock's stored
 * scene id to a row in select_row. Item clicks then move select_row and redraw the checkboxes
 * through the adapter. The OK button (btn_tab_add) writes the chosen scene's id, or -1 for row 0,
 * into Public.tmp_clock.scene and finishes. The LED and music tabs instead set Public.b_force_quit
 * and Public.i_force_page and finish; SettingActivity.onResume, for one, finishes itself when it
 * sees that flag.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.topunivefull.common.Scene;

public class SceneListActivity extends Activity {
	
	private ListView lv;
	private Adapter adapter;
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
    /**
     * Checked row in list-position terms: 0 is the "none" row and n is the scene at index n-1 in
     * Public.scenes.
     */
    private int select_row;
    	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.scene_list);
		
		// Clears any quit request left by an earlier tab press, so this screen is not closed by a
		// stale flag.
		Public.b_force_quit = false;
		
		btn_back = (Button) findViewById(R.id.btn_back);
		lbl_title =(TextView) findViewById(R.id.title);
    	btn_setting = (Button) findViewById(R.id.btn_setting);

    	lbl_title.setText(getString(R.string.scene));
    	btn_back.setOnClickListener(new OnClickListener() {
			@Override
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
		// Only swaps the left half's highlight drawables on press and release; returning false
		// lets the click listener below still receive the tap.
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
		// The LED side starts out highlighted, overriding the plain drawables set above; the first
		// release or cancel on the LED tab turns it back to plain.
		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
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
				// Pre-decrement turns the row back into a scene index, e.g. row 3 reads
				// get_scene(2); select_row changes here, but the activity finishes straight after.
				if ( select_row > 0 ) {
					Scene s;
					s = Public.scenes.get_scene(--select_row);
					Public.tmp_clock.scene = s.id;
				}
				else {
					// Row 0 ("none") is stored as -1.
					Public.tmp_clock.scene = -1;
				}
				finish();
			}
    	});
    	
    	// Only ids above 0 are searched; an id of 0 or less, or one not in Public.scenes, leaves
    	// row 0 checked. Example: scene ids [5, 9] and a clock scene of 9 match at i=1, so
    	// select_row becomes 2.
    	select_row = 0;
    	if ( Public.tmp_clock.scene > 0 ) {
    		Scene s;
    		for ( int i=0; i<Public.scenes.get_size(); i++ ) {
    			s = Public.scenes.get_scene(i);
    			if ( s.id == Public.tmp_clock.scene ) {
    				select_row = i+1;
    				break;
    			}
    		}
    	}
    	    	
		lv = (ListView) findViewById(R.id.list_scene);
		adapter = new Adapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(ClickListener);
	}

	private AdapterView.OnItemClickListener ClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// arg2 is the list position, which uses the same numbering as select_row, so tapping
			// row 0 selects "none".
			select_row = arg2;
			// Rebinds every visible row, so only the newly chosen row keeps the checked image.
			adapter.notifyDataSetChanged();
		}
	};
	
	public class Adapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public Adapter(Context context){
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// One extra row ahead of the scenes for the "none" choice.
			return Public.scenes.get_size()+1;
		}

		
		/**
		 * Rows are identified only by position; getView reads Public.scenes directly instead of
		 * going through getItem or getItemId.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// Recycled rows reuse the ViewHolder in their tag; both the checkbox and the title are
			// set on every call because a reused row still shows another position's state.
			if (convertView == null) {
				
				convertView = mInflater.inflate(R.layout.checkbox_row, null);
				
				holder = new ViewHolder();
				
				holder.img_checkbox = (ImageView)convertView.findViewById(R.id.img_checkbox);
				holder.lbl_title = (TextView)convertView.findViewById(R.id.tv_checkbox);
				
				convertView.setTag(holder);
				
			} else {
				
				holder = (ViewHolder)convertView.getTag();
			}
			
			if ( select_row == position ) {
				holder.img_checkbox.setImageResource(R.drawable.checkbox_checked);
			}
			else {
				holder.img_checkbox.setImageResource(R.drawable.checkbox);
			}
					
			if ( position == 0 ) {
				holder.lbl_title.setText(getString(R.string.none));
			}
			else {
				// Shifted by one because position 0 is the "none" row.
				Scene s = Public.scenes.get_scene(position-1);
				holder.lbl_title.setText(s.name);
			}
			
			return convertView;
		}
		
	}

    /**
     * Caches a row's two subviews so recycled rows skip findViewById.
     */
    public final class ViewHolder {

		public TextView lbl_title;
		public ImageView img_checkbox;
    }
}
