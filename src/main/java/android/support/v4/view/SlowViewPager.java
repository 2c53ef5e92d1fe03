package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page changes scroll slowly: every settle to a page, after a swipe or a
 * setCurrentItem(item, true), takes ANIMATION_DURATION ms. ViewPager computes its own (shorter)
 * duration and hands it to its private scroller, so that scroller is swapped for one that keeps
 * the fixed duration.
 */
public class SlowViewPager extends ViewPager {

    private static final String TAG = "SlowViewPager";

    /** Length of one page change in ms. */
    public static final int ANIMATION_DURATION = 900;

    public SlowViewPager(Context context) {
        super(context);
        slowDown();
    }

    public SlowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        slowDown();
    }

    private void slowDown() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, ANIMATION_DURATION);
                }
            });
        } catch (Exception e) {
            // the pager keeps its normal speed
            Log.e(TAG, "cannot set the scroll duration", e);
        }
    }
}
