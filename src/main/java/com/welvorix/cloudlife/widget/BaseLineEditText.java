/*
 * Draws a one-pixel line along the bottom edge of the text field, over the normal EditText
 * drawing. The paint starts as a white stroke, and setBaseLineColor changes its color and asks for
 * a redraw.
 */
package com.welvorix.cloudlife.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class BaseLineEditText extends EditText {
	private Paint mPaint = null;
	/**
	 * Opaque white, used until setBaseLineColor is called.
	 */
	private int color = Color.WHITE;

	public BaseLineEditText(Context context) {
		this(context, null);
	}

	public BaseLineEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public BaseLineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(color);
	}
	/**
	 * id is a color resource id, resolved through getResources(), not a color value; invalidate
	 * makes the next onDraw use the new paint color.
	 */
	public void setBaseLineColor(int id){
		color = getResources().getColor(id);
		mPaint.setColor(color);
		invalidate();
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Text drawing already has the canvas shifted by the scroll offset, so adding getScrollX
		// keeps the line under the visible area while the text scrolls sideways.
		int x = getScrollX();
		 canvas.drawLine(x, getHeight()-1, x+getWidth()-1,getHeight()-1, mPaint);
	}
}
