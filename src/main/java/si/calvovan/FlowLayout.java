/*
 * Lays children out in rows, left to right, and starts a new row when the next child would pass
 * the available width. onMeasure and onLayout run the same wrapping walk over the children that
 * are not GONE. The rows placed therefore match the rows measured as long as the laid-out width
 * equals the measured limit. The measured height is the sum of the row heights, and each row is as
 * tall as its tallest child.
 */
package si.calvovan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right and starts a new row when the width is used up. Its height
 * is that of its rows.
 */
class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without a width limit everything goes into one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = Integer.MAX_VALUE;
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
            // The x > 0 test lets a child wider than the whole width sit alone at the start of a
            // row instead of looping. For example, with width 100 and child widths 60 and 50, 60 +
            // 50 > 100, so the second child starts row two at a y equal to the first row's height.
            if (x > 0 && x + cw > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            x += cw;
            usedWidth = Math.max(usedWidth, x);
            rowHeight = Math.max(rowHeight, ch);
        }
        // resolveSize keeps the wanted size under an AT_MOST limit and takes an EXACTLY size as
        // given. The height wanted is y plus the last row, which has not yet been added into y.
        setMeasuredDimension(resolveSize(usedWidth, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wraps against the width actually given rather than the measure spec's width. A different
        // width here would break rows differently from onMeasure.
        int width = r - l;
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
            if (x > 0 && x + cw > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + cw, y + ch);
            x += cw;
            rowHeight = Math.max(rowHeight, ch);
        }
    }
}
