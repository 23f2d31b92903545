/*
 * Compound view that inflates R.layout.megabutton and makes its left, middle and right buttons act
 * as one button. A touch down on any of them shows all three as pressed; a touch up releases all
 * three and calls the OnClick callback. The minWidth attribute from XML is applied to the middle
 * button, and setText writes to that button too.
 */
package com.zaltadex.smallbrother.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class BlueButton extends LinearLayout{
    Button bm;
    Button bl;
    Button br;
    OnClick mcallback;
    View layout;
    Context context;
    
	public BlueButton(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		context = _context;
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs){

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = inflater.inflate(R.layout.megabutton, this);

		bl = (Button) layout.findViewById(R.id.but_lft);
        bm = (Button) layout.findViewById(R.id.but_mid);
        br = (Button) layout.findViewById(R.id.but_rig);

        // Reads the raw attribute text, which must look like "120.0dip": it becomes "120" and then
        // the number 120. A missing attribute or another unit makes parsing throw.
        String width = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "minWidth");
        width = width.replace(".0dip", "");
        bm.setMinWidth(Integer.parseInt(width));
        
        // all three parts are pressed and released together
        OnTouchListener onTouch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Other actions, such as move or cancel, return false and leave the pressed state
				// unchanged.
				boolean t = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					bl.setPressed(true);
					bm.setPressed(true);
					br.setPressed(true);
					t = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					bl.setPressed(false);
					bm.setPressed(false);
					br.setPressed(false);
					// setOnClick must be called before the first release. inflate with a non-null
					// root returns the root, so layout is this BlueButton.
					mcallback.Click((BlueButton) layout);
					t = true;
				} 
				return t;
			}
        };
        bl.setOnTouchListener(onTouch);
        bm.setOnTouchListener(onTouch);
        br.setOnTouchListener(onTouch);
	}
	
	
	public void setOnClick (OnClick l) {
		mcallback = l;
	}
	
	
	public void setText (CharSequence c) {
		bm.setText (c);
	}
	
	public interface OnClick {
		   void Click (BlueButton b);
	}
        
	
}
