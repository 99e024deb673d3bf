/*
 * A ViewPager whose swiping can be switched off. While super.setAdapter runs, getWindowToken
 * reports null, and a layout is requested right after. The two flags are independent: one gates
 * touch handling, the other is raised only during the adapter call.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// 可禁止滑动翻页的 ViewPager
public class Pager extends ViewPager
{
	private boolean b_paging_enabled = true;
	private boolean b_setting_adapter = false;

	public Pager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled)
	{
		b_paging_enabled = enabled;
	}

	// 与新版 ViewPager 一样, setAdapter 后在下次布局时才生成页面 (support-v4 r7 在 setAdapter 中即生成)
	@Override
	public void setAdapter(PagerAdapter adapter)
	{
		b_setting_adapter = true;
		// The flag is true only for the duration of this call, so any check for a window made
		// inside super.setAdapter sees none.
		super.setAdapter(adapter);
		b_setting_adapter = false;
		requestLayout();
	}

	@Override
	public IBinder getWindowToken()
	{
		return b_setting_adapter ? null : super.getWindowToken();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// When paging is off, touches are never intercepted from the children, so taps still reach
		// the pages.
		return b_paging_enabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// With paging off this returns false, so drags do not move the pages.
		return b_paging_enabled && super.onTouchEvent(ev);
	}
}
