/*
 * Turns a horizontal SeekBar vertical: width and height are swapped in the measure and size
 * passes, and the canvas is rotated a quarter turn before the base class draws. Touches are mapped
 * from their y position to progress, with the top giving the maximum. Progress changes reach a
 * listener of this class's own type, while onTouchEvent raises the start and stop tracking calls
 * itself.
 */
package com.selvovan.cavsrs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically, full at the top; its listener gets this bar.
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * A separate listener type so callbacks receive this bar rather than a plain SeekBar.
	 */
	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(VerticalSeekBar seekBar);
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bridge sits in the base class's listener slot; its start and stop calls stay empty
		// because onTouchEvent reports those.
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mListener != null) mListener.onProgressChanged(VerticalSeekBar.this, progress, fromUser);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped so the base class lays the track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base measures with swapped specs, then the result is swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// After the quarter turn the drawing lies outside the view; the translate by the height
		// brings it back.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && mListener != null) mListener.onStartTrackingTouch(this);
		// With max 100 and height 200, a touch at y 50 gives 100 - 25 = 75; touches past the ends
		// give values outside 0..max, which setProgress clamps.
		setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (action == MotionEvent.ACTION_UP && mListener != null) mListener.onStopTrackingTouch(this);
		// Every touch is consumed, so the base class's horizontal handling never runs.
		return true;
	}
}
