/*
 * Polls once a second on a background thread started in onCreate to fire alarms and the sleep
 * timer. Each pass marks enabled Clocks matching the current weekday, hour and minute as
 * triggered, saves them, opens LEDActivity if no UI is showing or loading, and queues them in
 * jobs. It then checks the sleep timer's end minute and finally broadcasts a queued clock once the
 * UI is showing and Bluetooth is connected. Shared state lives in static fields of Public, Comm
 * and MusicPlayer, and the interrupt in onDestroy ends the loop at its next sleep.
 */
package com.beldevik.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.beldevik.topunivefull.LEDActivity;
import com.beldevik.topunivefull.Public;
import com.beldevik.topunivefull.common.Clock;
import com.beldevik.topunivefull.common.Clocks;
import com.beldevik.topunivefull.common.BluetoothChatService;
import com.beldevik.topunivefull.common.Comm;
import com.beldevik.topunivefull.common.DbHelper;
import com.beldevik.topunivefull.common.MusicLibrary;
import com.beldevik.topunivefull.common.MusicPlayer;
import com.beldevik.topunivefull.common.SleepTimer;
import com.beldevik.topunivefull.common.Song;

import java.util.ArrayList;
import java.util.List;

public class AppService extends Service {

	public static final String ACTION = "com.beldevik.service.TopuniveService";
	public List<Clock> jobs;
	public AppThread thread;
	/**
	 * One bit per weekday, indexed by the 1-based weekday minus one, so weekday 3 maps to 0x04,
	 * which is tested against Clock.repeat.
	 */
	public int[] WEEK = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };

	public void onCreate() {
		Log.e("", "+++++++++++Service on Create+++++++++++");
		// Shared objects are created only while still null, so a restarted service reuses those
		// already built.
		if (Public.db == null)
			Public.db = new DbHelper(this);
		if (Public.clocks == null)
			Public.clocks = new Clocks(this);
		if (Public.sleep_timer == null)
			Public.sleep_timer = new SleepTimer(this);

		jobs = new ArrayList<Clock>();

		thread = new AppThread();
		thread.start();

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e("", "+++++++++++Service on Start+++++++++++");
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		thread.interrupt(); // 结束轮询线程
		super.onDestroy();
	}

	private class AppThread extends Thread {
		@Override
		public void run() {
			while (true) {
				int cur_week = Public.get_week();
				int cur_hour = Public.get_hour();
				int cur_minute = Public.get_minute();
				// Needs get_week to return 1 to 7; any other value indexes outside WEEK.
				cur_week = WEEK[cur_week - 1];

				/**
				 * 遍历全库，找出 还没运行的 闹钟。 并放入到 运行列表 中。
				 * */
				List<Clock> list = Public.clocks.get_clock_list();
				for (int i = 0; i < list.size(); i++) {
					Clock c = list.get(i);
					// Clearing the flags whenever the minute differs, while keeping them during
					// the matching minute, lets each clock fire at most once per matching minute
					// although the loop runs every second.
					if (cur_hour != c.time_hour || cur_minute != c.time_minute)
						c.b_triggered = c.b_runned = false; // 已过闹钟时间, 下次可再运行
					if (c.on == false || c.b_triggered == true)
						continue;
					if (cur_hour == c.time_hour && cur_minute == c.time_minute) {
						// The first firing ignores the repeat mask; after that the day bit must be
						// set, e.g. repeat 0x05 fires when cur_week is 0x04 (0x05 & 0x04 == 0x04)
						// but not when it is 0x02.
						if (c.triggered_first == false || (c.triggered_first && (c.repeat & cur_week) == cur_week)) {
							c.triggered_first = true; // 记录第一次运行

							c.b_triggered = true; // 正在运行。
							c.try_count = 0;
							Public.clocks.edit(c); // 改完全库

							if (Public.b_ui_showing == false && Public.b_ui_loading == false) {
								Intent it = new Intent(getBaseContext(), LEDActivity.class);
								it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 注意本行的FLAG设置
								getBaseContext().startActivity(it);
							}
							jobs.add(c);
						}
					}
				}

				if (Public.sleep_timer.on) {
					int value_now = cur_hour * 60 + cur_minute;
					int value_timer = Public.sleep_timer.start_hour * 60 + Public.sleep_timer.start_minute;
					int add = Public.sleep_timer.get_minute_value();
					// Example: start 23:30 (1410) plus 60 gives 1470; at 00:30 value_now is 30,
					// below 1410, so it becomes 1470 and matches.
					if (value_now < value_timer) { // 睡眠计时器为明天
						value_now += 24 * 60;
					}
					// The match is exact, so the timer acts only during its end minute, and
					// b_triggered is set only once the broadcast goes out while connected.
					if (!Public.sleep_timer.b_triggered && value_now == (value_timer + add)) {
						// 是否界面显示着， 是否已连接蓝牙
						if (Public.b_ui_showing) {
							if (Comm.mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
								Public.sleep_timer.b_triggered = true;
								/* 发送广播 */
								Intent intent = new Intent("BROADCAST_SLEEP_TIMER");
								getBaseContext().sendBroadcast(intent);
							} else {
								// 需要连接蓝牙
								Intent intent = new Intent("BROADCAST_CONNECT_BT");
								getBaseContext().sendBroadcast(intent);
							}
						}
					}
				}

				// 检查 待运行的闹钟
				for (int i = 0; i < jobs.size(); i++) {
					Clock c = jobs.get(i);
					c.try_count++;
					if (c.try_count >= 60) { // 尝试了 1分钟 没运行， 放弃 。清理，并跳出...
						// Breaking after remove avoids skipping the element that shifts into index
						// i; the remaining jobs are handled on the next pass.
						jobs.remove(c);
						break;
					}
					if (Public.b_ui_showing) {
						if (Comm.mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
							if (c.b_runned == false) {
								c.b_runned = true; // 已运行。
								
								// get ring song info
								Song song = MusicLibrary.get_song_by_id(c.ring);
								// Ring mode is switched on only when the song is found; otherwise
								// ring_song is cleared and b_ring_mode keeps its value.
								if(song != null)
								{
									MusicPlayer.b_ring_mode = true;
									MusicPlayer.ring_song = song;
								}
								else
								{
									MusicPlayer.ring_song = null;
								}
									
								/* 发送广播 闹钟 广播*/
								Intent intent = new Intent("BROADCAST_CLOCK");
								intent.putExtra("scene", c.scene);
								intent.putExtra("ring", c.ring);
								getBaseContext().sendBroadcast(intent);
								/*
								 * 清理
								 */
								jobs.remove(c);

								break;
							}
						} else {
							// 需要连接蓝牙
							Intent intent = new Intent("BROADCAST_CONNECT_BT");
							getBaseContext().sendBroadcast(intent);
						}
					}
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return; // 服务已销毁
				}
			}
		}
	}

}
