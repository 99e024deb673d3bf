/*
 * LinearLayout that intercepts every touch event, so children never receive them and this view
 * handles them itself.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyView extends LinearLayout {

	public MyView(Context context, AttributeSet attrs){

		super(context, attrs);

	}



	// 拦截所有触摸事件，不交给子控件
	public boolean onInterceptTouchEvent(MotionEvent e){

		return true; 

	}

}
