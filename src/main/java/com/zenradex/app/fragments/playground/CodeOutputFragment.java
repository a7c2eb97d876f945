/*
 * Renders the playground output by loading the HTML passed to setCode into a WebView with
 * JavaScript enabled. JavaScript console messages are shown below the page, with the reported line
 * translated toward the editor's code. findScriptLines records where the blocks marked
 * style-from-editor and script-from-editor sit in the page, and the console handler uses those
 * positions. Code that arrives before the view exists is kept in the code field and loaded in
 * onCreateView. onCodeLoaded asks the pager to refresh the output only while this page is visible.
 */
package com.zenradex.app.fragments.playground;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeOutputFragment extends CodeFragment {

    private String code = "";
    private WebView webView;
    private TextView errorMessage;
    /**
     * This class keeps its own loading view and mode; because setLoadingMode is overridden, the
     * base class's loading calls update this layout's view.
     */
    private LoadingView loadingView;
    private int loadingMode = 0;
    private boolean isVisible;
    /**
     * Style block line range found by findScriptLines; styleLength is end minus start.
     */
    int styleStartLine;
    int styleEndLine;
    private int styleLength;
    /**
     * Script block line range used to translate console message line numbers.
     */
    private int scriptStartLine;
    private int scriptEndLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_code_output, container, false);
        loadingView = rootView.findViewById(R.id.loading_view);
        webView = rootView.findViewById(R.id.web_view);
        errorMessage = rootView.findViewById(R.id.js_error_message);
        errorMessage.setMovementMethod(new ScrollingMovementMethod());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                int jsErrorLineNumber;
                // Lines before the script block are shown unchanged, apart from the +1 added when
                // displayed.
                jsErrorLineNumber = consoleMessage.lineNumber();

                // Map the page line number back to a line of the user's script
                if (consoleMessage.lineNumber() >= scriptStartLine && consoleMessage.lineNumber() <= scriptEndLine)
                    jsErrorLineNumber = consoleMessage.lineNumber() - scriptStartLine;
                else if (consoleMessage.lineNumber() > scriptEndLine)
                    jsErrorLineNumber = (consoleMessage.lineNumber() - styleLength)
                            - (scriptEndLine - scriptStartLine) - 1;

                String out = consoleMessage.message() + "\nLine: " + (jsErrorLineNumber + 1);
                errorMessage.setText(out);
                errorMessage.setVisibility(View.VISIBLE);
                return true;
            }
        });
        // Loads whatever setCode stored, including code set before this view was created.
        webView.loadDataWithBaseURL("", code, "text/html", "UTF-8", "");
        loadingView.setMode(loadingMode);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler is detached before destroying, and webView is set to null so setCode and
        // setUserVisibleHint skip it until onCreateView runs again.
        webView.setWebChromeClient(null);
        // The page and its renderer go with the view; a new view makes a new WebView.
        webView.destroy();
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that is hidden is replaced with a blank one; isVisible is what onCodeLoaded
        // checks before asking for a refresh.
        if (!isVisibleToUser && webView != null)
            webView.loadUrl("about:blank");
        isVisible = isVisibleToUser;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public void setCode(String codeToLoad) {
        this.code = codeToLoad;
        // New code clears the previous console error.
        if (errorMessage != null)
            errorMessage.setVisibility(View.GONE);
        findScriptLines(codeToLoad);
        if (webView != null) {
            // The old page is blanked before the new HTML is loaded.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL("", codeToLoad, "text/html", "UTF-8", "");
        }
    }

    private void findScriptLines(String code) {
        // Positions come from StringUtils.getSelectionLineNumber, taken just after each opening
        // marker and at the matching closing tag; when a marker is absent, the previous values are
        // kept.
        Pattern pattern = Pattern.compile("style-from-editor\">");
        Matcher matcher = pattern.matcher(code);
        if (matcher.find()) {
            int tagIndex = matcher.end();
            this.styleStartLine = StringUtils.getSelectionLineNumber(code, tagIndex);
            tagIndex = code.indexOf("</style>", tagIndex);
            this.styleEndLine = StringUtils.getSelectionLineNumber(code, tagIndex);
            this.styleLength = (styleEndLine - styleStartLine);
        }

        pattern = Pattern.compile("script-from-editor\">");
        matcher = pattern.matcher(code);
        if (matcher.find()) {
            int tagIndex = matcher.end();
            this.scriptStartLine = StringUtils.getSelectionLineNumber(code, tagIndex);
            tagIndex = code.indexOf("</script>", tagIndex);
            this.scriptEndLine = StringUtils.getSelectionLineNumber(code, tagIndex);
        }
    }

    public void clearCode() {
        // An empty page contains no markers, so the style and script line fields keep their
        // earlier values.
        setCode("");
    }


    public void setLoadingMode(int mode) {
        loadingMode = mode;
        if (loadingView != null) {
            loadingView.setMode(loadingMode);
        }
    }

    @Override
    protected void onCodeLoaded() {
        super.onCodeLoaded();
        // Only a visible page nested in the pager triggers a refresh.
        if (isVisible && getParentFragment() instanceof PlaygroundPagerFragment) {
            PlaygroundPagerFragment parentFragment = (PlaygroundPagerFragment) getParentFragment();
            parentFragment.refreshOutput();
        }
    }
}
