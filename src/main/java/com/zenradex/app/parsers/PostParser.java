package com.zenradex.app.parsers;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Turns the plain text of a post or comment into display text: web addresses become clickable
 * links (the rows use LinkMovementMethod), everything else stays as written.
 */
public class PostParser {

    public static CharSequence parse(Context context, String message) {
        if (message == null)
            return "";
        SpannableString text = new SpannableString(message);
        Linkify.addLinks(text, Linkify.WEB_URLS);
        return text;
    }
}
