/*
 * Turns media-button broadcasts, such as headset and remote keys, into calls on MusicPlayer. Only
 * the key-down half of each press acts.
 */
package com.beldevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.beldevik.topunivefull.common.MusicPlayer;

// 耳机和媒体按键控制播放器
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A press arrives as a down event and then an up event, so ignoring everything but
		// ACTION_DOWN makes each press act once. A broadcast without a key event is ignored.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
			return;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		// The headset hook and the play/pause key share one branch, so both call
		// MusicPlayer.pause.
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			MusicPlayer.pause();
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			MusicPlayer.next();
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			MusicPlayer.backward();
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			MusicPlayer.stop();
			break;
		}
	}
}
