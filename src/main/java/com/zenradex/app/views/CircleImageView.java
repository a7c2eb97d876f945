/*
 * Draws the image only inside a circle centred in the view, with a radius of half the view's
 * shorter side. The circle is rebuilt as a path whenever the size changes, and onDraw clips to it
 * before the image is drawn. Below API 18 the view draws in software so that the path clip works.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image clipped to the largest circle that fits the view (used for avatars).
 */
public class CircleImageView extends ImageView {

    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
        initialize();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // Hardware canvases clip to paths only from API 18
        if (Build.VERSION.SDK_INT < 18)
            setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // The circle is the largest one inside the view's bounds, centred on them: for a 100 x 60
        // view the centre is (50, 30) and the radius is 30.
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is undone by restore() right after the image is drawn, so anything drawn after
        // onDraw is not clipped to the circle.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
