/*
 * On its first broadcast, registers a call-state listener with TelephonyManager; the static
 * b_listening flag makes every later broadcast return at once. Ringing and idle events are
 * debounced on a Handler: each clears pending callbacks and posts start or end 500 ms later, and
 * start pauses MusicPlayer if it is playing.
 */
package com.beldevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.beldevik.topunivefull.common.MusicPlayer;

public class PhoneStateReceiver extends BroadcastReceiver {

	public static final String TAG = "PhoneStateReceiver";
	public Handler handler;
	private static boolean b_listening;	// 监听器只注册一次

	@Override
	public void onReceive(Context context, Intent intent) {

		if (b_listening) return;
		b_listening = true;
		// The Handler binds to the Looper of the thread running onReceive, so start and end run
		// there.
		handler = new Handler();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// 实例化监听器对象
		myPhoneStateListener customPhoneListener = new myPhoneStateListener();
		// 调用系统的 TelephonyManager 服务的 listen() 方法监听电话的激活状态
		tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public Runnable run_start = new Runnable() {
		@Override
		public void run() {
			start();
		}
	};

	public Runnable run_end = new Runnable() {
		@Override
		public void run() {
			end();
		}
	};

	public void start() {
		// 电话来了
		Log.e(TAG, "电话来了-----------------------");
		if (MusicPlayer.is_playing())
			MusicPlayer.pause();
	}

	public void end() {
		// 关闭电话之类的。。
		Log.e(TAG, "挂断*********");
	}

	class myPhoneStateListener extends PhoneStateListener {

		private static final String TAG = "myPhoneStateListener";

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				// 电话通话空闲，结束了要做的事情
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(run_end, 500);

			}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// Clearing first means only the last ringing or idle event within 500 ms takes
				// effect.
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(run_start, 500);
				break;
			// Off-hook is ignored, so answering a call changes nothing.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			}
		}
	};
}
