/*
 * Hosts a playground session as pager tabs: one or three code editors followed by an output tab,
 * all sharing one lazily built CodeManager made from the fragment arguments. Editor mode 2 splits
 * the tabs into separate HTML, CSS and JS editors, moving the output page from position 1 to 3.
 * Child fragments report in through onFragmentCreated, which registers editors by page position,
 * attaches this fragment as their run listener and pushes the current loading mode and output into
 * them. Selecting the output tab or pressing run recompiles through the CodeManager and pushes the
 * result and a loading mode to every registered page.
 */
package com.zenradex.app.fragments.playground;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.CompileResult;

public class PlaygroundPagerFragment extends PagerFragment implements CodeEditorFragment.RunListener {

    /**
     * Editor pages keyed by pager position, filled as child fragments are created and cleared in
     * onDestroyView.
     */
    private SparseArray<CodeEditorFragment> codeFragments = new SparseArray<>();
    private CodeOutputFragment outputFragment;
    private int outputPosition;
    /**
     * Kept so an output page created later can be given the last result at once.
     */
    private String latestOutput = "";
    /**
     * -1 means no loading mode has been set yet, so new pages are left at their own default.
     */
    private int loadingMode = -1;
    private CodeManager codeManager;
    /**
     * Ensures the editor grabs focus and the keyboard only once, for whichever editor page is
     * current when created.
     */
    private boolean isKeyboardShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_playground);
        setHasOptionsMenu(true);

        int editorMode = getApp().getSettings().getCodeEditorMode();
        boolean separateWebEditors = editorMode == 2;
        outputPosition = separateWebEditors ? 3 : 1;
        // Pages are added only on first creation, not when restoring from saved state.
        if (savedInstanceState == null) {
            BundleBuilder builder = new BundleBuilder()
                    .putInt(CodeFragment.POSITION_KEY, 0);

            String language = separateWebEditors ? "html" : getString(R.string.code_editor_language);
            addFragment(R.string.code_editor_display_language, CodeEditorFragment.class, builder
                    .putString("code_language", language)
                    .toBundle());
            if (separateWebEditors) {
                addFragment(R.string.code_editor_css_display_language, CodeEditorFragment.class, new BundleBuilder()
                        .putInt(CodeFragment.POSITION_KEY, 1)
                        .putString(CodeEditorFragment.CODE_MANAGER_KEY, "css")
                        .putString("code_language", "css")
                        .toBundle());
                addFragment(R.string.code_editor_js_display_language, CodeEditorFragment.class, new BundleBuilder()
                        .putInt(CodeFragment.POSITION_KEY, 2)
                        .putString(CodeEditorFragment.CODE_MANAGER_KEY, "js")
                        .putString("code_language", "js")
                        .toBundle());
            }
            addFragment(R.string.page_title_playground_output, CodeOutputFragment.class, new BundleBuilder()
                    .putInt(CodeFragment.POSITION_KEY, outputPosition)
                    .toBundle());
        }
    }

    @Override
    public boolean isMenuEnabled() {
        // The shared menu is offered only for the default code and only to a user who is not
        // signed in.
        return getCodeManager().isDefaultCode() && !getApp().getUserManager().isAuthenticated();
    }

    @Override
    public void runClick() {
        // Switching to the output page triggers onPageSelected, which does the actual refresh.
        setPage(outputPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (int i = 0; i < codeFragments.size(); i++) {
            // Detaches run callbacks so editors left behind do not call back into this fragment;
            // the map is rebuilt as pages are created again.
            codeFragments.valueAt(i).setRunListener(null);
        }
        codeFragments.clear();
    }

    /**
     * Does nothing until the CodeManager has loaded its code.
     */
    public void refreshOutput() {
        if (getCodeManager().isLoaded()) {
            int editorMode = getApp().getSettings().getCodeEditorMode();
            // In separate web editor mode the combined web code is the output itself and is shown
            // immediately, without a loading state.
            if (editorMode == 2) {
                latestOutput = getCodeManager().getWebCode();
            } else {
                latestOutput = "";
                setLoadingMode(1);
            }
            if (outputFragment != null)
                outputFragment.setCode(latestOutput);
            // Compiles in every mode, but the reply is applied only outside mode 2 and only while
            // the fragment is alive.
            getCodeManager().compile(new Response.Listener<CompileResult>() {
                @Override
                public void onResponse(CompileResult response) {
                    if (isAlive() && getApp().getSettings().getCodeEditorMode() != 2) {
                        if (response.isSuccessful()) {
                            setLoadingMode(0);
                            latestOutput = response.getOutput();
                        } else {
                            setLoadingMode(2);
                        }
                        if (outputFragment != null)
                            outputFragment.setCode(latestOutput);
                    }
                }
            });
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (position == outputPosition) {
            getApp().hideSoftKeyboard();
            refreshOutput();
        }
        // Rebuilds the accessory bar of the newly current editor for that editor's language; the
        // output page has no entry and is skipped.
        CodeEditorFragment selectedFragment = codeFragments.get(viewPager.getCurrentItem());
        if (selectedFragment != null) {
            selectedFragment.getEditorAccessoryView().setLanguage(selectedFragment.getEditorCurrentLanguage());
            selectedFragment.getEditorAccessoryView().createView();
        }
    }

    public void setTheme(int theme) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof CodeEditorFragment)
                ((CodeEditorFragment) fragment).setTheme(theme);
        }
    }

    @Override
    protected void onFragmentCreated(Fragment fragment, int position) {
        super.onFragmentCreated(fragment, position);
        initializeCodeFragment(position, (CodeFragment) fragment);
    }

    public void initializeCodeFragment(int position, CodeFragment fragment) {
        if (fragment instanceof CodeEditorFragment) {
            CodeEditorFragment editorFragment = (CodeEditorFragment) fragment;
            codeFragments.put(position, editorFragment);

            editorFragment.setRunListener(this);

            if (!isKeyboardShown) {
                // Only the editor on the current page takes focus, so off-screen editors created
                // early do not raise the keyboard.
                if (position == viewPager.getCurrentItem()) {
                    editorFragment.focusOnCode();
                    isKeyboardShown = true;
                }
            }
        }
        if (fragment instanceof CodeOutputFragment) {
            outputFragment = (CodeOutputFragment) fragment;
            outputFragment.setCode(latestOutput);
        }
        if (loadingMode != -1)
            fragment.setLoadingMode(loadingMode);
    }

    private void setLoadingMode(int mode) {
        if (mode != -1) {
            loadingMode = mode;
            // Records the mode for pages created later, then applies it to every existing editor
            // and the output page.
            for (int i = 0; i < codeFragments.size(); i++) {
                codeFragments.valueAt(i).setLoadingMode(mode);
            }
            if (outputFragment != null)
                outputFragment.setLoadingMode(mode);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        MenuItem themeItem = menu.findItem(R.id.action_theme);
        // Checked when the stored editor theme equals 2.
        themeItem.setChecked(getApp().getSettings().getCodeEditorTheme() == 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_theme) {
            // The new checked state is passed to each registered editor.
            menuItem.setChecked(!menuItem.isChecked());
            for (int i = 0; i < codeFragments.size(); i++) {
                codeFragments.valueAt(i).onThemeItemChecked(menuItem.isChecked());
            }
        } else {
            int pageIndex = viewPager.getCurrentItem();
            // Other menu items go to the fragment on the current page first, then to the default
            // handling.
            Fragment fragment = pageIndex == outputPosition ? outputFragment : codeFragments.get(pageIndex);
            if (fragment != null && fragment.onOptionsItemSelected(menuItem)) return true;
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_playground;
    }

    @Override
    protected int getDefaultPage() {
        return getApp().getResources().getInteger(R.integer.code_editor_default_tab);
    }

    public CodeManager getCodeManager() {
        // Built on first use from this fragment's arguments and reused afterwards.
        if (codeManager == null)
            codeManager = new CodeManager(getArguments());
        return codeManager;
    }
}
