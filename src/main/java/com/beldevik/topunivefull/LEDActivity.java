/*
 * Runs a portrait Android screen that controls a Bluetooth lamp and a local music player. onCreate
 * shows a splash whose digits SplashThread drives through handler_splash; at 100, load_view swaps
 * in a two-page main pager. Its first page nests a three-page pager (brightness dial with cold
 * slider, scene grid, clock list); its second holds the song list and player buttons. Lamp state
 * lives in static Public fields (lamp flag, warm and cold values, page indices): user changes go
 * to the device as short byte arrays through Comm.sendBinary, and broadcasts handled in
 * mBroadcastReceiver redraw the same widgets from that state. Touches reach a gesture detector in
 * dispatchTouchEvent first, which drives the dial, two-finger page swipes and the menu swipe.
 * Redraw methods such as set_warm and change_scene use widgets the pager adapters find when pages
 * are instantiated, so they depend on load_view having run.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldevik.service.AppService;
import com.beldevik.service.MediaButtonReceiver;
import com.beldevik.topunivefull.common.AlbumView;
import com.beldevik.topunivefull.common.BluetoothChatService;
import com.beldevik.topunivefull.common.Clock;
import com.beldevik.topunivefull.common.Clocks;
import com.beldevik.topunivefull.common.Comm;
import com.beldevik.topunivefull.common.DbHelper;
import com.beldevik.topunivefull.common.MusicLibrary;
import com.beldevik.topunivefull.common.MusicPlayer;
import com.beldevik.topunivefull.common.MyMenu;
import com.beldevik.topunivefull.common.Pager;
import com.beldevik.topunivefull.common.PollingUtils;
import com.beldevik.topunivefull.common.RotateLinearLayout;
import com.beldevik.topunivefull.common.Scene;
import com.beldevik.topunivefull.common.Scenes;
import com.beldevik.topunivefull.common.SleepTimer;
import com.beldevik.topunivefull.common.Song;
import com.beldevik.topunivefull.common.Update;
import com.beldevik.topunivefull.common.VerticalSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LEDActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{
	private static final boolean D = false;
	private static final String TAG = "TopuniveFull";
	/**
	 * Set true 100 ms after load_view finishes; until then key presses, touch dispatch, gesture
	 * callbacks and onResume skip the main-screen logic.
	 */
	public boolean b_splash_finished;
	/**
	 * When true, the next touch down in onDown closes the options menu.
	 */
	public boolean b_menu_shown;
	/**
	 * Separates a user drag of the volume bar from progress set by code: onDown sets it when a
	 * touch starts on the bar, and update_volume clears it before calling setProgress, so only
	 * drags change the stream volume.
	 */
	public boolean b_user_volume;
	/**
	 * Constant true, so the Bluetooth availability check in load_view and the dial and volume
	 * routing in onDown run on every pass.
	 */
	public final boolean B_WITH_BT = true;
	MediaButtonReceiver mBtnReceiver;
	/**
	 * Main-thread handler used to defer page selection, the splash-finished flags, the back-press
	 * reset and the first reconnect attempt.
	 */
	public Handler mHandler = new Handler();
  /**
   * Version checker; its result comes back as a BROADCAST_CHECK_COMPLETE broadcast, where
   * file_version is compared with the installed version.
   */
  public Update update;
  /**
   * Set once the version check result has been handled, so the update dialog appears at most once
   * per activity instance.
   */
  public boolean b_version_checked;
	/**
	 * Popup created anew by each show_menu call; the Menu key dismisses it when it is showing.
	 */
	private MyMenu menuWindow;
	private GestureDetector mGestureDetector;
	private Button btn_back;
	private Button btn_setting;
	private Button btn_tab_led;
	private Button btn_tab_add;
	private Button btn_tab_music;
	private TextView lbl_title;
	/**
	 * Outer pager holding the LED page (0) and the music page (1); onDown enables its paging only
	 * for two-finger touches.
	 */
	private Pager main_view_pager;
	/**
	 * Inner pager holding the light, scene and clock pages; assigned when the outer pager
	 * instantiates page 0.
	 */
	private Pager led_view_pager;
	private ImageView img_nav_bar_bg_head;
	private ImageView img_nav_bar_bg_tail;
	private LinearLayout ll_nav_bar_bg_left;
	private LinearLayout ll_nav_bar_bg_right;
	private List<View> main_view_list;
	private List<View> led_view_list;
	private View main_view1;
	private View main_view2;
	private View led_view1;
	private View led_view2;
	private View led_view3;
	public Button btn_backward;
	public Button btn_play;
	public Button btn_loop;
	public Button btn_volume;
	public Button btn_forward;
	public TextView lbl_music_title;
	public TextView lbl_music_artist;
	public VerticalSeekBar seekbar_vol;
	private Button btn_switch;
	private Button btn_light;
	private Button btn_scene;
	private Button btn_clock;
	/**
	 * Scale marks around the dial; set_warm makes visible only the mark whose angular slot
	 * contains the pointer angle.
	 */
	private ImageView[] img_warm_scale;
	private ImageView img_warm_value_1;
	private ImageView img_warm_value_2;
	private ImageView img_warm_value_3;
	private ImageView img_cold_value_1;
	private ImageView img_cold_value_2;
	private ImageView img_cold_value_3;
	private RotateLinearLayout img_warm_pointer;
	private RelativeLayout warm_bg;
	private LinearLayout ll_warm_percent;
	private int one_width;
	public SeekBar seekbar_cold;
	public ListView lv_scene;
	public ListView lv_songs;
	public ListView lv_clocks;
	/**
	 * Screen-relative position of the most recent touch down, stored by onDown.
	 */
	public Point last_pos;
	public AlbumView view_album;
	/**
	 * Dial limits in degrees as measured by warm_board_move; the 294-degree span between them is
	 * spread over the brightness range from the minimum to 128.
	 */
	public final float angle_min = 33f;
	public final float angle_max = 327f;
	public final float move_interval = 3f;
	public SceneAdapter scene_adapter;
	public SongAdapter song_adapter;
	public ClockAdapter clock_adapter;
	ComponentName mRemoteControlClientReceiverComponent;
	/**
	 * Clock edit mode: clock rows show a delete button in place of the on/off switch;
	 * long-pressing a clock row toggles it and tapping outside the list clears it.
	 */
	public boolean b_editing_mode_clock;
	public boolean b_editing_mode_scene;
	public boolean b_editing_mode_music;
	/**
	 * Scene index whose delete button is shown while b_editing_mode_scene is true.
	 */
	public int editing_scene_index;
	/**
	 * Time in ms at which a tap outside the scene list left scene edit mode; the Add tab ignores
	 * presses on the scene page for 1000 ms after it.
	 */
	public long last_touched;
	/**
	 * Warm value last drawn by set_warm; -1 never matches a clamped value, so the next set_warm
	 * call redraws the dial.
	 */
	public int last_warm_value;
	/**
	 * Guards receiver and media-button registration so onResumeProc registers once and onDestroy
	 * unregisters only what was registered.
	 */
	public boolean b_registered;
	private int ____________________Main___________________;
	private int ____________________Clock___________________;
	private int ____________________Scene___________________;
	private int ____________________Music___________________;
	private int ____________________Splash___________________;
	
	/**
	 * Tens and units digit images of the splash percentage.
	 */
	public ImageView img_splash_percent_1;
	public ImageView img_splash_percent_2;
	/**
	 * Separate handler for the 200 ms player refresh loop and the delayed volume sync, so
	 * onDestroy can remove run_player_state from it.
	 */
	public Handler mHandler_music = new Handler();
	/**
	 * Address of the last device chosen in DeviceListActivity; also stored in preferences for
	 * reconnect_proc.
	 */
	public String last_bt_address;
  /**
   * Lets one gesture fire a single action: onDown arms it, the first two-finger page swipe or
   * upward menu swipe clears it, and later scroll events of that gesture are then consumed.
   */
  private boolean b_gesture_moving_first;
	/**
	 * True while the current scroll has two or more pointers down.
	 */
	private boolean b_dual_point;
	/**
	 * True when the next Back press only shows a hint; cleared by that press and restored 3 s
	 * later, so two presses within 3 s leave the activity.
	 */
	public boolean b_first_press_back;
	
	// Receives splash progress from SplashThread; loads the main view at 100
	public final Handler handler_splash = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Code 17 is the only message SplashThread posts; arg1 carries the percentage to
				// show.
				case 17:
					int value = msg.arg1;
					if (value < 100)
					{
						show_splash_value(value);
					}
					// The final message carries 100, which replaces the splash layout with the
					// main layout on the main thread.
					if (value >= 100)
					{
						load_view();
					}
					break;
				default:
					break;
			}
		}
	};
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// Stays true until the delayed runnable at the end of load_view clears it, together with
		// setting b_ui_showing.
		Public.b_ui_loading = true;
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.splash);
		
		b_splash_finished = false;
		Public.b_ui_showing = false;
		
		img_splash_percent_1 = (ImageView)findViewById(R.id.splash_percent_1);
		img_splash_percent_2 = (ImageView)findViewById(R.id.splash_percent_2);
		
		// The thread only posts messages; every view change happens on the main thread inside
		// handler_splash.
		SplashThread thread = new SplashThread();
		thread.start();
		
		b_registered = false;
		b_menu_shown = false;
		last_pos = new Point();
		update = new Update();
    b_version_checked = false;
    
		b_editing_mode_scene = false;
		editing_scene_index = 0;
		// Forces the first set_warm call to draw the dial, because -1 never equals a clamped warm
		// value.
		last_warm_value = -1;
		Public.value_scene = 0;
		Public.value_switch = 0;
		Public.db = new DbHelper(this);
		Public.clocks = new Clocks(this);
		Public.scenes = new Scenes(this);
		// Default used until preferences are read a few lines below; 6 is also the fallback when
		// the stored key is absent.
		Public.min_brightness_value = 6;
    Public.b_lamp_on = false;
    Public.b_force_quit_app = false;
    Public.sleep_timer = new SleepTimer(this);
    
    // This preferences file also holds the last Bluetooth address, written by connectDevice and
    // read by reconnect_proc.
    SharedPreferences settings = getSharedPreferences("TopunivePreference", Activity.MODE_PRIVATE);
    Public.equalizer = settings.getInt("setting_equalizer", 0);
    Public.min_brightness_value = settings.getInt("setting_min_value", 6);
    Public.language = settings.getInt("setting_language", 0);
    
		// Both channels start at the minimum brightness, so the cold slider (progress = value
		// minus minimum) starts at 0.
		Public.value_warm = Public.min_brightness_value;
		Public.value_cold = Public.min_brightness_value;
		
		// The adapter is null on devices without Bluetooth; load_view checks that before anything
		// else uses it.
		Comm.context = this;
		Comm.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Songs are read from storage and the database and the player is prepared before any music
		// view exists; the music page only displays this data.
		MusicLibrary.readSongFromSD(this);
		MusicPlayer.readSongFromDB(this);
		MusicPlayer.init_play(this);
		
		Public.switch_language(this);
		
		// Scene pictures are read from sd_path as <id>.png, so the folder is created when storage
		// is mounted and it is missing.
		if(Public.sd_mounted())
		{
    	File file = new File(Public.sd_path);  
      if(!file.exists())  
      {  
      	file.mkdir();
      }
		}
	  
	  // Starts AppService now and schedules it again through PollingUtils with an interval
	  // argument of 10.
	  Intent intent = new Intent(this, AppService.class);
	  startService(intent);
	  PollingUtils.startPollingService(this, 10, 
    		AppService.class, AppService.ACTION);
	}
	
	/**
	 * Draws a one- or two-digit percentage with drawables named splash_<digit>. A single digit
	 * hides the tens image and sets only the units image; for 47 the tens image gets splash_4 and
	 * the units image splash_7. Three-digit strings change nothing, and handler_splash passes only
	 * values below 100.
	 */
	public void show_splash_value(int pro)
	{
		String str = String.format("%d", pro);
		
		if (str.length() == 1)
		{
			img_splash_percent_1.setVisibility(View.INVISIBLE);
			
			Resources res = getResources();  
	    String mDrawableName = "splash_" + str;  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_splash_percent_2.setImageDrawable(drawable);
		}
		else if (str.length() == 2)
		{
			img_splash_percent_1.setVisibility(View.VISIBLE);
			Resources res = getResources();
			String mDrawableName = "splash_" + str.charAt(0);  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_splash_percent_1.setImageDrawable(drawable);
	    mDrawableName = "splash_" + str.charAt(1);  
	    resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    drawable = res.getDrawable(resID );
	    img_splash_percent_2.setImageDrawable(drawable);
		}
	}
	
	/**
	 * Needs btn_tab_led from the main layout for its height and anchor, so onKeyDown opens it only
	 * after the splash; the menu's item click is itemsOnClick.
	 */
	public void show_menu()
	{
		menuWindow = new MyMenu(this, itemsOnClick, btn_tab_led.getHeight());
		menuWindow.showAtLocation((View)this.findViewById(R.id.btn_tab_led), 
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 
				0, 0);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys still reach the system; 100 ms later update_volume copies the new stream
		// volume onto the volume bar.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			mHandler_music.postDelayed(new Runnable() 
			{
				public void run() 
				{
					LEDActivity.this.update_volume();
				}
			}, 100L);
		}
		// After the splash the Menu key toggles the popup and is consumed; during the splash it
		// falls through to super.
		if(keyCode == KeyEvent.KEYCODE_MENU)  
		{
			if(b_splash_finished)
			{
				if (menuWindow != null && menuWindow.isShowing())
				{
					menuWindow.dismiss();
				}
				else
				{
					show_menu();
				}
				
				return true;
			}
		}
		// During the splash Back returns false before super.onKeyDown, skipping the default back
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!b_splash_finished)
			{
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	// 为弹出窗口实现监听类
  private View.OnClickListener itemsOnClick = new View.OnClickListener()
  {
		@Override
		public void onClick(View v)
		{
			// Request code 2 makes onActivityResult connect the chosen device with secure set to
			// false.
			Intent serverIntent = new Intent(LEDActivity.this, DeviceListActivity.class);
	    startActivityForResult(serverIntent, 2);
	    menuWindow.dismiss();
		}
  };
	
	/**
	 * Replaces the splash with the main layout and wires tabs, pagers and listeners; onResumeProc
	 * also calls it again when Public.require_update_main is set. It ends by running onResumeProc
	 * and, 100 ms later, marking the splash finished, which unlocks keys, touches and later
	 * onResume calls.
	 */
	public void load_view()
	{
		setContentView(R.layout.main);
		last_warm_value = -1;	// 新界面须重画暖光
		
		if (B_WITH_BT)
		{
			// If the adapter is null, then Bluetooth is not supported
	    if (Comm.mBluetoothAdapter == null)
	    {
	        Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
	        // Returning here leaves b_splash_finished false and no listeners attached while the
	        // activity finishes.
	        finish();
	        return;
	    }
		}
		
		btn_back = (Button)findViewById(R.id.btn_back);
		lbl_title = (TextView)findViewById(R.id.title);
		btn_setting = (Button)findViewById(R.id.btn_setting);
		lbl_title.setText(getString(R.string.led_page));
		btn_back.setVisibility(View.INVISIBLE);
		btn_setting.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				 Intent intent = new Intent(v.getContext(), SettingActivity.class);
	       startActivity(intent);
			}
		});
		
		btn_tab_led = (Button)findViewById(R.id.btn_tab_led);
		btn_tab_add = (Button)findViewById(R.id.btn_tab_add);
		// The Add tab starts as Add; scene edit mode switches it to Back and every exit from that
		// mode switches it back.
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_add);
		btn_tab_add.setText(R.string.add);
		btn_tab_music = (Button)findViewById(R.id.btn_tab_music);
		ll_nav_bar_bg_left = (LinearLayout)findViewById(R.id.ll_nav_bar_bg_left);
		ll_nav_bar_bg_right = (LinearLayout)findViewById(R.id.ll_nav_bar_bg_right);
		img_nav_bar_bg_head = (ImageView)findViewById(R.id.img_nav_bar_bg_head);
		img_nav_bar_bg_tail = (ImageView)findViewById(R.id.img_nav_bar_bg_tail);
		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
		img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
		
		// Tab clicks move the outer pager; the touch listeners below only swap the nav-bar
		// highlight during the press.
		btn_tab_led.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				select_main_page(0, true);
			}
		});
		btn_tab_music.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				select_main_page(1, true);
			}
		});
		// Highlights the left nav-bar part on press and restores it on release or cancel unless
		// page 0 is current; returning false lets the click listener still fire.
		btn_tab_led.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					if (Public.main_page != 0)
					{
						ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
						img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
					}
				}
				
				return false;
			}
		});
		btn_tab_music.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					if (Public.main_page != 1)
					{
						ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
						img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
					}
				}
				
				return false;
			}
		});
		// What Add does depends on the current pages: light page opens AddSceneActivity, scene
		// page returns to the light page, clock page opens AddClockActivity with a new clock,
		// music page opens MusicListActivity.
		btn_tab_add.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Public.main_page == 0)
				{
					if (Public.led_page == 0)
					{
						Intent intent = new Intent(v.getContext(), AddSceneActivity.class);
		        startActivity(intent);
					}
					//scene page
					else if (Public.led_page == 1)
					{
						// Pressing Add while it reads Back is seen first by onSingleTapUp, which
						// (for a tap outside the scene list) leaves edit mode and stamps
						// last_touched; the click that follows falls within 1000 ms and returns,
						// so that press only leaves edit mode.
						long cur = Public.get_1970_ms();
						if (cur - last_touched < 1000)
						{
							return;
						}
						
						if (b_editing_mode_scene)
						{
							return;
						}
						
						led_view_pager.setCurrentItem(0);
					}
					//clock page
					else if (Public.led_page == 2)
					{
						// New clock template: enabled, untriggered, with scene and ring -1, the
						// value BROADCAST_CLOCK treats as no scene and no ring.
						Public.edit_type = Public.EDIT_TYPE.Add;
		  			Public.tmp_clock = new Clock();
		  			Public.tmp_clock.on = true;
		  			Public.tmp_clock.triggered_first = false;
		  			Public.tmp_clock.b_triggered = false;
		  			Public.tmp_clock.b_runned = false;
		  			Public.tmp_clock.scene = -1;
		  			Public.tmp_clock.ring = -1;
		    		Intent intent = new Intent(v.getContext(), AddClockActivity.class);
				  	startActivity(intent);
					}
				}
				//music page
				else if (Public.main_page == 1)
				{
					Intent intent = new Intent(v.getContext(), MusicListActivity.class);
		      startActivity(intent);
				}
			}
		});
		
		// Fed from dispatchTouchEvent before normal view dispatch.
		mGestureDetector = new GestureDetector(this, new MyOnGestureListener());
		
		//main view
    main_view_pager = (Pager)findViewById(R.id.main_view_pager);
    LayoutInflater lf=(LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
    // Inflated without a parent; the adapter adds each view to the pager container when the pager
    // instantiates it.
    main_view1 = lf.inflate(R.layout.led, null);
		main_view2 = lf.inflate(R.layout.music, null);
    
    main_view_list = new ArrayList<View>();
    main_view_list.add(main_view1);
    main_view_list.add(main_view2);
    
    // Serves the three inner pages from led_view_list; instantiating a page re-adds its view and
    // re-finds and redraws that page's widgets from Public state, and destroyItem only detaches
    // it.
    PagerAdapter LedPagerAdapter = new PagerAdapter()
    {
    	@Override
			public boolean isViewFromObject(View arg0, Object arg1)
			{
				return arg0 == arg1;
			}
    	
			@Override
			public int getCount()
			{
				// led_view_list is filled when the outer pager instantiates page 0, just before
				// this adapter is attached to the inner pager.
				return led_view_list.size();
			}
			
			@Override
      public void destroyItem(ViewGroup container, int position, Object object)
      {
        container.removeView(led_view_list.get(position));
      }
			
			@Override
      public int getItemPosition(Object object)
      {
      	return super.getItemPosition(object);
      }
			
			
			@Override
	    public CharSequence getPageTitle(int position)
	    {
        return "";
	    }
			
			@Override
      public Object instantiateItem(ViewGroup container, final int position)
      {
        container.addView(led_view_list.get(position));
        
        // Activity-level findViewById works here because the page view was just added to the
        // container.
        if (position == 0)
        {
        	warm_bg = (RelativeLayout)LEDActivity.this.findViewById(R.id.warm_bg);
        	// The 31 fixed ids map to indices 0 to 30 in dial order, matching the 31 slots that
        	// set_warm loops over.
        	img_warm_scale = new ImageView[31];
        	img_warm_scale[0] = (ImageView)findViewById(R.id.img_warm_scale_01);
        	img_warm_scale[1] = (ImageView)findViewById(R.id.img_warm_scale_02);
        	img_warm_scale[2] = (ImageView)findViewById(R.id.img_warm_scale_03);
        	img_warm_scale[3] = (ImageView)findViewById(R.id.img_warm_scale_04);
        	img_warm_scale[4] = (ImageView)findViewById(R.id.img_warm_scale_05);
        	img_warm_scale[5] = (ImageView)findViewById(R.id.img_warm_scale_06);
        	img_warm_scale[6] = (ImageView)findViewById(R.id.img_warm_scale_07);
        	img_warm_scale[7] = (ImageView)findViewById(R.id.img_warm_scale_08);
        	img_warm_scale[8] = (ImageView)findViewById(R.id.img_warm_scale_09);
        	img_warm_scale[9] = (ImageView)findViewById(R.id.img_warm_scale_10);
        	img_warm_scale[10] = (ImageView)findViewById(R.id.img_warm_scale_11);
        	img_warm_scale[11] = (ImageView)findViewById(R.id.img_warm_scale_12);
        	img_warm_scale[12] = (ImageView)findViewById(R.id.img_warm_scale_13);
        	img_warm_scale[13] = (ImageView)findViewById(R.id.img_warm_scale_14);
        	img_warm_scale[14] = (ImageView)findViewById(R.id.img_warm_scale_15);
        	img_warm_scale[15] = (ImageView)findViewById(R.id.img_warm_scale_16);
        	img_warm_scale[16] = (ImageView)findViewById(R.id.img_warm_scale_17);
        	img_warm_scale[17] = (ImageView)findViewById(R.id.img_warm_scale_18);
        	img_warm_scale[18] = (ImageView)findViewById(R.id.img_warm_scale_19);
        	img_warm_scale[19] = (ImageView)findViewById(R.id.img_warm_scale_20);
        	img_warm_scale[20] = (ImageView)findViewById(R.id.img_warm_scale_21);
        	img_warm_scale[21] = (ImageView)findViewById(R.id.img_warm_scale_22);
        	img_warm_scale[22] = (ImageView)findViewById(R.id.img_warm_scale_23);
        	img_warm_scale[23] = (ImageView)findViewById(R.id.img_warm_scale_24);
        	img_warm_scale[24] = (ImageView)findViewById(R.id.img_warm_scale_25);
        	img_warm_scale[25] = (ImageView)findViewById(R.id.img_warm_scale_26);
        	img_warm_scale[26] = (ImageView)findViewById(R.id.img_warm_scale_27);
        	img_warm_scale[27] = (ImageView)findViewById(R.id.img_warm_scale_28);
        	img_warm_scale[28] = (ImageView)findViewById(R.id.img_warm_scale_29);
        	img_warm_scale[29] = (ImageView)findViewById(R.id.img_warm_scale_30);
        	img_warm_scale[30] = (ImageView)findViewById(R.id.img_warm_scale_31);
        	img_warm_pointer = (RotateLinearLayout)findViewById(R.id.img_warm_pointer);
        	img_warm_value_1 = (ImageView)findViewById(R.id.img_warm_value_1);
        	img_warm_value_2 = (ImageView)findViewById(R.id.img_warm_value_2);
        	img_warm_value_3 = (ImageView)findViewById(R.id.img_warm_value_3);
        	img_cold_value_1 = (ImageView)findViewById(R.id.img_cold_value_1);
        	img_cold_value_2 = (ImageView)findViewById(R.id.img_cold_value_2);
        	img_cold_value_3 = (ImageView)findViewById(R.id.img_cold_value_3);
        	seekbar_cold = (SeekBar)findViewById(R.id.seekbar_cold);
        	ll_warm_percent = (LinearLayout)findViewById(R.id.ll_warm_percent);
        	one_width = 0;
        	// The slider covers minimum to 128 brightness with progress 0 meaning the minimum;
        	// with minimum 6 the max is 122 and value 70 shows as progress 64.
        	seekbar_cold.setMax(128 - Public.min_brightness_value);
        	seekbar_cold.setOnSeekBarChangeListener(LEDActivity.this);
        	// switch_on sets the slider's enabled state first, set_warm(false) draws the dial
        	// without sending, then progress and cold digits follow from Public.value_cold.
        	switch_on();
        	set_warm(false);
        	seekbar_cold.setProgress(Public.value_cold - Public.min_brightness_value);
        	set_cold();
      	}
        else if (position == 1)
        {
        	// A new SceneAdapter is created whenever this page is instantiated;
        	// change_scene(false) redraws the grid highlight, dial and slider without sending
        	// anything.
        	lv_scene = (ListView)LEDActivity.this.findViewById(R.id.list_scene);
        	scene_adapter = new SceneAdapter(LEDActivity.this);
        	lv_scene.setAdapter(scene_adapter);
        	change_scene(false);
      	}
        else if (position == 2)
        {
        	// A freshly instantiated clock page starts outside edit mode.
        	b_editing_mode_clock = false;
        	lv_clocks = (ListView)LEDActivity.this.findViewById(R.id.list_clock);
        	clock_adapter = new ClockAdapter(LEDActivity.this);
        	lv_clocks.setAdapter(clock_adapter);
        	lv_clocks.setOnItemClickListener(ClockClickListener);
        	lv_clocks.setOnItemLongClickListener(ClockLongClickListener);
      	}
        
        return led_view_list.get(position);
      }
    };
    
    // Serves the LED page and the music page; instantiating page 0 builds the inner pager and its
    // buttons, and instantiating page 1 wires the player controls.
    PagerAdapter MainPagerAdapter = new PagerAdapter()
    {
    	@Override
			public boolean isViewFromObject(View arg0, Object arg1)
			{
				return arg0 == arg1;
			}
    	
			@Override
			public int getCount()
			{
				return main_view_list.size();
			}
			
			@Override
      public void destroyItem(ViewGroup container, int position, Object object)
      {
        container.removeView(main_view_list.get(position));
      }
			
			@Override
      public int getItemPosition(Object object)
      {
      	return super.getItemPosition(object);
      }
			
			@Override
    	public CharSequence getPageTitle(int position)
	    {
        return "";
	    }
			
			@Override
      public Object instantiateItem(ViewGroup container, final int position)
      {
        container.addView(main_view_list.get(position));
        
        // Everything the LED side needs (inner pager, page list, switch and sub-page buttons) is
        // created here, so these fields are null until the outer pager first instantiates page 0.
        if (position == 0)
        {
        	led_view_pager = (Pager)findViewById(R.id.led_view_pager);
        	
        	LayoutInflater lf=(LayoutInflater)main_view_list.get(position).getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        	
        	led_view1 = lf.inflate(R.layout.led_light, null);
        	led_view2 = lf.inflate(R.layout.led_scene, null);
        	led_view3 = lf.inflate(R.layout.led_clock, null);
        	
          led_view_list = new ArrayList<View>();
          led_view_list.add(led_view1);
          led_view_list.add(led_view2);
          led_view_list.add(led_view3);
          
          led_view_pager.setAdapter(LedPagerAdapter);
          
          led_view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
          {
  					public void onPageScrollStateChanged(int arg0)
  					{
  						
  					}

  					public void onPageScrolled(int arg0, float arg1, int arg2)
  					{
  						
  					}

  					public void onPageSelected(int arg0)
  					{
  			      // select_led_page is posted to run on a later loop turn with bRePaint false,
  			      // since the pager is already on pos; page 0 then redraws dial and slider, page 1
  			      // refreshes the grid.
  			      final int pos = arg0;
  					  mHandler.postDelayed(new Runnable()
		          {
		            public void run()
		            {
		              select_led_page(pos, false);
		            }
		          }, 0);
  		        if (pos == 0)
  		        {
  		          switch_on();
  		          set_warm(false);
  		          seekbar_cold.setMax(128 - Public.min_brightness_value);
      		    	seekbar_cold.setProgress(Public.value_cold - Public.min_brightness_value);
      		    	set_cold();
  		        }
  		        
  		        if (pos == 1)
  		        {
  		        	change_scene(false);
  		        }
  		    	}
  				});
          
          // The four LED-side buttons are drawn at alpha 180 of 255.
          btn_switch = (Button)findViewById(R.id.btn_switch);
        	btn_light = (Button)findViewById(R.id.btn_light);
      		btn_scene = (Button)findViewById(R.id.btn_scene);
      		btn_clock = (Button)findViewById(R.id.btn_clock);
      		
      		btn_switch.getBackground().setAlpha(180);
      		btn_light.getBackground().setAlpha(180);
          btn_scene.getBackground().setAlpha(180);
          btn_clock.getBackground().setAlpha(180);
          
          btn_switch.setOnClickListener(new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					// Toggles the lamp only while a chat service exists and reports
    					// STATE_CONNECTED. It sends {1, 0 or 1}, flips Public.b_lamp_on, copies
    					// the new byte into Public.value_switch and redraws through switch_on;
    					// otherwise it shows the not-connected prompt.
    					byte[] buf = new byte[2];
    					buf[0] = 1;
    					
    					if (Comm.mChatService != null)
    					{
    						if (Comm.mChatService == null || Comm.mChatService.getState() == BluetoothChatService.STATE_CONNECTED)
      					{
    	  					if (Public.b_lamp_on)
    	  					{
    	  						Public.b_lamp_on = false;
    	  						buf[1] = 0;
    	  					}
    	  					else
    	  					{
    	  						Public.b_lamp_on = true;
    	  						buf[1] = 1;
    	  					}
    	  					
    	  					switch_on();
    	  					Public.value_switch = buf[1];
    	  					Comm.sendBinary(buf);
      					}
      					else
      					{
         					Public.ShowInfo(getString(R.string.prompt), getString(R.string.not_connected), LEDActivity.this);
        				}
    					}
    					else
    					{
    						Public.ShowInfo(getString(R.string.prompt), getString(R.string.not_connected), LEDActivity.this);
    					}
    				}
    			});
          		
          // Each sub-page button moves the inner pager, retitles the screen and highlights itself
          // through select_led_page.
          btn_light.setOnClickListener(new View.OnClickListener()
				  {
				    public void onClick(View v)
				    {
				    	select_led_page(0, true);
				    }
				  });
					
					btn_scene.setOnClickListener(new View.OnClickListener()
				  {
				    public void onClick(View v)
				    {
				    	select_led_page(1, true);
				    }
				  });
					
					btn_clock.setOnClickListener(new View.OnClickListener()
				  {
				    public void onClick(View v)
				    {
				    	select_led_page(2, true);
				    }
				  });
				  
				  // Sets Public.led_page to 0 and shows the light page whenever the LED page is
				  // instantiated.
				  select_led_page(0, true);
      	}
        
        else if (position == 1)
        {
        	// A freshly instantiated music page starts outside song edit mode.
        	b_editing_mode_music = false;
        	view_album=(AlbumView)findViewById(R.id.view_album);
        	lv_songs = (ListView)findViewById(R.id.list_music);
        	btn_backward = (Button)findViewById(R.id.btn_backward);
    			btn_play = (Button)findViewById(R.id.btn_play);
    			btn_forward = (Button)findViewById(R.id.btn_forward);
    			seekbar_vol = (VerticalSeekBar)findViewById(R.id.seekbar_vol);
    			// The tab buttons are looked up again here, replacing the references found in
    			// load_view.
    			btn_tab_led = (Button)findViewById(R.id.btn_tab_led);
    			btn_tab_music = (Button)findViewById(R.id.btn_tab_music);
    			
    			btn_backward.setOnClickListener(new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					MusicPlayer.backward();
    				}
    			});
    			// The play button image is not changed here; the 200 ms update_player_state loop
    			// redraws it from MusicPlayer.is_playing.
    			btn_play.setOnClickListener(new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					MusicPlayer.pause();
    				}
    			});
    			btn_forward.setOnClickListener(new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					MusicPlayer.next();
    				}
    			});
    			
    			lbl_music_title = (TextView)findViewById(R.id.lbl_music_title);
    			lbl_music_artist = (TextView)findViewById(R.id.lbl_music_artist);
    			btn_loop = (Button)findViewById(R.id.btn_loop);
    			btn_volume = (Button)findViewById(R.id.btn_volume);
    			
    			// After toggling, loop_mode 0, 1 and 2 select btn_loop_1, btn_loop_all and
    			// btn_loop_random; any other value leaves the image as it was.
    			btn_loop.setOnClickListener(new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					MusicPlayer.toggle_loop_mode();
    					
    					if (MusicPlayer.loop_mode == 0)
    					{
    						btn_loop.setBackgroundResource(R.drawable.btn_loop_1);
    					}
    					else if (MusicPlayer.loop_mode == 1)
    					{
    						btn_loop.setBackgroundResource(R.drawable.btn_loop_all);
    					}
    					else if (MusicPlayer.loop_mode == 2)
    					{
    						btn_loop.setBackgroundResource(R.drawable.btn_loop_random);
    					}
    				}
    			});
    			
    			// Shows the vertical volume bar after syncing it with the stream volume, or hides
    			// it when it is shown.
    			btn_volume.setOnClickListener(new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					if (seekbar_vol.isShown())
    					{
    						seekbar_vol.setVisibility(View.INVISIBLE);
    					}
    					else
    					{
    						update_volume();
    						seekbar_vol.setVisibility(View.VISIBLE);
    					}
    				}
    			});
    			
    			// Both seek bars report to this activity; onProgressChanged tells them apart by
    			// view id.
    			seekbar_vol.setOnSeekBarChangeListener(LEDActivity.this);
    			
    			song_adapter = new SongAdapter(LEDActivity.this);
          lv_songs.setAdapter(song_adapter);
          lv_songs.setOnItemClickListener(SongClickListener);
          lv_songs.setOnItemLongClickListener(SongLongClickListener);
    			
    			// Syncs the volume bar and starts the self-rescheduling player refresh loop.
    			update_volume();
    	    update_player_state();
        }
        
        return main_view_list.get(position);
      }
    };
    
    main_view_pager.setAdapter(MainPagerAdapter);
    
    main_view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
			public void onPageScrollStateChanged(int arg0)
			{
				
			}

			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
				
			}

			public void onPageSelected(int arg0)
			{
			  // Same deferred pattern as the inner pager: the page is recorded without moving the
			  // pager again, and returning to the LED page redraws whichever inner page is
			  // current.
			  final int pos = arg0;
			  mHandler.postDelayed(new Runnable()
        {
          public void run()
          {
            select_main_page(pos, false);
          }
        }, 0);
			  
		    if (pos == 0)
		    {
          if (Public.led_page == 0)
          {
            switch_on();
            set_warm(false);
            seekbar_cold.setMax(128 - Public.min_brightness_value);
            seekbar_cold.setProgress(Public.value_cold - Public.min_brightness_value);
            set_cold();
          }
        
	        if (Public.led_page == 1)
	        {
	        	change_scene(false);
	        }
		    }
			}
		});
    
    // Called here because onResume skipped onResumeProc while the splash was still showing.
    onResumeProc();
  	
  	// Until this runs 100 ms later, dispatchTouchEvent swallows touches and onResume skips
  	// onResumeProc.
  	mHandler.postDelayed(new Runnable()
    {
      public void run()
      {
        b_splash_finished = true;
        Public.b_ui_loading = false;
        Public.b_ui_showing = true;
      }
    }, 100L);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Posts 15 staged percentages roughly 133 ms apart (33 ms after the last) and then 100, so the
	 * main view loads after about 14 × 133 + 33 = 1895 ms of sleeping; an interrupted sleep is
	 * logged and the sequence continues.
	 */
	private class SplashThread extends Thread
	{
		public void run()
		{
			int[] arr =
		    { 1, 6, 12, 14, 22, 29, 33, 39, 47, 55, 66, 73, 84, 91, 99 };
			for (int i = 0; i < 15; i++)
			{
				Message msg = handler_splash.obtainMessage(17);
				msg.arg1 = arr[i];
				handler_splash.sendMessage(msg);
				
				if (i == 14)
				{
					try
					{
						Thread.sleep(33L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						Thread.sleep(133L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			Message msg = handler_splash.obtainMessage(17);
			msg.arg1 = 100;
			handler_splash.sendMessage(msg);
		}
	}
	
	/**
	 * Records the outer page in Public.main_page, moves the pager only when bRePaint is true
	 * (pager listeners pass false because the pager already moved), sets the title from the
	 * current inner page, highlights the chosen tab and nav-bar parts, and leaves scene and music
	 * edit modes.
	 */
	public void select_main_page(int page_index, boolean bRePaint)
	{
		Public.main_page = page_index;
		
		if (bRePaint)
		{
			main_view_pager.setCurrentItem(page_index, true);
		}
		if (page_index == 0)
		{
			if (Public.led_page == 0)
  		{
    		lbl_title.setText(getString(R.string.led_page));
  		}
			else if (Public.led_page == 1)
  		{
    		lbl_title.setText(getString(R.string.scene_page));
  		}
			else if (Public.led_page == 2)
  		{
    		lbl_title.setText(getString(R.string.clock_page));
  		}
			
			btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led_select);
			btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);
			ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
			img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
			ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
			img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
		}
		else if (page_index == 1)
		{
			lbl_title.setText(getString(R.string.music));
			btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
			btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music_select);
			ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
			img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
			ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
			img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
		}
		
		if (b_editing_mode_scene)
		{
			b_editing_mode_scene = false;
			btn_tab_add.setBackgroundResource(R.drawable.btn_tab_add);
			btn_tab_add.setText(R.string.add);
		}
		b_editing_mode_music = false;
	}
	
	/**
	 * Inner-page counterpart of select_main_page: records Public.led_page, optionally moves the
	 * pager, sets the title, highlights one of the three sub-page buttons, and leaves scene and
	 * music edit modes.
	 */
	public void select_led_page(int page_index, boolean bRePaint)
	{
		Public.led_page = page_index;
		
		if (bRePaint)
		{
			led_view_pager.setCurrentItem(page_index, true);
		}
		
		if (page_index == 0)
		{
	  	lbl_title.setText(getString(R.string.led_page));
	  	btn_light.setBackgroundResource(R.drawable.btn_light_select);
  		btn_scene.setBackgroundResource(R.drawable.btn_scene);
  		btn_clock.setBackgroundResource(R.drawable.btn_clock);
	  }
	  else if (page_index == 1)
	  {
	  	lbl_title.setText(getString(R.string.scene_page));
	  	btn_light.setBackgroundResource(R.drawable.btn_light);
  		btn_scene.setBackgroundResource(R.drawable.btn_scene_select);
  		btn_clock.setBackgroundResource(R.drawable.btn_clock);
	  }
	  else if (page_index == 2)
	  {
	  	lbl_title.setText(getString(R.string.clock_page));
	  	btn_light.setBackgroundResource(R.drawable.btn_light);
  		btn_scene.setBackgroundResource(R.drawable.btn_scene);
  		btn_clock.setBackgroundResource(R.drawable.btn_clock_select);
	  }
		
		if (b_editing_mode_scene)
		{
			b_editing_mode_scene = false;
			btn_tab_add.setBackgroundResource(R.drawable.btn_tab_add);
			btn_tab_add.setText(R.string.add);
		}
		b_editing_mode_music = false;
	}
	
	/**
	 * During the splash every touch is consumed and dropped. Afterwards the gesture detector sees
	 * each event first, and when it returns true (dial drag, two-finger swipe, consumed scroll)
	 * the normal dispatch is skipped, so pagers, lists and buttons never receive that event.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean b;
		if (!b_splash_finished)
		{
			b = true;
		}
		else
		{
			b = mGestureDetector.onTouchEvent(ev);
			
			if (!b)
			{
				super.dispatchTouchEvent(ev);
			}
		}
		
		return b;
	}
	
	/**
	 * Clamps Public.value_warm to 128, skips values already drawn, then shows percent and pointer.
	 * With minimum 6 and value 67: percent = (int)(67 × 100/128) = 52; angle = (67 − 6) × 292/122
	 * ≈ 146.0; 146.0 / 9.586 ≈ 15.2, so mark 15 alone is visible. With write_device it sends {2,
	 * value}.
	 */
	public void set_warm(boolean write_device)
	{
		if (Public.value_warm > 128)
		{
			Public.value_warm = 128;
		}
		
		// This early return also skips the device write, so a repeated value sends nothing.
		if (last_warm_value == Public.value_warm)
		{
			return;
		}
		
		last_warm_value = Public.value_warm;
		
		int total = 128;
  	float one = 100.0f / total;
  	int percent = (int)(Public.value_warm * one);
  	if (percent < 0)
  	{
  		percent = 0;
  	}
  	if (percent > 100)
  	{
  		percent = 100;
  	}
  	show_warm_percent_value(percent);
  	// Degrees per brightness step above the minimum; values at or below the minimum leave the
  	// pointer at 0.
  	float angle = 292.0f / (128 - Public.min_brightness_value);
  	if (Public.value_warm > Public.min_brightness_value)
  	{
  		angle = (float)(Public.value_warm - Public.min_brightness_value) * angle;
  	}
  	else
  	{
  		angle = 0;
  	}
  	if (angle < 0)
  	{
  		angle = 0;
  	}
  	if (angle > 292.0f)
  	{
  		angle = 292.0f;
  	}
  	
  	img_warm_pointer.SetAngle(angle);
  	// Slot width in degrees; 31 slots span 0 to about 297, so any clamped angle up to 292 falls in
  	// exactly one slot.
  	float per = 9.586206f;
  	for(int i = 0; i < 31; i++)
  	{
  		if (i  * per <= angle && (i + 1)  * per > angle)
  		{
  			img_warm_scale[i].setVisibility(View.VISIBLE);
  		}
  		else
  		{
  			img_warm_scale[i].setVisibility(View.INVISIBLE);
  		}
  	}
  	
  	if (write_device)
  	{
  		byte[] buf = new byte[2];
  		buf[0] = 2;
  		buf[1] = (byte)Public.value_warm;
  		Comm.sendBinary(buf);
  	}
	}
	
	/**
	 * Shows a percentage right-aligned in three digit slots using drawables named warm_<digit>: 7
	 * uses slot 3 only, 52 uses slots 2 and 3, 100 uses all three. Left padding of -40, -20 or 0
	 * shifts the group by digit count when ll_warm_percent has been found.
	 */
	public void show_warm_percent_value(int pro)
	{
		String str = String.format("%d", pro);
		
		if (str.length() == 1)
		{
			img_warm_value_1.setVisibility(View.INVISIBLE);
			img_warm_value_2.setVisibility(View.INVISIBLE);
			
			Resources res = getResources();  
	    String mDrawableName = "warm_" + str;  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_warm_value_3.setImageDrawable(drawable);
	    
	    if (ll_warm_percent != null)
      {
	    	ll_warm_percent.setPadding(-40, 0, 0, 0);
      }
		}
		else if (str.length() == 2)
		{
			img_warm_value_1.setVisibility(View.INVISIBLE);
			img_warm_value_2.setVisibility(View.VISIBLE);
			Resources res = getResources();
			String mDrawableName = "warm_" + str.charAt(0);  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_warm_value_2.setImageDrawable(drawable);
	    mDrawableName = "warm_" + str.charAt(1);  
	    resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    drawable = res.getDrawable(resID );
	    img_warm_value_3.setImageDrawable(drawable);
	    
	    if (ll_warm_percent != null)
      {
	    	ll_warm_percent.setPadding(-20, 0, 0, 0);
      }
		}
		else if (str.length() == 3)
		{
			img_warm_value_1.setVisibility(View.VISIBLE);
			img_warm_value_2.setVisibility(View.VISIBLE);
			Resources res = getResources();
			String mDrawableName = "warm_" + str.charAt(0);  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_warm_value_1.setImageDrawable(drawable);
	    mDrawableName = "warm_" + str.charAt(1);  
	    resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    drawable = res.getDrawable(resID );
	    img_warm_value_2.setImageDrawable(drawable);
	    mDrawableName = "warm_" + str.charAt(2);  
	    resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    drawable = res.getDrawable(resID);
	    img_warm_value_3.setImageDrawable(drawable);
	    
	    if (ll_warm_percent != null)
      {
	    	ll_warm_percent.setPadding(0, 0, 0, 0);
      }
		}
	}
	
	/**
	 * Cold counterpart of show_warm_percent_value using cold_<digit> drawables, with the same
	 * right-aligned digit slots and no padding change.
	 */
	public void show_cold_percent_value(int pro)
	{
		String str = String.format("%d", pro);
		
		if (str.length() == 1)
		{
			img_cold_value_1.setVisibility(View.INVISIBLE);
			img_cold_value_2.setVisibility(View.INVISIBLE);
			
			Resources res = getResources();  
	    String mDrawableName = "cold_" + str;  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_cold_value_3.setImageDrawable(drawable);
		}
		else if (str.length() == 2)
		{
			img_cold_value_1.setVisibility(View.INVISIBLE);
			img_cold_value_2.setVisibility(View.VISIBLE);
			Resources res = getResources();
			String mDrawableName = "cold_" + str.charAt(0);  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_cold_value_2.setImageDrawable(drawable);
	    mDrawableName = "cold_" + str.charAt(1);  
	    resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    drawable = res.getDrawable(resID );
	    img_cold_value_3.setImageDrawable(drawable);
		}
		else if (str.length() == 3)
		{
			img_cold_value_1.setVisibility(View.VISIBLE);
			img_cold_value_2.setVisibility(View.VISIBLE);
			Resources res = getResources();
			String mDrawableName = "cold_" + str.charAt(0);  
	    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    Drawable drawable = res.getDrawable(resID );
	    img_cold_value_1.setImageDrawable(drawable);
	    mDrawableName = "cold_" + str.charAt(1);  
	    resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    drawable = res.getDrawable(resID );
	    img_cold_value_2.setImageDrawable(drawable);
	    mDrawableName = "cold_" + str.charAt(2);  
	    resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());  
	    drawable = res.getDrawable(resID );
	    img_cold_value_3.setImageDrawable(drawable);
		}
	}
	
	/**
	 * The percentage comes from Public.value_cold, not from slider progress: value 64 gives
	 * (int)(64 × 0.78125) = 50, shown through show_cold_percent_value.
	 */
	public void set_cold()
	{
		int total = 128;
  	float one = 100.0f / total;
  	int percent = (int)(Public.value_cold * one);
  	if (percent < 0)
  	{
  		percent = 0;
  	}
  	if (percent > 100)
  	{
  		percent = 100;
  	}
  	Log.i("set_cold", "COLD=" + seekbar_cold.getProgress() + " = " + percent + "%");
  	show_cold_percent_value(percent);
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		switch (seekBar.getId())
		{
			case R.id.seekbar_cold:
				
				// Only user drags send {3, progress + minimum}; progress set by code merely
				// redraws the digits.
				if (fromUser)
					{
			    	byte[] buf = new byte[2];
			    	buf[0] = 3;
			    	buf[1] = (byte)(seekBar.getProgress() + Public.min_brightness_value);
			    	Comm.sendBinary(buf);
			    	// Masking with 0xff turns the signed byte back into 0 to 255: progress 122
			    	// plus minimum 6 is 128, stored in the byte as -128, and read back as 128.
			    	Public.value_cold = buf[1] & 0xff;
		    	}
  		
		    	set_cold();
		    	break;
	    	case R.id.seekbar_vol:
	    		
	    		// Maps bar progress to a stream index by the ratio of bar max to stream max; for
	    		// example with bar max 100 and stream max 15, progress 50 gives (int)(50 / 6.667)
	    		// = 7.
	    		if (b_user_volume)
	    		{
	    			AudioManager audioService = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			      int max_vol = audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			      float per = seekBar.getMax() / (float)max_vol;
			      int vol = (int)(seekBar.getProgress() / per);
			      audioService.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	    		}
			    break;
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	/**
	 * Redraws the power button from Public.b_lamp_on and enables the cold slider only while the
	 * lamp is on; scene buttons also follow the lamp state, so the grid is refreshed when it is
	 * the visible page.
	 */
	public void switch_on()
	{
		if (Public.b_lamp_on)
  	{
			btn_switch.setBackgroundResource(R.drawable.btn_led_select);
  	}
  	else
  	{
  		btn_switch.setBackgroundResource(R.drawable.btn_led);
  	}
		seekbar_cold.setEnabled(Public.b_lamp_on);
		
		if (Public.main_page == 0 && Public.led_page == 1)
	  {
	  	scene_adapter.notifyDataSetChanged();
	  }
	}
	
	/**
	 * With write_device it first requires a connected chat service. It captures warm and cold into
	 * {4, warm, cold}, refreshes the scene grid highlight, redraws the dial and the slider (a cold
	 * value below the minimum shows as progress 0), and then sends. Broadcasts and page changes
	 * call it with false to redraw only.
	 */
	public void change_scene(boolean write_device)
	{
		if (write_device)
		{
			if (Comm.mChatService == null || Comm.mChatService != null && Comm.mChatService.getState() != BluetoothChatService.STATE_CONNECTED)
			{
				Public.ShowInfo(getString(R.string.prompt), getString(R.string.not_connected), this);
				return;
			}
		}
		
		byte[] buf = new byte[3];
  	buf[0] = 4;
  	buf[1] = (byte)Public.value_warm;
  	buf[2] = (byte)Public.value_cold;
  	
  	scene_adapter.notifyDataSetChanged();
  	
		set_warm(false);
		
		// A cold value below the minimum would give negative progress, so progress 0 is used for
		// it.
		if (Public.value_cold < Public.min_brightness_value)
		{
			seekbar_cold.setProgress(0);
		}
		else
		{
			seekbar_cold.setProgress(Public.value_cold - Public.min_brightness_value);
		}
		
  	set_cold();
  	
  	if (write_device)
  	{
  		if (Comm.mChatService.getState() != BluetoothChatService.STATE_CONNECTED)
    	{
      	Public.ShowInfo(getString(R.string.prompt), getString(R.string.not_connected), this);
    	}
    	else
    	{
    		Comm.sendBinary(buf);
    	}
  	}
	}
	
	/**
	 * Lays scenes out two per row: row count is size/2 rounded up, so 5 scenes give 3 rows with
	 * one button in the last. Rows 0 and 1 show scenes 0 to 3 with fixed images; later rows show
	 * custom scenes with name labels and optional pictures. Button tags carry the scene index so
	 * the shared listeners find their scene.
	 */
	public class SceneAdapter extends BaseAdapter
  {
		/**
		 * Applying a scene copies its warm and cold values into Public and sends them through
		 * change_scene(true).
		 */
		View.OnClickListener click = new View.OnClickListener()
	  {
	    public void onClick(View v)
	    {
	    	int idx = Integer.parseInt(v.getTag().toString());
	    	Scene s = Public.scenes.get_scene(idx);
	    	Public.value_warm = s.value_warm;
	    	Public.value_cold = s.value_cold;
	    	change_scene(true);
	    }
	  };
	  
	  /**
	   * Long-pressing the scene being edited leaves edit mode; long-pressing a custom scene (index
	   * above 3) enters edit mode for it; scenes 0 to 3 cannot be edited. Returning false lets the
	   * button's click also run on release, which applies that scene.
	   */
	  View.OnLongClickListener long_click = new View.OnLongClickListener()
	  {
	    public boolean onLongClick(View v)
	    {
	    	int idx = Integer.parseInt(v.getTag().toString());
	    	
	    	if (b_editing_mode_scene && editing_scene_index == idx)
	    	{
	    		b_editing_mode_scene = false;
	    		scene_adapter.notifyDataSetChanged();
	    		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_add);
	    		btn_tab_add.setText(R.string.add);
	    	}
	    	else if (idx > 3)
	    	{
	    		b_editing_mode_scene = true;
	      	editing_scene_index = Integer.parseInt(v.getTag().toString());
	      	scene_adapter.notifyDataSetChanged();
	      	btn_tab_add.setBackgroundResource(R.drawable.btn_tab_back);
	      	btn_tab_add.setText(R.string.back);
	    	}
	    	
	    	return false;
	    }
	  };
	  
	  /**
	   * Deletes the tagged scene from Public.scenes, leaves edit mode and restores the Add tab.
	   */
	  View.OnClickListener delete_click = new View.OnClickListener()
	  {
	    public void onClick(View v)
	    {
	    	int idx = Integer.parseInt(v.getTag().toString());
	    	Scene s = Public.scenes.get_scene(idx);
	    	Public.scenes.delete(s);
	    	
	    	b_editing_mode_scene = false;
		  	scene_adapter.notifyDataSetChanged();
		  	btn_tab_add.setBackgroundResource(R.drawable.btn_tab_add);
		  	btn_tab_add.setText(R.string.add);
	    }
	  };
		
		private LayoutInflater mInflater;
		
		public SceneAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
    public int getCount()
		{
			int count = Public.scenes.get_size() / 2;
			if (Public.scenes.get_size() % 2 != 0)
    	{
				count += 1;
    	}
			
			return count;
    }
		
		@Override
    public Object getItem(int position)
		{
	    return null;
    }
		
		@Override
    public long getItemId(int position)
		{
	    return 0;
    }
		
		@Override
    public View getView(final int position, View convertView, ViewGroup parent)
		{
				// Each call inflates a fresh row, so every row's holder and listeners reflect the
				// current scene list and edit state.
				convertView = mInflater.inflate(R.layout.scene_row, null);
				
				SceneViewHolder holder = new SceneViewHolder();
				
				holder.img_1 = (ImageView)convertView.findViewById(R.id.img_custom_pic_1);
				holder.img_2 = (ImageView)convertView.findViewById(R.id.img_custom_pic_2);
				holder.btn_1 = (Button)convertView.findViewById(R.id.btn_scene_1);
        holder.btn_2 = (Button)convertView.findViewById(R.id.btn_scene_2);
        holder.lbl_name_1 = (TextView)convertView.findViewById(R.id.lbl_name_1);
        holder.lbl_name_2 = (TextView)convertView.findViewById(R.id.lbl_name_2);
        holder.btn_delete_1 = (Button)convertView.findViewById(R.id.btn_delete_1);
        holder.btn_delete_2 = (Button)convertView.findViewById(R.id.btn_delete_2);
        
        convertView.setTag(holder);
        
        // Scene buttons accept presses only while the lamp is on.
        holder.btn_1.setEnabled(Public.b_lamp_on);
        holder.btn_2.setEnabled(Public.b_lamp_on);
        
        // Row n shows scenes 2n and 2n + 1.
        int idx = position * 2;
        
        holder.btn_1.setTag(idx);
        holder.btn_2.setTag(idx + 1);
        
        boolean b_tail = false;
        // True only for the last row when the scene count is odd: with 5 scenes, 5 / 2 = 2, so row
        // 2 is the tail and hides its second button; with an even count no row reaches it.
        if (position >= Public.scenes.get_size() / 2)
        {
        	b_tail = true;
        }
        
        // A button is highlighted when its scene's warm and cold values both equal the current
        // Public values.
        if (position == 0)
        {
        	holder.img_1.setVisibility(View.INVISIBLE);
          holder.img_2.setVisibility(View.INVISIBLE);
          holder.lbl_name_1.setVisibility(View.INVISIBLE);
          holder.lbl_name_2.setVisibility(View.INVISIBLE);
          holder.btn_delete_1.setVisibility(View.INVISIBLE);
          holder.btn_delete_2.setVisibility(View.INVISIBLE);
          
        	Scene s1, s2;
        	s1 = Public.scenes.get_scene(idx);
        	holder.btn_1.setText(s1.name);
        	if (s1.value_warm == Public.value_warm && s1.value_cold == Public.value_cold)
      		{
      			holder.btn_1.setBackgroundResource(R.drawable.btn_mode_bright_select);
      		}
      		else
      		{
      			holder.btn_1.setBackgroundResource(R.drawable.btn_mode_bright);
      		}
        	
        	s2 = Public.scenes.get_scene(idx + 1);
        	holder.btn_2.setText(s2.name);
    			if (s2.value_warm == Public.value_warm && s2.value_cold == Public.value_cold)
    			{
    				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_reading_select);
    			}
    			else
    			{
    				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_reading);
    			}
        }
        else if (position == 1)
        {
        	holder.img_1.setVisibility(View.INVISIBLE);
        	holder.img_2.setVisibility(View.INVISIBLE);
        	holder.lbl_name_1.setVisibility(View.INVISIBLE);
          holder.lbl_name_2.setVisibility(View.INVISIBLE);
          holder.btn_delete_1.setVisibility(View.INVISIBLE);
          holder.btn_delete_2.setVisibility(View.INVISIBLE);
        	
        	Scene s1, s2;
        	s1 = Public.scenes.get_scene(idx);
        	holder.btn_1.setText(s1.name);
    			if (s1.value_warm == Public.value_warm && s1.value_cold == Public.value_cold)
    			{
    				holder.btn_1.setBackgroundResource(R.drawable.btn_mode_warm_select);
    			}
    			else
    			{
    				holder.btn_1.setBackgroundResource(R.drawable.btn_mode_warm);
    			}
    			s2 = Public.scenes.get_scene(idx + 1);
    			holder.btn_2.setText(s2.name);
    			if (s2.value_warm == Public.value_warm && s2.value_cold == Public.value_cold)
    			{
    				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_night_select);
    			}
    			else
    			{
    				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_night);
    			}
        }
        else
        {
        	holder.img_1.setVisibility(View.INVISIBLE);
        	holder.img_2.setVisibility(View.INVISIBLE);
        	holder.lbl_name_1.setVisibility(View.VISIBLE);
          holder.lbl_name_2.setVisibility(View.INVISIBLE);
          holder.btn_delete_1.setVisibility(View.INVISIBLE);
          holder.btn_delete_2.setVisibility(View.INVISIBLE);
          
          // The delete button appears only on the scene chosen by the long press.
          if (b_editing_mode_scene && editing_scene_index == idx)
      	  {
          	holder.btn_delete_1.setVisibility(View.VISIBLE);
          	holder.btn_delete_1.setTag(idx);
            holder.btn_delete_1.setOnClickListener(delete_click);
      	  }
        	
        	Scene s1 = Public.scenes.get_scene(idx);
    			// Custom pictures are loaded from sd_path/<id>.png and shown over the button;
    			// scenes using the default picture hide that image.
    			if (!s1.default_pic)
    			{
    				String path = Public.sd_path + "/" + s1.id + ".png";
      			Drawable d = Public.get_drawable_from_file(path);
      			holder.img_1.setVisibility(View.VISIBLE);
      			holder.img_1.setImageDrawable(d);
      			if (s1.value_warm == Public.value_warm && s1.value_cold == Public.value_cold)
      			{
      				holder.btn_1.setBackgroundResource(R.drawable.btn_mode_custom_local_select);
      				holder.lbl_name_1.setTextColor(Public.COLOR_TEXT_SCENE_HL);
      			}
      			else
      			{
      				holder.btn_1.setBackgroundResource(R.drawable.btn_mode_custom_local);
      				holder.lbl_name_1.setTextColor(Public.COLOR_TEXT_SCENE);
      			}
    			}
    			else
    			{
    				holder.img_1.setVisibility(View.INVISIBLE);
    				if (s1.value_warm == Public.value_warm && s1.value_cold == Public.value_cold)
      			{
      				holder.btn_1.setBackgroundResource(R.drawable.btn_mode_custom_select);
      				holder.lbl_name_1.setTextColor(Public.COLOR_TEXT_SCENE_HL);
      			}
      			else
      			{
      				holder.btn_1.setBackgroundResource(R.drawable.btn_mode_custom);
      				holder.lbl_name_1.setTextColor(Public.COLOR_TEXT_SCENE);
      			}
    			}
    			holder.lbl_name_1.setText(s1.name);
        	
        	if (!b_tail)
        	{
        		holder.lbl_name_2.setVisibility(View.VISIBLE);
        		if (b_editing_mode_scene && editing_scene_index == idx + 1)
        	  {
        	  	holder.btn_delete_2.setVisibility(View.VISIBLE);
        	  	holder.btn_delete_2.setTag(idx + 1);
              holder.btn_delete_2.setOnClickListener(delete_click);
        	  }
        		
        		Scene s2 = Public.scenes.get_scene(idx + 1);
      			if (!s2.default_pic)
      			{
      				String path = Public.sd_path + "/" + s2.id + ".png";
        			Drawable d = Public.get_drawable_from_file(path);
        			holder.img_2.setVisibility(View.VISIBLE);
        			holder.img_2.setImageDrawable(d);
        			if (s2.value_warm == Public.value_warm && s2.value_cold == Public.value_cold)
        			{
        				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_custom_local_select);
        				holder.lbl_name_2.setTextColor(Public.COLOR_TEXT_SCENE_HL);
        			}
        			else
        			{
        				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_custom_local);
        				holder.lbl_name_2.setTextColor(Public.COLOR_TEXT_SCENE);
        			}
      			}
      			else
      			{
      				holder.img_2.setVisibility(View.INVISIBLE);
      				if (s2.value_warm == Public.value_warm && s2.value_cold == Public.value_cold)
        			{
        				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_custom_select);
        				holder.lbl_name_2.setTextColor(Public.COLOR_TEXT_SCENE_HL);
        			}
        			else
        			{
        				holder.btn_2.setBackgroundResource(R.drawable.btn_mode_custom);
        				holder.lbl_name_2.setTextColor(Public.COLOR_TEXT_SCENE);
        			}
      			}
      			holder.lbl_name_2.setText(s2.name);
        	}
        	else
        	{
        		holder.btn_2.setVisibility(View.INVISIBLE);
        	}
        }
			
			// The same three listener objects serve every row; each reads the scene index from the
			// tag of the view it was called for.
			holder.btn_1.setOnClickListener(click);
			holder.btn_2.setOnClickListener(click);
			holder.btn_1.setOnLongClickListener(long_click);
			holder.btn_2.setOnLongClickListener(long_click);
			
      return convertView;
    }
  };
	
	/**
	 * Widgets of one two-button scene row, stored as the row view's tag.
	 */
	public final class SceneViewHolder
	{
		public ImageView img_1;
		public ImageView img_2;
		public Button btn_1;
		public Button btn_2;
		public TextView lbl_name_1;
		public TextView lbl_name_2;
		public Button btn_delete_1;
		public Button btn_delete_2;
	}
	
	/**
	 * Widgets of one song row in SongAdapter.
	 */
	public final class ViewHolder
	{
		public TextView tv_title;
		public Button btn_delete;
	}
	
	/**
	 * Widgets of one clock row; the sleep-timer row reuses it with tv_sleep_timer shown instead of
	 * title and repeat.
	 */
	public final class ClockViewHolder
	{
		public TextView tv_title;
		public TextView tv_repeat;
		public Button btn_onoff;
		public Button btn_delete;
		public TextView tv_sleep_timer;
	}
	
	/**
	 * One row per entry of MusicPlayer.song_lists, reusing convertView through ViewHolder; delete
	 * buttons are visible only in music edit mode.
	 */
	public class SongAdapter extends BaseAdapter
  {
		private LayoutInflater mInflater;
		
		public SongAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
    public int getCount()
		{
			return MusicPlayer.song_lists.size();
    }
		
		@Override
    public Object getItem(int position)
		{
	    return null;
    }
		
		@Override
    public long getItemId(int position)
		{
	    return 0;
    }
		
		@Override
    public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.music_row, null);
				
				holder = new ViewHolder();
        holder.tv_title = (TextView)convertView.findViewById(R.id.tv_song_title);
        holder.btn_delete = (Button)convertView.findViewById(R.id.btn_song_delete);
        
        convertView.setTag(holder);
      }
      else
      {
      	holder = (ViewHolder)convertView.getTag();
      }
      
      Song song = MusicPlayer.song_lists.get(position);
      holder.tv_title.setText(song.TITLE);
      
      if (b_editing_mode_music)
      {
      	holder.btn_delete.setVisibility(View.VISIBLE);
      }
      else
      {
      	holder.btn_delete.setVisibility(View.INVISIBLE);
      }
      
      // Stops playback when the row is the current song, removes the song's database record, then
      // removes the list entry and rebinds, so later rows shift up by one.
      holder.btn_delete.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
        	if (MusicPlayer.get_current_id() == position)
		    	{
		    		MusicPlayer.stop();
		    	}
        	
        	Song song = MusicPlayer.song_lists.get(position);
        	
        	Public.db.open();
	  			Public.db.delete_music_record(song.db_id);
	  			Public.db.close();
	  			
	  			MusicPlayer.song_lists.remove(position);
      		song_adapter.notifyDataSetChanged();
        }
      });
			
			
	    return convertView;
    }
		
  };
  
  /**
   * Hides the volume bar if shown, leaves ring mode and plays the tapped index.
   */
  private ListView.OnItemClickListener SongClickListener = new ListView.OnItemClickListener()
  {
  	public void onItemClick(AdapterView<?> av, View v, int position,long id)
    {
  		if (seekbar_vol.isShown())
			{
				seekbar_vol.setVisibility(View.INVISIBLE);
			}
			
			MusicPlayer.b_ring_mode = false;
  		MusicPlayer.play(position);
    }
  };
  
  /**
   * Toggles delete buttons on every song row; returning true consumes the long press so no play
   * click follows.
   */
  private ListView.OnItemLongClickListener SongLongClickListener = new ListView.OnItemLongClickListener()
  {
  	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  	{
  		b_editing_mode_music = !b_editing_mode_music;
			song_adapter.notifyDataSetChanged();
			
    	return true;
    }
  };
	
	
	/**
	 * Lists every clock plus one trailing sleep-timer row: with 3 clocks getCount is 4 and
	 * position 3 is the sleep timer.
	 */
	public class ClockAdapter extends BaseAdapter
  {
		private LayoutInflater mInflater;
		
		public ClockAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
    public int getCount()
		{
			return Public.clocks.get_size() + 1;
    }
		
		@Override
    public Object getItem(int position)
		{
	    return null;
    }
		
		@Override
    public long getItemId(int position)
		{
	    return 0;
    }
		
		@Override
    public View getView(final int position, View convertView, ViewGroup parent)
		{
			ClockViewHolder holder;
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.led_clock_row, null);
				
				holder = new ClockViewHolder();
        holder.tv_title = (TextView)convertView.findViewById(R.id.tv_clock_title);
        holder.tv_repeat = (TextView)convertView.findViewById(R.id.tv_clock_repeat);
        holder.tv_sleep_timer = (TextView)convertView.findViewById(R.id.tv_sleep_timer);
        holder.btn_onoff = (Button)convertView.findViewById(R.id.btn_clock_onoff);
        holder.btn_delete = (Button)convertView.findViewById(R.id.btn_clock_delete);
        
        convertView.setTag(holder);
      }
      else
      {
      	holder = (ClockViewHolder)convertView.getTag();
      }
      
      //sleep timer
      if (position == Public.clocks.get_size())
      {
      	holder.tv_sleep_timer.setVisibility(View.VISIBLE);
      	holder.tv_title.setVisibility(View.INVISIBLE);
        holder.tv_repeat.setVisibility(View.INVISIBLE);
        holder.btn_onoff.setVisibility(View.VISIBLE);
        holder.btn_delete.setVisibility(View.INVISIBLE);
        
        if (Public.sleep_timer.on)
        {
        	holder.btn_onoff.setBackgroundResource(R.drawable.btn_switch_on);
        }
        else
        {
        	holder.btn_onoff.setBackgroundResource(R.drawable.btn_switch_off);
        }
      }
      else
      {
      	Clock c = Public.clocks.get_clock(position);
      	
      	holder.tv_sleep_timer.setVisibility(View.INVISIBLE);
      	holder.tv_title.setVisibility(View.VISIBLE);
        holder.tv_repeat.setVisibility(View.VISIBLE);
        
        String title = String.format("%02d:%02d", c.time_hour, c.time_minute);
        holder.tv_title.setText(title);
        holder.tv_repeat.setText(Public.clocks.get_repeat_str(c));
        
        if (c.on)
        {
        	holder.btn_onoff.setBackgroundResource(R.drawable.btn_switch_on);
        }
        else
        {
        	holder.btn_onoff.setBackgroundResource(R.drawable.btn_switch_off);
        }
        
        // In clock edit mode the delete button takes the place of the on/off switch; the
        // sleep-timer row keeps its switch.
        if (b_editing_mode_clock)
        {
      		holder.btn_onoff.setVisibility(View.INVISIBLE);
      		holder.btn_delete.setVisibility(View.VISIBLE);
      	}
      	else
      	{
      		holder.btn_onoff.setVisibility(View.VISIBLE);
      		holder.btn_delete.setVisibility(View.INVISIBLE);
      	}
      }
      
      // The sleep-timer row turns the timer on (recording the start hour and minute, clearing any
      // pending toast and showing the timer info) or off, then saves it; clock rows flip their own
      // on flag and save through Public.clocks.edit.
      holder.btn_onoff.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
        	if (position == Public.clocks.get_size())
        	{
        		if (!Public.sleep_timer.on)
      			{
        			Public.sleep_timer.on = true;
        			Public.sleep_timer.b_triggered = false;
        			Public.sleep_timer.start_hour = Public.get_hour();
        			Public.sleep_timer.start_minute = Public.get_minute();
        			
        			if (Public.toast_msg != null)
        		  {
        		  	Public.toast_msg.cancel();
        		  	Public.toast_msg = null;
        		  }
              
      			  String info = String.format(getString(R.string.sleep_timer_info), Public.sleep_timer.get_string());
      			  Toast.makeText(LEDActivity.this, info, Toast.LENGTH_LONG).show();
      			}
        		else
        		{
      				Public.sleep_timer.on = false;
        		}
        		
        		Public.sleep_timer.save();
        	}
        	else
        	{
        		Clock c = Public.clocks.get_clock(position);
        		c.on = !c.on;
        		
        		Public.clocks.edit(c);
        	}
        	
        	clock_adapter.notifyDataSetChanged();
        }
      });
      
      // Deletes the clock at this row's position and rebinds the list.
      holder.btn_delete.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
        	Clock c = Public.clocks.get_clock(position);
        	Public.clocks.delete(c);
        	
        	clock_adapter.notifyDataSetChanged();
        }
      });
			
			
	    return convertView;
    }
		
  };
  
  /**
   * The sleep-timer row opens SleepTimerActivity; a clock row is copied field by field into
   * Public.tmp_clock with EDIT_TYPE.Edit and cleared trigger flags before AddClockActivity opens.
   */
  private ListView.OnItemClickListener ClockClickListener = new ListView.OnItemClickListener()
  {
  	public void onItemClick(AdapterView<?> av, View v, int position,long id)
    {
    	if (position == Public.clocks.get_size())
  		{
    		Intent intent = new Intent(v.getContext(), SleepTimerActivity.class);
	      startActivity(intent);
    	}
    	else
    	{
    		Public.edit_type = Public.EDIT_TYPE.Edit;
  			Clock c = Public.clocks.get_clock(position);
  			Public.tmp_clock = new Clock();
  			Public.tmp_clock.id = c.id;
  			Public.tmp_clock.on = c.on;
  			Public.tmp_clock.repeat = c.repeat;
  			Public.tmp_clock.time_hour = c.time_hour;
  			Public.tmp_clock.time_minute = c.time_minute;
  			Public.tmp_clock.scene = c.scene;
  			Public.tmp_clock.ring = c.ring;
  			Public.tmp_clock.b_triggered = false;
  			Public.tmp_clock.b_runned = false;
	    	
		    Intent intent = new Intent(v.getContext(), AddClockActivity.class);
		  	startActivity(intent);
		  }
    }
  };
  
  /**
   * Long-pressing a clock row toggles clock edit mode; the sleep-timer row is excluded. Returning
   * true consumes the press.
   */
  private ListView.OnItemLongClickListener ClockLongClickListener = new ListView.OnItemLongClickListener()
  {
  	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
  	{
  		if (position != Public.clocks.get_size())
    	{
    		b_editing_mode_clock = !b_editing_mode_clock;
      	clock_adapter.notifyDataSetChanged();
    	}
    	
    	return true;
    }
  };
  
  /**
   * Runs at the end of load_view and on each later resume. It resets the double-back hint, resyncs
   * the cold slider, rebuilds the main view when requested, refreshes the adapters, makes sure
   * Bluetooth is on and a chat service is listening, registers receivers once, and broadcasts four
   * update actions so the receiver redraws switch, warm, cold and scene from Public state.
   */
  public void onResumeProc()
	{
		b_first_press_back = true;
		
		if (Public.main_page == 0 && Public.led_page == 0)
  	{
			if (seekbar_cold != null)
			{
				seekbar_cold.setMax(128 - Public.min_brightness_value);
    		seekbar_cold.setProgress(Public.value_cold - Public.min_brightness_value);
    		set_cold();
			}
  	}
		
		if (Public.require_update_main)
		{
			// The flag is cleared before load_view because load_view calls onResumeProc again;
			// left set, the two would call each other without end.
			Public.require_update_main = false;
			load_view();
			select_main_page(Public.main_page, true);
			select_led_page(Public.led_page, true);
		}
		
		if (clock_adapter != null)
		{
			clock_adapter.notifyDataSetChanged();
		}
		if (scene_adapter != null)
		{
			scene_adapter.notifyDataSetChanged();
		}
		if (song_adapter != null)
		{
			song_adapter.notifyDataSetChanged();
		}
    // The adapter is non-null here, since load_view finishes early when it is null; a disabled
    // adapter asks the user to enable it with request code 3.
    if (!Comm.mBluetoothAdapter.isEnabled())
    {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableIntent, 3);
    }
    else
    {
      if (Comm.mChatService == null)
      {
      	setupChat();
      }
    }
    if (Comm.mChatService != null)
    {
      // Re-attaches Comm.mHandler and starts listening when the service is idle in STATE_NONE.
      Comm.mChatService.SetHandler(Comm.mHandler);
      if (Comm.mChatService.getState() == BluetoothChatService.STATE_NONE)
      {
        Comm.mChatService.start();
      }
    }
		
		if (!b_registered)
		{
			IntentFilter filter_update = new IntentFilter();
			filter_update.addAction("BROADCAST_UPDATE_SWITCH");
			filter_update.addAction("BROADCAST_UPDATE_WARM");
			filter_update.addAction("BROADCAST_UPDATE_COLD");
			filter_update.addAction("BROADCAST_UPDATE_SCENE");
			filter_update.addAction("BROADCAST_CLOCK");
			filter_update.addAction("BROADCAST_SLEEP_TIMER");
			filter_update.addAction("BROADCAST_CONNECT_BT");
			filter_update.addAction("BROADCAST_CHECK_COMPLETE");
			// Not exported, so only broadcasts sent from within this app reach the receiver,
			// including the four sent below.
			registerReceiver(mBroadcastReceiver, filter_update, Context.RECEIVER_NOT_EXPORTED);
			
      AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      mRemoteControlClientReceiverComponent = new ComponentName(getPackageName(), 
                                                                MediaButtonReceiver.class.getName());
      audioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
      
      // The check result arrives later as BROADCAST_CHECK_COMPLETE.
      if (!b_version_checked)
      {
      	update.check_version(this);
			}
			
			b_registered = true;
		}
		
		// Each of these four actions makes the receiver redraw the matching widgets from Public
		// values, including changes made while another activity was in front.
		Intent intent = new Intent("BROADCAST_UPDATE_SWITCH");
		this.sendBroadcast(intent);
		
		intent = new Intent("BROADCAST_UPDATE_WARM");
		this.sendBroadcast(intent);
		
		intent = new Intent("BROADCAST_UPDATE_COLD");
		this.sendBroadcast(intent);
		
		intent = new Intent("BROADCAST_UPDATE_SCENE");
		this.sendBroadcast(intent);
		
		// Restores the saved outer and inner pages without animation.
		if (Public.b_force_quit)
		{
			Public.b_force_quit = false;
			main_view_pager.setCurrentItem(Public.i_force_page, false);
			led_view_pager.setCurrentItem(Public.led_page, false);
		}
		
    // Tears down the chat service and player, then relaunches the app's launch intent with
    // FLAG_ACTIVITY_CLEAR_TOP.
    if (Public.b_force_quit_app)
    {
      destroy();
      
      Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }
	}
  
	@Override
  public synchronized void onResume()
  {
    super.onResume();
    if (b_splash_finished)
    {
    	onResumeProc();
    }
  }
  
  /**
   * First Back shows a hint and arms a 3 s window; a second Back inside that window leaves through
   * super.onBackPressed.
   */
  public void onBackPressed()
  {
  	if (b_first_press_back)
  	{
  		b_first_press_back = false;
  		Public.ShowToast(this, getString(R.string.return_home));
  		
  		mHandler.postDelayed(new Runnable()
      {
        public void run()
        {
          b_first_press_back = true;
        }
      }, 3000L);
  	}
  	else
  	{
  		super.onBackPressed();
  	}
  }
  
  /**
   * Creates the chat service with Comm.mHandler and tries to reconnect to the remembered device 1
   * s later.
   */
  private void setupChat() {
      // Initialize the BluetoothChatService to perform bluetooth connections
      Comm.mChatService = new BluetoothChatService(this, Comm.mHandler);

      mHandler.postDelayed(new Runnable()
		  {
		  	public void run()
		  	{
		  		reconnect_proc();
		  	}
		  }, 1000L);
  }
  
  public void reconnect_proc()
  {
  	SharedPreferences settings = getSharedPreferences("TopunivePreference", Activity.MODE_PRIVATE);
		String lba = settings.getString("setting_last_bt_address", "");
		
		// A stored Bluetooth address is 17 characters, so an empty or short string means no device
		// has been remembered yet.
		if (lba == null || lba.length() <= 10)
  	{
  		return;
  	}
		if (Comm.mBluetoothAdapter == null)
  	{
			return;
  	}
		if (Comm.mChatService == null)
  	{
			return;
  	}
		// No new connect is started while the service is already connected or connecting.
		if (Comm.mChatService.getState() == BluetoothChatService.STATE_CONNECTED)
		{
			return;
		}
		if (Comm.mChatService.getState() == BluetoothChatService.STATE_CONNECTING)
		{
			return;
		}
		
		BluetoothDevice device = Comm.mBluetoothAdapter.getRemoteDevice(lba);
		Comm.mChatService.connect(device, false);
  }
  
  @Override
  public synchronized void onPause()
  {
    super.onPause();
  }
 
  @Override
  public void onStop()
  {
    super.onStop();
  }
 
  @Override
  public void onDestroy()
  {
    if (b_registered)
		{
    	AudioManager audioManager =
        (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.unregisterMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
    
			unregisterReceiver(mBroadcastReceiver);
			b_registered = false;
		}
    
    super.onDestroy();
    // Removes the pending player refresh so run_player_state does not keep rescheduling itself
    // after destruction.
    mHandler_music.removeCallbacks(run_player_state);
    
    destroy();
  }
  
  /**
   * Shared by onDestroy and the force-quit path in onResumeProc: marks the UI hidden, stops and
   * drops the chat service, and stops playback.
   */
  public void destroy()
  {
    Public.b_ui_showing = false;
    
    if (Comm.mChatService != null) 
    {
    	Comm.mChatService.stop();
    	Comm.mChatService = null;
    }
    
    MusicPlayer.stop();
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
	    // Codes 1 and 2 connect the chosen device with secure true or false; code 3 is the
	    // enable-Bluetooth request, where refusal finishes the activity.
	    case 1:
	        // When DeviceListActivity returns with a device to connect
	        if (resultCode == Activity.RESULT_OK)
	        {
	            connectDevice(data, true);
	        }
	        break;
	        
	    case 2:
	        // When DeviceListActivity returns with a device to connect
	        if (resultCode == Activity.RESULT_OK)
	        {
	            connectDevice(data, false);
	        }
	        break;
	        
	    case 3:
	        // When the request to enable Bluetooth returns
	        if (resultCode == Activity.RESULT_OK)
	        {
	            // Bluetooth is now enabled, so set up a chat session
	            setupChat();
	        }
	        else
	        {
	            // User did not enable Bluetooth or an error occured
	            Log.d(TAG, "BT not enabled");
	            Public.ShowToast(this, getString(R.string.bt_not_enabled_leaving));
	            finish();
	        }
    }
  }
  
  private void connectDevice(Intent data, boolean secure)
  {
      // Get the device MAC address
      String address = data.getExtras()
          .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
      // Get the BluetoothDevice object
      BluetoothDevice device = Comm.mBluetoothAdapter.getRemoteDevice(address);
      // Attempt to connect to the device
      Comm.mChatService.connect(device, secure);
      // Stores the address in preferences so reconnect_proc can reconnect on the next start.
      last_bt_address = address;
      
      SharedPreferences settings = getSharedPreferences("TopunivePreference", Activity.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("setting_last_bt_address", last_bt_address);
      
      editor.commit();
  }
  
  /**
   * Turns a touch on the warm dial into a brightness value and sends it, only while the lamp is
   * on. The touch is made relative to warm_bg, its direction from the centre becomes an angle
   * measured from straight down through left (90), up (180) and right (270), the angle is clamped
   * to 33..327, and that range is mapped onto minimum..128.
   */
  public void warm_board_move(int _x, int _y)
	{
		if (!Public.b_lamp_on)
  	{
  		return;
  	}
  	
  	int[] pos = new int[2];  
    warm_bg.getLocationOnScreen(pos);
    int width = warm_bg.getWidth();
    int height = warm_bg.getHeight();
    
  	Point p_center = new Point();
  	p_center.x = width / 2;
    p_center.y = height / 2;
    
    // The reference ray points straight down from the centre, so its x difference is 0 and k1
    // stays 0.
    Point p_start = new Point();
  	p_start.x = p_center.x;
    p_start.y = p_center.y + 100;
    
    Point p_end = new Point();
    p_end.x = _x - pos[0];
    p_end.y = _y - pos[1];
    
    // Dead zone around the centre: for a 400 × 400 board the rectangle spans x and y 120 to 280,
    // where the angle is unstable.
    Rect rect = new Rect();
    rect.left = p_center.x - width / 5;
	  rect.top = p_center.y - height / 5;
	  rect.right = p_center.x + width / 5;
	  rect.bottom = p_center.y + height / 5;
	  
	  //如果在圆心区域内 就不变化
	  if (rect.contains(p_end.x, p_end.y))
	  {
	  	return;
	  }
	  
    double angle = 0.0;
    double k1 = 0.0f;
    double k2 = 0.0f;
    
    //求斜率
    if (p_center.x - p_start.x != 0)
    {
        k1 = (double)(p_start.y - p_center.y) / (p_start.x - p_center.x);
    }
    
    //求斜率
    if (p_end.x - p_center.x != 0)
    {
        k2 = (double)(p_end.y - p_center.y) / (p_end.x - p_center.x);
    }
    
    double pi = 3.1415926535;
    // With k1 = 0 this reduces to |k2|, so angle_tan is the angle between the touch ray and the
    // horizontal, 0 to 90 degrees.
    double tan = Math.abs(k1 - k2) / (1.0 + k1 * k2);
    double angle_tan = Math.atan(tan) / pi * 180.0;
    
    // Example for a 400 × 400 board with minimum 6: a touch at (100, 100) gives k2 = 1 and
    // angle_tan = 45; it is left of and above the centre, so angle = 90 + 45 = 135. Then per =
    // 294/122 ≈ 2.41, value_warm = (int)(102 / 2.41) + 6 = 42 + 6 = 48, which set_warm(true) draws
    // and sends.
    if (p_end.x < width / 2)
    {
      if (p_end.y >= height / 2)
      {
        angle = 90.0 - angle_tan;
      }
      else
      {
        angle = 90.0 + angle_tan;
      }
    }
    else if (p_end.x > width / 2)
    {
      if (p_end.y <= height / 2)
      {
        angle = 90.0 - angle_tan + 180.0;
      }
      else
      {
        angle = 270.0 + angle_tan;
      }
    }
    else
    {
    		angle = 180.0;
    }
    
    if (angle < angle_min)
    {
    	angle = angle_min;
    }
    if (angle > angle_max)
    {
    	angle = angle_max;
    }
    
    // map the dial angle onto the brightness range
		float per = (0.0f + angle_max - angle_min) / (128 - Public.min_brightness_value);
		Public.value_warm = (int)(((float)(angle - angle_min)) / per);
		Public.value_warm += Public.min_brightness_value;
		
		set_warm(true);
  }
	
	/**
	 * Redraws the play button, title and artist from MusicPlayer, then schedules itself again in
	 * 200 ms, forming the refresh loop that onDestroy removes.
	 */
	public void update_player_state()
  {
  	if (MusicPlayer.is_playing())
	  {
	  	btn_play.setBackgroundResource(R.drawable.pause);
	  }
	  else
	  {
	  	btn_play.setBackgroundResource(R.drawable.play);
	  }
	  
	  lbl_music_title.setText(MusicPlayer.get_current_title());
	  String artist = MusicPlayer.get_current_artist();
	  // The artist string "<unknown>" is replaced by the localized unknown-artist text.
	  if (artist.equals("<unknown>"))
    {
    	lbl_music_artist.setText(getString(R.string.unknown_artist));
    }
	  else
	  {
	  	lbl_music_artist.setText(artist);
	  }
	  
	  mHandler_music.removeCallbacks(run_player_state); // 只保留一个刷新循环
	  mHandler_music.postDelayed(run_player_state, 200L);
  }
  
  /**
   * Loop body posted on mHandler_music; it simply calls update_player_state.
   */
  public Runnable run_player_state = new Runnable()
  {
    public void run()
    {
    	LEDActivity.this.update_player_state();
    }
  };
  
  /**
   * Copies the music stream volume onto the vertical volume bar when that bar exists, then
   * dispatches a synthetic ACTION_UP to the bar at the y position of the new progress.
   */
  public void update_volume()
  {
  	if (seekbar_vol != null)
  	{

	  	AudioManager audioService = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    int max_vol = audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    int cur_vol = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
	    
	    // Bar units per volume step: with bar max 100 and stream max 15, a volume of 9 becomes
	    // progress (int)(9 × 6.667) = 60.
	    float per = seekbar_vol.getMax() / (float)max_vol;
	    
	    int progress = (int)(cur_vol * per);
	    
	    // Cleared before setProgress so onProgressChanged does not write this value back to the
	    // stream.
	    b_user_volume = false;
		  seekbar_vol.setProgress(progress);
		  
		  long downTime = SystemClock.uptimeMillis();
      long eventTime = SystemClock.uptimeMillis() + 10;
      // y counts from the top of the bar, so full volume sits at y 0; for a 300 px bar at progress
      // 60 of 100, y = 300 − 180 = 120.
      float y = seekbar_vol.getHeight() - seekbar_vol.getHeight() * ((float)progress / seekbar_vol.getMax());
      float x = 0.0f;
      int metaState = 0;
      MotionEvent motionEvent = MotionEvent.obtain(
         downTime,
         eventTime,
         MotionEvent.ACTION_UP,
         x,
         y,
         metaState
         );
      
      // Dispatch touch event to view
      seekbar_vol.dispatchTouchEvent(motionEvent);
  	}
  }
  
  /**
   * Receives every event through dispatchTouchEvent; a true return from a callback stops normal
   * dispatch of that event.
   */
  class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener
  {
  	/**
  	 * Movement in pixels a swipe must exceed to switch pages or open the menu.
  	 */
  	public int dist = 80;
  	
  	/**
  	 * Records the touch, arms b_gesture_moving_first and picks which pager may page: one pointer
  	 * enables only the inner pager, two only the outer, any other count neither. A down on the
  	 * dial starts a dial move and returns true; a down on the volume bar marks the following
  	 * progress changes as the user's.
  	 */
  	@Override
	  public boolean onDown(MotionEvent e)
	  {
  		if (!b_splash_finished)
  		{
  			return false;
  		}
  		
  		if (e == null)
  		{
  			return false;
  		}
  		
  		last_pos.x = (int)e.getX();
  		last_pos.y = (int)e.getY();
  		b_gesture_moving_first = true;
  		
  		  if(e.getPointerCount() == 1)
		    {
        	main_view_pager.setPagingEnabled(false);
        	led_view_pager.setPagingEnabled(true);
        }
  		  else if(e.getPointerCount() == 2)
		    {
        	main_view_pager.setPagingEnabled(true);
        	led_view_pager.setPagingEnabled(false);
        }
  		  else
  		  {
  		  	main_view_pager.setPagingEnabled(false);
    	    led_view_pager.setPagingEnabled(false);
  		  }
  		if (B_WITH_BT)
  		{
  			if (b_menu_shown)
    		{
    			closeOptionsMenu();
    		}
    		
    		if (Public.main_page == 0 
    				&& Public.led_page == 0
    				&& Public.on_control(warm_bg, (int)e.getX(), (int)e.getY()))
    		{
      		warm_board_move((int)e.getX(), (int)e.getY());
      		
      		return true;
      	}
      	else if (Public.main_page == 1 
      			&& Public.on_control(seekbar_vol, (int)e.getX(), (int)e.getY()))
      	{
      		b_user_volume = true;
        }
  		}
  		
  		return false;
	  }
  	
  	@Override
  	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  	{
  		if (!b_splash_finished)
  		{
  			return false;
  		}
  		
  		if (e2 == null)
  		{
  			return false;
  		}
  		
  		// Two-finger scrolls switch outer pages; one-finger scrolls fall through to the dial, list
  		// and menu checks below.
  		b_dual_point = e2.getPointerCount() >= 2;
  		
  		if(e2.getAction() == MotionEvent.ACTION_MOVE)
			{
      	// two-finger horizontal swipe switches between the main pages
        if (b_dual_point && e1 != null)
        {
      		// Dragging left by more than 80 px selects the music page and dragging right the LED
      		// page, once per gesture because the flag is cleared.
      		if ((e1.getX() - e2.getX()) > dist && b_gesture_moving_first)
        	{
        		b_gesture_moving_first = false;
          	select_main_page(1, true);
        	}
      		if ((e2.getX() - e1.getX()) > dist && b_gesture_moving_first)
      		{
      			b_gesture_moving_first = false;
      			select_main_page(0, true);
      		}
      	  
      		return true;
        }
  			
  			// Over the clock list, scrolls moving left by 30 px or more are consumed by the
  			// detector and others pass on to the list.
  			if (Public.main_page == 0 && Public.led_page == 2 && 
  					e1 != null && Public.on_control(lv_clocks, (int)e1.getX(), (int)e1.getY()))
  			{
  				return e1.getX() - e2.getX() >= 30.0f;
  			}
  			
  			// Drags that began on the dial keep moving it and are consumed, even when the finger
  			// leaves the dial.
  			if (Public.main_page == 0 
      			&& Public.led_page == 0
      			&& e1 != null 
      			&& Public.on_control(warm_bg, (int)e1.getX(), (int)e1.getY()))
  			{
  				warm_board_move((int)e2.getX(), (int)e2.getY());
  				return true;
  			}
  			
  			// Scrolls that begin on the scene list or song list, or any scroll on the music page
  			// while the volume bar shows, go to the views unchanged.
  			if ((Public.main_page == 0 
    			&& e1 != null 
    			&& Public.led_page == 1
  			&& e1 != null 
    			&& Public.on_control(lv_scene, (int)e1.getX(), (int)e1.getY()))
    			||
    		(Public.main_page == 1 
    			&& e1 != null 
      		&& (Public.on_control(lv_songs, (int)e1.getX(), (int)e1.getY())
      				||
      			seekbar_vol.isShown())
        )
  			)
  			{
    			return false;
  			}
  			
  			// upward swipe opens the menu
    		if (e1 != null && e1.getY() - e2.getY() > dist && b_gesture_moving_first)
    		{
    			b_gesture_moving_first = false;
    			show_menu();
    		}
    		
    		// After the menu swipe fires, the remaining moves of that gesture are consumed.
    		if (!b_gesture_moving_first)
    		{
    			return true;
    		}
  		}
  		
  		if(e2.getAction() == MotionEvent.ACTION_UP)
			{
      	b_gesture_moving_first = true;
      }
    	
    	return false;
    }
  	
  	/**
  	 * Flings that start with two pointers are consumed so the views do not also fling; others are
  	 * passed on.
  	 */
  	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  	{
  		if (!b_splash_finished)
    	{
    		return false;
    	}
  		
    	if (e1 == null)
    	{
    		return false;
    	}
    	
    	if (e1.getPointerCount() == 2)
    	{
    		return true;
    	}
    	
    	return false;
    }
  	
  	@Override
	  public void onLongPress(MotionEvent e)
	  {
	  }
  	
  	@Override
	  public void onShowPress(MotionEvent e)
	  {
	  }
  	
  	@Override
	  public boolean onDoubleTap(MotionEvent e)
	  {
  		return false;
	  }
  	
  	@Override
	  public boolean onDoubleTapEvent(MotionEvent e)
	  {
  		return false;
	  }
  	
  	@Override
  	public boolean onSingleTapConfirmed(MotionEvent e)
  	{
  		return false;
  	}
  	
  	/**
  	 * A tap outside the visible list leaves that list's edit mode. Leaving scene edit mode also
  	 * restores the Add tab and stamps last_touched, which makes the Add tab's click handler ignore
  	 * the same press. Returning false lets the tap reach the views.
  	 */
  	@Override
	  public boolean onSingleTapUp(MotionEvent e)
	  {
  		if (Public.main_page == 1)
  		{
  			if (!Public.on_control(lv_songs, (int)e.getX(), (int)e.getY()))
  			{
  				if (b_editing_mode_music)
  				{
  					b_editing_mode_music = false;
    				song_adapter.notifyDataSetChanged();
  				}
  			}
  		}
  		if ((Public.main_page == 0 
      	&& Public.led_page == 2))
    	{
    		if (!Public.on_control(lv_clocks, (int)e.getX(), (int)e.getY()))
    		{
    			if (b_editing_mode_clock)
    			{
    				b_editing_mode_clock = false;
      			clock_adapter.notifyDataSetChanged();
    			}
    		}
    	}
      if ((Public.main_page == 0 
      		&& Public.led_page == 1))
	  	{
	    	if (!Public.on_control(lv_scene, (int)e.getX(), (int)e.getY()))
		    {
	    		if (b_editing_mode_scene)
	      	{
		    		b_editing_mode_scene = false;
		      	scene_adapter.notifyDataSetChanged();
		      	btn_tab_add.setBackgroundResource(R.drawable.btn_tab_add);
		      	btn_tab_add.setText(R.string.add);
		      	last_touched = Public.get_1970_ms();
	      	}
		    }
	  	}
	    return false;
	  }
  }
  
  /**
   * Runs on the main thread for the actions registered in onResumeProc; most branches redraw
   * widgets from Public values that other code has already updated.
   */
  private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
  {
	  @Override
    public void onReceive(Context context, Intent intent)
	  {
	  	String action = intent.getAction();
      if("BROADCAST_CHECK_COMPLETE".equals(action)) 
      {
      	// Handles only the first check result whose file_version is not the empty string;
      	// installed and remote versions are compared as floats, so for example 1.2 against 1.3
      	// offers the update dialog.
      	if (update.file_version != "" && !b_version_checked)
        { 
          b_version_checked = true;
          
          float current = Float.parseFloat(Public.getAppVersionName(LEDActivity.this));
        	float new_ver = Float.parseFloat(update.file_version);
        	
        	if(current < new_ver)
		      { 
		         new AlertDialog.Builder(LEDActivity.this)
             .setTitle(getString(R.string.setting_update))
                            .setCancelable(false)
                            .setMessage(getString(R.string.update_now))
                            .setPositiveButton(getString(R.string.yes), 
                                      new DialogInterface.OnClickListener()
                            {
                            public void onClick(DialogInterface dialog, int i)
                                {
                            	  Intent intent = new Intent(LEDActivity.this, SettingUpdateActivity.class);
                                startActivity(intent);
                                dialog.cancel();
                                }
                            }
                            )
                            .setNegativeButton(getString(R.string.no), 
                                new  DialogInterface.OnClickListener()
                                {
                                  public void onClick(DialogInterface dialog, int id)
                                  {
                                      dialog.cancel();
                                      }
                                  }
                                  )
                            .show();
        	  }
        }
      }
      else if("BROADCAST_UPDATE_SWITCH".equals(action)) 
      {
        // Public.value_switch 1 means lamp on; any other value means off.
        Public.b_lamp_on = Public.value_switch == 1;
        switch_on();
      }
	    else if("BROADCAST_UPDATE_WARM".equals(action)) 
      {
	    	change_scene(false);
      }
	    else if("BROADCAST_UPDATE_COLD".equals(action)) 
      {
	    	// Resets the slider range and progress before change_scene redraws the scene grid,
	    	// dial and cold digits.
	    	seekbar_cold.setMax(128 - Public.min_brightness_value);
	    	
	    	seekbar_cold.setProgress(Public.value_cold - Public.min_brightness_value);
	    	
	    	change_scene(false);
      }
      else if ("BROADCAST_UPDATE_SCENE".equals(action)) 
      {
      	change_scene(false);
      }
	    else if ("BROADCAST_CLOCK".equals(action))
      {
	    	Bundle bundle =  intent.getExtras();
	    	
	    	// A scene id of -1 means the clock sets no scene; a matching scene is applied and sent
	    	// to the lamp.
	    	int scene = bundle.getInt("scene");
	    	if (scene != -1)
	    	{
	    		Scene s = Public.scenes.get_scene_by_id(scene);
	    		if (s != null)
	    		{
	    			Public.value_warm = s.value_warm;
			      Public.value_cold = s.value_cold;
		    		change_scene(true);
	    		}
	    	}
	    	
	    	// A ring of -1 means no ring; otherwise, when MusicPlayer.ring_song is set, index 0 is
	    	// played in ring mode.
	    	int ring = bundle.getInt("ring");
	    	if (ring != -1 && MusicPlayer.ring_song != null)	// 铃声歌曲可能已从手机删除
	    	{
  				MusicPlayer.b_ring_mode = true;
  				MusicPlayer.play(0);
    		}
      }
	    else if ("BROADCAST_SLEEP_TIMER".equals(action))
      {
	    	//Sleep timer time up.
  			byte[] buf = new byte[3];
  			// When the sleep timer ends it sends {9, 2, x}, where x is 1 if any valid clock
  			// remains and 0 otherwise, then turns the timer off, saves it, refreshes the clock
  			// list if visible and shows a toast.
  			buf[0] = 9;
  			buf[1] = 2;
  			
  			if (Public.clocks.is_have_valid_clock())
  			{
  				buf[2] = 1;
  			}
  			else
  			{
  				buf[2] = 0;
  			}
  			
  			Comm.sendBinary(buf);
  			
  			Public.sleep_timer.on = false;
	      Public.sleep_timer.save();
  			
  			if (Public.main_page == 0 && Public.led_page == 2)
	      {
	      	clock_adapter.notifyDataSetChanged();
	      }
  			
	    	String info = getString(R.string.sleep_timer_is_time_up);
  			Toast.makeText(LEDActivity.this, info, Toast.LENGTH_LONG).show();
      }
	    else if ("BROADCAST_CONNECT_BT".equals(action))
	    {
	    	reconnect_proc();
      }
    }
	};
}
