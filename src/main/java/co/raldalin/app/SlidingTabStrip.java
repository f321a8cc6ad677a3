/*
 * setViewPager builds one equal-width TextView per adapter page in a horizontal LinearLayout, with
 * each tab's click calling setCurrentItem. It also adds a pager listener that calls selectTab and
 * forwards every event. selectTab stores the index, dims the other tabs and invalidates, and
 * onDraw then paints the indicator under the child at that index. Icons are read only while the
 * tabs are built, so setPageIcons must come before setViewPager; the forward listener is read on
 * each event and can be set at any time.
 */
package co.raldalin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab row for a ViewPager: one tab (icon over title) per page, an indicator line under the
 * selected tab, and a tap on a tab shows its page. Page events are passed on to the listener
 * given to setOnPageChangeListener.
 */
public class SlidingTabStrip extends HorizontalScrollView {
    /**
     * The scroll view's only child; its tabs are in page order, so a child's index equals its page
     * position.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Stays zero until setIndicatorHeight is called; a zero-height rectangle draws nothing.
     */
    private int indicatorHeight;
    private int selectedTab;
    private int[] pageIcons;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; clearing willNotDraw lets the indicator paint.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // With fillViewport on and MATCH_PARENT, the weighted tabs spread over the full width when
        // they fit.
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setPageIcons(int[] icons) {
        pageIcons = icons;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        tabsContainer.removeAllViews();
        // Tabs are rebuilt from scratch on every call; each call also adds one more listener to
        // the pager.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // With fewer icons than pages, the later tabs show text only. Example: 3 icons for 4
            // pages put icons on tabs 0 to 2.
            if (pageIcons != null && i < pageIcons.length) {
                tab.setCompoundDrawablesWithIntrinsicBounds(0, pageIcons[i], 0, 0);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share: 4 tabs on a 400 px strip get
            // 100 px each.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Marks the pager's current page now, because onPageSelected fires only on later changes.
        selectTab(pager.getCurrentItem());
    }

    // Marks the tab as selected: full opacity and the indicator under it.
    public void selectTab(int position) {
        selectedTab = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            // The selected tab is drawn at full opacity and the others at half.
            tabsContainer.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an out-of-range index, such as before setViewPager, and then
        // nothing is drawn.
        View tab = tabsContainer.getChildAt(selectedTab);
        if (tab != null) {
            // The rectangle spans the tab's left to right edge along the bottom indicatorHeight
            // pixels. Example: a 48 px strip with height 4 fills rows 44 to 48.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
