/*
 * Shows a horizontal row of square, borderless symbol buttons whose labels come from a
 * string-array resource chosen by the stored language. A tap sends the tapped button's text to the
 * registered IAccessoryView callback. The constructors build the buttons while the language is
 * still null, so the default list shows first. Calling setLanguage only stores the value, so
 * createView must be called again to show another list. setInterface must be called before any
 * button is tapped, because onClick calls the callback without checking for null.
 */
package com.zenradex.app.views.playground;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenradex.app.R;

public class AccessoryView extends LinearLayout implements View.OnClickListener {

    private final Context mContext;
    public IAccessoryView iAccessoryView;
    /**
     * A null value, or any value other than "html", "css" or "js", selects the default symbol
     * list.
     */
    private String language;
    /**
     * Holds the theme's borderless selectable background, resolved once per createView and shared
     * by every button added in that pass.
     */
    private TypedValue outValue;

    public AccessoryView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public AccessoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        createView();
    }

    public void setInterface(IAccessoryView iAccessoryView) {
        this.iAccessoryView = iAccessoryView;
    }

    public void createView() {
        // Clears the previous buttons so a rebuild replaces the row instead of adding a second
        // set.
        removeAllViews();
        outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
        String[] array;
        if (language == null)
            array = getContext().getResources().getStringArray(R.array.autocomplete_symbols_list_default);
        else {
            switch (language) {
                case "html":
                    array = getContext().getResources().getStringArray(R.array.autocomplete_symbols_list_html);
                    break;
                case "css":
                    array = getContext().getResources().getStringArray(R.array.autocomplete_symbols_list_css);
                    break;
                case "js":
                    array = getContext().getResources().getStringArray(R.array.autocomplete_symbols_list_js);
                    break;
                default:
                    array = getContext().getResources().getStringArray(R.array.autocomplete_symbols_list_default);
                    break;
            }
        }
        for (String symbol : array) {
            addAButton(symbol);
        }
    }

    private void addAButton(String s) {
        // Converts 50dp to pixels for both width and height, so each button is square; at density
        // 2.0 this gives 100px.
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
        Button b = new Button(getContext());
        b.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        b.setGravity(Gravity.CENTER);
        b.setText(s);
        b.setLines(1);
        b.setPadding(1, 1, 1, 1);
        b.setTextSize(s.equals("Tab") ? 12 : 15);
        // setAllCaps only exists from API 14, so older devices show the label unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            b.setAllCaps(true);
        }
        b.setClickable(true);
        b.setOnClickListener(this);
        b.setBackgroundResource(outValue.resourceId);
        addView(b);
    }

    @Override
    public void onClick(View v) {
        // The casing set by setAllCaps applies only to how the label is displayed, so the callback
        // receives the symbol as it appears in the resource array.
        iAccessoryView.onButtonAccessoryViewClicked(((Button) v).getText().toString());
    }

    /**
     * Only stores the value; createView must run afterwards for the buttons to change.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public interface IAccessoryView {
        void onButtonAccessoryViewClicked(String text);
    }
}
