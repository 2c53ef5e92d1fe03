// Stand-in for the LoopViewPager library (com.imbryk.viewPager), which no registry here serves;
// written from the app's calls.
package com.imbryk.viewPager;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.SlowViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager whose pages loop: after the last page comes the first again, and before the first the
 * last. The app's adapter of count pages is wrapped in one of count + 2 loop positions: position 0
 * shows the last page, 1..count the pages 0..count-1, count + 1 the first page again. The app's
 * adapter gets the loop positions and maps them with toRealPosition. When a scroll settles on
 * one of the two extra positions, the pager jumps without animation to the same page inside.
 * getCurrentItem and setCurrentItem speak real page indices; setCurrentItem accepts -1 and count
 * to scroll across the seam.
 */
public class LoopViewPager extends SlowViewPager {

    private LoopAdapter loopAdapter;

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** The real page index (0..count-1) a loop position shows. */
    public static int toRealPosition(int position, int count) {
        if (count <= 0) {
            return 0;
        }
        return ((position - 1) % count + count) % count;
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE && loopAdapter != null) {
                    int count = loopAdapter.realCount();
                    int position = LoopViewPager.super.getCurrentItem();
                    if (count > 0 && (position == 0 || position == count + 1)) {
                        LoopViewPager.super.setCurrentItem(toRealPosition(position, count) + 1, false);
                    }
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        loopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        super.setAdapter(loopAdapter);
        if (loopAdapter != null) {
            super.setCurrentItem(1, false);
        }
    }

    @Override
    public int getCurrentItem() {
        return loopAdapter == null ? 0 : toRealPosition(super.getCurrentItem(), loopAdapter.realCount());
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (loopAdapter == null) {
            return;
        }
        if (smoothScroll) {
            // a scroll that has not settled yet may still be on an extra position: start from
            // the same page inside
            int count = loopAdapter.realCount();
            int position = super.getCurrentItem();
            if (count > 0 && (position == 0 || position == count + 1)) {
                super.setCurrentItem(toRealPosition(position, count) + 1, false);
            }
            super.setCurrentItem(item + 1, true);
        } else {
            super.setCurrentItem(toRealPosition(item + 1, loopAdapter.realCount()) + 1, false);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Hands every call on to the app's adapter, with count + 2 positions. */
    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter adapter;

        LoopAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
        }

        int realCount() {
            return adapter.getCount();
        }

        @Override
        public int getCount() {
            int count = adapter.getCount();
            return count == 0 ? 0 : count + 2;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return adapter.getItemPosition(object);
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            adapter.restoreState(state, loader);
        }
    }
}
