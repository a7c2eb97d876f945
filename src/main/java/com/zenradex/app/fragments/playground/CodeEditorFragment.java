/*
 * Hosts an in-app code editor that loads a program from the code manager, colours it with a syntax
 * highlighter built off the main thread, and reacts to every edit: it auto-closes brackets, quotes
 * and HTML tags, restores indentation, offers word completions near the caret and colours the
 * bracket pair around the caret. The three TextWatcher callbacks run in order for each edit and
 * pass state through fields: beforeTextChanged records the old text and edit start, onTextChanged
 * saves the code and pulls the caret back by selectionDepth, and afterTextChanged decides what
 * completion text to insert. The flags isHighlighting, isWrited, blockAutocomplete, skipDelete and
 * fromCustomKeyboard stop the fragment's own edits from being handled as if the user typed them.
 * Running code either compiles through the code manager and shows the result in the output view,
 * or goes to a RunListener, chosen by the editor mode in settings. Pinch zoom scales the editor
 * text and stores the scale as a settings percent.
 */
package com.zenradex.app.fragments.playground;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.AutoCompleteListAdapter;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.parsers.SpanStyle;
import com.zenradex.app.parsers.SyntaxHighlighter;
import com.zenradex.app.views.playground.AccessoryView;
import com.zenradex.app.views.playground.AdvancedEditText;
import com.zenradex.app.views.playground.CodeOutputView;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.CompileResult;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the TextWatcher of its own editor, as the accessory key handler and as the editor's
 * styling callback, so typed keys, accessory keys and styling requests all reach the same
 * completion and highlighting code.
 */
public class CodeEditorFragment extends CodeFragment implements TextWatcher, AccessoryView.IAccessoryView, AdvancedEditText.OnApplyStilingListener {
    /**
     * Line comment pattern; it is compiled with MULTILINE so that $ stops each match at the end of
     * its own line.
     */
    public static final String COMMENT_REGEX = "//.*$";
    public static final String MULTILINE_COMMENT_REGEX = "/\\*.*?\\*/";
    /**
     * Hash comment pattern for Python; the lookbehind skips a # that directly follows a quote
     * character, so "'#fff'" is not blanked from the # on.
     */
    public static final String PYTHON_COMMENT_REGEX = "(?<!['\"])#.*$";

    /**
     * Argument key whose value names this editor's code in the code manager; every load and save
     * passes it as codeKey.
     */
    public static final String CODE_MANAGER_KEY = "code_manager_key";
    /**
     * Argument key under which create stores the code id.
     */
    public static final String CODE_ID_KEY = "code_id";

    /**
     * Volatile because doInBackground writes it on a worker thread while applyStyling and setTheme
     * read it on the main thread; null until that task has run, and every reader checks for null.
     */
    private volatile SyntaxHighlighter highlighter;
    private String codeKey;
    /**
     * Latest editor text, copied into the code manager on each change; getCode and isInputRequired
     * read it.
     */
    private String lastCode = "";

    /**
     * Words taken from the code by getWordArrayFromEditText; createAutoCompleteList offers those
     * that start with the current word.
     */
    private String[] textArray;
    private String language;
    /**
     * The single character that checkAutoComplete finds at the edit start; afterTextChanged passes
     * it to setAutoComplete and then clears it.
     */
    private String autoCompletedText;
    /**
     * Text of the latest HTML opening tag before the caret, from its '<' onward;
     * getHtmlAutoCompleteText takes the tag name from it to build the closing tag.
     */
    private String tag;

    private int codeId;

    private ListView autoCompleteList;
    /**
     * Merged, duplicate-free suggestions built by copyAndCleanAutocompleteLists and handed to the
     * list adapter.
     */
    private ArrayList<String> finalAutoCompleteList;
    private AutoCompleteListAdapter autoCompleteListAdapter;

    protected AdvancedEditText mEditor;
    /**
     * True while an accessory key inserts text; setAutoComplete then prefixes the key's own text,
     * checkAutoComplete ignores the edit, and afterTextChanged resets it.
     */
    private boolean fromCustomKeyboard;
    protected boolean isAutoComplete;

    /**
     * Caret offset kept for styling and completion; applyStyling restores the caret to it after
     * replacing the text, clamped to the text length.
     */
    private int cursorPosition;
    /**
     * Start offset of the latest user edit, recorded in beforeTextChanged; checkAutoComplete reads
     * the typed character there and afterTextChanged cuts the tag text at it.
     */
    private int selection;
    /**
     * Number of characters the caret is pulled back by the next onTextChanged, so inserted closing
     * text ends up after the caret.
     */
    private int selectionDepth;
    /**
     * Last collapsed caret offset for which brackets were coloured; the selection listener skips
     * repeats of it.
     */
    private int lastSelection;
    /**
     * Set when completion text is inserted; the insertion's own beforeTextChanged turns it into
     * blockAutocomplete so the inserted text is not completed a second time.
     */
    private boolean isWrited;
    private boolean blockAutocomplete;

    /**
     * Text and edit start as they were before the current edit; onTextChanged reads them to see
     * whether a deleted character was a space.
     */
    private CharSequence beforeText;
    private int beforeStart;

    protected LinearLayout runButton;

    private TextView customToast;
    private String currentWord;
    /**
     * Offset where currentWord starts; choosing a suggestion deletes currentWord from here before
     * inserting the full word.
     */
    private int currentWordStart;
    /**
     * Set when focusOnCode runs before the editor view exists; the delayed check in onViewCreated
     * then gives focus.
     */
    private boolean isFocusQueued;
    /**
     * Cleared when a deletion leaves a word of one character, so a rebuilt list stays hidden until
     * a word becomes empty again.
     */
    private boolean needToShowAutoCompleteList = true;

    private CodeOutputView codeOutputView;

    /**
     * Caret position in the editor layout's own pixel space, without scroll, as set by
     * getCursorCoordinates.
     */
    private float cursorCoordinateX;
    private float cursorCoordinateY;
    /**
     * Horizontal position finally given to the suggestion list.
     */
    float cursorFinalCoordinate;
    private float autoCompleteListTextSize;
    private RunListener runListener;

    private AccessoryView accessoryView;
    private ViewGroup textContainer;
    private boolean tagEnded;

    /**
     * Set on the first edit that reaches afterTextChanged and never cleared here.
     */
    protected boolean mDirty;
    private SettingsManager settingsManager;
    private String editorOldText;
    private String editorNewText;

    /**
     * True while applyStyling replaces the text, so onTextChanged does not move the caret for that
     * replacement.
     */
    private boolean isHighlighting;

    /**
     * True while onTextChanged deletes extra indentation spaces, so the nested callback for that
     * delete does not delete again.
     */
    boolean skipDelete;
    /**
     * Marks an edit that removed text; afterTextChanged then skips the CSS "property:" completion
     * and clears the flag.
     */
    boolean fromDelete = false;

    boolean needToTakeCoordinate = true;

    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Current zoom factor; setTextSizeFromSettings loads it from settings and each pinch
     * multiplies it, kept between 0.5 and 1.5.
     */
    private float scaleFactor = 1;
    private float defaultScale = 1;
    /**
     * Base editor text size in pixels; the shown size is this times the zoom factor.
     */
    private float mEditorDefaultTextSize;

    /**
     * openTags and closeTags are parallel: a bracket's index in one list is its partner's index in
     * the other, and onCreate drops index 0 from both together to keep that true.
     */
    private List<Character> openTags = new LinkedList<>(Arrays.asList('<', '{', '[', '('));
    private List<Character> closeTags = new LinkedList<>(Arrays.asList('>', '}', ']', ')'));
    /**
     * Offsets to colour, filled in pairs of opening and closing bracket, with -1 where no partner
     * was found.
     */
    private ArrayList<Integer> highlightParens;
    /**
     * True while bracket spans are on the text; checkBracketHighlighter removes them before
     * colouring a new pair.
     */
    private boolean isColored;

    @ColorInt
    private int highlightColor;

    /**
     * Every span added for bracket highlighting, so resetHighlighting can remove exactly those
     * spans and leave the syntax colours.
     */
    private ArrayList<ForegroundColorSpan> bracketSpans = new ArrayList<>();


    /**
     * Reapplies the stored zoom percent whenever the page's visibility changes, because pinch zoom
     * writes that percent to settings, and hides the zoom toast.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mEditor != null && settingsManager != null) {
            setTextSizeFromSettings();
        }
        if (customToast != null) {
            customToast.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the code key and language from the arguments; both default to "" so the later
        // equals calls and switch statements on them never meet null.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            codeKey = args.getString(CODE_MANAGER_KEY);
            language = args.getString("code_language");
        }
        if (codeKey == null) {
            codeKey = "";
        }
        if (language == null) {
            language = "";
        }

        // Only editor mode 0 shows this fragment's own options menu, the same mode in which the
        // run button compiles here.
        if (getApp().getSettings().getCodeEditorMode() == 0) {
            setHasOptionsMenu(true);
        }
        // The detector gets events from the editor's secondary touch listener and calls
        // PinchToZoomGestureListener on pinches.
        scaleGestureDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new PinchToZoomGestureListener());
        setName(R.string.page_title_playground);

        settingsManager = getApp().getSettings();
        highlightParens = new ArrayList<>();

        // '<' / '>' only count as brackets in HTML
        if (!language.equals("html")) {
            // For HTML index 0 is '<' and '>'; for other languages removing it makes '{' and '}'
            // index 0 in both lists.
            openTags.remove(0);
            closeTags.remove(0);
        }

        // Starts with no tag, so getHtmlAutoCompleteText finds no tag name until one is recorded.
        tag = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_code_editor, container, false);
        textContainer = rootView.findViewById(R.id.editor_container);
        // Starting the task before mEditor is assigned works because onPostExecute is posted to
        // the main thread and runs only after this method returns.
        createSyntaxHighLighterAsync();
        autoCompleteList = rootView.findViewById(R.id.auto_complete_list_view);
        runButton = rootView.findViewById(R.id.run_code);
        codeOutputView = rootView.findViewById(R.id.code_output);
        customToast = rootView.findViewById(R.id.custom_toast);

        // Pixel size from the dimension resource; setTextSizeFromSettings and pinch zoom multiply
        // it by the zoom factor.
        mEditorDefaultTextSize = getResources().getDimensionPixelSize(R.dimen.playground_editor_text_size);
        mEditor = rootView.findViewById(R.id.code_editor);
        mEditor.setLanguage(language);
        mEditor.addTextChangedListener(this);

        accessoryView = rootView.findViewById(R.id.accessoryView);
        autoCompleteListTextSize = getResources().getDimension(R.dimen.playground_editor_text_size);
        accessoryView.setInterface(this);

        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCompleteList.setVisibility(View.GONE);
                // Hides suggestions and restyles the current text before the code is run.
                applyStyling();

                // Mode 0 compiles in place; modes 1 and 2 go to runListener, which must be set
                // through setRunListener beforehand.
                switch (getApp().getSettings().getCodeEditorMode()) {
                    case 0:
                        compileCode();
                        break;

                    case 1:
                    case 2:
                        runListener.runClick();
                        break;
                }
            }
        });

        setTextSizeFromSettings();

        // Reacts only to a collapsed caret; an offset of 0 does not overwrite cursorPosition, and
        // brackets are re-coloured only when the caret lands somewhere new.
        mEditor.setOnSelectionChangedListener(new AdvancedEditText.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                if (selStart == selEnd) {
                    if (selStart != 0) {
                        cursorPosition = selStart;
                    }

                    if (selStart != lastSelection) {
                        lastSelection = selStart;
                        checkBracketHighlighter(selStart);
                    }
                }
            }
        });

        mEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes caret offset, coordinates and the word under the caret on a tap, and
                // closes the output panel and the suggestion list.
                needToTakeCoordinate = false;
                if (codeOutputView.isShown()) {
                    codeOutputView.hide(false);
                }
                getCursorPositionAndCoordinate();
                getCurrentWord();
                currentWord = currentWord.replaceAll("\n", "");
                autoCompleteList.setVisibility(View.GONE);
            }
        });

        mEditor.setOnScrollChangedListener(new AdvancedEditText.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // The list is placed at caret coordinates taken before the scroll, so it is hidden
                // on any scroll.
                autoCompleteList.setVisibility(View.GONE);

            }
        });

        mEditor.setOnTouchSecondaryListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes to the scale detector first so pinches change the text size.
                scaleGestureDetector.onTouchEvent(event);

                final int action = MotionEventCompat.getActionMasked(event);
                if (action == MotionEvent.ACTION_UP) {
                    // On finger up the zoom toast fades out; posting with no delay runs the check
                    // after the current event has been handled.
                    customToast.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (customToast.getVisibility() == View.VISIBLE) {
                                hideToastWithAnimation();
                            }
                        }
                    }, 0);
                }
                return true;
            }
        });

        // The editor calls onApply through this listener, which restyles the text.
        mEditor.setOnApplyStilingListener(this);

        return textContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onCodeLoaded() {
        super.onCodeLoaded();
        // Fills the editor with the current code stored under codeKey once the code manager has
        // loaded it.
        setCode(getCodeManager().getCurrentCode(codeKey));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTheme(getApp().getSettings().getCodeEditorTheme());
        // After 100 ms, gives the editor focus and the soft keyboard when the fragment is not
        // nested in another fragment or when focusOnCode was called earlier.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() == null || isFocusQueued) {
                    focusOnCode();
                }
            }
        }, 100);
    }

    /**
     * Shows the keyboard on the editor at once, or queues the request if the view is not created
     * yet.
     */
    public void focusOnCode() {
        if (mEditor == null) {
            isFocusQueued = true;
        } else {
            getApp().showSoftKeyboard(mEditor);
            isFocusQueued = false;
        }
    }

    @Override
    public void setTheme(int theme) {
        super.setTheme(theme);

        // Theme 2 selects the dark editor and output colours; any other value selects the light
        // ones.
        if (mEditor != null) {
            mEditor.setTheme(theme);
            textContainer.setBackgroundResource(theme == 2 ? R.color.playground_color_dark : R.color.playground_color_white);
            codeOutputView.setTheme(theme);
        }

        // In the dark theme matched brackets turn yellow; in the light theme they use the
        // codeHighlight colour.
        if (theme == 2) {
            customToast.setBackgroundResource(R.drawable.playground_custom_toast_borders_dark);
            customToast.setTextColor(getResources().getColor(R.color.app_background_color));
            highlightColor = Color.YELLOW;
        } else {
            customToast.setBackgroundResource(R.drawable.playground_custom_toast_borders_light);
            customToast.setTextColor(getResources().getColor(R.color.black_54));
            highlightColor = ContextCompat.getColor(getContext(), R.color.codeHighlight);
        }

        // The highlighter's colours follow the theme, so the text is re-parsed and restyled; the
        // choice is then stored in settings.
        if (highlighter != null) {
            highlighter.setTheme(theme);
            applyStyling();
        }
        getApp().getSettings().setCodeEditorTheme(theme);
    }


    public String getEditorCurrentLanguage() {
        return language;
    }

    @Override
    public void onApply() {
        applyStyling();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the activity to resize for the soft keyboard while this editor is resumed; onPause
        // releases that request.
        getApp().getActivity().requestInputResize();
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (isAlive()) {
            // Saved for onTextChanged, which checks whether the removed character was a space.
            beforeText = s.toString();
            beforeStart = start;

            // An edit right after completion text was inserted blocks completion once and keeps
            // the previous selection; any other edit records its start in selection.
            if (isWrited) {
                isWrited = false;
                blockAutocomplete = true;
            } else {
                selection = start;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isAlive()) {
            // During applyStyling the caret is restored there, so this adjustment is skipped.
            if (!isHighlighting) {
                // selectionDepth is set by setAutoComplete/getHtmlAutoCompleteText and used up by
                // the next edit. It pulls the caret back inside inserted text, e.g. "{" plus
                // inserted "}" with selectionDepth 1 leaves the caret between the braces.
                cursorPosition = mEditor.getSelectionStart() - selectionDepth;
                selectionDepth = 0;
                mEditor.setSelection(cursorPosition);
            }
            lastCode = s.toString();
            // Each change is saved to the code manager at once, so the stored code always matches
            // the editor.
            getCodeManager().setCurrentCode(codeKey, lastCode);

            // count 0 means text was only removed; while the word stays longer than one character
            // its coordinates are refreshed and the list may show, otherwise it stays hidden.
            if (count == 0 && currentWord != null) {
                fromDelete = true;
                if (currentWord.length() > 1) {
                    getCurrentWord();
                    getCursorCoordinates();
                    needToShowAutoCompleteList = true;
                } else {
                    needToShowAutoCompleteList = false;
                }
            }

            // Deleting a space inside a whitespace-only line removes a whole indentation step
            if (count == 0 && !skipDelete && beforeStart >= 0 && beforeStart < beforeText.length() && beforeText.charAt(beforeStart) == ' ') {
                final String beforeString = beforeText.toString();
                // The line is taken from the text before the delete; lineStart is just after the
                // previous '\n' and lineEnd is the next '\n' or the end of the text.
                int lineStart = beforeString.substring(0, start).lastIndexOf('\n') + 1;
                int lineEnd = beforeString.indexOf('\n', start);
                if (lineEnd == -1) lineEnd = beforeString.length();
                final String line = beforeString.substring(lineStart, lineEnd);
                // The step is four spaces, and the line must hold at least that many characters,
                // all spaces.
                int tabSize = 4;
                boolean shouldDelete = line.length() >= tabSize;

                if (shouldDelete) {
                    for (char c : line.toCharArray()) {
                        if (c != ' ') {
                            shouldDelete = false;
                            break;
                        }
                    }
                }

                if (shouldDelete) {
                    // Deletes enough to land on a multiple of four: a line of 8 spaces gives 8 % 4
                    // - 1 = -1, so 3 more are removed and 4 remain; a line of 6 gives 1 more,
                    // leaving 4; a line of 5 gives 0, so nothing more is removed.
                    int deleteCount = line.length() % tabSize - 1;
                    if (deleteCount == -1) deleteCount = tabSize - 1;
                    if (deleteCount > 0) {
                        // The delete fires this callback again; skipDelete stops that nested call
                        // from deleting more spaces.
                        skipDelete = true;
                        // The start of the range is clamped to 0, so the delete never starts
                        // before the text.
                        mEditor.getText().delete(deleteCount < start ? start - deleteCount : 0, start);
                        skipDelete = false;
                    }
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isAlive()) {
            if (customToast.getVisibility() == View.VISIBLE) {
                hideToastWithAnimation();
            }
            // The word under the caret is recomputed after each change; coordinates are refreshed
            // when it reaches two characters so the list opens next to the word.
            getCurrentWord();

            if (currentWord.length() == 2) {
                getCurrentWord();
                getCursorCoordinates();
            }

            // Suggestions appear only for words of two or more characters on lines that the editor
            // does not report as commented.
            if (currentWord.equals("")) {
                needToShowAutoCompleteList = true;
                autoCompleteList.setVisibility(View.GONE);
            } else if (!currentWord.equals("") && currentWord.length() > 1 && !mEditor.isLineCommented()) {
                createAutoCompleteList();
            } else {
                autoCompleteList.setVisibility(View.GONE);
            }

            final String text = s.toString();
            // blockAutocomplete lasts for one edit only, the one that inserted completion text.
            isAutoComplete = !blockAutocomplete && checkAutoComplete(text);
            blockAutocomplete = false;

            // After an HTML '>' the tag text runs from the last '<' up to the typed '>', e.g.
            // "<div class='a'" for "<div class='a'>".
            if (tagEnded) {
                String beforeCursor = text.substring(0, selection);
                if (beforeCursor.contains("<")) {
                    tag = beforeCursor.substring(beforeCursor.lastIndexOf("<")).trim();
                }
            }

            // Inserting here runs the watcher again; isWrited makes that run skip completion, and
            // its onTextChanged applies selectionDepth to place the caret.
            if (isAutoComplete) {
                isAutoComplete = false;
                isWrited = true;
                mEditor.getText().insert(mEditor.getSelectionStart(), setAutoComplete(autoCompletedText));
                autoCompletedText = "";
            }

            fromCustomKeyboard = false;
            if (!mDirty) {
                mDirty = true;
            }

            // The CSS "property:" completion runs only for edits that added text.
            if (language.equals("css") && fromDelete != true) {
                getCurrentWordForCSS();
            }
            fromDelete = false;
        }
    }

    /**
     * Colours the bracket pair next to the caret: a caret just before an opening bracket colours
     * it and its closing partner, a caret just after a closing bracket colours it and its opening
     * partner, and both pairs are coloured when both hold.
     */
    private void checkBracketHighlighter(int cursorPosition) {
        Editable text = mEditor.getText();

        if (!StringUtils.isNullOrWhitespace(text.toString())) {
            // Works on a copy in which comments are blanked, so brackets inside comments are
            // ignored.
            StringBuffer buffer = new StringBuffer(text);
            for (Pattern pattern : getCommentPatterns()) {
                Matcher matcher = pattern.matcher(buffer);
                while (matcher.find()) {
                    // Replacing each comment with the same number of spaces keeps every offset in
                    // the copy equal to the offset in the editor, and keeps the matcher's position
                    // valid.
                    buffer.replace(matcher.start(), matcher.end(), StringUtils.makeSpaces((matcher.group().length())));
                }
            }

            // The previous pair's spans are removed before a new pair is searched.
            if (isColored) {
                resetHighlighting(text);
                isColored = false;
            }

            // A caret at the end or start of the text reads a space there, which matches no
            // bracket.
            char postSymbol = cursorPosition >= buffer.length() ?
                    ' ' : buffer.charAt(cursorPosition);
            char preSymbol = cursorPosition <= 0 ?
                    ' ' : buffer.charAt(cursorPosition - 1);
            int index;
            highlightParens.clear();

            if (openTags.contains(postSymbol)) {
                if (closeTags.contains(preSymbol)) {
                    index = closeTags.indexOf(preSymbol);
                    highlightParens.add(findOpenParen(buffer, cursorPosition - 1, index));
                    highlightParens.add(cursorPosition - 1);
                }

                // Example "f(a)" with the caret at 1: '(' follows the caret, so offsets 1 and 3
                // are added.
                index = openTags.indexOf(postSymbol);
                highlightParens.add(cursorPosition);
                highlightParens.add(findClosingParen(buffer, cursorPosition, index));
            } else if (closeTags.contains(preSymbol)) {
                index = closeTags.indexOf(preSymbol);
                highlightParens.add(findOpenParen(buffer, cursorPosition - 1, index));
                highlightParens.add(cursorPosition - 1);
            }

            if (highlightParens != null && !highlightParens.isEmpty() && !isColored) {
                Editable editable = mEditor.getText();
                ArrayList<Point> points = new ArrayList<>();

                // Each offset becomes a one-character range from x to y.
                for (int i = 0; i < highlightParens.size(); i++) {
                    points.add(new Point(highlightParens.get(i), highlightParens.get(i) + 1));
                }

                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i).x != -1) {
                        boolean isRed = false;

                        // Even entries pair with the next one and odd entries with the previous
                        // one; when either offset is -1 the bracket that was found is drawn red,
                        // e.g. "(a" with the caret at 0 colours '(' red and adds no span for the
                        // missing partner.
                        if (i % 2 == 0) {
                            if (points.get(i).x == -1 || points.get(i + 1).x == -1)
                                isRed = true;

                        } else if (points.get(i - 1).x == -1 || points.get(i).x == -1)
                            isRed = true;

                        ForegroundColorSpan foregroundColorSpan =
                                new ForegroundColorSpan(isRed ? Color.RED : highlightColor);
                        editable.setSpan(foregroundColorSpan, points.get(i).x, points.get(i).y,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        bracketSpans.add(foregroundColorSpan);
                    }
                }
                isColored = true;
            }
        }
    }

    @Override
    protected void onRetryClick() {
        super.onRetryClick();
    }

    /**
     * Scans forward from openPos, counting nested brackets of the same kind, until the count
     * returns to 0; e.g. "(a(b))" from 0 counts 2 at offset 2, then 1 and 0, and returns 5.
     * Returns -1 when the text ends before the pair balances.
     */
    public int findClosingParen(StringBuffer buffer, int openPos, int tagIndex) {
        int closePos = openPos;
        int counter = 1;
        char[] text = buffer.toString().toCharArray();

        while (counter > 0 && closePos + 1 < text.length) {
            char c = text[++closePos];

            if (c == openTags.get(tagIndex)) {
                counter++;
            } else if (c == closeTags.get(tagIndex)) {
                counter--;
            }
        }

        // Reaching the last character without balancing the count leaves a position that is not a
        // closing partner, and -1 marks that.
        if (text[closePos] != closeTags.get(tagIndex) || counter != 0) {
            closePos = -1;
        }
        return closePos;
    }

    /**
     * Mirror of findClosingParen, scanning backward from closePos until the count of same-kind
     * brackets returns to 0 or offset 0 is reached; returns -1 when no partner balances.
     */
    public int findOpenParen(StringBuffer buffer, int closePos, int tagIndex) {
        int openPos = closePos;
        int counter = 1;
        char[] text = buffer.toString().toCharArray();

        while (counter > 0 && openPos != 0) {
            char c = text[--openPos];

            if (c == closeTags.get(tagIndex)) {
                counter++;
            } else if (c == openTags.get(tagIndex)) {
                counter--;
            }
        }

        if (text[openPos] != openTags.get(tagIndex) || counter != 0) {
            openPos = -1;
        }
        return openPos;
    }

    /**
     * Looks at the single character at the edit start in the new text and returns true for
     * characters that get closing text: opening brackets, quotes, newline, and '>' in HTML.
     */
    private boolean checkAutoComplete(String text) {
        if (!fromCustomKeyboard) {

            // Returns false when the text ends at the edit start or the caret sits there, as after
            // text was only removed.
            if (text.length() == selection || mEditor.getSelectionEnd() == selection) {
                return false;
            }
            autoCompletedText = String.valueOf(text.charAt(selection));

            // A typed space or newline finishes a word, so the suggestion list closes, the word
            // array and caret are refreshed and the whole text is restyled.
            if (autoCompletedText.charAt(0) == '\n' || autoCompletedText.charAt(0) == ' ') {
                autoCompleteList.setVisibility(View.GONE);
                getWordArrayFromEditText(mEditor.getText().toString());
                getCursorPositionAndCoordinate();
                applyStyling();
            }

            if (autoCompletedText.equals("{") || autoCompletedText.equals("(") || autoCompletedText.equals("[") || autoCompletedText.equals("\n") || autoCompletedText.equals("\"") || autoCompletedText.equals("\'")) {
                return true;

            } else if (language.equals("html") && autoCompletedText.equals(">")) {
                // Records that an HTML tag was just closed, so afterTextChanged reads the tag text
                // and setAutoComplete reuses it.
                tagEnded = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onButtonAccessoryViewClicked(String text) {

        // The flag makes setAutoComplete return the key's own text followed by any closing text,
        // e.g. "(" inserts "()" with the caret between, and keeps checkAutoComplete from
        // completing the same insertion again.
        fromCustomKeyboard = true;
        mEditor.getText().insert(mEditor.getSelectionStart(), setAutoComplete(text));
        getCursorPositionAndCoordinate();
    }

    /**
     * Returns the text to insert at the caret and sets selectionDepth so the caret lands inside
     * it. For a typed key the key is already in the text, so only the closing part is returned.
     */
    private String setAutoComplete(String text) {

        String completedText = "";

        if (fromCustomKeyboard) {
            completedText = completedText + text;
        }
        // Reset so a key without closing text leaves the caret after the insertion.
        selectionDepth = 0;

        switch (text) {
            case "Tab":
                // "Tab" is inserted as four spaces, replacing any prefix.
                completedText = "    ";
                break;

            case "{":
                completedText = completedText + "}";
                selectionDepth = 1;
                break;

            case "[":
                completedText = completedText + "]";
                selectionDepth = 1;
                break;

            case "(":
                completedText = completedText + ")";
                selectionDepth = 1;
                break;

            case "\"":
                completedText = completedText + "\"";
                selectionDepth = 1;
                break;

            case "'":
                completedText = completedText + "'";
                selectionDepth = 1;
                break;

            case "\n":
                // For a typed Enter between "{" and "}", the caret is one past the '{' and the
                // newline, with '}' at the caret. With indentation 0 the inserted text is four
                // spaces, "\n", then no spaces; selectionDepth 1 puts the caret after the four
                // spaces and the '}' drops to the next line.
                int indentation = mEditor.getLineIndentation();
                if (mEditor.getSelectionStart() - 2 >= 0 && mEditor.getSelectionStart() < mEditor.getText().length()
                        && mEditor.getText().charAt(mEditor.getSelectionStart() - 2) == '{' && mEditor.getText().charAt(mEditor.getSelectionStart()) == '}') {
                    completedText = completedText + StringUtils.makeSpaces(indentation + 4)
                            + "\n" + StringUtils.makeSpaces(indentation);
                    selectionDepth = indentation + 1;
                } else {
                    // Any other Enter only repeats the indentation reported by the editor for the
                    // current line.
                    completedText = StringUtils.makeSpaces(indentation);
                }
                break;

            case ">":
                // When the tag was not recorded by afterTextChanged it is read here, from the last
                // '<' before the caret, or from offset 0 when there is none.
                if (!tagEnded) {
                    String beforeCursor = mEditor.getText().toString().substring(0, cursorPosition);
                    int lastIndex = beforeCursor.lastIndexOf("<");
                    if (lastIndex < 0) lastIndex = 0;
                    tag = beforeCursor.substring(lastIndex).trim();
                }
                // The pattern needs a '>' inside the tag text, so text that stops before the typed
                // '>' gets a closing tag and text that already holds a '>' gets none.
                final String CLOSED_TAGS = "<([a-zA-Z][(a-zA-Z0-9-:)]*[^>]*>)";
                Pattern pattern = Pattern.compile(CLOSED_TAGS);
                Matcher matcher = pattern.matcher(tag);
                if (!matcher.find()) {
                    completedText = completedText + getHtmlAutoCompleteText(null);
                    tagEnded = false;
                }
                break;
        }
        return completedText;
    }

    /**
     * With null, builds the closing tag for the recorded tag: "<div" gives "</div>" with
     * selectionDepth 6, placing the caret between the tags. With a suggestion such as "<p>"
     * returns "<p></p>" with depth 4; other suggestions come back unchanged. Tags in the
     * single_tags list get no closing tag, and other languages get "".
     */
    private String getHtmlAutoCompleteText(String htmlTag) {
        if (!language.equals("html")) {
            htmlTag = "";

        } else {
            String tagName;
            if (htmlTag == null) {
                tagName = tag + ">";
            } else {
                final String CLOSED_TAGS = "<([a-zA-Z][(a-zA-Z0-9-:)]*[^>]*>)";
                Pattern pattern = Pattern.compile(CLOSED_TAGS);
                Matcher matcher = pattern.matcher(htmlTag);
                if (!matcher.matches()) {
                    return htmlTag;
                } else {
                    tagName = htmlTag;
                }
            }

            // Names from the single_tags array resource get no closing tag.
            List<String> singleTags = Arrays.asList(getContext().getResources().getStringArray(R.array.single_tags));
            final String TAGS = "<([a-zA-Z][a-zA-Z0-9-:]*)";
            Pattern pattern = Pattern.compile(TAGS);
            Matcher matcher = pattern.matcher(tagName);
            if (matcher.find()) {
                String tag = matcher.group(1);
                if (singleTags.contains(tag)) {
                    htmlTag = htmlTag == null ? "" : tagName;
                } else {
                    String closingTag = "</" + tag + ">";
                    selectionDepth = closingTag.length();
                    htmlTag = htmlTag == null ? closingTag : tagName + closingTag;
                }
            } else {
                htmlTag = "";
            }
        }
        return htmlTag;
    }


    /**
     * Collects built-in words for the language that start with the current word, ignoring case,
     * adds words from the user's code longer than two characters for languages other than HTML and
     * CSS, then merges them and places the list beside the caret. Choosing an item replaces the
     * current word.
     */
    public void createAutoCompleteList() {

        ArrayList<String> autoCompleteWordList = new ArrayList<>();
        ArrayList<String> userList;

        boolean show = false;
        String[] autoCompleteWordFullList;

        switch (language) {
            case "html":
                autoCompleteWordFullList = getContext().getResources().getStringArray(R.array.autocomplete_words);
                break;

            case "css":
                autoCompleteWordFullList = getContext().getResources().getStringArray(R.array.autocomplete_words_for_css);
                break;

            case "js":
                autoCompleteWordFullList = getContext().getResources().getStringArray(R.array.autocomplete_words_for_js);
                break;

            default:
                autoCompleteWordFullList = getContext().getResources().getStringArray(R.array.autocomplete_words);
                break;
        }
        updateAutoCompleteListWidth();

        for (String word : autoCompleteWordFullList) {
            String from = word.toLowerCase();
            String to = currentWord.toLowerCase();
            if (from.startsWith(to)) {
                show = true;
                autoCompleteWordList.add(word);
            }
        }

        userList = new ArrayList<>();
        if (!language.equals("html") && !language.equals("css") && textArray != null) {
            for (String userWord : textArray) {
                // Both sides are lower-cased, so typing "pri" also offers "Print".
                if (userWord.toLowerCase().startsWith(currentWord.toLowerCase()) && currentWord.length() > 1) {
                    if (userWord != null && userWord.length() > 2) {
                        userList.add(userWord);
                    }
                    show = true;
                }
            }
        }

        if (!show) {
            autoCompleteList.setVisibility(View.GONE);

        } else {

            autoCompleteListTextSize = getResources().getDimension(R.dimen.playground_editor_text_size);

            // List text size follows the editor zoom.
            autoCompleteListTextSize = mEditorDefaultTextSize * settingsManager.getPlaygroundEditorTextSizePercent();
            copyAndCleanAutocompleteLists(autoCompleteWordList, userList);
            // At most five rows of height are reserved; more items scroll inside the list.
            int listItemCount = Math.min(5, finalAutoCompleteList.size());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) autoCompleteList.getLayoutParams();
            lp.height = (int) (listItemCount * getResources().getDimension(R.dimen.autocomplete_list_view_item_size));
            autoCompleteList.setLayoutParams(lp);
            autoCompleteListAdapter = new AutoCompleteListAdapter(getContext(), finalAutoCompleteList, currentWord.toLowerCase(), mEditorDefaultTextSize);

            int moveCursorX = (int) autoCompleteListTextSize;
            int moveCursorY;
            // Below a 70% zoom the list is pushed further down, to 1.5 times the text size below
            // the caret.
            if (settingsManager.getPlaygroundEditorTextSizePercent() < 0.7) {
                moveCursorY = (int) (1.5 * autoCompleteListTextSize);

            } else {
                moveCursorY = (int) autoCompleteListTextSize;
            }
            autoCompleteList.setAdapter(autoCompleteListAdapter);
            autoCompleteList.requestLayout();

            // The list starts one text size to the right of the caret.
            cursorFinalCoordinate = cursorCoordinateX + moveCursorX;
            autoCompleteList.setX(cursorFinalCoordinate);

            // When the list would pass the editor's right edge it is aligned with that edge,
            // corrected for horizontal scroll.
            if (autoCompleteList.getX() + autoCompleteList.getWidth() >= mEditor.getWidth()) {
                cursorFinalCoordinate = mEditor.getWidth() - (autoCompleteList.getWidth());
                autoCompleteList.setX(cursorFinalCoordinate - mEditor.getScrollX());
            }

            autoCompleteList.requestLayout();

            // Placed below the top of the caret line, corrected for vertical scroll: at zoom 1.0
            // with a 40 px text size, moveCursorY is 40 and the list sits 60 px below the line
            // top.
            autoCompleteList.setY(cursorCoordinateY + 1.5f * moveCursorY - mEditor.getScrollY());

            if (needToShowAutoCompleteList) {
                autoCompleteList.setVisibility(View.VISIBLE);
            } else {
                autoCompleteList.setVisibility(View.GONE);
            }
            autoCompleteList.requestLayout();

            autoCompleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    getCursorPositionAndCoordinate();
                    String word;
                    // Outside HTML a space is appended after the chosen word.
                    if (!language.equals("html")) {
                        word = autoCompleteListAdapter.getItem(position) + " ";
                    } else {
                        word = autoCompleteListAdapter.getItem(position);
                    }

                    // A CSS property item such as "color:" becomes "color:;"; word ends "color: ",
                    // so the ':' is second to last. The caret is placed before ';' after
                    // applyStyling, because styling restores the older caret.
                    if (language.equals("css") && word.charAt(word.length() - 2) == ':') {
                        String item = autoCompleteListAdapter.getItem(position);
                        mEditor.getText().delete(currentWordStart, currentWordStart + currentWord.length());
                        String newWord = item.substring(0, item.length() - 1);
                        newWord += ":;";
                        mEditor.getText().insert(mEditor.getSelectionStart(), newWord);
                        int pos = mEditor.getSelectionStart();
                        applyStyling();
                        mEditor.setSelection(pos - 1);

                    } else {
                        // The typed prefix is removed before the full word is inserted. In html
                        // the closing text is computed after this delete, so the delete's own
                        // change does not use up the new selectionDepth.
                        mEditor.getText().delete(currentWordStart, currentWordStart + currentWord.length());

                        if (language.equals("html")) {
                            word = getHtmlAutoCompleteText(word);
                        }
                        mEditor.getText().insert(mEditor.getSelectionStart(), word);
                        // Inserting a complete suggestion closes any pending tag.
                        tagEnded = false;
                        applyStyling();
                    }

                    autoCompleteList.setVisibility(View.GONE);
                    getCurrentWord();
                }
            });
        }
    }

    public void getCursorPositionAndCoordinate() {
        // Takes the caret from the editor and then its coordinates.
        cursorPosition = mEditor.getSelectionStart();
        getCursorCoordinates();
    }

    public void getCursorCoordinates() {
        Layout layout = mEditor.getLayout();
        if (layout != null) {
            int line = layout.getLineForOffset(cursorPosition);
            int baseline = layout.getLineBaseline(line);
            int ascent = layout.getLineAscent(line);
            cursorCoordinateX = layout.getPrimaryHorizontal(cursorPosition);
            // ascent is negative, so baseline + ascent is the top of the caret's line in layout
            // pixels.
            cursorCoordinateY = (baseline + ascent);
        }
    }

    /**
     * Finds the token that touches the caret at either end; with several matches the last one
     * wins. Example "abc def" with the caret at 5 gives "def" starting at 4; with no token the
     * word is "" and its start 0. In HTML a leading "<" or "</" belongs to the token.
     */
    public void getCurrentWord() {
        Spannable textSpan = mEditor.getText();
        int selection = mEditor.getSelectionStart();
        Pattern pattern;
        if (!"html".equals(language)) {
            pattern = Pattern.compile("\\w+");
        } else {
            pattern = Pattern.compile("<\\w+|\\w+|</\\w+");
        }

        Matcher matcher = pattern.matcher(textSpan);
        String word = "";
        int wordStart = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            if (start <= selection && selection <= end) {
                word = textSpan.subSequence(start, end).toString();
                wordStart = start;
            }
        }
        currentWord = word;
        currentWordStart = wordStart;
    }

    public void setRunListener(RunListener runListener) {
        this.runListener = runListener;
    }

    /**
     * Splits the code on whitespace and cuts each piece before the first listed punctuation it
     * contains, then removes any other non-word characters. Example: "a(b.c)" is cut at '.' to
     * "a(b" and then at '(' to "a"; the result is stored in textArray and returned.
     */
    public String[] getWordArrayFromEditText(String text) {
        textArray = text.split("\\s+");
        String[] characters = {".", "<", ">", "!", "/", ";", "=", "\"", "{", "}", "[", "]", "(", ")", "&", "|", "#", "*", "+", "-", ":", "%", ",", "@", "?", "^", "' "};

        for (int t = 0; t < textArray.length; t++) {
            for (String character : characters) {
                if (textArray[t].contains(character)) {
                    String textArrayItem = textArray[t];
                    int newStringIndex = textArrayItem.indexOf(character);
                    String newString = textArray[t].substring(0, newStringIndex);
                    textArray[t] = textArrayItem.replace(textArrayItem, newString);
                }
            }
        }
        for (int i = 0; i < textArray.length; i++) {
            textArray[i] = textArray[i].replaceAll("[^\\w]", "");
        }
        return textArray;
    }

    /**
     * The HashSet drops duplicates that appear in both lists, and the final list does not keep
     * their order.
     */
    public void copyAndCleanAutocompleteLists(ArrayList<String> autoCompleteListFromList, ArrayList<String> autoCompleteListFromInput) {

        HashSet<String> hs = new HashSet<>();
        hs.addAll(autoCompleteListFromInput);
        hs.addAll(autoCompleteListFromList);
        finalAutoCompleteList = new ArrayList<>(hs);
    }

    /**
     * Rebuilds the text as a plain string with one colour span for each range the highlighter
     * returns, replaces the editor text with it and puts the caret back at cursorPosition, clamped
     * to the new length. Replacing the text also drops any bracket colouring.
     */
    private void applyStyling() {

        if (highlighter != null) {
            SpannableStringBuilder formattedText = new SpannableStringBuilder(mEditor.getText().toString());
            List<SpanStyle> styles = highlighter.parse(language, formattedText.toString());
            for (SpanStyle style : styles) {
                formattedText.setSpan(new ForegroundColorSpan(style.getColor()), style.getStart(), style.getEnd(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            isHighlighting = true;
            mEditor.setText(formattedText);
            autoCompleteList.setVisibility(View.GONE);
            if (cursorPosition > formattedText.length()) {
                cursorPosition = formattedText.length();
            }
            mEditor.setSelection(cursorPosition);
            isHighlighting = false;
        }
    }

    public void createSyntaxHighLighterAsync() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The highlighter is built off the main thread; styling runs in onPostExecute on
                // the main thread once it is ready.
                // It is set up before it is published, so the main thread never sees it half made.
                SyntaxHighlighter syntaxHighlighter = new SyntaxHighlighter();
                syntaxHighlighter.setTheme(getApp().getSettings().getCodeEditorTheme());
                highlighter = syntaxHighlighter;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                applyStyling();
            }
        };
        // Runs once per call; each call builds a new highlighter and replaces the previous one.
        task.execute();
    }

    @Override
    public boolean isMenuEnabled() {
        // The menu is offered only for the default code and only when no user is signed in.
        return getCodeManager().isDefaultCode() && !getApp().getUserManager().isAuthenticated();
    }

    /**
     * Builds an editor whose arguments hold only the code id, so onCreate falls back to an empty
     * code key and language.
     */
    public static CodeEditorFragment create(int codeId) {
        CodeEditorFragment fragment = new CodeEditorFragment();
        fragment.setArguments(new BundleBuilder()
                .putInt(CODE_ID_KEY, codeId).toBundle());
        return fragment;
    }

    public String getCode() {
        return lastCode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        // The theme item shows checked when the stored theme is the dark one, 2.
        menu.findItem(R.id.action_theme).setChecked(getApp().getSettings().getCodeEditorTheme() == 2);
    }

    /**
     * Checked maps to theme 2 and unchecked to theme 1.
     */
    public void onThemeItemChecked(boolean checked) {
        if (checked) {
            setTheme(2);
        } else {
            setTheme(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_theme) {
            // The item's check state is toggled by hand before it picks the theme.
            item.setChecked(!item.isChecked());
            onThemeItemChecked(item.isChecked());
        } else if (item.getItemId() == R.id.action_reset) {
            resetCode();
        } else if (item.getItemId() == R.id.action_reset_size) {
            if (autoCompleteList != null) {
                autoCompleteList.setVisibility(View.GONE);
            }
            resetTextSize();
        } else if (item.getItemId() == R.id.action_comment_line) {
            mEditor.commentLine();
        } else if (item.getItemId() == R.id.action_reformat_code) {
            reformatCode();
        }

        return super.onOptionsItemSelected(item);
    }

    public void commentLine() {
        mEditor.commentLine();
    }

    @Override
    public void setCode(String code) {
        autoCompleteList.setVisibility(View.GONE);
        if (code != null) {
            // Tabs become four spaces to match the editor's indentation step, and the word array
            // is refreshed for suggestions before the text is shown.
            code = code.replace("\t", "    ");
            getWordArrayFromEditText(code);
        }
        if (mEditor != null) {
            mEditor.setText(code);
            if (code != null) {
                // The caret starts on the deepest blank line, as calculateInitialCursorPosition
                // chooses.
                cursorPosition = calculateInitialCursorPosition(code);
                mEditor.setSelection(cursorPosition);
            }
            applyStyling();
        }
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_playground;
    }

    @Override
    public String getExternalName() {
        return super.getExternalName() + " (" + language + ")";
    }

    public void resetCode() {
        // Restores the saved version of the code under codeKey with the same tab handling and
        // caret placement as setCode.
        String resetText = getCodeManager().getSavedCode(codeKey).replace("\t", "    ");
        mEditor.setText(resetText);
        cursorPosition = calculateInitialCursorPosition(resetText);
        mEditor.setSelection(cursorPosition);
        applyStyling();
        autoCompleteList.setVisibility(View.GONE);
    }

    /**
     * CSS uses its own list width dimension; other languages share one.
     */
    public void updateAutoCompleteListWidth() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) autoCompleteList.getLayoutParams();
        if (language.equals("css")) {
            params.width = (int) (getResources().getDimension(R.dimen.playground_list_view_widht_for_css));
        } else {
            params.width = (int) (getResources().getDimension(R.dimen.playground_list_view_widht));
        }
        autoCompleteList.setLayoutParams(params);
    }

    public AccessoryView getEditorAccessoryView() {
        return accessoryView;
    }


    /**
     * The pattern .+ without DOTALL matches each whole line, so word is the entire line holding
     * the caret.
     */
    public void getCurrentWordForCSS() {
        Spannable textSpan = mEditor.getText();
        int selection = mEditor.getSelectionStart();
        Pattern pattern = Pattern.compile(".+");
        Matcher matcher = pattern.matcher(textSpan);
        String word = "";
        int wordStart = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            if (start <= selection && selection <= end) {
                word = textSpan.subSequence(start, end).toString();
                wordStart = start;
            }
        }

        // A line ending in "property:" becomes "property:;" with the cursor placed before ';'
        if (word.length() > 2 && word.charAt(word.length() - 1) == ':' && word.charAt(word.length() - 2) != ' ') {
            String newWord = word.substring(0, word.length() - 1);
            newWord += ":;";
            mEditor.getText().delete(wordStart, word.length() + wordStart);
            mEditor.getText().insert(mEditor.getSelectionStart(), newWord);
            mEditor.setSelection(mEditor.getSelectionStart() - 1);
            cursorPosition = mEditor.getSelectionStart();
            applyStyling();
        }
    }

    public void showCustomToastWithAnimation() {
        // Fades the zoom toast in over one second.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(1000);
        customToast.setVisibility(View.VISIBLE);
        customToast.startAnimation(alphaAnimation);
    }

    public void setTextSizeFromSettings() {
        // The stored percent is both the zoom factor and the multiplier for the base text size.
        scaleFactor = settingsManager.getPlaygroundEditorTextSizePercent();
        mEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditorDefaultTextSize * settingsManager.getPlaygroundEditorTextSizePercent());
    }

    public void hideToastWithAnimation() {
        // Fades the zoom toast out over one second.
        AlphaAnimation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(1000);
        customToast.startAnimation(hideAnimation);
        customToast.setVisibility(View.GONE);
    }

    public void resetTextSize() {
        // Sets the zoom back to the default of 1, stores it, and reloads the base size from
        // resources.
        scaleFactor = defaultScale;
        settingsManager.setPlaygroundEditorTextSizePercent(defaultScale);
        if (mEditor != null) {
            mEditorDefaultTextSize = getContext().getResources().getDimension(R.dimen.playground_editor_text_size);
            mEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditorDefaultTextSize * defaultScale);
        }
    }

    /**
     * Each pinch step multiplies the zoom and clamps it to 0.5 to 1.5: 1.4 times 1.2 is 1.68,
     * stored as 1.5 and shown as "150%".
     */
    public class PinchToZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 1.5f));
            customToast.setText((int) Math.floor(scaleFactor * 100) + "%");
            mEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditorDefaultTextSize * scaleFactor);
            autoCompleteList.setVisibility(View.GONE);

            // The toast fades in only when it is hidden and the new value differs from the stored
            // one, and each step then stores the value.
            if (customToast.getVisibility() != View.VISIBLE && settingsManager.getPlaygroundEditorTextSizePercent() != scaleFactor) {
                showCustomToastWithAnimation();
            }
            settingsManager.setPlaygroundEditorTextSizePercent(scaleFactor);
            return true;
        }
    }

    /**
     * Removes every bracket span recorded in bracketSpans from the given text.
     */
    public void resetHighlighting(Editable text) {
        for (ForegroundColorSpan span : bracketSpans) {
            text.removeSpan(span);
        }
    }


    private void compileCode() {
        // If the code appears to read input, a dialog asks for it first and compiles on submit;
        // otherwise it compiles with null input.
        if (isInputRequired()) {
            TextInputDialog dialog = TextInputDialog.build(getContext())
                    .setTitle(R.string.code_input_title)
                    .setMessage(R.string.code_input_hint)
                    .setPositiveButton(R.string.action_submit)
                    .create();
            dialog.setListener(new TextInputDialog.Listener() {
                @Override
                public void onSubmit(String input) {
                    compileCode(input);
                }

                @Override
                public void onDestroy() {
                    // The keyboard opened for the dialog is hidden when the dialog goes away.
                    getApp().hideSoftKeyboard();
                }
            });
            dialog.show(getChildFragmentManager());
        } else {
            compileCode(null);
        }
    }

    private void compileCode(String input) {
        // Clears old output, shows loading and blocks the run button until a response arrives.
        codeOutputView.clearCode();
        codeOutputView.setLoading(true);
        runButton.setClickable(false);
        getCodeManager().compile(input, new Response.Listener<CompileResult>() {
            @Override
            public void onResponse(CompileResult response) {
                // A response that arrives after the fragment is gone is ignored, leaving the views
                // as they were.
                if (!isAlive())
                    return;
                codeOutputView.setLoading(false);
                if (response.isSuccessful()) {
                    String output = response.getOutput();
                    // Blank output shows a "no output" message, and a failed response shows the
                    // no-internet message.
                    codeOutputView.setCode(StringUtils.isNullOrWhitespace(output) ? getString(R.string.code_editor_no_output) : output);
                } else {
                    codeOutputView.setCode(getString(R.string.code_editor_no_internet));
                }
                runButton.setClickable(true);
            }
        });
        codeOutputView.action();
    }

    /**
     * Python uses only the hash pattern, CSS only block comments, and every other language block
     * comments first, then line comments.
     */
    private List<Pattern> getCommentPatterns() {
        List<Pattern> patterns = new ArrayList<>();
        switch (language) {
            case "py":
                patterns.add(Pattern.compile(PYTHON_COMMENT_REGEX, Pattern.MULTILINE));
                break;
            case "css":
                patterns.add(Pattern.compile(MULTILINE_COMMENT_REGEX, Pattern.DOTALL | Pattern.MULTILINE));
                break;
            default:
                patterns.add(Pattern.compile(MULTILINE_COMMENT_REGEX, Pattern.DOTALL | Pattern.MULTILINE));
                patterns.add(Pattern.compile(COMMENT_REGEX, Pattern.MULTILINE));
                break;
        }
        return patterns;
    }

    public boolean isInputRequired() {
        boolean isRequired = false;
        String inputRegex = getString(R.string.code_editor_input_regex);
        // A blank input regex resource means input is never required; otherwise comments are
        // removed from the code first, so input calls inside comments do not count.
        if (!StringUtils.isNullOrWhitespace(inputRegex)) {
            String code = lastCode;
            for (Pattern pattern : getCommentPatterns()) {
                code = pattern.matcher(code).replaceAll("");
            }
            isRequired = Pattern.compile(inputRegex, Pattern.DOTALL | Pattern.MULTILINE).matcher(code).find();
        }
        return isRequired;
    }


    /**
     * Puts the caret at the end of the longest blank line, the first one on a tie, or at the end
     * of the code when no line is blank. Example "a\n    \nb": the second line starts at 2 and has
     * 4 spaces, so the result is 6.
     */
    private int calculateInitialCursorPosition(String code) {
        String[] lines = code.split("\n");
        int bestPosition = code.length();
        int bestDepth = 0;

        int index = 0;
        for (String line : lines) {
            if (StringUtils.isNullOrWhitespace(line)) {
                if (line.length() > bestDepth) {
                    bestDepth = line.length();
                    bestPosition = index + line.length();
                }
            }
            // The +1 counts the '\n' removed by split.
            index += line.length() + 1;
        }
        return bestPosition;
    }

    public void reformatCode() {
        int indentLevel = 1;
        boolean inSingleQuotes = false;
        boolean inDoubleQuotes = false;
        editorNewText = "";
        editorOldText = mEditor.getText().toString();
        // Runs of two or more whitespace characters, newlines included, shrink to one space before
        // the text is rebuilt.
        editorOldText = editorOldText.replaceAll("\\s{2,}", " ");
        for (int i = 0; i < editorOldText.length(); i++) {

            // '{' gets a line break and indentation after it and raises the level, unless it
            // follows '(', '[' or '=' or sits inside quotes. Example "a{b;" becomes "a{\n    b;\n
            // ".
            if (editorOldText.charAt(i) == '{') {

                if ((i - 1) >= 0) {
                    if (editorOldText.charAt(i - 1) == '(' || editorOldText.charAt(i - 1) == '[' || editorOldText.charAt(i - 1) == '=' || inSingleQuotes || inDoubleQuotes) {
                        editorNewText = editorNewText + editorOldText.charAt(i);

                    } else {
                        editorNewText = editorNewText + editorOldText.charAt(i);
                        editorNewText = editorNewText + "\n" + calculatingSpaceForNewLine(indentLevel);
                        indentLevel++;
                    }
                } else {
                    editorNewText = editorNewText + editorOldText.charAt(i);
                    editorNewText = editorNewText + "\n" + calculatingSpaceForNewLine(indentLevel);
                    indentLevel++;
                }

            } else if (editorOldText.charAt(i) == '}') {

                if ((i + 1) < editorOldText.length()) {
                    // '}' stays inline before ')', ']' or ';' or inside quotes; otherwise the
                    // level drops and the brace goes on a new line.
                    if (editorOldText.charAt(i + 1) == ')' || editorOldText.charAt(i + 1) == ']' || editorOldText.charAt(i + 1) == ';' || inSingleQuotes || inDoubleQuotes) {
                        editorNewText = editorNewText + editorOldText.charAt(i);
                    } else {
                        indentLevel--;
                        editorNewText = editorNewText + "\n" + calculatingSpaceForNewLine(indentLevel - 1) + addOneTab();
                        editorNewText = editorNewText + editorOldText.charAt(i);
                    }
                } else {
                    indentLevel--;
                    editorNewText = editorNewText + "\n" + calculatingSpaceForNewLine(indentLevel - 1) + addOneTab();
                    editorNewText = editorNewText + editorOldText.charAt(i);
                }

            } else if (editorOldText.charAt(i) == ';') {
                editorNewText = editorNewText + editorOldText.charAt(i);
                editorNewText = editorNewText + "\n" + calculatingSpaceForNewLine(indentLevel - 1);

            } else if (editorOldText.charAt(i) == '\n') {

            } else if (editorOldText.charAt(i) == '\'') {
                // A quote toggles its flag, so braces between matching quotes stay on one line.
                if (!inSingleQuotes) {
                    inSingleQuotes = true;
                } else {
                    inSingleQuotes = false;
                }
                editorNewText = editorNewText + editorOldText.charAt(i);

            } else if (editorOldText.charAt(i) == '\"') {
                if (!inDoubleQuotes) {
                    inDoubleQuotes = true;
                } else {
                    inDoubleQuotes = false;
                }
                editorNewText = editorNewText + editorOldText.charAt(i);

            } else {
                editorNewText = editorNewText + editorOldText.charAt(i);
            }
        }
        mEditor.setText(editorNewText);
        applyStyling();
    }

    /**
     * A new CharBuffer holds tabCount * 4 '\0' characters, each turned into a space, so 2 gives
     * eight spaces; 0 or a negative count gives "".
     */
    public String calculatingSpaceForNewLine(int tabCount) {
        String spaces = "";
        if (tabCount > 0) {
            spaces = CharBuffer.allocate(tabCount * 4).toString().replace('\0', ' ');
        }
        return spaces;
    }

    /**
     * Returns a single space built the same way.
     */
    public String addOneTab() {
        return CharBuffer.allocate(1).toString().replace('\0', ' ');
    }

    /**
     * True only when start is not 0 and point lies after start.
     */
    public boolean inInTheQuotes(int start, int point) {
        boolean inQuotes = false;
        if (start != 0) {
            if (point > start) {
                inQuotes = true;
            }
        }
        return inQuotes;
    }

    /**
     * Receives run button clicks in editor modes 1 and 2.
     */
    public interface RunListener {
        void runClick();
    }

    /**
     * Replacement span that reports width 0 for its text and draws an inflated folded-code view at
     * the span's first character instead of the text.
     */
    public static class FoldedSpan extends ReplacementSpan {
        private Rect textBounds = new Rect();
        private View view = LayoutInflater.from(App.getInstance()).inflate(R.layout.view_playground_folded_code, null, false);

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Log.i("FoldedSpan", "getSize: " + text.subSequence(start, end) + " " + start + " -> " + end);
            // For calls that do not begin at the span start, the font metrics are zeroed so the
            // remaining folded characters add no line height.
            if (fm != null && start != getSpanStart(text)) {
                paint.getTextBounds(text.toString(), start, end, textBounds);
                fm.ascent = 0;
                fm.descent = 0;

                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Log.i("FoldedSpan", "draw: " + text.subSequence(start, end) + " " + start + " -> " + end);

            // Only the call that begins at the span start draws, so the view appears once even
            // when the span is measured and drawn in pieces.
            if (start == getSpanStart(text)) {
                canvas.save();
                int padding = (bottom - top - view.getBottom()) / 2;
                canvas.translate(x, bottom - view.getBottom() - padding);
                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
                prepView();
                view.draw(canvas);
                canvas.restore();
            }
        }

        private int getSpanStart(CharSequence text) {
            // Returns -1 for text that is not Spannable, so draw never matches a span start there.
            return text instanceof Spannable ? ((Spannable) text).getSpanStart(this) : -1;
        }

        private void prepView() {
            // Measures the view with no limits and lays it out at the origin at its natural size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }
}
