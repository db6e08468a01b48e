/*
 * A preference dialog that shows a title and lyric text given beforehand, together with a pitch
 * seek bar. setInfo has to be called before the dialog is shown, because onCreateDialogView copies
 * the two strings into the inflated layout when it builds the view. Closing the dialog with OK
 * tells the preference's listeners that it changed.
 */
package com.selvovan.cavsrs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class BookDialog extends DialogPreference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public String			mstrTitle;
    public String			mstrLyric;
    private SeekBar			mSeekBarPitch;
    

    public BookDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.book_ok);
        setNegativeButtonText(R.string.book_cancel);
    }
    
    
    /**
     * Only the next onCreateDialogView reads these values, so a call made while the dialog is open
     * leaves the visible text unchanged.
     */
    public void setInfo(String ttl, String lyric) {
    	mstrTitle = ttl;
    	mstrLyric = lyric;
    }

    @Override
    protected View onCreateDialogView() {
    	
        LayoutInflater inflater = (LayoutInflater)getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	View vw = inflater.inflate(R.layout.book_dialog, null);
    	TextView tv = (TextView)vw.findViewById(R.id.book_title);
    	tv.setText(mstrTitle);
    	tv = (TextView)vw.findViewById(R.id.book_lyric);
    	tv.setText(mstrLyric);
    	
    	this.mSeekBarPitch = (SeekBar)vw.findViewById(R.id.seekbar_pitch);
    	// A maximum of 24 with progress 12 puts the thumb at the midpoint, with 12 steps on each
    	// side.
    	this.mSeekBarPitch.setMax(24);
    	this.mSeekBarPitch.setProgress(12);
    	
    	mSeekBarPitch.setOnSeekBarChangeListener(this);
    	return (vw);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
    {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only the positive button leads to a change notification; cancelling or dismissing the
        // dialog leaves listeners alone.
        if (positiveResult) {
        	shouldPersist();
            notifyChanged();
        }
    }


	@Override
	public void onClick(View v) 
	{
	}
}
