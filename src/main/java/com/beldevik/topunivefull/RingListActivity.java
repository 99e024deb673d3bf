/*
 * Lets the user choose the ring song for Public.tmp_clock from a single-choice list. The list has
 * a "none" entry at row 0 followed by every MusicLibrary song, shifted by one. The chosen row
 * lives in select_row: it is seeded from the clock's current ring, changed by row taps, and drawn
 * as the one checked checkbox. The OK tab turns select_row back into a song id, or -1 for none,
 * and writes it into tmp_clock.ring before finishing. The LED and music tabs instead set
 * Public.b_force_quit and Public.i_force_page and finish without saving.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.topunivefull.common.MusicLibrary;
import com.beldevik.topunivefull.common.Song;

public class RingListActivity extends Activity {
	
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
    
    public ListView lv;
    public Adapter adapter;
    public int select_row;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.music_list);
		
		// The force-quit flag is cleared on entry, so only a tab pressed on this screen can leave
		// it set.
		Public.b_force_quit = false;
		
		btn_back = (Button) this.findViewById(R.id.btn_back);
		lbl_title = (TextView) this.findViewById(R.id.title);
		btn_setting = (Button) this.findViewById(R.id.btn_setting);
		
		lbl_title.setText(getString(R.string.ring));
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					finish();
				}
		});
		
		btn_setting.setVisibility(Button.INVISIBLE);
		
		
		btn_tab_led = (Button) this.findViewById(R.id.btn_tab_led);
		btn_tab_add = (Button) this.findViewById(R.id.btn_tab_add);
		btn_tab_music = (Button) this.findViewById(R.id.btn_tab_music);
		
		ll_nav_bar_bg_left = (LinearLayout) this.findViewById(R.id.ll_nav_bar_bg_left);
		ll_nav_bar_bg_right = (LinearLayout) this.findViewById(R.id.ll_nav_bar_bg_right);
		img_nav_bar_bg_head = (ImageView) this.findViewById(R.id.img_nav_bar_bg_head);
		img_nav_bar_bg_tail = (ImageView) this.findViewById(R.id.img_nav_bar_bg_tail);
		
		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
        ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
        img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
        img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
        
		// The pressed-look handling matches the music list screen: swap to _select on down,
		// restore on up or cancel. Returning false lets the click listeners still run.
		btn_tab_led.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if( event.getAction() == MotionEvent.ACTION_DOWN)
                {
                	ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
                	img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
                }else if( event.getAction() == MotionEvent.ACTION_UP ||
                    	  event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                	ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
                	img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
                }
                return false;
    		}
    	});
        
        btn_tab_music.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
            	
                if( event.getAction() == MotionEvent.ACTION_DOWN)
                {
                	ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
                	img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
                }else if( event.getAction() == MotionEvent.ACTION_UP ||
                    	  event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                	ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
                	img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
                }
                return false;
    		}
    	});
        
        // Unlike the music list, the left (LED) half starts in its selected look here.
        ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
    	img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
        
        btn_tab_led.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					
					Public.b_force_quit = true;
					Public.i_force_page = 0;
					
					finish();
								
				}
		});
    	    
	    btn_tab_music.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					Public.b_force_quit = true;
					Public.i_force_page = 1;
					
					finish();
				}
		});
	    
	    btn_tab_add.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					// row 0 is "none"; song rows are shifted by one
					if( select_row>0 ) {
						// The pre-decrement changes select_row itself to a library index, which is
						// harmless because finish() follows. Example: row 4 becomes index 3.
						Song s = MusicLibrary.get_song_by_index(--select_row);
						if( s!=null ) {
							Public.tmp_clock.ring = s._ID;
						}else{
							// A lookup that yields no song is stored the same way as choosing
							// "none".
							Public.tmp_clock.ring = -1;
						}
					}else{
						Public.tmp_clock.ring = -1;
					}
					
					finish();
				}
		});
				
		btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music_select);
		
		lv = (ListView)this.findViewById(R.id.list_music);
		

		select_row = 0;
		// Only a positive ring counts as set. A ring id missing from the library also leaves the
		// "none" row selected. Example: a ring whose id is at library index 3 starts with row 4
		// checked.
		if( Public.tmp_clock.ring>0 ) {
			int idx = MusicLibrary.get_index_by_id(Public.tmp_clock.ring);
			
			if( idx>=0 ) {
				select_row = idx+1;
			}
		}
		
		adapter = new Adapter(RingListActivity.this);
        lv.setAdapter(adapter);
        
        lv.setOnItemClickListener(ClickListener);
	}
	
	private OnItemClickListener ClickListener = new OnItemClickListener() {

		@Override
	    public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// The tapped position is stored unshifted; row 0 means none. The refresh moves the
			// check mark to this row.
			select_row = arg2;
			adapter.notifyDataSetChanged();
		}
	};
		
    // ListViewAdapter
    public class Adapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	
    	
    	public Adapter(Context context) {
    	   mInflater = LayoutInflater.from(context);
   	   }
    	
    	@Override
         public int getCount() {
    		// One row more than the library, for the leading "none" row.
    		return MusicLibrary.song_lists.size()+1;
    	}

           @Override
         public Object getItem(int arg0) {
           return null;
         }

           @Override
         public long getItemId(int arg0) {
               return 0;
         }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;

	    	if (convertView == null) {
	    	   convertView = mInflater.inflate(R.layout.checkbox_row, null);
	    	   
	    	   holder = new ViewHolder();
	    	   holder.img_checkbox = (ImageView) convertView.findViewById(R.id.img_checkbox);
	    	   holder.lbl_title = (TextView) convertView.findViewById(R.id.tv_checkbox);
	    	   
	    	   convertView.setTag(holder);
	    	} else {
	    	   holder = (ViewHolder)convertView.getTag();
	    	}

	    	// Row text comes from position-1 for songs, matching the offset applied when
	    	// select_row was seeded.
	    	if( position==0 ) {
	    		holder.lbl_title.setText(getString(R.string.none));
	    	}else{
	    		Song song = MusicLibrary.song_lists.get(position-1);
	    		holder.lbl_title.setText(song.TITLE);
	    	}
	    	
	    	// Both branches set an image, so a recycled row never keeps a stale check mark.
	    	if( position==select_row) {
	    		holder.img_checkbox.setImageResource(R.drawable.checkbox_checked);
	    	}else{
	    		holder.img_checkbox.setImageResource(R.drawable.checkbox);	    		
	    	}
	    	
			return convertView;
	    }
    }
    
    public final class ViewHolder {
   	   public ImageView img_checkbox;
   	   public TextView lbl_title;
   }
}
