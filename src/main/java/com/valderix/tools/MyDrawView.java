/*
 * Signature pad with two layers. Finished strokes are drawn into an offscreen white bitmap; the
 * stroke under the finger is held in a Path. onDraw paints the bitmap and then the path. Touch
 * events extend the path, and ACTION_UP commits it into the bitmap. clear wipes both. The bitmap
 * is made in onSizeChanged, so a stroke ended before the view has a size is not kept.
 */
package com.valderix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad of the layout firma: finger strokes are drawn in black on a white bitmap, which is
 * what Tools.saveImage captures when it draws the view.
 */
public class MyDrawView extends View {

    /**
     * Shared by the committed and the live stroke, so both look the same.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;

    public MyDrawView(Context c, AttributeSet attrs) {
        super(c, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-size pass keeps the current bitmap.
        if (w <= 0 || h <= 0)
            return;
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(bitmap);
        // Example: growing from 400x200 to 800x200 copies the old strokes to the top-left and
        // leaves the rest white. Shrinking crops them.
        if (old != null)
            canvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bitmap != null)
            c.drawBitmap(bitmap, 0, 0, null);
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new contour, so separate strokes are not joined.
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // The finished stroke goes into the bitmap, so the path only holds the current one.
                if (canvas != null)
                    canvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                // Other actions are not consumed. This includes second-finger actions, since
                // getAction is not masked.
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        path.reset();
        // Erasing in place keeps the canvas bound to the same bitmap.
        if (bitmap != null)
            bitmap.eraseColor(Color.WHITE);
        invalidate();
    }
}
