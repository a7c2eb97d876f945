package com.zenradex.app.parsers;

/**
 * One coloured range of the editor text: ARGB colour, start offset, end offset (exclusive).
 */
public class SpanStyle {
    private int color;
    private int start;
    private int end;

    public SpanStyle(int color, int start, int end) {
        this.color = color;
        this.start = start;
        this.end = end;
    }

    public int getColor() {
        return color;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
