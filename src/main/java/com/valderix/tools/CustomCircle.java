/*
 * Draws a circular indicator made of four parts: a translucent outer ring, a darker arc that
 * sweeps clockwise from the top by progress degrees, a filled inner disc and a centred white "SOS"
 * label. onMeasure stores the chosen size in x and y, and onDraw builds every shape from x alone,
 * so a view taller than it is wide leaves empty space below the circle. setProgress stores the
 * sweep and asks for a redraw. The first draw after a listener is set reports the inner disc
 * bounds once.
 */
package com.valderix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.valderix.orbinetwork_trucking.R;

public class CustomCircle extends View {

	Context context;

	Paint paint;			

	private CustomCircleMeasures cCMeasures;

	int iWidth = 15;

	private int progress = 0;
	Rect rect, rectTxt;
	/**
	 * rectIn bounds the inner disc and rectEx the ring, which is wider by iWidth on every side;
	 * rectTxt receives the label bounds.
	 */
	RectF rectIn, rectEx;

	private boolean justOne;

	private View view;

	public CustomCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		rect = new Rect();
		rectIn = new RectF();
		rectTxt = new Rect();
		rectEx = new RectF();
		justOne = true;
		view = this;
	}
	/**
	 * Width and height chosen in onMeasure; both stay 0 until the first measure pass.
	 */
	int x,y;
	@Override
	protected void onDraw(Canvas canvas) {

		int xDec = (x/4);
		int xHaf = (x/2);

		paint.setColor(Color.RED);
		paint.setStrokeWidth(10f);
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		rect.set(0, 0, x, y);

		// Example with x = 100: xDec is 25 and xHaf is 50, so the disc spans 25 to 75 and the ring
		// spans 10 to 90.
		rectIn.set(xDec, xDec, xHaf + xDec, xHaf + xDec);

		rectEx.set(xDec - iWidth, xDec - iWidth, xHaf + xDec + iWidth, xHaf + xDec + iWidth);

		// border
		paint.setColor(context.getResources().getColor(R.color.trans_red));
		canvas.drawOval(rectEx, paint);

		paint.setColor(context.getResources().getColor(R.color.red_dark));
		// progress is the sweep in degrees starting at -90, which is the top, so a value of 360
		// closes the ring.
		canvas.drawArc (rectEx, -90f, progress, false, paint);

		// filled inner circle
		paint.setStyle(Paint.Style.FILL);
		// The colour is still red_dark from the arc, so the disc is filled in that colour.
		canvas.drawOval(rectIn, paint);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3f);

		//typeface
		Typeface tf = Typeface.DEFAULT_BOLD;	
		paint.setTypeface(tf);
		// Text scales with the width: x = 100 gives a size of 12.
		int textSize = (x/8);
		paint.setTextSize(textSize);


		String txt = "SOS";
		paint.getTextBounds(txt, 0, txt.length(), rectTxt);

		// Centres the label horizontally; adding a third of the text height lowers the baseline so
		// the glyphs sit roughly around the centre.
		canvas.drawText (txt, (xHaf - (rectTxt.width()/2)) , xHaf +rectTxt.height()/3 , paint);

		// callback
		if (cCMeasures != null && justOne) {
			// justOne turns false after this report and nothing resets it, so later size changes
			// are never reported.
			cCMeasures.getMeasurement(rectIn);
			justOne = false;
		}
		super.onDraw(canvas);
	}


	public void setProgress(int progress) {
		this.progress = progress;
		try {
			view.invalidate();
		} catch (Exception e) {}
	}

	public interface CustomCircleMeasures {
		public void getMeasurement(RectF rect);
	}

	public void setCustomCircle(CustomCircleMeasures cCMeasures) {
		this.cCMeasures = cCMeasures;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Used as the size when the parent leaves it open (UNSPECIFIED), and as the cap under
		// AT_MOST.
		int desiredWidth = 100;
		int desiredHeight = 100;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		//Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			//Must be this size
			x = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			x = Math.min(desiredWidth, widthSize);
		} else {
			//Be whatever you want
			x = desiredWidth;
		}

		//Measure Height
		if (heightMode == MeasureSpec.EXACTLY) {
			//Must be this size
			y = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			y = Math.min(desiredHeight, heightSize);
		} else {
			//Be whatever you want
			y = desiredHeight;
		}

		setMeasuredDimension(x, y);
	}

}
