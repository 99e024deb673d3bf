/*
 * A LinearLayout that draws its children rotated by a set angle about its own centre. Only drawing
 * is rotated; touch hit areas stay where the unrotated layout puts them.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// 内容绕中心旋转显示 (调光盘的指针)
public class RotateLinearLayout extends LinearLayout
{
	private float angle;

	public RotateLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void SetAngle(float degrees)
	{
		angle = degrees;
		// invalidate makes the next draw use the new angle.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// save and restore keep the rotation from affecting anything drawn on this canvas after
		// the children.
		canvas.save();
		canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
