/*
 * Adapter for completion rows: each row is a TextView, reused or inflated, showing a word with the
 * typed prefix in bold at the given pixel size.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenradex.app.R;

import java.util.ArrayList;

/**
 * Rows of the editor's completion list: each suggested word, with the part already typed in bold.
 */
public class AutoCompleteListAdapter extends ArrayAdapter<String> {
    private String typedWord;
    private float textSize;

    public AutoCompleteListAdapter(Context context, ArrayList<String> words, String typedWord, float textSize) {
        super(context, R.layout.view_autocomplete_item, words);
        // A null typed word becomes empty, which turns off the bolding.
        this.typedWord = typedWord == null ? "" : typedWord;
        this.textSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_autocomplete_item, parent, false);
        }
        String word = getItem(position);
        SpannableString text = new SpannableString(word);
        // E.g. typed "pri" and word "println": the word is lowercased before the prefix test and
        // its first three characters are bold.
        if (typedWord.length() > 0 && word.toLowerCase().startsWith(typedWord)) {
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, Math.min(typedWord.length(), word.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        // The size is applied in pixels, so it matches the caller's pixel value exactly.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return view;
    }
}
