/*
 * A SeekBar shown and touched vertically. Width and height are swapped when measuring and sizing,
 * so the base class lays out a horizontal bar as long as the view is tall. The canvas is then
 * rotated before drawing, and touches map Y to progress with 0 at the bottom.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

// 竖直的 SeekBar (下端为 0)
public class VerticalSeekBar extends SeekBar
{
	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base class measured with the specs swapped, so the result is swapped back to the
		// real width and height.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c)
	{
		c.rotate(-90);
		// After the -90 degree rotation, this translation maps the base class's x = 0 to the
		// bottom of the view and x = height to the top.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	// 触摸设置进度, 并通知监听者
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Y is inverted so the top gives max. For example, with max 100 and height 400, a
				// touch at y = 100 gives 100 - 25 = 75. SeekBar clamps touches outside the view to
				// 0..max.
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				// Calling this again with the current size makes the base class recompute the
				// thumb position for the new progress.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
		}
		// While the bar is enabled, every event is consumed, including those that set no progress.
		return true;
	}
}
