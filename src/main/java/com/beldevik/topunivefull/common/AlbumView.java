/*
 * Shows the current song's album art and falls back to a default picture when MusicPlayer gives
 * null. It polls every 500 ms while the view is attached to a window. Polling starts on attach,
 * and the pending callback is removed on detach.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beldevik.topunivefull.R;

// 当前歌曲的专辑封面, 没有时为缺省图片
public class AlbumView extends ImageView
{
	private final Runnable refresh = new Runnable()
	{
		public void run()
		{
			Bitmap bmp = MusicPlayer.get_current_album();
			if (bmp != null)
				setImageBitmap(bmp);
			else
				setImageResource(R.drawable.default_album);
			// The runnable reposts itself, so it keeps running until removeCallbacks in
			// onDetachedFromWindow stops it.
			postDelayed(this, 500);
		}
	};

	public AlbumView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		post(refresh);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}
}
