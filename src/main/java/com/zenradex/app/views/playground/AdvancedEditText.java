/*
 * Extends a text editor with a gutter of line numbers drawn to the left of the text, tracking of
 * the source line the cursor is on, optional fling scrolling through its own Scroller, and
 * toggling a comment on the cursor's line. On each draw, onDraw recomputes the gutter width and
 * the cursor line, maps wrapped layout lines to source line numbers, and then draws numbers only
 * for the roughly visible lines before the text itself. updateFromSettings reads the
 * SettingsManager flags, so it must be called again after they change. commentLine uses the cursor
 * line from the most recent draw and needs setLanguage to have been called.
 */
package com.zenradex.app.views.playground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;

import com.zenradex.app.R;
import com.zenradex.core.SettingsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdvancedEditText extends EditText implements View.OnKeyListener, GestureDetector.OnGestureListener {

    /**
     * Maps a layout line index to the source line number shown for it; wrapped continuation lines
     * have no entry, so they get no number.
     */
    SparseArray<String> lineNumbers = new SparseArray<>();
    protected String language;
    protected int mPaddingDP = 6;
    protected Paint mPaintNumbers = new Paint();
    protected Paint mPaintHighlight;
    protected float mScale;
    protected int mPadding;
    protected int mHighlightStart;
    protected Scroller mTedScroller;
    /**
     * Zero-based source line of the selection start, or -1 while the view is disabled.
     */
    protected int mHighlightedLine;
    /**
     * Null when fling scrolling is off. During a draw it collects the widest line's right edge,
     * and afterwards it holds the largest scroll offsets that onFling allows.
     */
    protected Point mMaxSize;
    protected Rect mDrawingRect, mLineBounds;
    protected GestureDetector mGestureDetector;
    /**
     * Left padding in pixels, which is the gutter width when line numbers are shown.
     */
    protected int mLinePadding;
    private OnScrollChangedListener onScrollChangedListener;
    private OnSelectionChangedListener onSelectionChangedListener;
    private OnApplyStilingListener onApplyStilingListener;
    private OnTouchListener onTouchSecondaryListener;
    /**
     * True only while commentLine replaces the text, so listeners that fire during that setText
     * can tell the change came from commenting.
     */
    protected boolean isLineCommented;

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    public void setOnApplyStilingListener(OnApplyStilingListener onApplyStilingListener) {
        this.onApplyStilingListener = onApplyStilingListener;
    }

    public AdvancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintNumbers.setTypeface(Typeface.MONOSPACE);
        mPaintNumbers.setAntiAlias(true);
        mPaintHighlight = new Paint();
        mScale = context.getResources().getDisplayMetrics().density;
        mPadding = (int) (mPaddingDP * mScale);
        mHighlightStart = -1;
        mHighlightedLine = -1;
        mDrawingRect = new Rect();
        mLineBounds = new Rect();
        mGestureDetector = new GestureDetector(getContext(), this);
        updateFromSettings();
    }

    @Override
    public void computeScroll() {
        // While the custom Scroller exists, it alone drives the scroll position and the default
        // scroll computation is skipped.
        if (mTedScroller != null) {
            if (mTedScroller.computeScrollOffset()) {
                scrollTo(mTedScroller.getCurrX(), mTedScroller.getCurrY());
            }
        } else {
            super.computeScroll();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int count = this.getLineCount();
        updateLinePadding(getTextSize());
        this.getDrawingRect(mDrawingRect);
        this.computeLineHighlight();
        Layout currentLayout = getLayout();
        if (currentLayout != null) {
            lineNumbers.clear();
            String code = getText().toString();
            code = code.replace("\n", "\n ");
            String[] codeArray = code.split("\n");
            int charCount = 1;
            lineNumbers.put(0, Integer.toString(charCount));
            // Only the first layout line of each source line gets a number
            for (int i = 0; i < codeArray.length; i++) {
                String line = codeArray[i];
                int startLine = currentLayout.getLineForOffset(charCount);
                lineNumbers.put(startLine, Integer.toString(i + 1));
                charCount += line.length();
            }
        }
        // The gutter divider sits one text size to the left of where the text begins.
        int lineX = (int) (mDrawingRect.left + mLinePadding - getTextSize());
        int start = 0;
        int end = count;
        this.getLineBounds(0, mLineBounds);
        int startBottom = mLineBounds.bottom;
        int startTop = mLineBounds.top;
        this.getLineBounds(count - 1, mLineBounds);
        int endBottom = mLineBounds.bottom;
        int endTop = mLineBounds.top;
        if ((count > 1) && (endBottom > startBottom) && (endTop > startTop)) {
            // Estimates the visible range by assuming all lines are the same height. For example,
            // with 101 lines whose first bottom is at 20 and last bottom at 2020, a visible top of
            // 400 gives start = 380 * 100 / 2000 = 19.
            start = Math.max(0, (mDrawingRect.top - startBottom) * (count - 1) / (endBottom - startBottom));
            end = Math.min(count, 1 + (mDrawingRect.bottom - startTop) * (count - 1) / (endTop - startTop));
        }
        for (int i = start; i < end; i++) {
            int baseline = getLineBounds(i, mLineBounds);
            if (mMaxSize != null && mMaxSize.x < mLineBounds.right) {
                mMaxSize.x = mLineBounds.right;
            }
            if (SettingsManager.SHOW_LINE_NUMBERS) {
                if (lineNumbers.get(i) != null) {
                    canvas.drawText(lineNumbers.get(i), mDrawingRect.left + mPadding, baseline, mPaintNumbers);
                    // The same vertical divider is drawn again for each numbered visible line.
                    canvas.drawLine(lineX, mDrawingRect.top, lineX, mDrawingRect.bottom, mPaintNumbers);
                }
            }
        }
        this.getLineBounds(count - 1, mLineBounds);
        if (mMaxSize != null) {
            mMaxSize.y = mLineBounds.bottom;
            // Turns the content extent into a maximum scroll offset; for example, a width of 1500
            // with padding 12 in a 1000px view gives 512, and the result is never below 0.
            mMaxSize.x = Math.max(mMaxSize.x + mPadding - mDrawingRect.width(), 0);
            mMaxSize.y = Math.max(mMaxSize.y + mPadding - mDrawingRect.height(), 0);
        }
        super.onDraw(canvas);
    }

    private void updateLinePadding(float pixelTextSize) {
        if (SettingsManager.SHOW_LINE_NUMBERS) {
            int count = this.getLineCount();
            // Number of digits in the line count, for example 3 for 250 lines. With a number text
            // size of 34, mPadding 12 and text size 40, the gutter becomes 3 * 34 + 12 + 40 =
            // 154px.
            int padding = (int) (Math.floor(Math.log10(Math.max(count, 1))) + 1.0);
            padding = (int) (padding * mPaintNumbers.getTextSize() + mPadding + pixelTextSize);
            // Padding is set only when it changes, because this also runs from onDraw and
            // setPadding triggers a new layout.
            if (mLinePadding != padding) {
                mLinePadding = padding;
                setPadding(mLinePadding, mPadding, mPadding, mPadding);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling runs first so the cursor and selection still respond. The returned
        // value comes from the gesture detector, whose onDown returns true so the view keeps
        // receiving the gesture.
        super.onTouchEvent(event);
        if (onTouchSecondaryListener != null)
            onTouchSecondaryListener.onTouch(this, event);
        return (mGestureDetector != null) ? mGestureDetector.onTouchEvent(event) : true;
    }

    public boolean onDown(MotionEvent event) {
        return true;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        if (this.isEnabled()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
        return true;
    }

    public void onShowPress(MotionEvent event) {
    }

    public void onLongPress(MotionEvent event) {
    }

    /**
     * Returns true without scrolling; dragging is handled by the default touch handling called in
     * onTouchEvent.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null)
            onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (onSelectionChangedListener != null)
            onSelectionChangedListener.onSelectionChanged(selStart, selEnd);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (SettingsManager.FLING_TO_SCROLL && mTedScroller != null) {
            // Velocities are negated because a finger moving up must increase the scroll offset.
            // The bounds come from the last onDraw, and mMaxSize is non-null here because it is
            // created and cleared together with the Scroller.
            mTedScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 0, mMaxSize.x, 0, mMaxSize.y);
        }
        return true;
    }

    public void updateFromSettings() {
        // Always applies the dark theme.
        this.setTheme(2);
        // Skips the settings while the view is shown in a layout editor preview.
        if (!isInEditMode()) {
            this.setTypeface(Typeface.MONOSPACE);
            this.setHorizontallyScrolling(!SettingsManager.WORDWRAP);
            this.postInvalidate();
            this.refreshDrawableState();
            if (SettingsManager.FLING_TO_SCROLL) {
                mTedScroller = new Scroller(getContext());
                mMaxSize = new Point();
            } else {
                mTedScroller = null;
                mMaxSize = null;
            }
            mLinePadding = mPadding;
            int count = this.getLineCount();
            if (SettingsManager.SHOW_LINE_NUMBERS) {
                // Uses the same gutter width formula as updateLinePadding.
                mLinePadding = (int) (Math.floor(Math.log10(Math.max(count, 1))) + 1.0);
                mLinePadding = (int) (mLinePadding * mPaintNumbers.getTextSize() + mPadding + this.getTextSize());
                setPadding(mLinePadding, mPadding, mPadding, mPadding);
            } else {
                setPadding(mPadding, mPadding, mPadding, mPadding);
            }
        }
    }

    /**
     * Theme 1 is light; every other value gives the dark colours.
     */
    public void setTheme(int theme) {
        switch (theme) {
            case 1:
                setBackgroundResource(R.color.white);
                mPaintNumbers.setColor(Color.GRAY);
                setTextColor(Color.BLACK);
                break;
            case 2:
                setBackgroundResource(R.color.playground_color_dark);
                mPaintNumbers.setColor(Color.GRAY);
                setTextColor(Color.WHITE);
                break;
            default:
                setBackgroundResource(R.color.playground_color_dark);
                mPaintNumbers.setColor(Color.GRAY);
                setTextColor(Color.WHITE);
                break;
        }
    }

    protected void computeLineHighlight() {
        if (!this.isEnabled()) {
            mHighlightedLine = -1;
            return;
        }
        int selStart = this.getSelectionStart();
        if (mHighlightStart != selStart) {
            int counter = 0;
            String str = this.getText().toString();
            int index = 0;
            while (true) {
                index = str.indexOf("\n", index);
                if (index < 0) {
                    break;
                }
                if (index < selStart) {
                    ++counter;
                }
                ++index;
            }
            mHighlightedLine = counter;
        }
    }

    /**
     * Counts only leading spaces, not tabs. It returns 0 when the cursor line is past the array,
     * because split drops trailing empty lines.
     */
    public int getLineIndentation() {
        String text = getText().toString();
        String[] codeArray = text.split("\n");
        int endOfSpaces = 0;
        if (codeArray.length > mHighlightedLine) {
            String line = codeArray[mHighlightedLine];
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == ' ') endOfSpaces++;
                else break;
            }
        }
        return endOfSpaces;
    }

    public void commentLine() {
        final String LINE_COMMENT_TAG;
        final String MULTILINE_COMMENT_OPEN_TAG;
        final String MULTILINE_COMMENT_CLOSE_TAG;
        Pattern commentLinePatternHTML;
        Pattern commentLinePattern;
        // Switching on a null string throws NullPointerException, so setLanguage must be called
        // first. Each pattern takes the first run of non-space characters, which is then compared
        // with the tag: two for "//", one for "#", and up to four for "<!--".
        switch (language) {
            case "java":
            case "cpp":
                LINE_COMMENT_TAG = "//";
                MULTILINE_COMMENT_OPEN_TAG = "/\\*";
                MULTILINE_COMMENT_CLOSE_TAG = "\\*/";
                commentLinePattern = Pattern.compile("[^\\s]{2}");
                commentLinePatternHTML = Pattern.compile("[^\\s]{3}");
                break;
            case "js":
                LINE_COMMENT_TAG = "//";
                MULTILINE_COMMENT_OPEN_TAG = "/\\*";
                MULTILINE_COMMENT_CLOSE_TAG = "\\*/";
                commentLinePattern = Pattern.compile("[^\\s]{2}");
                commentLinePatternHTML = Pattern.compile("[^\\s]{3}");
                break;
            case "html":
                LINE_COMMENT_TAG = "<!--";
                MULTILINE_COMMENT_OPEN_TAG = "<!--";
                MULTILINE_COMMENT_CLOSE_TAG = "-->";
                commentLinePattern = Pattern.compile("[^\\s]{2,4}");
                commentLinePatternHTML = Pattern.compile("[^\\s]{4}");
                break;
            case "php":
                LINE_COMMENT_TAG = "//";
                MULTILINE_COMMENT_OPEN_TAG = "/\\*";
                MULTILINE_COMMENT_CLOSE_TAG = "\\*/";
                commentLinePattern = Pattern.compile("[^\\s]{2}");
                commentLinePatternHTML = Pattern.compile("[^\\s]{3}");
                break;
            case "python":
                LINE_COMMENT_TAG = "#";
                MULTILINE_COMMENT_OPEN_TAG = "";
                MULTILINE_COMMENT_CLOSE_TAG = "";
                commentLinePattern = Pattern.compile("[^\\s]");
                commentLinePatternHTML = null;
                break;
            default:
                LINE_COMMENT_TAG = "//";
                MULTILINE_COMMENT_OPEN_TAG = "/\\*";
                MULTILINE_COMMENT_CLOSE_TAG = "\\*/";
                commentLinePattern = Pattern.compile("[^\\s]{2}");
                commentLinePatternHTML = Pattern.compile("[^\\s]{3}");
                break;
        }
        String text = getText().toString();
        String[] codeArray = text.split("\n");
        if (codeArray.length > mHighlightedLine) {
            String line = codeArray[mHighlightedLine];
            int charCount = 0;
            for (int i = 0; i < mHighlightedLine; i++) {
                charCount += codeArray[i].length() + 1;
            }
            Matcher matchedCommentLine = commentLinePattern.matcher(line);
            if (commentLinePatternHTML != null) {
                commentLinePatternHTML.matcher(line);
            }
            StringBuffer stringBuffer = new StringBuffer(text);
            boolean findCommentLine = matchedCommentLine.find();
            int newPos;
            if (findCommentLine) {
                String foundStr = line.substring(matchedCommentLine.start(), matchedCommentLine.end());
                if (foundStr.equals(LINE_COMMENT_TAG)) {
                    // charCount now points at the tag itself, after any indentation.
                    charCount += matchedCommentLine.start();
                    // Moves the cursor back by the tag length so it stays on the same character. A
                    // cursor before the tag stays where it is, one inside it goes to the tag's start.
                    newPos = Math.max(getSelectionStart() - LINE_COMMENT_TAG.length(), Math.min(getSelectionStart(), charCount));
                    stringBuffer.delete(charCount, LINE_COMMENT_TAG.length() + charCount);
                    if (language.equals("html")) {
                        // The closing tag found in the line as it was, shifted by the deleted
                        // opening tag.
                        int closeStart = line.lastIndexOf(MULTILINE_COMMENT_CLOSE_TAG);
                        // Only a closing tag that comes after the removed opening tag is deleted.
                        if (closeStart >= matchedCommentLine.start() + LINE_COMMENT_TAG.length()) {
                            closeStart += charCount - matchedCommentLine.start() - LINE_COMMENT_TAG.length();
                            stringBuffer.delete(closeStart, closeStart + MULTILINE_COMMENT_CLOSE_TAG.length());
                        }
                        // The start of the next line, as after commenting
                        newPos = line.length() + charCount - matchedCommentLine.start() - (text.length() - stringBuffer.length()) + 1;
                    }
                } else {
                    // The tag goes at column 0, before any indentation; uncommenting still finds
                    // it because the pattern skips whitespace.
                    stringBuffer.replace(charCount, charCount, LINE_COMMENT_TAG);
                    // Start of the next line after the inserted tag.
                    newPos = line.length() + charCount + LINE_COMMENT_TAG.length() + 1;
                    if (language.equals("html")) {
                        // Appends the closing tag at the end of the line, with the offset shifted
                        // by the opening tag just inserted.
                        stringBuffer.replace(line.length() + charCount + LINE_COMMENT_TAG.length(), line.length() + charCount + LINE_COMMENT_TAG.length(), MULTILINE_COMMENT_CLOSE_TAG);
                        newPos = line.length() + charCount + MULTILINE_COMMENT_OPEN_TAG.length()
                                + MULTILINE_COMMENT_CLOSE_TAG.length() + 1;
                    }
                }
            } else {
                // A line with no run of non-space characters long enough to match, such as a blank
                // line, is always commented.
                stringBuffer.replace(charCount, charCount, LINE_COMMENT_TAG);
                newPos = line.length() + charCount + LINE_COMMENT_TAG.length() + 1;
            }
            isLineCommented = true;
            // setText replaces the whole text and resets the selection, so the cursor is placed
            // only after this call.
            setText(stringBuffer);
            if (onApplyStilingListener != null)
                onApplyStilingListener.onApply();
            // On the last line no newline follows, so the computed position can pass the end. It
            // is pulled back to the end of the text.
            if (newPos > getText().length()) {
                newPos = getText().length();
            }
            setSelection(newPos);
            isLineCommented = false;
        }
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false lets every key event continue to the default handling.
        return false;
    }

    @Override
    public void setTextSize(int unit, float size) {
        float pixelSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        // Line numbers are drawn at 85% of the text size; for example, 16sp at density 2 gives
        // 32px text and 27.2px numbers.
        mPaintNumbers.setTextSize(pixelSize * 0.85f);
        // The gutter is resized with the new pixel size before the text size itself changes.
        updateLinePadding(pixelSize);
        super.setTextSize(unit, size);
    }

    public void setOnTouchSecondaryListener(OnTouchListener onTouchSecondaryListener) {
        this.onTouchSecondaryListener = onTouchSecondaryListener;
    }

    /**
     * Value from the most recent computeLineHighlight, which runs on each draw.
     */
    public int getCursorLine() {
        return mHighlightedLine;
    }

    public boolean isLineCommented() {
        return isLineCommented;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    public interface OnApplyStilingListener {
        void onApply();
    }

}
