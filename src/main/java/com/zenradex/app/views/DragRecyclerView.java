/*
 * A RecyclerView that swallows touch moves which would carry the touched item past the view's
 * on-screen top or bottom. On ACTION_DOWN it records where the touched child's edges sit relative
 * to the finger. On each ACTION_MOVE it shifts those edges by the finger's raw screen position and
 * checks them against the view's screen bounds, allowing a small overrun.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@Deprecated
public class DragRecyclerView extends RecyclerView {

    /**
     * Child top minus touch y at the last down event, so zero or negative; it is kept until a
     * later down lands on a child.
     */
    int topOffset = 0;
    /**
     * Child bottom minus touch y at the last down event, so zero or positive.
     */
    int bottomOffset = 0;
    /**
     * Pixels an item edge may overrun the view's edge before moves are rejected.
     */
    int dragBacklash = 20;

    public DragRecyclerView(Context context) {
        super(context);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A rejected event is intercepted here and then consumed by onTouchEvent without reaching
        // super, so neither the children nor the list's own scrolling see it.
        return !allowEvent(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return !allowEvent(e) || super.onTouchEvent(e);
    }

    // Rejects move events once the touched item would be dragged past the list's bounds.
    public boolean allowEvent(MotionEvent e) {
        boolean allow = true;

        View clickedChildView = findChildViewUnder(e.getX(), e.getY());
        int[] screenLoc = new int[2];
        this.getLocationOnScreen(screenLoc);
        int rvHeight = this.getMeasuredHeight();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (clickedChildView != null) {
                // If the down lands between children, the offsets from the previous down stay in
                // use for the moves that follow.
                topOffset = (int) (clickedChildView.getTop() - e.getY());
                bottomOffset = (int) (clickedChildView.getBottom() - e.getY());
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Example: view top on screen at 200, topOffset -30, backlash 20; a move at raw y 205
            // gives 205 - 30 + 20 = 195, which is not above 200, so the move is rejected.
            if (!(e.getRawY() + topOffset + dragBacklash > screenLoc[1])
                    || !(e.getRawY() + bottomOffset - dragBacklash < screenLoc[1] + rvHeight)) {
                allow = false;
            }
        }

        return allow;
    }

}
