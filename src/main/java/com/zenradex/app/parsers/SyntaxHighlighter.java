/*
 * Scans source text with one alternation regex per language and turns each match into a SpanStyle,
 * coloured by its kind in the current theme. HTML is scanned tag by tag: after a tag's name,
 * parseAttributes colours the rest of the tag, and the body of an opening style or script element
 * goes to parseCss or parseJs before HTML scanning resumes after it. Spans are appended in text
 * order, and a theme set with setTheme applies to later parse calls.
 */
package com.zenradex.app.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colours the playground's code: HTML (tags, attributes, comments, with the contents of style and
 * script elements coloured as CSS and JavaScript), CSS and JavaScript. Theme 2 is dark, any other
 * theme light. It touches no views, so it can be built off the main thread.
 */
public class SyntaxHighlighter {
    /**
     * These kinds index both colour tables, so the tables must keep this order and length.
     */
    private static final int TAG = 0;
    private static final int ATTRIBUTE = 1;
    private static final int STRING = 2;
    private static final int COMMENT = 3;
    private static final int KEYWORD = 4;
    private static final int NUMBER = 5;
    private static final int SELECTOR = 6;

    private static final int[] LIGHT_COLORS = {
            0xFF1A4FA0, 0xFFA0007A, 0xFFB23C17, 0xFF7D8A7D, 0xFF7B1FA2, 0xFF0A7F5A, 0xFF8B1A1A};
    private static final int[] DARK_COLORS = {
            0xFF569CD6, 0xFF9CDCFE, 0xFFCE9178, 0xFF6A9955, 0xFFC586C0, 0xFFB5CEA8, 0xFFD7BA7D};

    /**
     * The comment comes before the doctype so that "<!--" is not taken as a doctype; an unclosed
     * comment is coloured to the end of the text.
     */
    private static final Pattern HTML = Pattern.compile(
            "(<!--[\\s\\S]*?(?:-->|$))"           // 1 comment
                    + "|(<![^>]*>?)"               // 2 doctype
                    + "|(</?[a-zA-Z][\\w:-]*)"     // 3 start of a tag
                    + "|(&#?\\w+;)");              // 4 entity
    /**
     * Text matching none of these, such as '=' and spaces, is skipped uncoloured.
     */
    private static final Pattern HTML_ATTRIBUTES = Pattern.compile(
            "([a-zA-Z_:][-\\w:.]*)"                // 1 attribute name
                    + "|(\"[^\"]*\"?|'[^']*'?)"    // 2 attribute value
                    + "|(/?>)"                     // 3 end of the tag
                    + "|(<)");                     // 4 a new tag before this one ended
    /**
     * In parseCss the groups map to COMMENT, STRING, SELECTOR, ATTRIBUTE and NUMBER; a selector is
     * any run before '{', and "#fff", "12px", "-.5em", "50%" and "!important" all count as
     * numbers.
     */
    private static final Pattern CSS = Pattern.compile(
            "(/\\*[\\s\\S]*?(?:\\*/|$))"                                  // 1 comment
                    + "|(\"[^\"\\n]*\"?|'[^'\\n]*'?)"                     // 2 string
                    + "|([^{}\\s;/][^{};/]*?)(?=\\s*\\{)"                 // 3 selector or @rule
                    + "|(?<![\\w(/-])([-a-zA-Z]+)(?=\\s*:)"               // 4 property
                    + "|(#[0-9a-fA-F]{3,8}\\b|(?<![\\w-])-?\\d*\\.?\\d+(?:[a-zA-Z]+|%)?|!important)"); // 5 number
    /**
     * Unclosed single- and double-quoted strings stop at a line break, while template literals and
     * block comments may span lines.
     */
    private static final Pattern JS = Pattern.compile(
            "(//[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|$))"                        // 1 comment
                    + "|(\"(?:[^\"\\\\\\n]|\\\\.)*\"?|'(?:[^'\\\\\\n]|\\\\.)*'?|`(?:[^`\\\\]|\\\\[\\s\\S])*`?)" // 2 string
                    + "|\\b(break|case|catch|class|const|continue|debugger|default|delete|do|else|export|extends"
                    + "|false|finally|for|function|if|import|in|instanceof|let|new|null|of|return|super|switch"
                    + "|this|throw|true|try|typeof|undefined|var|void|while|with|yield|async|await)\\b" // 3 keyword
                    + "|\\b(0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\\b"); // 4 number

    private int[] colors = LIGHT_COLORS;

    public void setTheme(int theme) {
        colors = theme == 2 ? DARK_COLORS : LIGHT_COLORS;
    }

    /**
     * Returns non-overlapping coloured ranges of text. "css" and "js" are parsed as such, any other
     * language (html, web) as an HTML page.
     */
    public List<SpanStyle> parse(String language, String text) {
        List<SpanStyle> styles = new ArrayList<>();
        if (text == null)
            return styles;
        if ("css".equals(language)) {
            parseCss(text, 0, text.length(), styles);
        } else if ("js".equals(language)) {
            parseJs(text, 0, text.length(), styles);
        } else {
            parseHtml(text, 0, text.length(), styles);
        }
        return styles;
    }

    private void parseHtml(String text, int start, int end, List<SpanStyle> styles) {
        Matcher matcher = HTML.matcher(text);
        int pos = start;
        // The region is reset on each pass because attribute and embedded parsing move pos past
        // the text this matcher has seen.
        while (pos < end) {
            matcher.region(pos, end);
            if (!matcher.find())
                break;
            pos = matcher.end();
            if (matcher.group(1) != null) {
                add(styles, COMMENT, matcher.start(), matcher.end());
            } else if (matcher.group(2) != null) {
                add(styles, KEYWORD, matcher.start(), matcher.end());
            } else if (matcher.group(4) != null) {
                add(styles, NUMBER, matcher.start(), matcher.end());
            } else {
                String tag = matcher.group(3);
                add(styles, TAG, matcher.start(), matcher.end());
                pos = parseAttributes(text, pos, end, styles);
                // A negative result means the tag did not close: "<a href=x <b>" returns -10, the
                // index of the second '<', so scanning resumes there and no embedded content is
                // looked for.
                if (pos < 0) {
                    pos = -pos;
                    continue;
                }
                // For a closing tag the name keeps its '/', as in "/style", so only opening tags
                // start CSS or JavaScript.
                String name = tag.substring(1).toLowerCase();
                if (name.equals("style") || name.equals("script")) {
                    Matcher close = Pattern.compile("</" + name, Pattern.CASE_INSENSITIVE).matcher(text);
                    close.region(pos, end);
                    // The content runs to the next closing tag of that name, case ignored, or to
                    // the end of the range if there is none; HTML scanning then resumes at that
                    // closing tag, so it is coloured as a tag.
                    int contentEnd = close.find() ? close.start() : end;
                    if (name.equals("style"))
                        parseCss(text, pos, contentEnd, styles);
                    else
                        parseJs(text, pos, contentEnd, styles);
                    pos = contentEnd;
                }
            }
        }
    }

    /**
     * Colours the attributes of a tag up to its '>'. Returns the position after it, or minus the
     * position where parsing goes on when the tag does not end.
     */
    private int parseAttributes(String text, int pos, int end, List<SpanStyle> styles) {
        Matcher matcher = HTML_ATTRIBUTES.matcher(text);
        matcher.region(pos, end);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                add(styles, ATTRIBUTE, matcher.start(), matcher.end());
            } else if (matcher.group(2) != null) {
                add(styles, STRING, matcher.start(), matcher.end());
            } else if (matcher.group(3) != null) {
                add(styles, TAG, matcher.start(), matcher.end());
                return matcher.end();
            } else {
                return -matcher.start();
            }
        }
        // The text ends inside the tag; returning -end stops the caller's loop.
        return -end;
    }

    private void parseCss(String text, int start, int end, List<SpanStyle> styles) {
        Matcher matcher = CSS.matcher(text);
        // Transparent bounds let the lookbehinds and lookaheads see characters outside the region,
        // so a match at the region's edge is judged by its real neighbours.
        matcher.useTransparentBounds(true);
        matcher.region(start, end);
        int[] kinds = {COMMENT, STRING, SELECTOR, ATTRIBUTE, NUMBER};
        while (matcher.find()) {
            // The first group that matched picks the kind; kinds follows the pattern's group
            // order.
            for (int group = 1; group <= kinds.length; group++) {
                if (matcher.group(group) != null) {
                    add(styles, kinds[group - 1], matcher.start(group), matcher.end(group));
                    break;
                }
            }
        }
    }

    private void parseJs(String text, int start, int end, List<SpanStyle> styles) {
        Matcher matcher = JS.matcher(text);
        matcher.useTransparentBounds(true);
        matcher.region(start, end);
        int[] kinds = {COMMENT, STRING, KEYWORD, NUMBER};
        while (matcher.find()) {
            for (int group = 1; group <= kinds.length; group++) {
                if (matcher.group(group) != null) {
                    add(styles, kinds[group - 1], matcher.start(group), matcher.end(group));
                    break;
                }
            }
        }
    }

    private void add(List<SpanStyle> styles, int kind, int start, int end) {
        // Empty ranges are dropped.
        if (end > start)
            styles.add(new SpanStyle(colors[kind], start, end));
    }
}
