/*
 * Shows every song in MusicLibrary.song_lists and lets the user copy songs into
 * MusicPlayer.song_lists, each also written to Public.db. Copying happens one row at a time
 * through a row's add button, or all at once through the select-all panel that a long press on any
 * row reveals. Each add opens the database, stores the new record id in the Song, appends the song
 * to the player list and refreshes the list. Rows whose song the player already holds are drawn
 * highlighted with a disabled button. A single add also flies the song title toward the music tab
 * while a mask covers the screen. The LED and music tabs set Public.b_force_quit and
 * Public.i_force_page and then finish this screen.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevik.topunivefull.common.MusicLibrary;
import com.beldevik.topunivefull.common.MusicPlayer;
import com.beldevik.topunivefull.common.Song;

public class MusicListActivity extends Activity {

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
	private Button btn_select_all;
	
    public ListView lv_songs;
    public SongAdapter song_adapter;
    private RelativeLayout layout_mask;
    private RelativeLayout layout_select_all;
    
    private TextView lbl_music_title;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and the animation coordinates below are only ever computed for portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.music_list);
		
		btn_back = (Button) this.findViewById(R.id.btn_back);
		lbl_title = (TextView) this.findViewById(R.id.title);
		btn_setting = (Button) this.findViewById(R.id.btn_setting);
		
		lbl_title.setText(getString(R.string.search_music));
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					finish();
				}
		});
		
		// The shared music_list layout has a settings button that this screen does not use, so it
		// is hidden.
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
        
		// Each tab's touch listener swaps its half of the nav bar to the _select drawables while
		// pressed, and restores them on ACTION_UP or ACTION_CANCEL.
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
                // Returning false leaves the event unconsumed, so the button still receives it and
                // its OnClickListener still fires.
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
        
        // The right half, the music side, starts in its selected look. It keeps that look only
        // until the first release on the music tab resets it.
        ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
    	img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
        
        btn_tab_led.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					
					// The flag and page index are set before finish(); code outside this screen
					// reads them after it closes (0 for the LED tab, 1 for the music tab).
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
					// The OK-styled middle tab just behaves like the system back key.
					MusicListActivity.this.onBackPressed();
				}
		});
				
		btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music_select);
		
		btn_select_all = (Button) this.findViewById(R.id.btn_select_all);
		btn_select_all.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
				// The panel is hidden first, so it disappears even if no song is added.
				layout_select_all.setVisibility(RelativeLayout.INVISIBLE);
				
				Public.db.open();
				
				// getCount() is MusicLibrary.song_lists.size(), so i indexes that list directly.
				// Songs already in the player are skipped, so pressing twice never inserts
				// duplicates.
				for (int i=0; i<song_adapter.getCount(); i++) {
					Song song = MusicLibrary.song_lists.get(i);
					if (MusicPlayer.contain_song(song._ID))
						continue;
			        
					// The row id returned by the database insert is narrowed to int and stored on
					// the same Song object that then goes into the player list.
					song.db_id = (int)Public.db.insert_music_record(song._ID);
					
					MusicPlayer.song_lists.add(song);
				}
				// The database stays open for the whole loop and is closed once after it, not per
				// song.
				Public.db.close();
				// Redrawing makes every newly added row show the highlighted, disabled state.
				song_adapter.notifyDataSetChanged();
			}
		});
    	
		lv_songs = (ListView)this.findViewById(R.id.list_music);
		layout_mask = (RelativeLayout)findViewById(R.id.music_list_mask);
		layout_select_all = (RelativeLayout)findViewById(R.id.select_all_mask);
		
		lbl_music_title = (TextView) this.findViewById(R.id.lbl_music_title);
		
		layout_select_all.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
            	// Any touch on the panel hides it. Returning false does not consume the touch, so
            	// it continues to be dispatched.
            	layout_select_all.setVisibility(RelativeLayout.INVISIBLE);
            	return false;
    		}
    	});
		
		song_adapter = new SongAdapter(MusicListActivity.this);
        lv_songs.setAdapter(song_adapter);
        lv_songs.setOnItemLongClickListener(SongLongClickListener);
	}
	
	/**
	 * A long press on any row, whichever row it is, only reveals the select-all panel. Returning
	 * true consumes the gesture, so no normal item click follows.
	 */
	private OnItemLongClickListener SongLongClickListener = new OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
			layout_select_all.setVisibility(RelativeLayout.VISIBLE);
			
			song_adapter.notifyDataSetChanged();
			return true;
		}
	};
	
	
    /**
     * Rows map one-to-one onto MusicLibrary.song_lists positions. getItem and getItemId are not
     * meaningful here (null and 0), so callers must use the position.
     */
    public class SongAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;

    	public SongAdapter(Context context) {
    	    mInflater = LayoutInflater.from(context);
    	}
    	
    	@Override
        public int getCount() {
    		return MusicLibrary.song_lists.size();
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
			
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
			    convertView = mInflater.inflate(R.layout.music_list_row, null);
				
			    holder = new ViewHolder();
			    holder.tv_title = (TextView) convertView.findViewById(R.id.tv_song_title);
			    holder.btn_add = (Button) convertView.findViewById(R.id.btn_song_add);
			    convertView.setTag(holder);
			} else {
			    holder = (ViewHolder)convertView.getTag();
			}
			
			Song song = MusicLibrary.song_lists.get(position);
			
			holder.tv_title.setText(song.TITLE);
			
			// Every branch sets color, background and enabled state, because a recycled row may
			// still carry the other state.
			if( MusicPlayer.contain_song(song._ID) ) {
				holder.tv_title.setTextColor(Public.COLOR_TEXT_HIGHLIGHT);
				holder.btn_add.setBackgroundResource(R.drawable.song_add_select);
				holder.btn_add.setEnabled(false);
			}else{
				holder.tv_title.setTextColor(Color.WHITE);
				holder.btn_add.setBackgroundResource(R.drawable.btn_song_add);
				holder.btn_add.setEnabled(true);
			}
			
			// A final copy is needed so the click listener can reach this row's title view.
			final ViewHolder holder1 = holder;
			
			// A fresh listener is attached on every bind, replacing the one from the row's
			// previous position.
			holder.btn_add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Song song = MusicLibrary.song_lists.get(position);
			    	
					lbl_music_title.setText(song.TITLE);
					
					final int[] p1 = new int[2];
					// Start and end points are the title's and the music tab's screen positions,
					// both moved up by the same 100 pixels. The end y targets the tab's vertical
					// middle. Example: title at (40, 600) gives start (40, 500); a tab at (300,
					// 1200) with height 80 gives end (300, 1200 + 40 - 100 = 1140).
					holder1.tv_title.getLocationOnScreen(p1);
					
					final int[] p2 = new int[2];
					btn_tab_music.getLocationOnScreen(p2);
					
					int p1x = p1[0];
					int p1y = p1[1]-100;
					
					int p2x = p2[0];
					int p2y = p2[1]+btn_tab_music.getHeight()/2-100;
					
					// The mask goes up before the animation starts; the translate's onAnimationEnd
					// is what hides it again.
					layout_mask.setVisibility(RelativeLayout.VISIBLE);
					AnimationView(lbl_music_title, p1x, p1y, p2x, p2y);
					
					Public.db.open();
			        
					song.db_id = (int)Public.db.insert_music_record(song._ID);
			        
					Public.db.close();
					
					// Adding to MusicPlayer.song_lists before the refresh makes contain_song true
					// for this row, so it redraws disabled and cannot be added twice.
					MusicPlayer.song_lists.add(song);
					song_adapter.notifyDataSetChanged();
				}
	    	});
			
			return convertView;
		}
    }
    
    /**
     * Caches the two subviews of a music_list_row so rebinding skips lookups.
     */
    public final class ViewHolder {
		public Button btn_add;
		public TextView tv_title;
	}
    
    /**
     * Plays one 2000 ms decelerating flight on the view, running scale, translate and alpha
     * together. The set's duration and shared interpolator apply to all three children.
     * TranslateAnimation takes (fromX, toX, fromY, toY) as pixel offsets from the view's laid-out
     * position, so the screen coordinates passed in act as offsets. The view shrinks from 1.4x to
     * nothing about its centre and fades from opaque to 0.2 alpha.
     */
    public void AnimationView(final View view, float x1, float y1, float x2, float y2)
    {
    	AnimationSet animationSet = new AnimationSet(true);    	
        animationSet.setDuration(2000);
        animationSet.setInterpolator(new DecelerateInterpolator());  
        
    	TranslateAnimation trans_animation = new TranslateAnimation(x1, x2, y1, y2);
    	trans_animation.setFillAfter(true);
    	trans_animation.setAnimationListener(new AnimationListener() {  
            @Override  
            public void onAnimationStart(Animation animation) {
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {
              	// Clearing the animation drops the filled-after end state, so the view returns to
              	// its laid-out position; the mask is then hidden to give input back.
              	view.clearAnimation();
            	layout_mask.setVisibility(RelativeLayout.INVISIBLE);
            }                 
        });
        
    	ScaleAnimation scale_animation = new ScaleAnimation(1.4f, 0f, 1.4f, 0f, 
    			Animation.RELATIVE_TO_SELF, 0.5f, 
    			Animation.RELATIVE_TO_SELF, 0.5f );
    	
    	AlphaAnimation alpha_animation = new AlphaAnimation(1,0.2f);

        animationSet.addAnimation(scale_animation);
        animationSet.addAnimation(trans_animation);
        animationSet.addAnimation(alpha_animation);
        view.startAnimation(animationSet);
    }
}
