/*
 * Text field for several tags, where a comma or any whitespace ends a tag. TagTokenizer finds the
 * bounds of the tag at the cursor, so the dropdown filters and replaces only that tag, and
 * terminateToken appends a space after a chosen suggestion. On each text change, the tag that ends
 * where the change ends is sent to the SuggestionListener, which can then supply an adapter;
 * setAdapter filters straight away if the user is still typing.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tag input: tags are separated by spaces or commas, suggestions complete only the tag being
 * typed, and a picked tag is followed by a space so the text stays space-separated.
 */
public class TagAutoCompleteView extends AppCompatMultiAutoCompleteTextView {

    /**
     * While this is null, text changes request no suggestions.
     */
    private SuggestionListener suggestionListener;

    public TagAutoCompleteView(Context context) {
        super(context);
        init();
    }

    public TagAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new TagTokenizer());
        // One character is enough to start filtering.
        setThreshold(1);
    }

    public void setSuggestionListener(SuggestionListener listener) {
        this.suggestionListener = listener;
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // Suggestions usually arrive after the typing that asked for them: show them at once.
        if (adapter != null && hasFocus() && enoughToFilter())
            performFiltering(getText(), 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The listener is still null while the super constructor sets the initial text.
        if (suggestionListener == null)
            return;
        // The token that ends at the end of the change is the one being typed. Typing "d" at index
        // 8 of "java, and" gives end 9, and the token starts at 6, so "and" is sent.
        int end = start + lengthAfter;
        int tokenStart = TagTokenizer.findStart(text, end);
        // When the character just before end is a separator, the token is empty and no request is
        // made.
        if (tokenStart < end)
            suggestionListener.onSuggestionRequired(text.subSequence(tokenStart, end).toString());
    }

    public interface SuggestionListener {
        void onSuggestionRequired(String input);
    }

    private static class TagTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        private static boolean isSeparator(char c) {
            // Character.isWhitespace also counts tabs and line breaks, not only spaces.
            return c == ',' || Character.isWhitespace(c);
        }

        /**
         * Walks back from the cursor to the first separator or to the start of the text. The
         * result equals the cursor when the character before it is a separator.
         */
        static int findStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && !isSeparator(text.charAt(i - 1)))
                i--;
            return i;
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            return findStart(text, cursor);
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Walks forward to the next separator, or to the end of the text.
            int i = cursor;
            while (i < text.length() && !isSeparator(text.charAt(i)))
                i++;
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Text that already ends in a separator is returned unchanged, so no second separator
            // is added.
            if (text.length() > 0 && isSeparator(text.charAt(text.length() - 1)))
                return text;
            if (text instanceof Spanned) {
                // The spans on the chosen text are copied, so they are kept on the result with its
                // added space.
                SpannableString terminated = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, terminated, 0);
                return terminated;
            }
            return text + " ";
        }
    }
}
