/*
 * Shows a speed reading as a number with a unit line over a gauge drawn behind the text: a
 * 280-degree arc whose sweep is proportional to the reading against a speed limit loaded at
 * construction. Readings enter through invalidate(int, int, boolean). That method either sets the
 * sweep at once or, for a jump of more than one below the limit, starts a worker thread that steps
 * the value by one every 15 ms and posts each step back through the same method. At or above the
 * limit the arc is replaced by a red ring whose width a second thread pulses every 60 ms. Both
 * threads reach the UI through the activity given to setActivity, so no step or pulse is shown
 * until it is set.
 */
package com.valderix.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;

public class SpeedometerTxt extends AppCompatTextView
{

    /**
     * Sweep of the value arc in degrees, reaching limit at the speed limit; onDraw raises it to at
     * least 1 so a dot is drawn even at zero or the initial -1 reading.
     */
    private int moveTo = 0;
    /**
     * Arc start angle and total sweep in Canvas degrees (0 at three o'clock, clockwise): the arc
     * runs from 130 to 410, that is 50, leaving an 80-degree gap centred on the bottom.
     */
    private static final int start = 130, limit = 280;
    private float speedLimit;
    private RectF rect;
    private Paint p;
    private String termination;
    private Activity act;
    private float density;
    private boolean excedded;
    private Thread tExcedded;
    /**
     * True while an animation thread owns the gauge; a new reading then applies directly and
     * cancels that animation.
     */
    private boolean adjust;
    /**
     * progress is the last value applied, -1 before any reading; exceddedIncrease is the pulse
     * offset, from -4 to 15, that widens the red ring.
     */
    private int exceddedIncrease, progress = -1;
    private int updateCounter = 0;
    private int adjusting = 0; // counts animations started or cut short by a newer reading

    public SpeedometerTxt(Context context)
    {
        super(context);
        init(context);
    }

    public SpeedometerTxt(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);

    }

    public SpeedometerTxt(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private boolean starting;

    /**
     * Loads the digital font, the speed limit and the unit text, and makes the view draggable. It
     * then picks one of three circular backgrounds by the stored imgS value, using the first for
     * any value other than 1 or 2.
     */
    private void init(Context c)
    {
        Typeface face = Typeface.createFromAsset(c.getAssets(), "fonts/digital.ttf");
        this.setTypeface(face);

        speedLimit = Tools.getDefaultSpeedInt(c);
        setOnTouchListener(Tools.setDraggableView);

        density = c.getResources().getDisplayMetrics().density;
        termination = Tools.getDefaultSpeedTermination();

        starting = true;

        int val = Tools.getSharedInt(c, "Info", "imgS");
        if (val == 1)
            this.setBackgroundResource(R.drawable.circle_orange2);
        else if (val == 2)
            this.setBackgroundResource(R.drawable.circle_orange3);
        else
            this.setBackgroundResource(R.drawable.circle_orange);
    }

    /**
     * Set by imageResized so that onDraw rebuilds the arc bounds for the current canvas size.
     */
    private boolean forceReload = false;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Geometry is recomputed from the canvas on each draw. With a 500 px wide canvas, indent
        // is 73, the stroke dim is 50, normalTickInnerMargin is 500 - 250 - 73 = 177 (the arc's
        // radius), and at density 2 textSize is 500 / 10 = 50 sp.
        int centreX = (canvas.getWidth() / 2);
        int centreY = (canvas.getHeight() / 2);
        int indent = (int) (canvas.getWidth() / 6.8);
        int dim = canvas.getWidth() / 10;
        final int textSize = canvas.getWidth() / (int) (density * 5);


        int normalTickInnerMargin = canvas.getWidth() - (canvas.getWidth() / 2) - indent;

        if (moveTo < 1) moveTo = 1;

        // rect is built on the first draw and rebuilt while forceReload is set. updateCounter sits
        // at 1 after the first draw, so a resize rebuilds it on two draws (1 to 2, then 2 resets
        // to 0 and increments back to 1) before forceReload is cleared.
        if (rect == null || (forceReload && updateCounter < 3))
        {
            rect = new RectF();
            rect.set(
                    0 + indent,
                    0 + indent,
                    canvas.getWidth() - indent,
                    canvas.getHeight() - indent
            );

            if (updateCounter == 2)
            {
                updateCounter = 0;
                forceReload = false;
            }
            updateCounter++;
            this.setTextSize(textSize);
        }

        if (p == null)
            p = new Paint();

        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setShader(null);
        p.setStrokeWidth(dim);

        // Below the limit this draws a blurred translucent track over the full sweep. Then comes a
        // dark band 7 px wider than the coloured arc drawn over it, which leaves a dark edge of
        // 3.5 px on each side.
        if (!excedded)
        {
            p.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.INNER));
            p.setColor(Color.argb(80, 100, 100, 100));
            p.setStrokeWidth(dim + 7);
            canvas.drawArc(rect, start, limit, false, p);

            p.setColor(Color.DKGRAY);
            p.setStrokeWidth(dim + 7);
            canvas.drawArc(rect, start, moveTo, false, p);

            p.setColor(Color.RED);
            p.setStrokeWidth(dim);
            //GREEN, YELLOW, RED
            int[] color = {Color.GREEN, Color.YELLOW, Color.RED};
            // The gradient spreads green, yellow and red evenly from three o'clock. Rotating it 90
            // degrees puts green at the bottom, so the arc starts mostly green near 130, is yellow
            // at the top (270) and is almost red at its end.
            Shader shader = new SweepGradient(centreX, centreY, color, null);

            Matrix matrix = new Matrix();
            matrix.setRotate(90, centreX, centreY);
            shader.setLocalMatrix(matrix);
            p.setShader(shader);
            canvas.drawArc(rect, start, moveTo, false, p);
        }
        else
        {
            // At or over the limit the arc gives way to a full ring on the same radius. Its width
            // is the base stroke plus twice the pulse offset, e.g. dim 50 and offset 15 give 80,
            // and the dark ring 2 px wider leaves a 1 px edge around the red one.
            p.setShader(null);
            p.setColor(Color.DKGRAY);
            float innerDim = p.getStrokeWidth() + (exceddedIncrease * 2);

            p.setStrokeWidth(innerDim + 2);
            canvas.drawCircle(centreX, centreY, normalTickInnerMargin, p);

            p.setStrokeCap(Paint.Cap.ROUND);

            p.setColor(Color.RED);
            p.setStrokeWidth(innerDim);
            canvas.drawCircle(centreX, centreY, normalTickInnerMargin, p);
        }
    }

    public void setActivity(Activity act)
    {
        this.act = act;
    }

    /**
     * Starts or stops the pulse thread. The thread loops only while excedded is true, and the
     * interrupt that stops it also ends it.
     */
    private synchronized void showExcedded(final boolean start)
    {
        // At most one pulse thread is held. It is built only when none is held, and stopping drops
        // the reference so the next start builds a new one, as a Thread cannot be started twice.
        if (tExcedded == null)
            tExcedded = new Thread(new Runnable()
            {
                int inc = 0;
                boolean inverse = false;

                public void run()
                {
                    while (excedded)
                    {
                        // inc climbs to 15, falls to -4 and climbs again, one step per 60 ms tick,
                        // so after the first rise a full swell-and-shrink takes 38 steps, about
                        // 2.3 s.
                        if (inc >= 15 && !inverse)
                        {
                            inverse = true;
                            inc--;
                        }
                        else if (inc <= -4 && inverse)
                        {
                            inverse = false;
                            inc++;
                        }
                        else if (inverse) inc--;
                        else inc++;
                        final int increase = inc;

                        try
                        {
                            Thread.sleep(60);
                        }
                        catch (Exception ex)
                        {
                            // An interrupt from showExcedded(false) lands here, during the sleep
                            // or at the next one, and ends the thread.
                            return;
                        }

                        if (SpeedometerTxt.this.act != null)
                            SpeedometerTxt.this.act.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Re-applies the last value with fromThread false. Since it
                                    // matches progress, it takes the direct path, leaves the text
                                    // alone, and only updates exceddedIncrease and redraws.
                                    SpeedometerTxt.this.invalidate(progress, increase, false);

                                }
                            });
                    }

                }
            });

        if (start) tExcedded.start();
        else
        {
            tExcedded.interrupt();
            tExcedded = null;
        }
    }

    private synchronized void adjustSpeedometer(final int start, final int finish, final int increase)
    {
        // Each animation takes a new id. Once adjusting moves past it, this thread's posted steps
        // and final update are ignored, though its loop still runs to finish.
        final int adjustId = ++adjusting;
        Thread animation = new Thread(new Runnable()
        {

            int inc = start;

            public void run()
            {

                boolean isDrecresing = false;

                if (start > finish) isDrecresing = true;

                // Moves one unit per 15 ms toward finish, so a jump from 20 to 50 takes 30 steps,
                // about 0.45 s, with no sleep after the last step.
                while (inc != finish)
                {

                    if (isDrecresing) inc--;
                    else inc++;

                    final int incF = inc;

                    if (SpeedometerTxt.this.act != null)
                        SpeedometerTxt.this.act.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Steps go through invalidate with fromThread true, so they always
                                // apply directly and never rewrite the text.
                                if (adjustId == adjusting) SpeedometerTxt.this.invalidate(incF, increase, true);
                            }
                        });


                    if (inc != finish)
                        try
                        {
                            Thread.sleep(15);
                        }
                        catch (Exception ex)
                        {
                        }
                }
                // These are written on the UI thread after the last step, unless a newer reading cut
                // this animation short. adjust being cleared lets later large jumps start a new animation.
                SpeedometerTxt.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (adjustId != adjusting) return;
                        progress = finish;
                        adjust = false;
                    }
                });
            }
        });
        animation.start();
    }

    /**
     * Applies a new reading. The sweep is set directly when the value is within 1 of the current
     * one, an animation runs, the value is at or over the limit, or the call comes from the
     * animation. Otherwise the old sweep is kept and an animation starts from the old value. With
     * a 70 limit and current 20, a new 21 gives moveTo 21 * 280 / 70 = 84, while a new 50 animates
     * from 20 to 50.
     */
    public void invalidate(int progress, int increase, boolean fromThread)
    {

        if (progress >= (this.progress - 1)
                && progress <= (this.progress + 1)
                || adjust
                || !(progress < speedLimit)
                || fromThread)
        {
            moveTo = (int) ((progress * (float) limit) / speedLimit);
            this.progress = progress;
            // A reading that arrives while an animation runs cuts it short.
            if (adjust && !fromThread)
            {
                adjusting++;
                adjust = false;
            }
        }
        else
        {
            // A first jump after construction animates from -1, whose negative sweep onDraw clamps
            // to 1.
            moveTo = (int) ((this.progress * (float) limit) / speedLimit);
            adjust = true;
            adjustSpeedometer(this.progress, progress, increase);
        }

        // Text colour and excedded change only when the limit is crossed, so repeated readings on
        // one side leave them as they are.
        if (progress >= speedLimit && !excedded)
        {
            this.setTextColor(Color.RED);
            excedded = true;
        }
        else if (progress < speedLimit && excedded)
        {
            this.setTextColor(Color.BLACK);
            excedded = false;
        }

        // While at or over the limit the ring width follows the increase passed in; a value below
        // -4 keeps the previous width.
        if (progress >= speedLimit && increase >= -4) exceddedIncrease = increase;

        // The pulse starts on entering the excess state and stops on leaving it.
        if (excedded && tExcedded == null) showExcedded(true);
        else if (!excedded && tExcedded != null && tExcedded.isAlive()) showExcedded(false);

        // Text is rewritten only for real updates, never for animation steps, and only when the
        // number shown differs.
        if (!this.getText().toString().startsWith(progress + "\n") && !fromThread)
        {
            // Html.fromHtml with flags exists only from API 24, so older devices use the
            // one-argument overload. In both, <br> becomes the newline the startsWith check above
            // looks for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                this.setText(Html.fromHtml("<big><big><b>" + progress + "</b></big></big><br><Small>" + termination + "</small>", Html.FROM_HTML_MODE_LEGACY));
            else
                this.setText(Html.fromHtml("<big><big>" + progress + "</big></big><br><Small>" + termination + "</small>"));

        }
        // Forces a redraw even when the text did not change, so the gauge shows the new moveTo.
        invalidate();
    }

    /**
     * Marks the arc bounds stale and redraws, so onDraw rebuilds them for the current canvas size.
     */
    public void imageResized()
    {
        forceReload = true;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The pulse thread would keep the view and its activity; the next reading starts it again.
        if (tExcedded != null) showExcedded(false);
        super.onDetachedFromWindow();
    }
}
