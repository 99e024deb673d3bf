/*
 * Lets the user pick a minimum brightness value from a wheel and send it over the Bluetooth link
 * as a two-byte command, saving it locally only when a BROADCAST_ACK_RANGE broadcast reports
 * success. onCreate wires the views and listeners, and onResume registers the reply receiver and
 * loads the current value from Public.min_brightness_value. Tapping the OK tab sends the value,
 * disables that tab and arms a two-second timeout. The receiver cancels the timeout, re-enables
 * the tab and, on success, saves the value and closes the screen. The LED and music tabs set
 * static force-quit flags in Public and finish.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldevik.topunivefull.common.BluetoothChatService;
import com.beldevik.topunivefull.common.Comm;
import com.beldevik.widget.OnWheelChangedListener;
import com.beldevik.widget.WheelView;
import com.beldevik.widget.adapters.NumericWheelAdapter;

public class SettingRangeActivity extends Activity {

	private Button btn_back;
	private Button btn_setting;
	
	private TextView lbl_title;
	/**
	 * Cleared before each send and set when a reply arrives, so a timeout that fires after a reply
	 * shows no error.
	 */
	private boolean b_ack;
	/**
	 * Holds the most recently posted timeout so the receiver can cancel it, and each send replaces
	 * it.
	 */
	private Runnable runnable_timeout;	// 等待应答超时
	private Handler m_handler = new Handler();
	
	/**
	 * The value taken from the button text at send time; the receiver saves this, not the wheel's
	 * position when the reply comes.
	 */
	private int min;
	private WheelView range;
	private LinearLayout ll_picker_range;
	private Button btn_min_value;
	private TextView lbl_range;
	
	private Button btn_tab_led;
	private Button btn_tab_add;
	private Button btn_tab_music;
	
	private LinearLayout ll_nav_bar_bg_left;
	private LinearLayout ll_nav_bar_bg_right;
	private ImageView img_nav_bar_bg_head;
	private ImageView img_nav_bar_bg_tail;
	
	/*处理设置范围的应答广播*/
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("BROADCAST_ACK_RANGE".equals(action))
			{
				Bundle bd = intent.getExtras();
				// The result is stored under a key equal to the action name; 1 means success and
				// any other value, including getInt's default of 0 when the key is absent, takes
				// the failure branch.
				int rt = bd.getInt(action);
				// The timeout is cancelled and the tab re-enabled before the result is checked, so
				// both success and failure end the wait.
				b_ack = true;
				m_handler.removeCallbacks(runnable_timeout);
				btn_tab_add.setEnabled(true);
				
				if(rt == 1) {
					// Saved under "setting_min_value" and also copied into Public so later screens
					// and onResume see it without rereading preferences.
					SharedPreferences settings = getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("setting_min_value", min);
					editor.commit();
					Public.min_brightness_value = min;
					
					// The dialog cannot be cancelled, so the screen closes only when the user taps
					// OK.
					new AlertDialog.Builder(context)
		    		.setIcon(android.R.drawable.ic_dialog_info)
		    		.setTitle(getString(R.string.succeeded))
		    		.setMessage(getString(R.string.saved_successfully))
		    		.setCancelable(false)
		    		.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				dialog.cancel();
		    				finish();
		    			}
		    		})
		    		.show();
				} else{
				    Public.ShowAlert(getString(R.string.error), getString(R.string.failed_set_range), SettingRangeActivity.this);
				}
			}
		}
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.setting_range);
        
        // Cleared on every create; only the LED and music tab clicks set it again.
        Public.b_force_quit = false;
        
        btn_back = (Button) findViewById(R.id.btn_back);
        lbl_title = (TextView) findViewById(R.id.title);
        btn_setting = (Button) findViewById(R.id.btn_setting);
        
        lbl_title.setText(getString(R.string.setting_range));
        
        btn_back.setOnClickListener(new View.OnClickListener() {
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
        
    	/*界面导航颜色*/
    	ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
		ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
		img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);		
		/*界面导航颜色*/
        
        btn_tab_led.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						/*界面导航颜色*/
				   		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
						img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
						/*界面导航颜色*/
		        	}else if( event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
		        		/*界面导航颜色*/
		        		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
						img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
						/*界面导航颜色*/
		        	}
				return false;
			}
        });
        
        btn_tab_music.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						/*界面导航颜色*/
						ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
						img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
						/*界面导航颜色*/
						
		        	}else if( event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
		        		/*界面导航颜色*/
						ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
						img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
						/*界面导航颜色*/
		        	}
				return false;
			}
        });
        
        btn_min_value = (Button) findViewById(R.id.btn_min_brightness_value);
        
        lbl_range = (TextView) findViewById(R.id.lbl_range);
        
        ll_picker_range = (LinearLayout) findViewById(R.id.ll_picker_range);
        
        /* 初始化最小亮度值 */
        range = (WheelView) findViewById(R.id.number_picker_range);
		// The adapter covers 6 to 64 inclusive, so wheel item i shows the value i+6: item 0 shows
		// 6 and item 58 shows 64. Cyclic mode lets scrolling wrap from 64 back to 6.
		range.setViewAdapter(new NumericWheelAdapter(this, 6, 64));
		range.setCyclic(true);
		range.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
		        // Converts the item index back to the value, for example index 10 becomes "16",
		        // keeping the button text in step with the wheel.
		        btn_min_value.setText( String.format("%d", (newValue+6)) );
			}
		});
		
		// Tapping the picker's container hides it again.
		ll_picker_range.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close_picker();
			}
		});
		/* 初始化最小亮度值 */
        
        btn_tab_led.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	/*显示强制关闭界面的标志到测试LED界面*/
				Public.b_force_quit = true;
				// Page 0 is used for the LED tab and page 1 for the music tab.
				Public.i_force_page = 0;
		    	/*显示强制关闭界面的标志到测试LED界面*/
				finish();
			}
		});
        
        btn_tab_music.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	/*显示强制关闭界面的标志到音乐界面*/
				Public.b_force_quit = true;
				Public.i_force_page = 1;
		    	/*显示强制关闭界面的标志到音乐界面*/
				finish();
			}
		});
        
        btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
        btn_tab_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* 仅在已连接时发送 */
				if((Comm.mChatService != null) && (Comm.mChatService.getState() == BluetoothChatService.STATE_CONNECTED))
				{
					// Disabled so a second send cannot start while a reply is pending; the reply
					// or the timeout enables it again.
					btn_tab_add.setEnabled(false);
					
					// The button text always holds a plain decimal number written by onResume or
					// the wheel listener, so it parses directly.
					min = Integer.parseInt(btn_min_value.getText().toString());
					
					// Command byte 0x06 followed by the value; values 6 to 64 fit in a signed byte
					// unchanged.
					byte[] msg = new byte[2];
					msg[0]=0x06;
					msg[1]= (byte)min;
					
					b_ack = false;
					
					Comm.sendBinary(msg);
					
					// After 2000 ms, if no reply has come and the screen is not closing, an error
					// is shown and the tab is enabled again.
					m_handler.postDelayed(runnable_timeout = new Runnable() {
			            public void run() {
			            	if(!b_ack && !isFinishing()) {
			            		Public.ShowAlert(getString(R.string.error), getString(R.string.timeout), SettingRangeActivity.this);
			            		btn_tab_add.setEnabled(true);
			            	}
			            }
			        }, 2000);
				}
				else{
					Public.ShowInfo(getString(R.string.prompt), getString(R.string.not_connected), SettingRangeActivity.this);
				}
			}
		});
        
        /*点击时显示或隐藏数字选择器*/
        btn_min_value.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap on the value button toggles the picker's visibility.
				if (ll_picker_range.isShown()) {
		    		close_picker();
		    	} else {
                    open_picker();   	   	    			
                }
			}
		});
        
        btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
        btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);
    }
  
	/**
	 * While the picker is shown, the label and value text are drawn at alpha 60 and the button
	 * background at alpha 160 to dim them; close_picker restores full opacity.
	 */
	public void open_picker() {
		ll_picker_range.setVisibility(android.view.View.VISIBLE);
		int c = Color.argb(60, 150, 150, 150);
		lbl_range.setTextColor( c );
		c = Color.argb(60, 20, 20, 20);
		btn_min_value.setTextColor(c);
		btn_min_value.getBackground().setAlpha(160);
	}
	
	public void close_picker() {		
		ll_picker_range.setVisibility(android.view.View.INVISIBLE);	
        int c = Color.argb(255, 200, 200, 200);
		lbl_range.setTextColor( c );
		c = Color.argb(255, 20, 20, 20);
		btn_min_value.setTextColor(c);
		btn_min_value.getBackground().setAlpha(255);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		/*注册设置应答广播*/
		IntentFilter filter_update = new IntentFilter();
	    filter_update.addAction("BROADCAST_ACK_RANGE");
	    // Registered here and unregistered in onStop, so replies are only received while the
	    // screen is visible.
	    registerReceiver(mBroadcastReceiver, filter_update, Context.RECEIVER_NOT_EXPORTED);
	    /*注册设置应答广播*/
	    
	    range.setCurrentItem(Public.min_brightness_value-6);
		// The button text is set directly so it matches the stored value whether or not the wheel
		// listener runs.
		btn_min_value.setText( String.format("%d", Public.min_brightness_value) );
		
		// The picker starts hidden every time the screen resumes.
		close_picker();
	}
	
	@Override
    protected void onStop() {
		/*注销相关广播*/
		unregisterReceiver(mBroadcastReceiver);				
	    /*注销相关广播*/
		
		super.onStop();
	}
}
