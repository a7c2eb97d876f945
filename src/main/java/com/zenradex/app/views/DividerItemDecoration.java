package com.zenradex.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws the theme's list divider between the rows (VERTICAL) or columns (HORIZONTAL) of a list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    /**
     * Draws the theme's list divider after each list item. The constructor reads the drawable from
     * the theme. getItemOffsets reserves the divider's size below or to the right of every item,
     * and onDraw paints the divider into that gap. If the theme has no divider, both methods do
     * nothing.
     */
    public DividerItemDecoration(Context context, int orientation) {
        // Reads the attribute from the context's theme; the TypedArray is recycled as soon as the
        // drawable has been taken from it.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        int count = parent.getChildCount();
        // Stops one short of the child count, so no divider is drawn after the last attached
        // child.
        for (int i = 0; i < count - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayout.VERTICAL) {
                // The divider starts past the child's margin, in the gap that getItemOffsets adds
                // below the item.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        // Drawables without an intrinsic size report -1, so the offset is kept at 0 or more.
        if (orientation == LinearLayout.VERTICAL)
            outRect.set(0, 0, 0, Math.max(0, divider.getIntrinsicHeight()));
        else
            outRect.set(0, 0, Math.max(0, divider.getIntrinsicWidth()), 0);
    }
}
