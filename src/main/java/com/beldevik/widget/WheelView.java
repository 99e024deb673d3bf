/*
 * Wraps NumberPicker so that its value is an index from 0 to n-1 into the adapter's labels.
 * Listeners hear about changes from two paths: NumberPicker's own callback for user scrolls, and
 * setCurrentItem, which reports only when the value really changed. Listeners are called in the
 * order they were added.
 */
package com.beldevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.beldevik.widget.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

// 数字滚轮: 当前项为适配器范围内的序号
public class WheelView extends NumberPicker {
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps focus, and with it the soft keyboard, away from NumberPicker's inner text field.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setOnValueChangedListener(new OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				notify_changed(oldVal, newVal);
			}
		});
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		String[] items = adapter.get_items();
		// The old labels, sized for the old range, are cleared before the range changes. The new
		// array then covers exactly 0 to length-1. An empty adapter gives a max of -1, which
		// NumberPicker rejects with an exception.
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
	}

	public void setCyclic(boolean cyclic) {
		setWrapSelectorWheel(cyclic);
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void setCurrentItem(int index) {
		int old = getValue();
		// setValue does not fire OnValueChangeListener, so listeners are notified here. An
		// out-of-range index is clamped, or wrapped when cyclic.
		setValue(index);
		// Compares against the value read after setValue, because clamping or wrapping may have
		// changed the index.
		if (old != getValue())
			notify_changed(old, getValue());
	}

	private void notify_changed(int old, int now) {
		for (OnWheelChangedListener l : listeners)
			l.onChanged(this, old, now);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}
}
