/*
 * Half-circle gauge: a thick background band over the upper 180 degrees and a progress arc drawn
 * from the top (270 degrees) that swings left or right of centre. onMeasure resizes the base
 * class's mCircleBounds and background stroke, and onDrawInternal turns progress into a signed
 * sweep.
 */
package pak.PMPiaggio.v2.dash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import pak.PMPiaggio.v2.CircularProgressBar;

public class RollProgressBar extends CircularProgressBar
{
	
	private final RectF mProgressCircleBounds = new RectF();
	
	public RollProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RollProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RollProgressBar(Context context)
	{
		super(context);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The bottom of the bounds set by the base onMeasure is taken as the side length; step is
        // a quarter of it.
        float width = mCircleBounds.bottom;
        int step = (int)(width/4);
        
        mCircleBounds.set(step / 2, step / 2, width - step / 2, width - step / 2);
        // The background band is a quarter side plus one stroke wide.
        mBackgroundColorPaint.setStrokeWidth(step + mStrokeWidth);

        mProgressCircleBounds.set(mStrokeWidth / 2, mStrokeWidth / 2,
                                  width - mStrokeWidth / 2, width - mStrokeWidth / 2);
	}

	@Override
	protected void onDrawInternal(Canvas canvas)
	{
		float angle = (float)getProgress()/getMax()*180;
		
		canvas.drawArc(mCircleBounds, 180, 180, false, mBackgroundColorPaint);
        // Sweep is angle minus 90, so half of max draws nothing, less sweeps left and more sweeps
        // right; example: 750 of 2000 gives 67.5 - 90 = -22.5 degrees.
        canvas.drawArc(mProgressCircleBounds, 270, angle - 90, mFillSegment, mProgressColorPaint);
	}
}
