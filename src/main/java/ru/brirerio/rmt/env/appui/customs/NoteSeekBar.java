/*
 * A SeekBar that paints small marks over its track at given progress values, in the app's primary
 * colour. The positions come either from the nsbDotsPositions int-array attribute at construction
 * or later from setDots. onDraw scales each position by the view width over getMax.
 */
package ru.brirerio.rmt.env.appui.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.w_base;

/**
 * SeekBar с возможностью указания точек
 */
public class NoteSeekBar extends SeekBar {

	private Paint mPaint;
	private int[] mDotsPositions = null;

	public NoteSeekBar(Context ctx) {
		super(ctx);
		init(null);
	}
	
	public NoteSeekBar(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(attrs);
	}
	
	public NoteSeekBar(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init(attrs);
	}
	
	private void init (AttributeSet attrs) {
		int resId;
		// nsbDotsPositions is read as an int-array resource; 0 means none was given and no dots are
		// drawn.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NoteSeekBar, 0, 0);
		resId = a.getResourceId(R.styleable.NoteSeekBar_nsbDotsPositions, 0);
		if (resId != 0) {
			mDotsPositions = getResources().getIntArray(resId);
		}
		// The paint colour is read from w_base only once, here, so a later change to the primary
		// colour does not reach this bar.
		a.recycle();
		mPaint = new Paint();
		mPaint.setColor(w_base.getPrimaryColor());
	}
	
	public void setDots(int[] dots) {
		// The caller's array is kept as given, and null or empty draws no dots; invalidate makes
		// onDraw run again.
		mDotsPositions = dots;
		invalidate();
	}
	
	public int[] getDotsPositions() {
		return mDotsPositions;
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Pixels per progress unit over the full measured width: width 500 and max 100 give 5, so
		// position 30 lands at x 150 and is drawn as a 5 by 15 rectangle from the top edge.
		float onePixelPos = (float)this.getMeasuredWidth() / (float)this.getMax();
		float offset = 0.f;
		if (mDotsPositions != null && mDotsPositions.length != 0) {
			for (int pos : mDotsPositions) {
				offset = (float)pos * onePixelPos;
				canvas.drawRect(offset, 0.f, offset + 5.f, 15.f, mPaint);
			} 
		}
	}
	
}
