/*
 * Draws a circular level and experience indicator on top of CircleProgressBar. The ring shows XP
 * within the current level's range, the centre shows a label and the level number, and text blocks
 * on the left and right give the XP left to a next level and the current XP. setValue places the
 * bar at once from a table of level thresholds. setValueAnimated then schedules ValueAnimators
 * that either drain toward a lower XP, drawing the lost part in a second colour, or fill level by
 * level with a pulsing level-up step between levels. The animators share min, max, progress,
 * startProgress and the level fields with onDraw.
 */
package com.zenradex.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zenradex.app.R;

public class LevelProgressBar extends CircleProgressBar {

    private float levelTextSize;
    private float levelNumberSize;
    private Paint changePaint;
    /**
     * XP at which the loss arc ends while a decrease animates; it equals progress when nothing is
     * lost.
     */
    private float changeProgress;
    boolean drawChange;
    /**
     * Current draw scale during a level-up pulse; maxScale is its peak, and onMeasure shrinks the
     * ring in advance to leave room for it.
     */
    private float barScale = 1.0f;
    private float maxScale = 1.2f;

    private TextPaint textPaint;
    private String levelText = getContext().getString(R.string.level_progress_bar_level);
    private String levelNumber = "1";
    private PointF levelTextPos = new PointF();
    private PointF levelNumberPos = new PointF();

    /**
     * Set during the first half of a level-up pulse so that the level number goes up exactly once,
     * when the second half begins.
     */
    private boolean levelChangeQueued;
    /**
     * Tells the fill animator to reload min and max for the new level on its next frame after a
     * level-up pulse.
     */
    boolean shouldReset;
    private int currentLevel;

    TextPaint xpPaint;
    SpannableStringBuilder currentXpSpan;
    SpannableStringBuilder remainingXpSpan;
    DynamicLayout currentXpText;
    DynamicLayout remainingXpText;

    public LevelProgressBar(Context context) {
        super(context);
    }

    public LevelProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LevelProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LevelProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.initialize(context, attrs, defStyleAttr, defStyleRes);
        levelTextSize = 40;
        levelNumberSize = 110;
        float xpTextSize = 50;
        if (attrs != null) {
            // Without attributes the pixel defaults 40, 110 and 50 set above stay in use.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LevelProgressBar, defStyleAttr, defStyleRes);
            levelTextSize = a.getDimension(R.styleable.LevelProgressBar_levelTextSize, levelTextSize);
            levelNumberSize = a.getDimension(R.styleable.LevelProgressBar_numberTextSize, levelNumberSize);
            xpTextSize = a.getDimension(R.styleable.LevelProgressBar_xpTextSize, xpTextSize);
            a.recycle();
        }

        changePaint = new Paint(paint);
        changePaint.setColor(ContextCompat.getColor(context, R.color.login_google_color));

        textPaint = new TextPaint();
        textPaint.setColor(backgroundPaint.getColor());

        xpPaint = new TextPaint();
        xpPaint.setColor(paint.getColor());
        xpPaint.setTextSize(xpTextSize);
        currentXpSpan = new SpannableStringBuilder();
        remainingXpSpan = new SpannableStringBuilder();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recreateTextLayouts();
    }

    private void recreateTextLayouts() {
        // Width left on each side of the ring at its largest scale. Example: view 1000 px wide,
        // ring 500 px, maxScale 1.2 gives (1000 - 600) / 2 = 200 px per text block.
        int textWidth = (int) ((getMeasuredWidth() - drawRect.width() * maxScale) / 2);
        // DynamicLayout reflows when its span changes, so updateXpTexts only edits the spans and
        // never rebuilds these layouts.
        currentXpText = new DynamicLayout(currentXpSpan, xpPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
        remainingXpText = new DynamicLayout(remainingXpSpan, xpPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
    }

    /**
     * levels must be ascending XP thresholds with at least two entries, and currentLevel must be a
     * valid index into it. Example: levels {0, 100, 250, 500} with 120 XP stops at i = 2, so the
     * range is 100 to 250 and the level is 2 unless the caller passes a higher one.
     */
    public void setValue(final int[] levels, final int currentLevel, int currentXp) {
        int levelIndex = levels.length - 1;
        for (int i = 1; i < levels.length; i++) {
            if (levels[i] > currentXp) {
                levelIndex = i;
                break;
            }
        }
        this.currentLevel = Math.max(levelIndex, currentLevel);
        int minXp = levels[levelIndex - 1];
        // Lowers the start of the range to the current XP when that XP is below every threshold.
        this.min = Math.min(currentXp, minXp);
        this.max = levels[this.currentLevel];
        this.startProgress = min;
        this.progress = currentXp;
        // Making changeProgress equal progress leaves the loss arc empty.
        this.changeProgress = progress;
        this.levelNumber = Integer.toString(this.currentLevel);
        updateXpTexts(currentXp, levels);
        invalidate();
    }

    public void setValueAnimated(final int[] levels, final int currentLevel, int currentXp, int xpChange) {
        setValue(levels, currentLevel, currentXp);
        // New XP is clamped at zero.
        final int newXp = Math.max(currentXp + xpChange, 0);

        // tmpLevel follows the level that the scheduling loop has reached, while this.currentLevel
        // only rises when a level-up animator runs.
        int tmpLevel = this.currentLevel;
        this.min = Math.min(this.min, newXp);
        this.startProgress = min;
        int end = (int) max;
        int start = (int) min;
        int delay = 1000;
        drawChange = xpChange < 0;

        if (drawChange) {
            // Duration is proportional to the share of the range lost, with 300 ms as the minimum.
            // Example: losing 50 XP over a range of 150 takes 3000 * 50 / 150 = 1000 ms.
            int duration = (int) Math.max(3000f * (currentXp - newXp) / (max - min), 300f);
            // The animator runs on XP divided by 100, and the listener multiplies by 100 again.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentXp / 100f, newXp / 100f);
            valueAnimator.setDuration(duration);
            valueAnimator.setStartDelay(delay);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LevelProgressBar.this.changeProgress = ((float) animation.getAnimatedValue()) * 100f;
                    updateXpTexts((int) changeProgress, levels);
                    invalidate();
                }
            });
            valueAnimator.start();
        } else {

            // Each pass animates either to newXp or to the current level's ceiling, whichever is
            // lower, and then moves end and start on to the next level's range. The start delays
            // add up, so the segments play one after another.
            while (currentXp < newXp) {
                int limit = Math.min(newXp, end);
                // Example: from 120 toward 300 in the range 100 to 250, limit is 250, giving 3000
                // * 130 / 150 = 2600 ms.
                int duration = (int) Math.max(3000f * (limit - currentXp) / (end - start), 300f);
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentXp / 100f, limit / 100f);
                valueAnimator.setDuration(duration);
                valueAnimator.setStartDelay(delay);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        LevelProgressBar.this.progress = ((float) animation.getAnimatedValue()) * 100f;
                        if (shouldReset) {
                            shouldReset = false;
                            // Reads currentLevel after the level-up animator has already raised
                            // it, so this loads the new level's range.
                            min = levels[LevelProgressBar.this.currentLevel - 1];
                            max = levels[LevelProgressBar.this.currentLevel];
                            startProgress = min;
                        }
                        updateXpTexts((int) progress, levels);
                        invalidate();
                    }
                });
                valueAnimator.start();
                delay += duration;

                // The last level of the array has no next one to go up to.
                if (limit == end && tmpLevel + 1 < levels.length) {
                    ValueAnimator levelUpAnimator = ValueAnimator.ofFloat(0, 1);
                    levelUpAnimator.setStartDelay(delay);
                    levelUpAnimator.setDuration(600);
                    levelUpAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    levelUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float fraction = (float) animation.getAnimatedValue();
                            // Set on every frame so that the next fill segment resets its range
                            // once the pulse has run.
                            shouldReset = true;
                            if (fraction < 0.5) {
                                levelChangeQueued = true;
                            } else if (levelChangeQueued) {
                                levelChangeQueued = false;
                                LevelProgressBar.this.currentLevel++;
                                levelNumber = Integer.toString(LevelProgressBar.this.currentLevel);
                                measureLevelText();
                            }
                            // Sweeps the start of the arc from min to max over the pulse.
                            startProgress = min + (max - min) * fraction;
                            // Scale rises from 1 to its peak and back: fraction 0.5 gives 1 + 2 *
                            // 0.2 * 0.5 = 1.2, and both 0 and 1 give 1.
                            barScale = 1f + 2 * (maxScale - 1f) * (fraction > 0.5 ? 1f - fraction : fraction);
                            invalidate();
                        }
                    });
                    levelUpAnimator.start();
                    // The next segment waits 1000 ms, which is 400 ms longer than the 600 ms
                    // pulse.
                    delay += 1000;
                }

                currentXp = limit;
                tmpLevel++;
                // Past the last threshold there is no further range to fill.
                if (tmpLevel == levels.length)
                    break;
                end = levels[tmpLevel];
                start = levels[tmpLevel - 1];
            }
        }
    }

    /**
     * Fills the two side spans. When the XP sits exactly at the ceiling, it shows the distance to
     * the following threshold instead. Example: levels {0, 100, 250, 500}, level 2, max 250, XP
     * 250 gives 500 - 250 = 250 XP to level 4.
     */
    private void updateXpTexts(int currentXp, int[] levels) {
        int level = currentLevel + 1;
        int remainingXp = (int) (max - currentXp);
        if (remainingXp == 0 && levels != null && level < levels.length) {
            remainingXp = levels[level] - currentXp;
            level++;
        }
        currentXpSpan.clear();
        currentXpSpan.append(getContext().getString(R.string.challenge_current_level_xp_text, currentXp));

        remainingXpSpan.clear();
        remainingXpSpan.append(getContext().getString(R.string.challenge_xp_text, remainingXp, level));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Shrinks drawRect by half of the extra size on each side; a 500 px rect with maxScale 1.2
        // loses 50 px per side, and radius is multiplied by 0.8.
        float s = drawRect.width() * (maxScale - 1) / 2;
        drawRect.left += s;
        drawRect.top += s;
        drawRect.bottom -= s;
        drawRect.right -= s;
        radius *= (2 - maxScale);
        textPaint.setTextSize(levelTextSize);
        float levelTextWidth = textPaint.measureText(levelText);
        // The number's baseline sits at (height + numberSize + textSize / 2) / 2 and the label's
        // one numberSize above it. Example: height 400 with sizes 110 and 40 gives 265 and 155.
        levelTextPos.set((getMeasuredWidth() - levelTextWidth) / 2, (getMeasuredHeight() + levelNumberSize + levelTextSize / 2) / 2 - levelNumberSize);
        measureLevelText();
    }

    /**
     * Recentres the level number, whose width changes with its digits; the level-up animator calls
     * it after each increment.
     */
    private void measureLevelText() {
        textPaint.setTextSize(levelNumberSize);
        float levelNumberWidth = textPaint.measureText(levelNumber);
        levelNumberPos.set((getMeasuredWidth() - levelNumberWidth) / 2, (getMeasuredHeight() + levelNumberSize + levelTextSize / 2) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (barScale != 1f) {
            canvas.save();
            // The translation keeps the centre fixed while scaling. Example: a 400 px canvas at
            // scale 1.2 shifts by -40 px.
            canvas.translate((canvas.getWidth() * (1f - barScale) / 2f), (canvas.getHeight() * (1f - barScale) / 2f));
            canvas.scale(barScale, barScale);
        }
        super.onDraw(canvas);
        textPaint.setTextSize(levelTextSize);
        canvas.drawText(levelText, levelTextPos.x, levelTextPos.y, textPaint);
        textPaint.setTextSize(levelNumberSize);
        canvas.drawText(levelNumber, levelNumberPos.x, levelNumberPos.y, textPaint);
        if (drawChange) {
            // Draws the lost XP, from progress to changeProgress, in the second colour.
            drawArc(canvas, progress, changeProgress, changePaint);
        }
        if (barScale != 1f) {
            canvas.restore();
        }

        // The side texts are drawn after the restore, so they do not pulse with the ring. The
        // remaining-XP block is drawn at the left edge, vertically centred.
        canvas.save();
        canvas.translate(0, (canvas.getHeight() - remainingXpText.getHeight()) / 2);
        if (remainingXpText != null) {
            remainingXpText.draw(canvas);
        }
        canvas.restore();

        canvas.save();
        // The current-XP block starts at the ring's right edge at its largest scale.
        canvas.translate((canvas.getWidth() + drawRect.width() * maxScale) / 2, (canvas.getHeight() - currentXpText.getHeight()) / 2);
        if (currentXpText != null) {
            currentXpText.draw(canvas);
        }
        canvas.restore();
    }
}
