/*
 * Shows a ShowcaseSequence as an overlay added to the activity's content view after the sequence's
 * start delay, drawing a ring around the current item's view and its title and message in a panel
 * at the bottom. index tracks the current item, and the button advances it until it passes the
 * last item, when the sequence id is stored as dismissed and the overlay removes itself. A
 * pre-draw listener, active while the overlay is attached, hides the overlay while the target is
 * off screen and removes it, without storing the dismissal, once the target leaves the window. A
 * view runs only one sequence at a time.
 */
package com.zenradex.app.showcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;

/**
 * A dimmed overlay over the activity that rings each item's view and shows its title and message;
 * "Got it" moves to the next item. A finished sequence is remembered in storage.
 */
public class ShowcaseView extends FrameLayout {

    private static final String PREFIX = "showcase_dismissed_";

    private final Activity activity;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView titleView;
    private final TextView messageView;

    /**
     * Null when no sequence runs; it is set before the delay, so a second startSequence during the
     * wait is ignored.
     */
    private ShowcaseSequence sequence;
    private int index;
    private final int[] location = new int[2];
    private final Rect visible = new Rect();

    /**
     * The overlay shows only while its item's view is on screen (not on a page beside the one shown), and goes
     * with that view's screen.
     */
    private final ViewTreeObserver.OnPreDrawListener follower = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (sequence == null)
                return true;
            View target = sequence.getItems().get(index).getView();
            // A target that left the window ends the sequence without setting the dismissed flag,
            // so a later startSequence can show it again.
            if (!ViewCompat.isAttachedToWindow(target)) {
                sequence = null;
                ((ViewGroup) getParent()).removeView(ShowcaseView.this);
            } else {
                // getGlobalVisibleRect returns false when no part of the target is on screen, such
                // as on a page beside the one shown.
                setVisibility(target.getGlobalVisibleRect(visible) ? VISIBLE : GONE);
            }
            return true;
        }
    };

    public ShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        // FrameLayout skips onDraw by default, and the ring is drawn there; being clickable, the
        // overlay takes touches on the dimmed area so that they do not reach the views below.
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(ContextCompat.getColor(activity, R.color.showcase_background));
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp: at a density of 2 that makes 8 pixels.
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(ContextCompat.getColor(activity, R.color.showcase_text));

        View content = LayoutInflater.from(activity).inflate(R.layout.view_showcase, this, false);
        titleView = (TextView) content.findViewById(R.id.showcase_title);
        messageView = (TextView) content.findViewById(R.id.showcase_message);
        Button button = (Button) content.findViewById(R.id.showcase_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showItem(index + 1);
            }
        });
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public boolean isDismissed(String id) {
        return App.getInstance().getStorage().getBoolean(PREFIX + id, false);
    }

    public void startSequence(final ShowcaseSequence sequence) {
        // Skipped when the id is already dismissed, when there are no items, or while another
        // sequence runs on this view.
        if (isDismissed(sequence.getId()) || sequence.getItems().isEmpty() || this.sequence != null)
            return;
        this.sequence = sequence;
        postDelayedOnActivity(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no overlay.
                if (activity.isFinishing())
                    return;
                ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
                root.addView(ShowcaseView.this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                showItem(0);
            }
        }, sequence.getStartDelay());
    }

    private void postDelayedOnActivity(Runnable runnable, int delay) {
        activity.getWindow().getDecorView().postDelayed(runnable, delay);
    }

    private void showItem(int position) {
        index = position;
        // Past the last item, the id is stored as dismissed before removal, so isDismissed blocks
        // the sequence from then on.
        if (position >= sequence.getItems().size()) {
            App.getInstance().getStorage().setBoolean(PREFIX + sequence.getId(), true);
            sequence = null;
            if (getParent() != null)
                ((ViewGroup) getParent()).removeView(this);
            return;
        }
        ShowcaseItem item = sequence.getItems().get(position);
        // A title resource of 0 shows an empty title.
        titleView.setText(item.getTitleRes() != 0 ? getResources().getString(item.getTitleRes()) : "");
        messageView.setText(item.getMessageRes());
        // Redraws so that onDraw rings the new target.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // follower is registered only while attached, matching its removal in
        // onDetachedFromWindow.
        getViewTreeObserver().addOnPreDrawListener(follower);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(follower);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sequence == null || index >= sequence.getItems().size())
            return;
        ShowcaseItem item = sequence.getItems().get(index);
        View target = item.getView();
        if (target == null || !target.isShown())
            return;
        // Both positions are window coordinates, so their difference places the ring in this
        // view's own coordinates: a target at (100, 300) sized 80 by 40, with the overlay at (0,
        // 50), gives centre (140, 270) and a radius of 40 times the item's scale.
        int[] own = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(location);
        float cx = location[0] - own[0] + target.getWidth() / 2f;
        float cy = location[1] - own[1] + target.getHeight() / 2f;
        float radius = Math.max(target.getWidth(), target.getHeight()) / 2f * item.getRadiusScale();
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }
}
