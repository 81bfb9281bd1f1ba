/*
 * Turns a two-page ViewPager of empty Views into a gesture surface for the view finder: swiping
 * changes the page, tapping counts as a click, and the page index stands for the view finder mode.
 * The constructor installs the adapter and opens on page 1. Only after that does it add the
 * page-change listener that forwards selections to the swipe callback. onTouchEvent feeds every
 * event to a tap detector before normal paging. setIsFullScreen moves between the pages without
 * animation, and ViewPager reports such a move to page listeners just as it reports a swipe.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import renlario.client.RenlarioSDK;

/**
 * The view finder's swipe surface: page 0 is the full-screen view finder and page 1 the normal
 * one. A tap reports a click, and a swipe reports the page reached. While filters are off, the
 * camera shows no colour effect.
 */
public class FiltersPager extends ViewPager {
    /**
     * Both listeners may be null; each callback checks before calling, so events that come before
     * a setter runs are dropped.
     */
    private View.OnClickListener onClick;
    private onSwipe swipeListener;
    private final GestureDetector tapDetector;

    public interface onSwipe {
        void onSwiped(int position);
    }

    public FiltersPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter supplies blank Views with no content, so only the page position matters.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page View itself, so identity is the match ViewPager
                // needs.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // This runs before the page-change listener exists, so the opening move to page 1 is never
        // reported to the swipe callback.
        setCurrentItem(1, false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (swipeListener != null) {
                    swipeListener.onSwiped(position);
                }
            }
        });
        // onSingleTapUp fires only for a touch that ends without moving past the touch slop, so a
        // swipe does not also report a click.
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onClick != null) {
                    onClick.onClick(FiltersPager.this);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored and the event always reaches ViewPager, so tap
        // detection never blocks paging.
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setOnClick(View.OnClickListener onClick) {
        this.onClick = onClick;
    }

    public void setOnSwipe(onSwipe swipeListener) {
        this.swipeListener = swipeListener;
    }

    /**
     * Only a false enabled acts: it passes 0 to the camera controller's setColorEffect.
     */
    public void setFilterEnabled(boolean enabled, boolean animate) {
        if (!enabled) {
            RenlarioSDK.getInstance().getCameraController().setColorEffect(0);
        }
    }

    /**
     * Shows the page of the view finder's state.
     */
    public void setIsFullScreen(boolean fullScreen) {
        // Page 0 means full screen and page 1 means normal, the same mapping the positions given
        // to onSwiped follow.
        setCurrentItem(fullScreen ? 0 : 1, false);
    }
}
