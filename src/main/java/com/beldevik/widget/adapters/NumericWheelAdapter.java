/*
 * Produces the labels for the numbers min to max, using the given format string.
 */
package com.beldevik.widget.adapters;

import android.content.Context;

// 数字滚轮的范围 min..max, 第 i 项为 min + i
public class NumericWheelAdapter {
	private final int min;
	private final int max;
	private final String format;

	public NumericWheelAdapter(Context context, int min, int max) {
		this(context, min, max, "%d");
	}

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	public String[] get_items() {
		// The count is max-min+1, so 0..23 gives 24 labels. "%02d" would turn 5 into "05". If max
		// is less than min, the size is negative and array creation throws.
		String[] items = new String[max - min + 1];
		for (int i = 0; i < items.length; i++)
			items[i] = String.format(format, min + i);
		return items;
	}
}
