/*
 * Base class for circular progress views. Subclasses do the drawing in onDrawInternal, while this
 * class supplies configured paints, a square size, circle bounds and animated progress. init reads
 * colours, title, subtitle, shadow and stroke width from the CircularProgressBar styleable,
 * falling back to colour resources when a colour is absent. onMeasure fits mCircleBounds to the
 * measured square for subclasses to draw in. animateProgressTo runs an ObjectAnimator whose update
 * listener pushes integer progress through setProgress, and setProgress and the setters invalidate
 * to trigger a redraw.
 */
package pak.PMPiaggio.v2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import pak.PMPiaggio.R;

public abstract class CircularProgressBar extends ProgressBar {

    protected static final String TAG = "CircularProgressBar";

    /**
     * Static and mutable, so a change affects every later animation of every instance.
     */
    public static long ANIMATION_DURATION = 200; // ANIMATION_DURATION in ms

    protected String mTitle = "";
    protected String mSubTitle = "";
    /**
     * Overwritten in init by the strokeWidth attribute, in pixels, and used for both arc paints
     * and the circle inset.
     */
    protected int mStrokeWidth = 1;
    protected static final int STROKE_WIDTH = 1;
    // drawing tools
    protected final RectF mCircleBounds = new RectF();
    public final Paint mProgressColorPaint = new Paint();
    protected final Paint mBackgroundColorPaint = new Paint();
    protected final Paint mTitlePaint = new Paint();
    protected final Paint mSubtitlePaint = new Paint();

    protected boolean mHasShadow = true;

    protected boolean mFillSegment = false;

    protected int mShadowColor = Color.BLACK;

    /**
     * Progress is reported only when its integer value changes, and finish comes after the end
     * value has been set.
     */
    public interface ProgressAnimationListener {
        public void onAnimationStart();

        public void onAnimationFinish();

        public void onAnimationProgress(int position);
    }

    public CircularProgressBar(Context context) {
        super(context);

        // With null attrs, obtainStyledAttributes yields no values, so every attribute falls back
        // to its default.
        init(null, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs,
			int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    @SuppressLint("NewApi")
	public void init(AttributeSet attrs, int defStyle) {

        // In the layout editor only a green background is set, and the paints keep their defaults.
        if (isInEditMode()) {
            setBackgroundColor(Color.GREEN);
        } else {
            // Disable hardware acceleration for this drawing operation
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Load attributes from XML or default
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CircularProgressBar, defStyle, 0);

            final Resources res = getResources();

            mHasShadow = a.getBoolean(
					R.styleable.CircularProgressBar_bShowShadow, true);

            mFillSegment = a.getBoolean(
					R.styleable.CircularProgressBar_bFillSegment, false);

            // Colours are read as strings and parsed by Color.parseColor, so they must be
            // "#RRGGBB"-style or named colours; an unparsable value throws
            // IllegalArgumentException.
            String progressColor = a
					.getString(R.styleable.CircularProgressBar_progressColor);

            // A null string means the attribute is absent, so the default colour resource is used.
            if (progressColor == null) {
                mProgressColorPaint.setColor(res
						.getColor(R.color.circular_progress_default_progress));
            } else {
                mProgressColorPaint.setColor(Color.parseColor(progressColor));
            }

            String bgColor = a
					.getString(R.styleable.CircularProgressBar_backgroundColor);

            if (bgColor == null) {
                mBackgroundColorPaint.setColor(res
						.getColor(R.color.circular_progress_default_background));
            } else {
                mBackgroundColorPaint.setColor(Color.parseColor(bgColor));
            }

            String titleColor = a
					.getString(R.styleable.CircularProgressBar_titleColor);

            if (titleColor == null) {
                mTitlePaint.setColor(res
						.getColor(R.color.circular_progress_default_title));
            } else {
                mTitlePaint.setColor(Color.parseColor(titleColor));
            }

            String subtitleColor = a
					.getString(R.styleable.CircularProgressBar_subTitleColor);

            if (subtitleColor == null) {
                mSubtitlePaint.setColor(res
						.getColor(R.color.circular_progress_default_subtitle));
            } else {
                mSubtitlePaint.setColor(Color.parseColor(subtitleColor));
            }

            String title = a
					.getString(R.styleable.CircularProgressBar_title);

            // Without the attribute the title stays the empty string it was initialised to.
            if (title != null) {
                mTitle = title;
            }

            String subtitle = a
					.getString(R.styleable.CircularProgressBar_subTitle);

            if (subtitle != null) {
                mSubTitle = subtitle;
            }

            // Converted to whole pixels; without the attribute it is 1 px.
            mStrokeWidth = a.getDimensionPixelSize(R.styleable.CircularProgressBar_strokeWidth,STROKE_WIDTH);

            // Recycled only after the last read, since a TypedArray must not be used once
            // recycled.
            a.recycle();

            // set up a new paints

            mProgressColorPaint.setAntiAlias(true);
            // FILL_AND_STROKE also fills the inside of shapes drawn with this paint, not just
            // their outline.
            if (mFillSegment)
                mProgressColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            else
                mProgressColorPaint.setStyle(Paint.Style.STROKE);
            mProgressColorPaint.setStrokeWidth(mStrokeWidth);

            mBackgroundColorPaint.setAntiAlias(true);
            mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
            mBackgroundColorPaint.setStrokeWidth(mStrokeWidth);

            // Text sizes are raw pixels, not scaled for screen density.
            mTitlePaint.setTextSize(60);
            mTitlePaint.setStyle(Paint.Style.FILL);
            mTitlePaint.setAntiAlias(true);
            // Typeface.create looks up a family by name and falls back to a default typeface if
            // none matches.
            mTitlePaint.setTypeface(Typeface.create("Roboto-Thin",Typeface.NORMAL));

            mTitlePaint.setShadowLayer(0.1f,0f,1f,Color.GRAY);

            mSubtitlePaint.setTextSize(20);
            mSubtitlePaint.setStyle(Paint.Style.FILL);
            mSubtitlePaint.setAntiAlias(true);
            mSubtitlePaint.setTypeface(Typeface.create("Roboto-Thin",Typeface.BOLD));
        }

    }

    @Override
    protected final synchronized void onDraw(Canvas canvas) {
        // The subclass draws first and ProgressBar's own drawing comes after it. Being final,
        // onDraw cannot be overridden, so onDrawInternal is the only drawing hook.
        onDrawInternal(canvas);
        super.onDraw(canvas);
    }

    /**
     * Makes the view square, using the smaller of the default width and
     * height, and fits the circle bounds inside it.
     * 
     * @param widthMeasureSpec
     *            Semantics of the width requested by the parent -- EXACTLY,
     *            AT_MOST, or UNSPECIFIED -- and the size, in pixels.
     * @param heightMeasureSpec
     *            Semantics of the height requested by the parent -- EXACTLY,
     *            AT_MOST, or UNSPECIFIED -- and the size, in pixels.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the spec size for EXACTLY and AT_MOST and the suggested minimum for
        // UNSPECIFIED.
        final int defaultHeight = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
        final int defaultWidth = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);

        // Both sides take the smaller size, making the view square: width exactly 300 and height
        // at most 200 give 200 by 200.
        final int setW = Math.min(defaultHeight, defaultWidth);
        final int setH = Math.min(defaultHeight, defaultWidth);

        setMeasuredDimension(setW, setH);

        // Inset by half the stroke because a stroke is centred on its path. With stroke 10 on a
        // 200 square, the bounds are (5,5,195,195). Integer division makes stroke 5 give
        // (2,2,198,198).
        mCircleBounds.set(mStrokeWidth / 2, mStrokeWidth / 2, setW
				- mStrokeWidth / 2, setH - mStrokeWidth / 2);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // invalidate makes the subclass redraw for every progress change, including those from the
        // animation.
        super.setProgress(progress);
        invalidate();
    }

    /**
     * Animate the views progress to a specific value
     *
     * @param start
     *            the progress the view should animate from
     * @param end
     *            the progress the view should animate to
     * @param listener
     *            a listener for callbacks from the animation (can be null)
     */
    public void animateProgressTo(int start, final int end, final ProgressAnimationListener listener) {
        // A start of 0 is not applied up front; the first animation update sets progress to 0 if
        // it differs.
        if (start != 0) {
            setProgress(start);
        }

        // ObjectAnimator looks for a setAnimateProgress(float) setter on this object, while the
        // update listener below sets progress whether or not that setter exists.
        ObjectAnimator pbarAnimation = ObjectAnimator.ofFloat(this, "animateProgress", start, end);
        pbarAnimation.setDuration(ANIMATION_DURATION);
        pbarAnimation.setInterpolator(new LinearInterpolator());

        pbarAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The end value is set here because truncation in the updates can stop one short,
                // for example at 99 when animating to 100. Animator also calls onAnimationEnd
                // after a cancel, so a cancelled animation jumps to end too.
                setProgress(end);
                if (listener != null) {
                    listener.onAnimationFinish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        pbarAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The float is truncated, so 49.7 becomes 49.
                int progress = ((Float) valueAnimator.getAnimatedValue())
                        .intValue();

                if (progress != getProgress()) {
                    setProgress(progress);

                    if (listener != null) {
                        listener.onAnimationProgress(progress);
                    }
                }
            }
        });

        pbarAnimation.start();
    }

    /**
     * Implemented by subclasses to draw the circle, usually within mCircleBounds and with the
     * paints configured in init.
     */
    protected abstract void onDrawInternal(Canvas canvas);

    /**
     * Each setter stores its value and invalidates, so the change shows on the next draw.
     */
    public synchronized void setTitle(String title){
        this.mTitle = title;
        invalidate();
    }

    public synchronized void setSubTitle(String subtitle){
        this.mSubTitle = subtitle;
        invalidate();
    }

    public synchronized void setSubTitleColor(int color){
        this.mSubtitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setTitleColor(int color){
        this.mTitlePaint.setColor(color);
        invalidate();
    }


    public synchronized void setHasShadow(boolean hasShadow){
        this.mHasShadow = hasShadow;
        invalidate();
    }

    public synchronized void setShadow(int shadow){
        this.mShadowColor = shadow;
        invalidate();
    }

    /**
     * Returns the title stored by init or setTitle; it is never null unless null was passed to
     * setTitle.
     */
    public String getTitle(){
        return this.mTitle;
    }

    public boolean getHasShadow(){
        return this.mHasShadow;
    }
}
