/*
 * Circular gauge drawn as a 270-degree arc starting at 135 degrees, with five concentric full
 * rings behind it, outer and inner outlines, and two radial lines closing the gap at the bottom.
 * onMeasure derives every bound from the larger measured side split into 14 steps and caches them;
 * onDrawInternal only reads those bounds and the current progress. It uses the CircularProgressBar
 * fields mBackgroundColorPaint, mProgressColorPaint, mStrokeWidth, mCircleBounds and mFillSegment.
 */
package pak.PMPiaggio.v2.dash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import pak.PMPiaggio.R;
import pak.PMPiaggio.v2.CircularProgressBar;

public class EcoRideProgressBar extends CircularProgressBar
{
	/**
	 * Paint for the five rings and the outermost arc; its stroke width and anti-aliasing follow
	 * the base paints.
	 */
	protected Paint mCirclesColorPaint;
	private final RectF mOuterCircleBounds = new RectF();
	private final RectF mInnerCircleBounds = new RectF();
	private final RectF mProgressCircleBounds = new RectF();
	private final RectF[] mCirclesBounds = new RectF[] 
	{ 
		new RectF(), 
		new RectF(), 
		new RectF(), 
		new RectF(), 
		new RectF(), 
	};
	private float[] segment1Coords = new float[4];
	private float[] segment2Coords = new float[4];
	
	public EcoRideProgressBar(Context context)
	{
		super(context);
	}

	public EcoRideProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EcoRideProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void init(AttributeSet attrs, int defStyle)
	{
		// Runs before the reads of mBackgroundColorPaint and mStrokeWidth below, which the base
		// class supplies.
		super.init(attrs, defStyle);

		mCirclesColorPaint = new Paint();
		mCirclesColorPaint.setColor(getResources().getColor(R.color.light_gray));
		mCirclesColorPaint.setAntiAlias(mBackgroundColorPaint.isAntiAlias());
		mCirclesColorPaint.setStyle(Paint.Style.STROKE);
		mCirclesColorPaint.setStrokeWidth(mStrokeWidth);
		mCirclesColorPaint.setStrokeCap(Paint.Cap.ROUND);

		mBackgroundColorPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The larger side keeps the gauge square; example: 280x252 gives size 280 and step 20.
        int size = Math.max(getMeasuredHeight(), getMeasuredWidth());
        int step = size/14;
        // The inner outline sits one step in plus half a stroke; with step 20 and stroke 8, n is
        // 24.
        int n = step + mStrokeWidth/2;
        
        mCircleBounds.set(mStrokeWidth / 2, mStrokeWidth / 2,
                          size - mStrokeWidth / 2, size - mStrokeWidth / 2);

        mOuterCircleBounds.set(mStrokeWidth*1.5f, mStrokeWidth*1.5f,
                               size - mStrokeWidth*1.5f, size - mStrokeWidth*1.5f);

        mInnerCircleBounds.set(n, n, size - n, size - n);

        // Rings start two steps in; with step 20 the five rings are inset 40, 60, 80, 100 and 120.
        int i = 2;
        for(RectF rect : mCirclesBounds)
        {
            rect.set(i*step, i*step, size - i*step, size - i*step);
            ++i;
        }

        // A stroke one step wide centred half a step in covers the band from the edge to one step
        // in.
        mProgressColorPaint.setStrokeWidth(step);

        int r = step/2;
        mProgressCircleBounds.set(r, r, size - r, size - r);

		float radius = size/2;
		// step2 is the radius times cos 45 degrees, placing the ends of the two radial lines at
		// the arc's gap.
		float step2 = radius*(float)Math.sqrt(2)/2f;
		// Segment 1 lies on the 135-degree direction; with size 280, step 20 and stroke 8 it runs
		// from about (49, 231) to (55.1, 224.9).
		segment1Coords[0] = radius - step2 + mStrokeWidth;
		segment1Coords[1] = radius + step2 - mStrokeWidth;
		segment1Coords[2] = radius - (radius - step)*(float)Math.sqrt(2)/2f;
		segment1Coords[3] = radius + (radius - step)*(float)Math.sqrt(2)/2f;

		// Segment 2 mirrors segment 1 across the vertical centre line, on the 45-degree side.
		segment2Coords[0] = 2*radius - segment1Coords[0];
		segment2Coords[1] = segment1Coords[1];
		segment2Coords[2] = 2*radius - segment1Coords[2];
		segment2Coords[3] = segment1Coords[3];
	}

	@Override
	protected void onDrawInternal(Canvas canvas)
	{
		int progress = getProgress();
		// Progress maps linearly onto 270 degrees, and a max of 0 draws no sweep; example: 900 of
		// 2000 gives 121.5 degrees.
		float angle = (getMax() > 0) ? (float)(progress)/getMax()*270:0;

		for(RectF rect : mCirclesBounds)
        {
            // Rings are drawn first so the arcs and lines land on top of them.
            canvas.drawArc(rect, 0, 360, false, mCirclesColorPaint);
        }

        canvas.drawArc(mProgressCircleBounds, 135, angle, mFillSegment, mProgressColorPaint);
		canvas.drawArc(mOuterCircleBounds, 135, 270, false, mBackgroundColorPaint);
        canvas.drawArc(mInnerCircleBounds, 135, 270, false, mBackgroundColorPaint);
		
        canvas.drawLine(segment1Coords[0], segment1Coords[1],
                        segment1Coords[2], segment1Coords[3], mBackgroundColorPaint);
        canvas.drawLine(segment2Coords[0], segment2Coords[1],
                        segment2Coords[2], segment2Coords[3], mBackgroundColorPaint);
        // The outermost arc uses the ring paint and is drawn last, over everything else.
        canvas.drawArc(mCircleBounds, 135, 270, false, mCirclesColorPaint);
	}

	public int getInnerWidth()
	{
		// View width minus 1.1 progress strokes; with step 20 that is width minus 22.
		return (int)(getWidth() - mProgressColorPaint.getStrokeWidth()*1.1f);
	}
}
