package com.zaltadex.smallbrother.lite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a log entry. Over the background set by the caller it draws the marker of the
 * entry's kind (types 1 to 4) in the lower left corner, the recording marker in the lower right
 * one, and a thin frame unless noBorder() was called.
 */
public class picView extends ImageView {

	int type = 0;
	boolean file = false;
	boolean border = true;
	Paint paint = new Paint();

	public picView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
	}

	public void type(int _type) {
		type = _type;
		invalidate();
	}

	public void file(boolean _file) {
		file = _file;
		invalidate();
	}

	public void noBorder() {
		border = false;
		invalidate();
	}

	public void withBorder() {
		border = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch (type) {
		case 1: marker(canvas, R.drawable.ic_in_sms, false);
			break;
		case 2: marker(canvas, R.drawable.ic_in_call, false);
			break;
		case 3: marker(canvas, R.drawable.ic_out_call, false);
			break;
		case 4: marker(canvas, R.drawable.ic_out_sms, false);
			break;
		}
		if (file) marker(canvas, R.drawable.ic_call_rec, true);
		if (border) canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
	}

	// A marker takes a third of the width, in the lower left or lower right corner.
	private void marker(Canvas canvas, int res, boolean right) {
		final Drawable d = getResources().getDrawable(res);
		final int size = getWidth() / 3;
		final int left = right ? getWidth() - size : 0;
		d.setBounds(left, getHeight() - size, left + size, getHeight());
		d.draw(canvas);
	}
}
