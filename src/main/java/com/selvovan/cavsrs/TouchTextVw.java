/*
 * Text view that never handles touches: onTouchEvent returns false, so each touch is left for its
 * parent view.
 */
package com.selvovan.cavsrs;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

public class TouchTextVw extends TextView {
	private Context mContext;

	public TouchTextVw(Context context) {
		super(context);
		mContext = context;
	}

	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
		  return false;
	  }
	
}
