/*
 * Creates the code-editor fragment with an argument bundle and, given such a bundle, decides where
 * the code to edit comes from. createFragment writes the id, sample id and public id under the
 * ARG_ keys, and initialize reads the same keys back, so the two must stay in step. Loading goes
 * by precedence: a public id first, then a positive id, then a positive sample id, and otherwise
 * the default code from string resources. The editor mode setting picks both the fragment class
 * and whether default CSS and JS are supplied.
 */
package com.zenradex.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.playground.CodeEditorFragment;
import com.zenradex.app.fragments.playground.PlaygroundPagerFragment;
import com.zenradex.core.CodeManagerBase;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class CodeManager extends CodeManagerBase {

    public static final String ARG_CODE_ID = "code_id";
    public static final String ARG_CODE_SAMPLE_ID = "sample_id";
    public static final String ARG_CODE_PUBLIC_ID = "public_id";
    public static final String ARG_CODE_LANGUAGE = "code_language";

    public CodeManager(Bundle state) {
        super(App.getInstance().getWebService());

        initialize(state);
    }

    private void initialize(Bundle args){
        App app = App.getInstance();

        // The -1 defaults make a null bundle, or one missing a key, fall through to the default
        // code; createFragment stores 0 for unused ids, which fails the > 0 checks the same way.
        int id = -1;
        int sampleId = -1;
        String publicId = null;
        if (args != null) {
            id = args.getInt(ARG_CODE_ID, -1);
            sampleId = args.getInt(ARG_CODE_SAMPLE_ID, -1);
            publicId = args.getString(ARG_CODE_PUBLIC_ID);
        }

        // The language always comes from resources; the ARG_CODE_LANGUAGE value in the bundle is
        // not read here.
        String language = app.getString(R.string.code_editor_language);

        // A public id wins over the other two: createFragment("abc") stores id 0, sample id 0 and
        // public id "abc", so this first branch runs.
        if (publicId != null)
            initialize(language, publicId);
        else if (id > 0)
            initialize(language, id);
        else if (sampleId > 0){
            initializeSample(language, sampleId);
        } else {
            String html = app.getString(R.string.code_editor_default_code);
            String css = null;
            String js = null;
            // editor mode 2 edits separate CSS and JS sources
            if (app.getSettings().getCodeEditorMode() == 2){
                css = app.getString(R.string.code_editor_css_code);
                js = app.getString(R.string.code_editor_js_code);
            }
            initialize(language, html, css, js);
        }
    }

    @Override
    public Pattern getInputPattern() {
        // A blank or missing regex yields null. Otherwise the regex is compiled on each call, with
        // MULTILINE so ^ and $ match at line breaks and DOTALL so . also matches newlines.
        String regex = App.getInstance().getString(R.string.code_editor_input_regex);
        if (StringUtils.isNullOrWhitespace(regex))
            return null;
        return Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL);
    }

    public static Fragment createSampleFragment(int sampleId) {
        return createFragment(0, null, sampleId);
    }

    public static Fragment createFragment() {
        return createFragment(0);
    }

    public static Fragment createFragment(int id) {
        return createFragment(id, null, 0);

    }

    public static Fragment createFragment(String publicId) {
        return createFragment(0, publicId, 0);
    }

    private static Fragment createFragment(int id, String publicId, int sampleId) {
        Fragment fragment;
        App app = App.getInstance();
        // editor mode 0 uses the single-pane editor
        if (app.getSettings().getCodeEditorMode() == 0)
            fragment = new CodeEditorFragment();
        else
            fragment = new PlaygroundPagerFragment();

        Bundle args = new BundleBuilder()
                .putInt(ARG_CODE_ID, id)
                .putInt(ARG_CODE_SAMPLE_ID, sampleId)
                .putString(ARG_CODE_PUBLIC_ID, publicId)
                .putString(ARG_CODE_LANGUAGE, app.getString(R.string.code_editor_language))
                .toBundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static String generateDefaultCodeName(Context context){
        // The date is formatted only to the minute, so two names generated within the same minute
        // are equal.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return context.getString(R.string.playground_code_name_format, format.format(new Date()));
    }

    public static TextInputDialog createRenameDialog(Context context, String value) {
        return TextInputDialog.build(context)
                .setTitle(R.string.playground_rename_title)
                .setHint(R.string.playground_rename_hint)
                .setValue(value)
                .setNegativeButton(R.string.action_cancel)
                .setPositiveButton(R.string.action_rename)
                .create();
    }
}
