/*
 * Shows eleven equalizer presets as a single-choice list and sends the tapped preset to the
 * connected device, keeping the choice only if the device acknowledges it. select_row decides
 * which row the adapter draws as checked. It is loaded from the TopunivePreference store in
 * onResume, set at once on a tap, and then either saved or rolled back to the stored value when
 * the acknowledgement broadcast or the two-second timeout arrives. b_sending blocks further taps
 * while a request is outstanding, and b_ack tells the timeout whether the reply already came.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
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

import com.beldevik.topunivefull.common.BluetoothChatService;
import com.beldevik.topunivefull.common.Comm;

public class SettingEqualizerActivity extends Activity {
	
	public Button btn_back,btn_setting;
	public TextView lbl_title;
	public ListView list_equalizer;
	public Adapter adapter;
	
	/**
	 * Preset labels in list order; a row's index is also the preset number sent to the device and
	 * stored in preferences.
	 */
	public String[] eqs;
	/**
	 * Index of the row drawn as checked; it can hold an unconfirmed tap until the acknowledgement
	 * or the timeout settles it.
	 */
	public int select_row;
	
	
	public Button btn_tab_led,btn_tab_music,btn_tab_add;
	private ImageView img_nav_bar_bg_head,img_nav_bar_bg_tail;
	private LinearLayout ll_nav_bar_bg_left,ll_nav_bar_bg_right;
	private Handler m_handler = new Handler();
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BROADCAST_ACK_EQUALIZER".equals(action)) {
				// Cancels the timeout first so it cannot also roll the choice back after this
				// reply.
				m_handler.removeCallbacks(delay);
				int ef= intent.getExtras().getInt("BROADCAST_ACK_EQUALIZER");
				b_ack=true;
				b_sending=false;
				btn_tab_add.setEnabled(true);
				// The reply carries a preset number, and a match with the tapped row commits it.
				// For example, tapping row 3 and receiving 3 saves 3, while receiving any other
				// value restores the stored preset and redraws the list.
				if (ef==select_row) {					
					SharedPreferences settings = getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE);
		    	    SharedPreferences.Editor edit = settings.edit();
		    	    edit.putInt("setting_equalizer",select_row);
		    	    // commit writes synchronously, so the stored value is in place before the
		    	    // success toast is shown.
		    	    edit.commit();
					//保存成功
					Public.ShowToast(SettingEqualizerActivity.this,getString(R.string.saved_successfully));
				}else{
					//设置失败
					Public.ShowToast(SettingEqualizerActivity.this,getString(R.string.failed_set_equalizer));					
					select_row=getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE).getInt("setting_equalizer",0);	// 仍勾选已保存的设置
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState){			
		super.onCreate(savedInstanceState);	
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		setContentView(R.layout.setting_equalizer);		
		Public.b_force_quit=false;
		
		btn_back=(Button) findViewById(R.id.btn_back);
		lbl_title=(TextView)findViewById(R.id.title);
			btn_setting=(Button)findViewById(R.id.btn_setting);				
		lbl_title.setText(getString(R.string.setting_equalizer));
		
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
	
		// Tab buttons store a page index in Public (0 for LED, 1 for music), raise the quit flag
		// and finish.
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
		// OK sends nothing because each preset is sent on tap; it only closes the screen, and it
		// is disabled while a request is pending.
		btn_tab_add.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				SettingEqualizerActivity.this.finish();				
			}
        }); 	
		btn_tab_led.setBackgroundResource(R.drawable.btn_tab_led);
		btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);
		
		// Eleven labels fill indices 0 to 10, which are the row positions the adapter draws and
		// the values sent on tap.
		eqs=new String[11];
		eqs[0]=getString(R.string.equalizer_1);
		eqs[1]=getString(R.string.equalizer_2);
		eqs[2]=getString(R.string.equalizer_3);
		eqs[3]=getString(R.string.equalizer_4);
		eqs[4]=getString(R.string.equalizer_5);
		eqs[5]=getString(R.string.equalizer_6);
		eqs[6]=getString(R.string.equalizer_7);
		eqs[7]=getString(R.string.equalizer_8);
		eqs[8]=getString(R.string.equalizer_9);
		eqs[9]=getString(R.string.equalizer_10);
		eqs[10]=getString(R.string.equalizer_11);
		
		list_equalizer=(ListView)findViewById(R.id.list_equalizer);
		adapter=new Adapter(SettingEqualizerActivity.this);
		list_equalizer.setAdapter(adapter);
		
		list_equalizer.setOnItemClickListener(ClickListener);
	}
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter_update = new IntentFilter();		
		filter_update.addAction("BROADCAST_ACK_EQUALIZER");
		// Registered here and removed in onStop; the not-exported flag keeps broadcasts from other
		// apps out.
		registerReceiver(mBroadcastReceiver, filter_update, Context.RECEIVER_NOT_EXPORTED);	
		SharedPreferences settings = getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE);
		// Reloads the stored preset each time the screen resumes, defaulting to 0 when none was
		// saved, so the check mark shows the last confirmed choice.
		select_row=settings.getInt("setting_equalizer",0);		
		adapter.notifyDataSetChanged();
		
	}

	@Override
	protected void onStop() {		
		unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}
	
	/**
	 * b_sending is true from a tap until its acknowledgement or timeout; b_ack records whether the
	 * acknowledgement for the latest send has arrived.
	 */
	private boolean b_ack=false,b_sending=false;
	private AdapterView.OnItemClickListener ClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Taps are ignored while a request is outstanding, so only one preset command is in
			// flight at a time.
			if(!b_sending){//未在发送中				
				if (Comm.mChatService== null) {//未连接
					Public.ShowInfo(getString(R.string.prompt),getString(R.string.not_connected), SettingEqualizerActivity.this);	
				}else{
					if (Comm.mChatService!= null&&Comm.mChatService.getState()==BluetoothChatService.STATE_CONNECTED) {					
						btn_tab_add.setEnabled(false);
						b_sending=true;
						// The row is checked before the device confirms it; the receiver or the
						// timeout rolls it back to the stored value on failure.
						select_row=arg2;
						adapter.notifyDataSetChanged();
						//发送设置命令
						byte[] buf={0x08,(byte)select_row};					
						
						// The frame is command byte 0x08 followed by the row index, so tapping row
						// 4 sends {0x08, 4}; b_ack is cleared just before sending so only a later
						// reply counts.
						b_ack=false;
						Comm.sendBinary(buf);						
						// If no acknowledgement arrives within 2000 ms, delay rolls the selection
						// back.
						m_handler.postDelayed(delay, 2000);
					}else{
						Public.ShowInfo(getString(R.string.prompt),getString(R.string.not_connected), SettingEqualizerActivity.this);
					}
				}
			}
		}
	};
	
	/**
	 * When no acknowledgement came, shows a timeout toast, re-enables OK, allows new taps and
	 * restores the stored preset so the check mark matches the last confirmed choice.
	 */
	public Runnable delay = new Runnable() {//延时运行
		public void run() {
			if (!b_ack) {
				Public.ShowToast(SettingEqualizerActivity.this,getString(R.string.timeout));				
				btn_tab_add.setEnabled(true);
				b_sending=false;
				select_row=getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE).getInt("setting_equalizer",0);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Draws one checkbox row per label in eqs; the click handler uses only the row position, so
	 * getItem returning null and getItemId returning 0 do not affect it.
	 */
	public class Adapter extends BaseAdapter {
		private  LayoutInflater mInflater;
		public Adapter(Context c)
        {
			mInflater = LayoutInflater.from(c);
        }
		@Override
		public int getCount() {// 项目数
			return eqs.length;
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {// 项目id
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {// 项目视图
			ViewHolder holder;
			// A new row is inflated only when there is none to recycle; recycled rows reuse the
			// holder kept in their tag instead of calling findViewById again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.checkbox_row, null);
				holder = new ViewHolder();
				holder.img_checkbox = 
					(ImageView) convertView.findViewById(R.id.img_checkbox);
				holder.lbl_title =
					(TextView) convertView.findViewById(R.id.tv_checkbox);									
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}					
			holder.lbl_title.setText(eqs[position]);
			// The image is set in both branches because a recycled row may still show the previous
			// position's check state.
			if (position == select_row) {
				holder.img_checkbox.setImageResource(R.drawable.checkbox_checked);				
			}else{
				holder.img_checkbox.setImageResource(R.drawable.checkbox);				
			}
			return convertView;
		}		
	}	
	/**
	 * Caches a row's label and checkbox views on the row through setTag.
	 */
	public final class ViewHolder {
		 public TextView lbl_title;
	 	 public ImageView img_checkbox;
	}
}
