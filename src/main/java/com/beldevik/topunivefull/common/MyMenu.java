/*
 * Full-width popup of height h showing the pop_menu layout, with the caller's click listener on
 * the ll_menu container. A touch released above that container dismisses the popup, and the root
 * view consumes every touch it receives.
 */
package com.beldevik.topunivefull.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.beldevik.topunivefull.R;

public class MyMenu extends PopupWindow {
	private Activity context;
	private View mMenuView;
	private LinearLayout ll_item;
	private int height;
	public MyMenu(Activity context,
			OnClickListener itemsOnClick, int h) {
		super(context);
		this.context = context;
		this.height = h;
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.pop_menu, null);
		ll_item = (LinearLayout) mMenuView.findViewById(R.id.ll_menu);
		

		ll_item.setOnClickListener(itemsOnClick);
		this.setContentView(mMenuView); // 设置弹出窗体的View
		this.setWidth(LayoutParams.FILL_PARENT); //设置弹出窗体的宽
		this.setHeight(height); // 设置弹出窗体的高
		this.setFocusable(true); //设置弹出窗体可获得焦点
		// Opaque black background for the popup window.
		ColorDrawable dw = new ColorDrawable(0xff000000);
		this.setBackgroundDrawable(dw);
		// 点击菜单区域以上的部分时关闭窗体
		mMenuView.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// getTop and event.getY are both relative to mMenuView, since the listener is
				// attached to it, so y < height means the touch landed above the menu.
				int height = mMenuView
						.findViewById(R.id.ll_menu).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					if (y < height) {
						
						dismiss();
					}
				}
				// Returns true so the root view consumes every touch, including those that do not
				// dismiss.
				return true;
			}
		});

	}

}
