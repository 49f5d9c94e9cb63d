/*
 * Stand-in for the SwipeView of the uk.co.jasonfry.android.tools.ui library, which no registry
 * serves: a horizontally paging view written from its callers (StatusBar, ConnectionsSwipeView).
 * Pages come with addView and each is as wide as the view; removeAllViews clears them;
 * scrollToPage(i) shows page i; a swipe snaps to a page and reports the change.
 */
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeView extends HorizontalScrollView {

    public interface OnPageChangedListener {
        void onPageChanged(int oldPage, int newPage);
    }

    private final LinearLayout pages;
    private OnPageChangedListener onPageChangedListener;
    private int currentPage = 0;
    private boolean flung;

    public SwipeView(Context context) {
        this(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        super.addView(pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    @Override
    public void addView(View page) {
        pages.addView(page, new LinearLayout.LayoutParams(Math.max(getWidth(), 1), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void removeAllViews() {
        pages.removeAllViews();
        currentPage = 0;
    }

    /**
     * Shows the page without reporting it: only the user's swipes are reported.
     */
    public void scrollToPage(int page) {
        if (page < 0 || page >= pages.getChildCount())
            return;
        currentPage = page;
        scrollTo(page * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < pages.getChildCount(); i++)
            pages.getChildAt(i).getLayoutParams().width = width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollTo(currentPage * getWidth(), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        flung = false;
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung && getWidth() > 0)
            snapTo((getScrollX() + getWidth() / 2) / getWidth());
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        flung = true;
        snapTo(currentPage + (velocityX > 0 ? 1 : -1));
    }

    private void snapTo(int page) {
        page = Math.max(0, Math.min(page, pages.getChildCount() - 1));
        smoothScrollTo(page * getWidth(), 0);
        if (page != currentPage) {
            int oldPage = currentPage;
            currentPage = page;
            if (onPageChangedListener != null)
                onPageChangedListener.onPageChanged(oldPage, page);
        }
    }
}
