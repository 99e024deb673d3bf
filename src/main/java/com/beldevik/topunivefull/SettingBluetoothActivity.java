/*
 * Lets the user rename the connected Bluetooth device by checking the text in the name field,
 * sending it to Comm as a binary command frame and waiting two seconds for an acknowledgement
 * broadcast. A receiver that is live from onResume until onStop handles the reply: it re-enables
 * the OK button and, on success, offers to send a follow-up command. A reset acknowledgement
 * starts a five-second countdown that sets quit flags in Public and then finishes the activity.
 * The timeout runnable and the receiver share b_ack, which decides whether the timeout alert
 * appears. The LED and music tab buttons record a target page in Public and finish.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldevik.topunivefull.common.BluetoothChatService;
import com.beldevik.topunivefull.common.Comm;

public class SettingBluetoothActivity extends Activity {
	private ImageView img_nav_bar_bg_head,img_nav_bar_bg_tail;
	private LinearLayout ll_nav_bar_bg_left,ll_nav_bar_bg_right;
	private TextView lbl_title;
	private Button btn_back,btn_setting,btn_tab_led,btn_tab_music,btn_tab_add;
	private EditText edt_bluetooth_name;	
	/**
	 * Main-thread handler for the two-second acknowledgement timeout and the one-second countdown
	 * ticks; both are posted here so the receiver can cancel the timeout with removeCallbacks.
	 */
	private Handler m_handler=new Handler();
	
	/**
	 * True until the first tap on the name field, which clears the prefilled device name so the
	 * user can type a new one; later taps leave the text alone.
	 */
	private boolean b_first_click;
	/**
	 * Set false just before each rename frame is sent and true when the acknowledgement broadcast
	 * arrives; the timeout runnable reads it to decide whether to report a timeout.
	 */
	private boolean b_ack;
	/**
	 * Seconds left in the post-reset countdown; the reset acknowledgement sets it to 5 and
	 * runnable_count decrements it each second.
	 */
	private int count;
	/**
	 * Holds the timeout posted by the latest send, so the receiver removes that exact instance; it
	 * is assigned only when a frame is sent.
	 */
	private Runnable runnable_timeout;	// 等待应答超时
	
	@Override
	public void onCreate(Bundle savedInstanceState){			
		super.onCreate(savedInstanceState);	
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		setContentView(R.layout.setting_bluetooth);	
		
		// Resets the shared quit flag on entry; the tab buttons and the countdown set it again
		// just before finishing.
		Public.b_force_quit=false;
		btn_back=(Button) findViewById(R.id.btn_back);
		lbl_title=(TextView)findViewById(R.id.title);
			btn_setting=(Button)findViewById(R.id.btn_setting);				
		lbl_title.setText(getString(R.string.setting_bluetooth));
		
		btn_back.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});			
		btn_setting.setVisibility(View.INVISIBLE);
		
		btn_tab_led=(Button)findViewById(R.id.btn_tab_led);
		btn_tab_add=(Button)findViewById(R.id.btn_tab_add);	
		btn_tab_music=(Button)findViewById(R.id.btn_tab_music);
		ll_nav_bar_bg_left=(LinearLayout)findViewById(R.id.ll_nav_bar_bg_left);
		ll_nav_bar_bg_right=(LinearLayout)findViewById(R.id.ll_nav_bar_bg_right);
		img_nav_bar_bg_head=(ImageView)findViewById(R.id.img_nav_bar_bg_head);
		img_nav_bar_bg_tail=(ImageView)findViewById(R.id.img_nav_bar_bg_tail);		
		ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
		ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
		img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
		img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
		
		// Touch handlers only swap the nav bar pieces to their pressed images on down and back to
		// normal on up or cancel; returning false lets the click listeners below still receive the
		// tap.
		btn_tab_led.setOnTouchListener(new View.OnTouchListener() {			
			@Override			
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){			
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left_select);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head_select);
				}else if((event.getAction()==MotionEvent.ACTION_UP)||(event.getAction()==MotionEvent.ACTION_CANCEL)){
					ll_nav_bar_bg_left.setBackgroundResource(R.drawable.nav_bar_bg_left);
					img_nav_bar_bg_head.setBackgroundResource(R.drawable.nav_bar_bg_head);
				}					
				return false;
			}
		});		
		
		btn_tab_music.setOnTouchListener(new View.OnTouchListener() {			
			@Override			
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){					
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right_select);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail_select);
				}else if((event.getAction()==MotionEvent.ACTION_UP)||(event.getAction()==MotionEvent.ACTION_CANCEL)){
					ll_nav_bar_bg_right.setBackgroundResource(R.drawable.nav_bar_bg_right);
					img_nav_bar_bg_tail.setBackgroundResource(R.drawable.nav_bar_bg_tail);
				}					
				return false;
			}
		});
		
		edt_bluetooth_name=(EditText)findViewById(R.id.edt_bluetooth_name);		
		edt_bluetooth_name.setText(Comm.mConnectedDeviceName);
		edt_bluetooth_name.setOnClickListener(new EditText.OnClickListener() {		
		@Override
			
			public void onClick(View v) {
				if(b_first_click){
					b_first_click=false;
					edt_bluetooth_name.setText("");
				}				
			}
		});
		
		// Tab buttons store a page index in Public (0 for the LED tab, 1 for music), raise the
		// quit flag and finish.
		btn_tab_led.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Public.b_force_quit=true;
				Public.i_force_page=0;
				finish();
			}
        }); 
		
		btn_tab_music.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Public.b_force_quit=true;
				Public.i_force_page=1;				
				finish();							
			}
        }); 
		
		btn_tab_add.setBackgroundResource(R.drawable.btn_tab_ok);
		btn_tab_add.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// Checks run in order (empty, first letter, allowed characters), and the first one
				// that fails shows a single warning; only a name that passes all three reaches the
				// connection check.
				String name=edt_bluetooth_name.getText().toString();
				if(name.length()==0){
					Public.ShowAlert(getString(R.string.warning),getString(R.string.please_enter_name), SettingBluetoothActivity.this);										
				}else if (!Public.is_first_letter(name)) {					
					Public.ShowAlert(getString(R.string.warning),getString(R.string.name_must_start_letter), SettingBluetoothActivity.this);
				}else if (!Public.is_valid_bt_name(name)){
					Public.ShowAlert(getString(R.string.warning),getString(R.string.name_valid_char), SettingBluetoothActivity.this);				
				}else{
					if (Comm.mChatService == null) {//未连接
						Public.ShowInfo(getString(R.string.prompt),getString(R.string.not_connected), SettingBluetoothActivity.this);
					}else{
						if (Comm.mChatService != null) {
							if (Comm.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
								Public.ShowInfo(getString(R.string.prompt),getString(R.string.not_connected), SettingBluetoothActivity.this);
						    }else{
						    	// Stays disabled until an acknowledgement or the timeout
						    	// re-enables it, so a second rename cannot be sent while one is
						    	// pending.
						    	btn_tab_add.setEnabled(false);						    	
								//发送指令
								byte[] buf = new byte[2+name.length()];
								// The frame is command byte 0x07, then a length byte, then the
								// name bytes; for "Abc" that is {0x07, 3, 'A', 'b', 'c'}, five
								// bytes in all.
								buf[0]=0x07;//命令								
								buf[1]=(byte) name.length();								
								byte[] arr = name.getBytes();
							    for(int j=0;j< name.length();j++){								
							    	buf[2+j]=arr[j];
							    }												
								// Cleared before sending, so only an acknowledgement that arrives
								// after this send suppresses the timeout alert.
								b_ack=false;
								Comm.sendBinary(buf);
								
								// After 2000 ms, if no acknowledgement has arrived and the
								// activity is not closing, shows a timeout error and re-enables
								// the OK button; an acknowledgement removes this runnable before
								// it fires.
								m_handler.postDelayed(runnable_timeout = new Runnable() {
									public void run() {
										if (!b_ack && !isFinishing()) {
											Public.ShowAlert(getString(R.string.error),getString(R.string.timeout), SettingBluetoothActivity.this);
											btn_tab_add.setEnabled(true);
										}
									}
								}, 2000);
						    }
						}
					}
				}
			}
        }); 
		
		btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
		btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);	
		b_first_click=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter_update = new IntentFilter();
		filter_update.addAction("BROADCAST_ACK_BLUETOOTH");
		filter_update.addAction("BROADCAST_ACK_RESET_BLUETOOTH");
		// The not-exported flag stops broadcasts sent by other apps from reaching this receiver.
		registerReceiver(mBroadcastReceiver, filter_update, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BROADCAST_ACK_BLUETOOTH".equals(action)) {		
				// Any acknowledgement cancels the pending timeout and re-enables OK, whatever its
				// status; status 0 reports failure, status 1 opens a confirm dialog, and any other
				// value shows nothing.
				int status= intent.getExtras().getInt("BROADCAST_ACK_BLUETOOTH");				
				b_ack=true;
				m_handler.removeCallbacks(runnable_timeout);
				btn_tab_add.setEnabled(true);	
				if (status == 0) {//更改蓝牙名称时，失败							
					Public.ShowAlert(getString(R.string.error),getString( R.string.failed_set_bluetooth), SettingBluetoothActivity.this);
				}else if (status ==1) {//更改蓝牙名称时，成功							
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingBluetoothActivity.this);
					builder.setTitle(getString(R.string.sure));
					builder.setMessage(getString(R.string.bt_name_successfully));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {								
							// Yes sends the two-byte command {0x09, 1}; No only closes the dialog.
							byte[] buf={0x09,1};
							Comm.sendBinary(buf);						
							dialog.dismiss();
						}
					});
						
					builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();												
				}
			}else if ("BROADCAST_ACK_RESET_BLUETOOTH".equals(action)) {					
				// 倒计时5秒后退出
				count=5;
				// The first toast shows 5 at once, and runnable_count takes over one second later.
				String str=String.format(getString(R.string.count_down),count);
				Public.ShowToast(SettingBluetoothActivity.this,str);
				m_handler.postDelayed(runnable_count, 1*1000);				
			}
		}
	};
		
	/**
	 * Each tick decrements count and, while count is still above zero, toasts it and reposts
	 * itself one second later. Starting from 5 it toasts 4, 3, 2 and 1; on the fifth tick count
	 * reaches 0, so it sets both quit flags in Public and finishes.
	 */
	public Runnable runnable_count = new Runnable() {
		public void run() {
			count--;					
			if (count > 0) {				
				String str=String.format(getString(R.string.count_down),count);
				Public.ShowToast(SettingBluetoothActivity.this,str);					
				m_handler.postDelayed(runnable_count, 1*1000);					
			}else{
				Public.b_force_quit=true;
				Public.b_force_quit_app=true;
				finish();
			}
		}
	};
}
