/*
 * Draws a small map marker whose shape depends on type: a circle for loading and unloading (filled
 * or outlined according to fill), an upward triangle for pick_up, a downward triangle for drop_off
 * and a diamond for unhook, each labelled with number. Sizes and text offsets are set for 160 dpi
 * and rescaled to the screen density on every draw. Any other type draws nothing.
 */
package com.valderix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import com.valderix.orbinetwork_trucking.R;

public class DrawForms extends View{	
	String type, number; 
	int color;
	boolean fill;
	Paint paint;
	Path path;
	RectF oval,cOval;
	Context context;
	/**
	 * Base sizes at 160 dpi; onDraw resets them, with textSize set to 13, before scaling.
	 */
	int xWidht = 25;
	int textSize = 12;
	int textPosY = 15;
	int textPosX = 9;
	public DrawForms(Context context,String type,int color,String number, boolean fill) {
		super(context);
		this.context = context;
		this.type = type;
		this.color = color;
		this.number = number;
		this.fill = fill;
		paint = new Paint();
		path = new Path();
		oval = new RectF();
		cOval = new RectF();
		
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Resetting the sizes before each scaling keeps repeated draws from multiplying them
		// again.
		xWidht = 25;
		textSize = 13;
		textPosY = 15;
		textPosX = 9;
		
		float density = Tools.getScreenDensity(context);
		// Scale against 160 dpi: 320 dpi gives 2, 240 dpi gives 1.5 and 120 dpi gives 0.75.
		density = density/DisplayMetrics.DENSITY_DEFAULT;		
		// The compound assignments cast back to int and truncate: at 240 dpi xWidht becomes 37,
		// textSize 19, textPosY 22 and textPosX 13.
		xWidht *= density;
		textSize *= density;
		textPosY *= density;
		textPosX *= density;
		
		paint.setColor(color);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		if (type.equalsIgnoreCase("loading")) {
			
			if (fill) {
				paint.setStyle(Paint.Style.FILL);
			}else{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
			}			
			// Centre and radius use integer halves, so at 240 dpi both are 18.
			canvas.drawCircle(xWidht/2, xWidht/2, xWidht/2, paint);
			
			// The label colour contrasts with the circle: white on a filled disc, orange_orbit on
			// an outline.
			if (fill) {
				paint.setColor(getResources().getColor(R.color.white));
			}else{
				paint.setColor(getResources().getColor(R.color.orange_orbit));
			}
			paint.setTypeface(Typeface.SERIF);	
			paint.setTextSize(textSize);
			
			// Longer numbers shift left by fixed pixel amounts that are not scaled by density;
			// three digits also drop to an unscaled size of 8, and four or more digits draw no
			// label.
			if (number.length() == 1) {				
				canvas.drawText(number, textPosX, textPosY, paint);
			}else if (number.length() == 2) {
				canvas.drawText(number,textPosX-2,textPosY, paint);
			}else if (number.length() == 3){
				paint.setTextSize(8);
				canvas.drawText(number,textPosX-4, textPosY, paint);
			}			
			
		}else if(type.equalsIgnoreCase("unloading")){
			
			if (fill) {
				paint.setStyle(Paint.Style.FILL);
			}else{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
			}
			
			canvas.drawCircle(xWidht/2, xWidht/2, xWidht/2, paint);
									
			if (fill) {
				paint.setColor(getResources().getColor(R.color.white));
			}else{
				paint.setColor(getResources().getColor(R.color.orange_orbit));
			}
			paint.setTypeface(Typeface.SERIF);
			paint.setTextSize(textSize);
			if (number.length() == 1) {				
				canvas.drawText(number, textPosX, textPosY, paint);
			}else if (number.length() == 2) {
				canvas.drawText(number,textPosX-2, textPosY, paint);
			}else if (number.length() == 3){
				paint.setTextSize(8);
				canvas.drawText(number,textPosX-4, textPosY, paint);
			}
						
		}else if(type.equalsIgnoreCase("pick_up")){
			
			// Triangle with its apex at the top centre and its base along the bottom edge.
			path.moveTo(xWidht/2, 0);
			path.lineTo(0, xWidht);
			path.lineTo(xWidht, xWidht);
			path.lineTo(xWidht/2, 0);
			
			canvas.drawPath(path, paint);
			
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(3);
			paint.setTypeface(Typeface.SERIF);
			paint.setTextSize(textSize);
			if (number.length() == 1) {				
				// The baseline sits two pixels lower than in the circles, toward the wider base of
				// the triangle.
				canvas.drawText(number, textPosX, textPosY+2, paint);
			}else if (number.length() == 2) {
				canvas.drawText(number, textPosX-2, textPosY+2, paint);
			}else if (number.length() == 3){
				paint.setTextSize(8);
				canvas.drawText(number,textPosX-4, textPosY+2, paint);
			}
			
		}else if(type.equalsIgnoreCase("drop_off")){							
			
			// On an empty path the first lineTo starts from the origin, so this triangle runs
			// top-left, top-right, bottom centre and points down.
			path.lineTo(xWidht, 0);
			path.lineTo(xWidht/2, xWidht);
			path.lineTo(0, 0);			
			
			canvas.drawPath(path, paint);
			
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(3);
			paint.setTypeface(Typeface.SERIF);
			paint.setTextSize(textSize);
			
			if (number.length() == 1) {
				canvas.drawText(number, textPosX, textPosY-1, paint);
			}else if (number.length() == 2) {
				// This triangle narrows toward the bottom, so labels sit one pixel higher, and
				// two- and three-digit numbers shift further left (5 and 7 pixels) than in the
				// other shapes.
				canvas.drawText(number, textPosX-5, textPosY-1, paint);
			}else if (number.length() == 3){
				paint.setTextSize(8);
				canvas.drawText(number,textPosX-7, textPosY-1, paint);
			}
									
		}else if(type.equalsIgnoreCase("unhook")){
			
			// Diamond with its corners at the midpoints of the four sides of the xWidht square.
			path.moveTo(xWidht/2, 0);
			path.lineTo(0, xWidht/2);
			path.lineTo(xWidht/2, xWidht);
			path.lineTo(xWidht, xWidht/2);
			
			canvas.drawPath(path, paint);	
			
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(3);
			paint.setTypeface(Typeface.SERIF);
			paint.setTextSize(textSize);
			
			if (number.length() == 1) {				
				canvas.drawText(number, textPosX, textPosY, paint);
			}else if (number.length() == 2) {
				canvas.drawText(number, textPosX-2, textPosY, paint);
			}else if (number.length() == 3){
				paint.setTextSize(8);
				canvas.drawText(number,textPosX-4, textPosY, paint);
			}
										
		}
	}				
}
