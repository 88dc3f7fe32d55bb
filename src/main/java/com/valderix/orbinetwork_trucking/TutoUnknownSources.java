/*
 * Shows a six-page swipeable tutorial in a ViewPager, with a row of numbered quick-jump labels and
 * left/right arrows (all hidden at start) that move between pages, and a Back key that steps back
 * one page. Page changes from any source reach the page-change listener, which calls
 * setFastSelected to highlight the current label in white on the selected background and turn the
 * others orange. Clicking a label also repaints the label backgrounds directly. onCreate must wire
 * the views and adapter before any click or page event can arrive. On each resume the activity
 * closes itself if Tools.isUnknownSourceActive returns true.
 */
package com.valderix.orbinetwork_trucking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valderix.fragments.TutoSwipe;
import com.valderix.tools.Tools;

public class TutoUnknownSources extends FragmentActivity {
    /**
     * The number of tutorial pages to show.
     */
    private static final int NUM_PAGES = 6;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next tutorial steps.
     */
    private ViewPager vPager;
    private final String TAG = this.getClass().getSimpleName();
    private String array[];
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    private TextView tvTitle;
    private ImageView imgLeft, imgRight;
    private LinearLayout lLayoutFast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tuto_unknown_sources);
        array = getResources().getStringArray(R.array.us_desc);
        tvTitle = (TextView) findViewById(R.id.tUStestViewTitle);
        lLayoutFast = (LinearLayout) findViewById(R.id.tUSlinearLayoutFast);
        imgLeft = (ImageView) findViewById(R.id.tUSimageViewLeft);
        imgRight = (ImageView) findViewById(R.id.tUSimageViewRight);
        // The title, quick-jump labels and arrows start hidden, but their click listeners are
        // still attached below.
        tvTitle.setVisibility(View.GONE);
        lLayoutFast.setVisibility(View.GONE);
        imgLeft.setVisibility(View.GONE);
        imgRight.setVisibility(View.GONE);
        imgLeft.setOnClickListener(click);
        imgRight.setOnClickListener(click);
        vPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        vPager.setAdapter(mPagerAdapter);

        // Every child of lLayoutFast must be a TextView whose text is its 1-based page number,
        // because the click handler and setFastSelected cast it and parse it.
        for (int x = 0; x < lLayoutFast.getChildCount(); x++) {
            lLayoutFast.getChildAt(x).setOnClickListener(click);
        }

        vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the label highlight in step with swipes, arrow clicks, Back and
                // slideToNext alike.
                setFastSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any id other than the two arrows is treated as a quick-jump label.
            switch (v.getId()) {
                case R.id.tUSimageViewLeft:
                    // ViewPager clamps the index to 0..NUM_PAGES-1, so left on the first page or
                    // right on the last changes nothing.
                    vPager.setCurrentItem(vPager.getCurrentItem() - 1);
                    break;
                case R.id.tUSimageViewRight:
                    vPager.setCurrentItem(vPager.getCurrentItem() + 1);
                    break;
                default:
                    v.setBackgroundResource(R.drawable.fast_sel);
                    // Label text is the page number counted from 1: "3" selects page index 2.
                    // Non-numeric text throws NumberFormatException.
                    int position = Integer.parseInt(((TextView) v).getText().toString()) - 1;
                    vPager.setCurrentItem(position);
                    // Resets the background of every label whose id differs from the clicked one.
                    // Text colors are left to setFastSelected.
                    for (int x = 0; x < lLayoutFast.getChildCount(); x++) {
                        TextView tv = (TextView) lLayoutFast.getChildAt(x);
                        if (tv.getId() != v.getId()) {
                            tv.setBackgroundResource(R.drawable.fast_sel_no);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Requires a child at index position. With six pages, lLayoutFast needs at least six children,
     * or getChildAt returns null and this throws.
     */
    private void setFastSelected(int position) {
        lLayoutFast.getChildAt(position).setBackgroundResource(R.drawable.fast_sel);
        ((TextView) lLayoutFast.getChildAt(position)).setTextColor(Tools.getColor(getApplicationContext(), R.color.white));
        for (int x = 0; x < lLayoutFast.getChildCount(); x++) {
            if (x != position) {
                lLayoutFast.getChildAt(x).setBackgroundResource(R.drawable.fast_sel_no);
                ((TextView) lLayoutFast.getChildAt(x)).setTextColor(Tools.getColor(getApplicationContext(), R.color.orange_orbit));
            }
        }
    }

    /**
     * Advances one page. On the last page (index 5) the clamped index stays at 5.
     */
    public void slideToNext() {
        vPager.setCurrentItem(vPager.getCurrentItem() + 1);
    }

    @Override
    public void onBackPressed() {
        if (vPager.getCurrentItem() > 0) {
            // Select the previous step.
            vPager.setCurrentItem(vPager.getCurrentItem() - 1);
        } else {
            // On the first step, allow the system to handle the Back button.
            super.onBackPressed();
        }
    }

    /**
     * A simple pager adapter that represents NUM_PAGES TutoSwipe fragments, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new TutoSwipe for the index. The state adapter may call this again for a
            // page after dropping it off-screen.
            return TutoSwipe.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    @Override
    protected void onResume() {
        // Checked on each resume, not only at creation, so the tutorial closes as soon as the
        // check passes on returning to it. finish is called before super.onResume.
        if (Tools.isUnknownSourceActive(getApplicationContext())) {
            finish();
        }
        super.onResume();
    }
}
