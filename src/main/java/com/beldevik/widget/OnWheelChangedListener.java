/*
 * WheelView calls this with the old and new index whenever its current item changes, whether the
 * user scrolled or setCurrentItem was called.
 */
package com.beldevik.widget;

// 滚轮当前项改变的监听者
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
