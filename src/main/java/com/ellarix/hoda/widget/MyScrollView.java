package com.ellarix.hoda.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The page line's scroller. Words run right to left, so the right end is the page's start (top)
 * and scrollX 0 its end (bottom).
 */
public class MyScrollView extends HorizontalScrollView {
    private LinearLayout line;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinearLayout(LinearLayout line) {
        this.line = line;
    }

    public boolean isPageTop() {
        // Uses >= rather than ==, so a line narrower than the scroller (a negative bound) counts
        // as at the top. setLinearLayout must be called first.
        return getScrollX() >= line.getWidth() - getWidth();
    }

    public boolean isPageBottom() {
        return getScrollX() == 0;
    }

    public boolean isChildVisible(View child) {
        // Only a fully shown child counts; one cut by either edge is not visible.
        return getScrollX() <= child.getLeft() && child.getRight() <= getScrollX() + getWidth();
    }
}
