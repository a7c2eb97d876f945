/*
 * Exercises the code playground end to end: the user's code list on a tab of the home pager, the
 * pager of editors with its output page, the single-editor mode, and CodeManager on its own. Tests
 * create and inspect codes directly through the app's web service with getResult, which blocks in
 * waitFor until the listener has filled a one-slot array; saveOnServer with id 0 adds a new code.
 * Screen state is reached through helpers: editor turns the pager to a page whose fragment is
 * missing, editorFragment finds a page by its page_position argument, and type and pinch feed the
 * editor input the way a keyboard and two fingers would.
 */
package com.zenradex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.playground.CodeEditorFragment;
import com.zenradex.app.fragments.playground.CodeOutputFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.playground.PlaygroundPagerFragment;
import com.zenradex.app.views.playground.AdvancedEditText;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.models.Code;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.ParamMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaygroundTest extends ScreenTest {

    @Test
    public void listsMyCodesPageByPageWithRefreshAndAnEmptyView() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        final CodesFragment codes = openPlayground();
        View root = codes.getView();
        // With no codes, the empty view and its text are shown and the add button is hidden.
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_codes).getVisibility());
        assertTrue(texts(root).contains("You have no codes yet."));
        assertEquals(View.GONE, root.findViewById(R.id.fab).getVisibility());

        // The twelve codes are made after the list has loaded, so only a refresh brings them in.
        for (int i = 1; i <= 12; i++)
            saveOnServer(0, "Code " + i, "<p>" + i + "</p>");
        pullToRefresh(codes);
        idle(1000);
        // Scrolling down asks for the next page; the wait ends once all twelve codes are in the
        // adapter.
        rows(codes).scrollBy(0, 2000);
        waitFor("two pages of codes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(codes).getAdapter().getItemCount() == 12;
            }
        });
        assertEquals(View.GONE, root.findViewById(R.id.no_codes).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.fab).getVisibility());
        rows(codes).scrollToPosition(0);
        idle(300);
        List<String> first = texts(rows(codes).getChildAt(0));
        // Newest first: the last code saved heads the list, with its language and an edit time
        // below the name.
        assertEquals("Code 12", first.get(0));
        assertEquals("web", first.get(1));
        assertTrue(first.get(2).startsWith("Edited "));
    }

    @Test
    public void createsACodeFromTheTemplateAndOpensASavedOne() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        CodesFragment codes = openPlayground();
        // The button of the empty view opens a new code filled from the template: HTML on page 0,
        // CSS on page 1 and JavaScript on page 2.
        click(codes.getView().findViewById(R.id.no_codes_button));
        waitForEditors();
        assertTrue(editor(0).getText().toString().contains("<h1>Hello, world!</h1>"));
        // The code is in view, not scrolled away from its start
        assertEquals(0, editor(0).getScrollX());
        assertTrue(editor(1).getText().toString().startsWith("body {"));
        assertTrue(editor(2).getText().toString().startsWith("window.onload"));
        controller.get().navigateBack();
        idle(500);

        // This code is saved after the playground was left, so the tab must be refreshed to show
        // it.
        saveOnServer(0, "Saved page", "<p>mine</p>");
        codes = openPlayground();
        pullToRefresh(codes);
        final CodesFragment list = codes;
        waitFor("the saved code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).getChildCount() == 1;
            }
        });
        click(rows(codes).getChildAt(0));
        waitForEditors();
        assertEquals("<p>mine</p>", editor(0).getText().toString());
        // The saved code was given only HTML, so the CSS page opens empty and the code counts as
        // unchanged.
        assertEquals("", editor(1).getText().toString());
        assertFalse(pager().getCodeManager().hasChanges());
    }

    @Test
    public void editsWithHighlightingClosingIndentKeysCompletionThemeAndTextSize() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(CodeManager.createFragment());
        waitForEditors();
        AdvancedEditText html = editor(0);
        // The template text is cleared so that the typed tag is the whole content.
        html.setText("");
        // Typing the opening tag adds the matching closing tag after the caret.
        type(html, "<div>");
        assertEquals("<div></div>", html.getText().toString());
        type(html, " ");
        // After one more keystroke and draw, colour spans are present over the text.
        assertTrue(html.getText().getSpans(0, html.length(), ForegroundColorSpan.class).length > 0);

        pager().setPage(2);
        idle(300);
        AdvancedEditText js = editor(2);
        js.setText("if (a) ");
        js.setSelection(js.length());
        // An opening brace gets its closing brace.
        type(js, "{");
        assertEquals("if (a) {}", js.getText().toString());
        // Enter between the braces opens an indented line and pushes the brace down. The caret
        // lands at offset 13: eight characters of the first line, the newline and four spaces.
        type(js, "\n");
        assertEquals("if (a) {\n    \n}", js.getText().toString());
        assertEquals("if (a) {\n    ".length(), js.getSelectionStart());
        // The Tab key of the accessory bar inserts four more spaces, making eight.
        accessoryKey(2, "Tab");
        assertEquals("if (a) {\n        \n}", js.getText().toString());
        // After "getE", the completion list is shown with getElementById first.
        type(js, "getE");
        ListView completions = (ListView) editorFragment(2).getView().findViewById(R.id.auto_complete_list_view);
        assertEquals(View.VISIBLE, completions.getVisibility());
        assertEquals("getElementById", completions.getAdapter().getItem(0));

        // The theme menu item switches to the theme whose text is white.
        menu(R.id.action_theme);
        assertEquals(Color.WHITE, js.getCurrentTextColor());
        float size = js.getTextSize();
        // Moving the fingers from 300 to 900 pixels apart sets the text size to 150 percent, which
        // is shown in the toast.
        pinch(js, 300, 900);
        assertEquals("150%", ((TextView) editorFragment(2).getView().findViewById(R.id.custom_toast)).getText().toString());
        assertEquals(size * 1.5f, js.getTextSize(), 0.5f);
        // Leaving with changes opens the unsaved-changes dialog, which is answered here with its
        // negative button.
        controller.get().navigateBack();
        idle(500);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // A new editor keeps both the size and the theme, so both outlive the screen.
        navigate(CodeManager.createFragment());
        waitForEditors();
        assertEquals(size * 1.5f, editor(0).getTextSize(), 0.5f);
        assertEquals(Color.WHITE, editor(0).getCurrentTextColor());
        // A new pinch goes on from the stored size
        pinch(editor(0), 600, 540);
        // Narrowing the fingers from 600 to 540 can only lower the size. A result above 125
        // percent therefore shows that the pinch started from the stored 150 percent and not from
        // 100.
        String percent = ((TextView) editorFragment(0).getView().findViewById(R.id.custom_toast)).getText().toString();
        assertTrue(percent, Integer.parseInt(percent.replace("%", "")) > 125);
    }

    @Test
    public void theThemeSwitchesOnEveryPageFromTheOutputPage() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(CodeManager.createFragment());
        waitForEditors();
        // Page 3 is the output page.
        pager().setPage(3);
        // The pager settles on the page (and lets go of pages far from it) as the screen is drawn
        for (int i = 0; i < 3; i++) {
            drawFrame(controller.get().getWindow().getDecorView());
            idle(300);
        }
        // Switched from the output page, the theme must reach all three editor pages, including
        // any that the pager let go of and that editor makes again by turning to them.
        menu(R.id.action_theme);
        for (int i = 0; i < 3; i++)
            assertEquals(Color.WHITE, editor(i).getCurrentTextColor());
    }

    @Test
    public void savesSavesAsAndAsksBeforeLeavingUnsavedChanges() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(CodeManager.createFragment());
        waitForEditors();
        editor(0).setText("<p>first</p>");
        // For a code not yet on the server, Save opens a dialog that asks for a name.
        menu(R.id.action_save);
        input(dialog()).setText("Page one");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText("Code saved.");
        // The code now has a server id, which is used to read its name and source back.
        int id = pager().getCodeManager().getCodeId();
        assertEquals("<p>first</p>", getFromServer(id).getSourceCode());
        assertEquals("Page one", getFromServer(id).getName());

        // Save as stores a copy under a new id, and the screen goes on with that copy.
        menu(R.id.action_save_as);
        input(dialog()).setText("Page two");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText("Code saved.");
        assertTrue(pager().getCodeManager().getCodeId() != id);

        // This change belongs to the copy and not to the first code.
        editor(0).setText("<p>changed</p>");
        controller.get().navigateBack();
        idle(300);
        assertTrue(texts(dialog().getDialog().getWindow().getDecorView()).contains("Unsaved changes"));
        // The positive button saves and then leaves to the home pager, which is a PagerFragment
        // but not the playground's pager.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("leaving after the save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof PagerFragment && !(currentFragment() instanceof PlaygroundPagerFragment);
            }
        });
        assertEquals("<p>first</p>", getFromServer(id).getSourceCode());
        // The test takes the copy made by Save as to have the next id, id + 1.
        assertEquals("Page two", getFromServer(id + 1).getName());
        assertEquals("<p>changed</p>", getFromServer(id + 1).getSourceCode());
    }

    @Test
    public void renamesAndDeletesFromTheList() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        Code saved = saveOnServer(0, "Old name", "<p>x</p>");
        final CodesFragment codes = openPlayground();
        pullToRefresh(codes);
        waitForRows(codes, 1);

        // The row menu is opened on the first row, here the only one.
        rowMenu(codes, R.id.action_rename);
        input(dialog()).setText("New name");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(500);
        assertEquals("New name", texts(rows(codes).getChildAt(0)).get(0));
        // Renaming changes only the name on the server; the source stays as it was.
        assertEquals("New name", getFromServer(saved.getId()).getName());
        assertEquals("<p>x</p>", getFromServer(saved.getId()).getSourceCode());

        rowMenu(codes, R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the delete, the empty view comes back and the server no longer finds the code.
        waitForRows(codes, 0);
        idle(500);
        assertEquals(View.VISIBLE, codes.getView().findViewById(R.id.no_codes).getVisibility());
        assertFalse(getResult("Playground/GetCode", ParamMap.create().add("id", saved.getId())).isSuccessful());
    }

    @Test
    public void aFailedRenameOrDeleteIsReverted() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        Code saved = saveOnServer(0, "Gone elsewhere", "<p>x</p>");
        final CodesFragment codes = openPlayground();
        pullToRefresh(codes);
        waitForRows(codes, 1);
        // The code is deleted on the server behind the list's back, so the rename and the delete
        // that the list then tries both fail.
        getResult("Playground/DeleteCode", ParamMap.create().add("id", saved.getId()));

        rowMenu(codes, R.id.action_rename);
        input(dialog()).setText("Renamed");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText("Could not rename the code.");
        // The failed rename puts the old name back on the row.
        assertEquals("Gone elsewhere", texts(rows(codes).getChildAt(0)).get(0));

        rowMenu(codes, R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText("Could not delete the code.");
        // The failed delete brings the row back and hides the empty view again.
        waitForRows(codes, 1);
        assertEquals(View.GONE, codes.getView().findViewById(R.id.no_codes).getVisibility());
    }

    @Test
    public void runsThePageInTheOutputAndInTheSingleEditor() throws Exception {
        MainActivity activity = launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(CodeManager.createFragment());
        waitForEditors();
        editor(2).setText("var a = 1;\nundefinedCall();\n");
        pager().setPage(2);
        // Running from the JavaScript page loads the whole page into the output WebView; it equals
        // getWebCode and has the CSS inlined in a style element.
        click(editorFragment(2).getView().findViewById(R.id.run_code));
        idle(500);
        CodeOutputFragment output = outputFragment();
        WebView web = (WebView) output.getView().findViewById(R.id.web_view);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertEquals(pager().getCodeManager().getWebCode(), page);
        assertTrue(page.contains("<style id=\"style-from-editor\">body {"));
        // A limit of -1 keeps trailing empty strings, so the array has one entry per line of the
        // page.
        String[] lines = page.split("\n", -1);
        int pageLine = 0;
        while (!lines[pageLine].contains("undefinedCall"))
            pageLine++;
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("ReferenceError: undefinedCall is not defined",
                "", pageLine + 1, ConsoleMessage.MessageLevel.ERROR));
        TextView error = (TextView) output.getView().findViewById(R.id.js_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("ReferenceError: undefinedCall is not defined\nLine: 2", error.getText().toString());
        controller.get().navigateBack();
        idle(300);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // Editor mode 0 in storage makes the playground open a single CodeEditorFragment in place
        // of the pager.
        activity.getApp().getStorage().setInt("SettingsCodeEditorMode", 0);
        navigate(CodeManager.createFragment());
        final CodeEditorFragment single = (CodeEditorFragment) currentFragment();
        waitFor("the single editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return single.getCodeManager().isLoaded();
            }
        });
        // In single-editor mode, the output appears in a panel of the editor and shows the text of
        // the web code.
        click(single.getView().findViewById(R.id.run_code));
        View panel = single.getView().findViewById(R.id.code_output);
        final TextView text = (TextView) panel.findViewById(R.id.code_output_text);
        waitFor("the output", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getText().length() > 0;
            }
        });
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(single.getCodeManager().getWebCode(), text.getText().toString());
    }

    @Test
    public void sharesTheLinkOfASavedCode() throws Exception {
        MainActivity activity = launchSignedIn("Ann", "ann@example.com", "secret1");
        Code saved = saveOnServer(0, "Shared", "<p>x</p>");
        final CodesFragment codes = openPlayground();
        pullToRefresh(codes);
        waitForRows(codes, 1);
        // The share button starts a chooser whose wrapped intent carries the code's public link:
        // playground/, the public id and a slash at the end.
        click(rows(codes).getChildAt(0).findViewById(R.id.share_button));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("playground/" + saved.getPublicId() + "/"));

        click(rows(codes).getChildAt(0));
        waitForEditors();
        editor(0).setText("<p>y</p>");
        // Sharing a changed code first asks for it to be saved, and confirming saves it.
        menu(R.id.action_share);
        assertTrue(texts(dialog().getDialog().getWindow().getDecorView()).contains("Save the code before you share it."));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText("Code saved.");
        menu(R.id.action_share);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The save updated the same code, so the link keeps its public id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("playground/" + saved.getPublicId() + "/"));
    }

    @Test
    public void savingSignedOutAsksToLogInFirst() {
        // Nobody is signed in: the app is only launched, and the test waits for the home screen.
        final MainActivity activity = launch();
        waitForHome();
        navigate(CodeManager.createFragment());
        waitForEditors();
        menu(R.id.action_save);
        assertTrue(texts(dialog().getDialog().getWindow().getDecorView()).contains("Log in to save your codes."));
        // Declining keeps the user in the playground, and no save starts.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(currentFragment() instanceof PlaygroundPagerFragment);
        assertFalse(texts(activity.getWindow().getDecorView()).contains("Saving…"));
    }

    @Test
    public void anEmptyCodeRunsAsAnEmptyPage() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(CodeManager.createFragment());
        waitForEditors();
        // All three pages are emptied, so the output is the bare skeleton: empty style and script
        // elements in the head and no body.
        for (int i = 0; i < 3; i++)
            editor(i).setText("");
        pager().setPage(3);
        idle(500);
        WebView web = (WebView) outputFragment().getView().findViewById(R.id.web_view);
        assertEquals("<html><head><style id=\"style-from-editor\"></style><script id=\"script-from-editor\"></script></head></html>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        // An empty page reports no script error.
        assertEquals(View.GONE, outputFragment().getView().findViewById(R.id.js_error_message).getVisibility());
    }

    @Test
    public void anotherUsersCodeIsSavedAsACopy() throws Exception {
        MainActivity activity = launchSignedIn("Ann", "ann@example.com", "secret1");
        // A code of the first user, to be opened later by a second user.
        final Code theirs = saveOnServer(0, "Ann's page", "<p>ann</p>");
        activity.getApp().getUserManager().logout();
        idle(500);
        // Registering signs in a new user; the wait checks both that someone is signed in and that
        // it is not the owner of the code.
        activity.getApp().getUserManager().register("Bob", "bob@example.com", "secret2", null);
        waitFor("Bob signing in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().getApp().getUserManager().getId() != theirs.getUserId()
                        && controller.get().getApp().getUserManager().isAuthenticated();
            }
        });
        navigate(CodeManager.createFragment(theirs.getId()));
        waitForEditors();
        assertEquals("<p>ann</p>", editor(0).getText().toString());
        editor(0).setText("<p>bob</p>");
        // Saving another user's code asks for a name and makes a copy owned by the current user,
        // leaving the original as it was.
        menu(R.id.action_save);
        input(dialog()).setText("Bob's copy");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText("Code saved.");
        Code copy = getFromServer(pager().getCodeManager().getCodeId());
        assertTrue(copy.getId() != theirs.getId());
        assertEquals(activity.getApp().getUserManager().getId(), copy.getUserId());
        assertEquals("<p>bob</p>", copy.getSourceCode());
        assertEquals("<p>ann</p>", getFromServer(theirs.getId()).getSourceCode());
    }

    @Test
    public void commentsAndUncommentsTheCaretLine() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(CodeManager.createFragment());
        waitForEditors();
        AdvancedEditText html = editor(0);
        // Offset 0 puts the caret on the first line, so only that line is wrapped in HTML comment
        // marks.
        html.setText("<p>a</p>\n<b>");
        html.setSelection(0);
        commentLine(html);
        assertEquals("<!--<p>a</p>-->\n<b>", html.getText().toString());
        html.setSelection(0);
        // Commenting a line that is already commented takes the marks off.
        commentLine(html);
        assertEquals("<p>a</p>\n<b>", html.getText().toString());

        AdvancedEditText js = editor(2);
        // On the JavaScript page, a line that starts with // is uncommented.
        js.setText("//a");
        js.setSelection(0);
        commentLine(js);
        assertEquals("a", js.getText().toString());

        // With the language set to cpp, the line gets // in front.
        js.setLanguage("cpp");
        js.setText("int a;");
        commentLine(js);
        assertEquals("//int a;", js.getText().toString());
    }

    @Test
    public void wordWrapBreaksALongLine() {
        launch();
        // WORDWRAP is a static setting shared by every editor, so it is set back in finally for
        // the tests that follow.
        SettingsManager.WORDWRAP = true;
        try {
            AdvancedEditText editor = new AdvancedEditText(controller.get(), null);
            editor.setText("var aLongName = anotherLongName + yetAnotherLongName;");
            // At 300 pixels wide, the long statement cannot fit on one line.
            editor.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            editor.layout(0, 0, 300, 800);
            assertTrue(editor.getLineCount() > 1);
        } finally {
            SettingsManager.WORDWRAP = false;
        }
    }

    @Test
    public void aManagerOpenedOnAnotherCodeLoadsThatCode() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        Code first = saveOnServer(0, "First", "<p>1</p>");
        Code second = saveOnServer(0, "Second", "<p>2</p>");
        // A local subclass lets the test call initialize and point the same manager at another
        // code after it has loaded one.
        class Manager extends CodeManager {
            Manager(int id) {
                // The first code's id goes in through the arguments bundle under ARG_CODE_ID.
                super(new BundleBuilder().putInt(CodeManager.ARG_CODE_ID, id).toBundle());
            }

            void open(int id) {
                initialize("web", id);
            }
        }
        final Manager manager = new Manager(first.getId());
        loadAndWait(manager);
        assertEquals("<p>1</p>", manager.getCurrentCode());
        // Opening the second code and loading again must replace the first code's content.
        manager.open(second.getId());
        loadAndWait(manager);
        assertEquals("<p>2</p>", manager.getCurrentCode());
    }

    @Test
    public void aPageThatFailedToLoadShowsTheCodeLoadedLaterWhenItsViewIsMadeAgain() throws Exception {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        Code saved = saveOnServer(0, "Page", "<p>x</p>");
        // The id after the saved one does not exist yet, so the load fails and the first editor's
        // loading view goes to mode 2.
        navigate(CodeManager.createFragment(saved.getId() + 1));
        waitFor("the failed load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editorFragment(0) != null && editorFragment(0).getView() != null && loading(0).getMode() == 2;
            }
        });
        // The test relies on this save taking that id, so the retry button now loads a code.
        saveOnServer(0, "Later", "<p>later</p>");
        click(loading(0).findViewById(R.id.loading_view_button));
        waitFor("the code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager().getCodeManager().isLoaded();
            }
        });
        pager().setPage(1);
        idle(300);
        // Once the code is in, page 1 shows no loading state.
        assertEquals(0, loading(1).getMode());
        // Opening another playground and coming back makes the page's view again, and it must show
        // the loaded code and not the old failure.
        navigate(CodeManager.createFragment());
        idle(500);
        controller.get().navigateBack();
        idle(500);
        assertEquals(0, loading(1).getMode());
    }

    // Helpers

    private com.zenradex.app.views.LoadingView loading(int position) {
        return (com.zenradex.app.views.LoadingView) editorFragment(position).getView().findViewById(R.id.loading_view);
    }

    private void loadAndWait(final CodeManager manager) {
        // load(null) starts the load, and isLoaded is polled because the answer comes back later.
        manager.load(null);
        waitFor("the load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isLoaded();
            }
        });
    }

    /** Comments the caret line as the menu item does, with the line found as a drawn editor finds it. */
    private void commentLine(AdvancedEditText editor) {
        // The editor is drawn first because it finds the caret line while drawing; commentLine
        // then acts on that line.
        editor.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        editor.commentLine();
    }


    private CodesFragment openPlayground() {
        PagerFragment home = (PagerFragment) currentFragment();
        // Page 3 of the home pager holds the codes tab.
        home.setPage(3);
        idle(500);
        // A popup telling of a new tab may come up first: the user dismisses it
        if (dialog() != null)
            clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The codes tab is a child fragment of the home pager; the wait ends when its loading view
        // reaches mode 0, which the other tests take as loaded.
        for (Fragment fragment : home.getChildFragmentManager().getFragments())
            if (fragment instanceof CodesFragment) {
                final CodesFragment codes = (CodesFragment) fragment;
                waitFor("the codes", new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return ((com.zenradex.app.views.LoadingView) codes.getView().findViewById(R.id.loading_view)).getMode() == 0;
                    }
                });
                return codes;
            }
        // The test fails when no CodesFragment is among the pager's children.
        throw new AssertionError("no codes tab");
    }

    private static RecyclerView rows(CodesFragment codes) {
        return (RecyclerView) codes.getView().findViewById(R.id.recycler_view);
    }

    private void waitForRows(final CodesFragment codes, final int count) {
        waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts the rows laid out, not the adapter's items.
                return rows(codes).getChildCount() == count;
            }
        });
    }

    private void pullToRefresh(CodesFragment codes) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) codes.getView().findViewById(R.id.refresh_layout);
        // The test cannot swipe, so it reads the listener a swipe would call from the private
        // field mListener of SwipeRefreshLayout. Refreshing is set first, as a swipe would set it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle(300);
    }

    private void rowMenu(CodesFragment codes, int itemId) {
        // Always opens the first row's menu.
        click(rows(codes).getChildAt(0).findViewById(R.id.menu_button));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(300);
    }

    private void menu(int itemId) {
        // Clicks an item of the activity's options menu through Robolectric.
        shadowOf(controller.get()).clickMenuItem(itemId);
        idle(300);
    }

    private PlaygroundPagerFragment pager() {
        return (PlaygroundPagerFragment) currentFragment();
    }

    private void waitForEditors() {
        waitFor("the editors", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The editors are ready when the playground pager is current, its code is loaded
                // and the first editor page has a view.
                return currentFragment() instanceof PlaygroundPagerFragment && pager().getCodeManager().isLoaded()
                        && editorFragment(0) != null && editorFragment(0).getView() != null;
            }
        });
        idle(300);
    }

    private CodeEditorFragment editorFragment(int position) {
        for (Fragment fragment : pager().getChildFragmentManager().getFragments())
            if (fragment instanceof CodeEditorFragment && fragment.getArguments().getInt("page_position") == position)
                return (CodeEditorFragment) fragment;
        return null;
    }

    private CodeOutputFragment outputFragment() {
        for (Fragment fragment : pager().getChildFragmentManager().getFragments())
            if (fragment instanceof CodeOutputFragment)
                return (CodeOutputFragment) fragment;
        return null;
    }

    /** The editor of a page, turned to as the user does. */
    private AdvancedEditText editor(int position) {
        // The page is turned only when the pager already has child fragments and the wanted one is
        // missing.
        if (pager().getChildFragmentManager().getFragments().size() > 0 && editorFragment(position) == null) {
            pager().setPage(position);
            idle(300);
        }
        return (AdvancedEditText) editorFragment(position).getView().findViewById(R.id.code_editor);
    }

    /** Types as a keyboard does: one character at a time at the caret, the editor drawn after each. */
    private void type(EditText editor, String text) {
        for (char c : text.toCharArray()) {
            Editable editable = editor.getText();
            // Each character goes in at the start of the selection, and the editor is drawn after
            // it before the next character is typed.
            editable.insert(editor.getSelectionStart(), String.valueOf(c));
            editor.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
    }

    private void accessoryKey(int position, String label) {
        View keys = editorFragment(position).getView().findViewById(R.id.accessoryView);
        // Clicks every touchable TextView whose label matches.
        for (View button : keys.getTouchables())
            if (button instanceof TextView && label.equals(((TextView) button).getText().toString()))
                click(button);
    }

    /** Two fingers on the view, moved apart (or together) from one distance to another. */
    private void pinch(View view, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        // The two fingers sit symmetrically about the view's centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan));
        // Pointer index 1 in the action marks the second finger going down, and later going up.
        view.dispatchTouchEvent(touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromSpan));
        // Five moves space the span out evenly; from 300 to 900 they are 420, 540, 660, 780 and
        // 900.
        for (int step = 1; step <= 5; step++)
            view.dispatchTouchEvent(touch(down, down + 10 + 20 * step, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * step / 5));
        view.dispatchTouchEvent(touch(down, down + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toSpan));
        view.dispatchTouchEvent(touch(down, down + 140, MotionEvent.ACTION_UP, 1, x, y, toSpan));
    }

    /**
     * Builds an event with count fingers on one horizontal line: finger 0 half the span left of x
     * and finger 1 half the span right, so they are span apart. Meta state, button state, device,
     * edge flags, source and flags are zero, and both precisions are 1.
     */
    private static MotionEvent touch(long down, long time, int action, int count, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static EditText input(android.support.v4.app.DialogFragment dialog) {
        // The name field of the save and rename dialogs.
        return (EditText) dialog.getDialog().findViewById(R.id.input_text);
    }

    private void waitForText(final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches the texts of the whole window.
                return texts(controller.get().getWindow().getDecorView()).contains(text);
            }
        });
    }

    private CodeResult getResult(String action, ParamMap params) {
        // A one-slot array lets the listener hand back the answer; the wait ends once the slot is
        // set.
        final CodeResult[] result = new CodeResult[1];
        controller.get().getApp().getWebService().request(CodeResult.class, action, params, new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                result[0] = response;
            }
        });
        waitFor(action, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    private Code saveOnServer(int id, String name, String source) {
        // An id of 0 adds a new code, and the test fails at once if the save is refused.
        CodeResult result = getResult("Playground/SaveCode", ParamMap.create().add("id", id).add("name", name)
                .add("language", "web").add("code", source));
        assertTrue(result.isSuccessful());
        return result.getCode();
    }

    private Code getFromServer(int id) {
        CodeResult result = getResult("Playground/GetCode", ParamMap.create().add("id", id));
        // The test fails when the server has no code with this id.
        assertNotNull(result.getCode());
        return result.getCode();
    }
}
