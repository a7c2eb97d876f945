/*
 * Base fragment for the playground pages: it loads the page's code through a CodeManager, drives a
 * loading view through its states, and handles Save, Save As and Share from the menu. When unsaved
 * changes exist it holds navigation and asks whether to save first. Inside a
 * PlaygroundPagerFragment every page borrows the pager's CodeManager, so code, name and change
 * state are shared across the pages. The call order is onViewCreated, which loads the code or
 * reports it as loaded, then onActivityCreated, which registers the page with the pager by its
 * position.
 */
package com.zenradex.app.fragments.playground;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.CodeResult;

import java.util.regex.Pattern;

public abstract class CodeFragment extends AppFragment {
    /**
     * Argument key holding this page's index, which onActivityCreated passes to the pager.
     */
    public static final String POSITION_KEY = "page_position";
    /**
     * Modes for promptSaveCode: SAVE and SAVE_AS come from the menu, and NOTIFY is used when
     * leaving with unsaved changes, which skips the up-front login check.
     */
    private static int SAVE_PROMPT_MODE_SAVE = 0;
    private static int SAVE_PROMPT_MODE_SAVE_AS = 1;
    private static int SAVE_PROMPT_MODE_NOTIFY = 2;

    private CodeManager codeManager;
    /**
     * Last mode asked for, kept so it can be applied once loadingView exists; the code uses 1
     * while a load is in flight, 2 after a failed load and 0 after success.
     */
    private int loadingMode = 0;
    private LoadingView loadingView;
    /**
     * One-shot pass: when set, the next interceptNavigation lets navigation through and clears the
     * flag, so the move to the login screen is not held back by unsaved changes.
     */
    private boolean allowSingleNavigation;
    /**
     * Set when a load response is unsuccessful and cleared in onCodeLoaded; setUserVisibleHint
     * reads it to recover when the page is shown again.
     */
    private boolean isCodeLoadFailed;

    abstract public void setCode(String code);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        // Applies a mode set before the view existed; a subclass override of setLoadingMode is
        // what actually runs here.
        setLoadingMode(loadingMode);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                onRetryClick();
            }
        });
        // A shared manager may already have been loaded by another page, in which case no request
        // is made.
        if (!getCodeManager().isLoaded()) {
            loadCode();
        } else {
            onCodeLoaded();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingView.setOnRetryListener(null);
    }

    public void setLoadingMode(int mode) {
        loadingMode = mode;
        if (loadingView != null) {
            loadingView.setMode(loadingMode);
        }
    }

    public void setTheme(int theme) {
        // Theme value 2 turns dark mode on and any other value turns it off; nothing happens
        // before the view exists.
        if (loadingView != null)
            loadingView.setDarkModeEnabled(theme == 2);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment parent = getParentFragment();
        // Registration happens only when nested in the pager and arguments exist; a missing
        // position key reads as 0.
        if (parent instanceof PlaygroundPagerFragment && getArguments() != null) {
            int position = getArguments().getInt(CodeFragment.POSITION_KEY);
            ((PlaygroundPagerFragment) parent).initializeCodeFragment(position, this);
        }
    }

    public CodeManager getCodeManager() {
        // Resolved lazily and cached, so every later call returns the same manager.
        if (codeManager == null) {
            Fragment parent = getParentFragment();
            if (parent instanceof PlaygroundPagerFragment) {
                codeManager = ((PlaygroundPagerFragment) parent).getCodeManager();
            } else {
                codeManager = new CodeManager(getArguments());
            }
        }
        return codeManager;
    }

    protected void onRetryClick() {
        // A retry does nothing if the code has meanwhile loaded.
        if (!getCodeManager().isLoaded() ) {
            loadCode();
        }
    }

    protected void loadCode() {
        setLoadingMode(1);
        getCodeManager().load(new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                // Success resets the mode to 0 and runs onCodeLoaded; failure sets the flag and
                // switches to mode 2.
                if (response.isSuccessful()) {
                    setLoadingMode(0);
                    onCodeLoaded();
                } else {
                    isCodeLoadFailed = true;
                    setLoadingMode(2);
                }
            }
        });
    }

    protected void onCodeLoaded() {
        isCodeLoadFailed = false;
    }

    @Override
    public boolean interceptNavigation() {
        // Returns true, holding navigation, whenever the manager reports changes, except once
        // right after the login dialog's positive choice.
        if (allowSingleNavigation) {
            allowSingleNavigation = false;
            return false;
        }
        return getCodeManager().hasChanges();
    }

    @Override
    public void promptNavigate(final NavigationPromptListener listener) {
        CodeManager codeManager = getCodeManager();
        // The save prompt appears only when there are unsaved changes.
        if (codeManager.hasChanges()) {
            promptSaveCode(SAVE_PROMPT_MODE_NOTIFY, listener);
        }
    }

    protected void saveCode(final Response.Listener<CodeResult> listener) {
        CodeManager codeManager = getCodeManager();
        String name = codeManager.getName();
        // Unnamed code receives a generated default name, so the manager always has a name when it
        // saves.
        if (name == null) {
            codeManager.setName(CodeManager.generateDefaultCodeName(getContext()));
        }
        // The same indefinite snackbar is reused: the save response replaces its text with the
        // result and shortens its duration.
        final Snackbar snackbar = Snackbar.make(getSnackBarView(), R.string.playground_saving, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        codeManager.save(new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                snackbar.setText(response.isSuccessful() ? R.string.playground_saved : R.string.playground_saved_failed);
                snackbar.setDuration(Snackbar.LENGTH_SHORT);
                snackbar.show();

                // The listener is optional; plain Save from the menu passes null.
                if (listener != null)
                    listener.onResponse(response);
            }
        });
    }

    protected void promptSaveCode(final int mode, final NavigationPromptListener navigationPromptListener) {
        // Save and Save As require login at once, while NOTIFY waits because the user may choose
        // not to save; onSubmit checks login again.
        if (mode != SAVE_PROMPT_MODE_NOTIFY && !checkAuthentication())
            return;

        final CodeManager codeManager = getCodeManager();
        getApp().hideSoftKeyboard();
        // A name is asked for when the code has none, when Save As is chosen, or when the
        // manager's user id differs from the current user's. For example, a plain Save of the
        // user's own named code saves directly, and NOTIFY on such code shows the yes/no dialog
        // instead.
        if (codeManager.getName() == null || mode == SAVE_PROMPT_MODE_SAVE_AS || codeManager.getUserId() != getApp().getUserManager().getId()) {
            promptSaveNewCode(mode, navigationPromptListener);
        } else {
            if (mode == SAVE_PROMPT_MODE_NOTIFY) {
                promptSaveChanges(navigationPromptListener);
            } else {
                saveCode(null);
            }
        }
    }

    private void promptSaveNewCode(final int mode, final NavigationPromptListener navigationPromptListener) {
        TextInputDialog.Builder dialogBuilder = TextInputDialog.build(getContext());
        dialogBuilder.setTitle(R.string.playground_save_code_title);
        dialogBuilder.setHint(R.string.playground_rename_hint);
        dialogBuilder.setSelectValue(true);
        dialogBuilder.setValue(CodeManager.generateDefaultCodeName(getContext()));
        dialogBuilder.setPositiveButton(R.string.action_save);
        // In NOTIFY mode the negative choice is labelled to show that leaving without saving is
        // allowed.
        if (mode == SAVE_PROMPT_MODE_NOTIFY)
            dialogBuilder.setNegativeButton(R.string.action_dont_save);
        else
            dialogBuilder.setNegativeButton(R.string.action_cancel);

        final TextInputDialog dialog = dialogBuilder.create();
        // A value without a single non-whitespace character cannot match the pattern, so blank
        // names are rejected with the error text.
        dialog.addValidator(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));
        dialog.setListener(new TextInputDialog.Listener() {
            @Override
            public void onSubmit(String value) {
                // If the user is no longer logged in, the name is left unchanged and the
                // navigation listener is not called.
                if (checkAuthentication()) {
                    codeManager.setName(value);
                    // Save As, or saving another user's code, calls setAsNewCode after setName, so
                    // a new copy carrying the typed name is saved instead of overwriting.
                    if (mode == SAVE_PROMPT_MODE_SAVE_AS || codeManager.getUserId() != getApp().getUserManager().getId())
                        codeManager.setAsNewCode();
                    saveCode(new Response.Listener<CodeResult>() {
                        @Override
                        public void onResponse(CodeResult response) {
                            // Navigation proceeds only if the save succeeded; a failed save
                            // reports false.
                            if (navigationPromptListener != null)
                                navigationPromptListener.onAction(response.isSuccessful());
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                // Cancelling or declining to save lets navigation go ahead.
                if (navigationPromptListener != null)
                    navigationPromptListener.onAction(true);
            }
        });
        dialog.show(getChildFragmentManager());
    }

    private void promptSaveChanges(final NavigationPromptListener navigationPromptListener) {
        MessageDialog.create(getContext(), R.string.playground_save_code_changes_title, R.string.playground_save_code_changes_message,
                R.string.action_save, R.string.action_dont_save, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        // Any result other than the positive button, such as "Don't save", lets
                        // navigation go ahead without saving.
                        if (result == Dialog.BUTTON_POSITIVE) {
                            saveCode(new Response.Listener<CodeResult>() {
                                @Override
                                public void onResponse(CodeResult response) {
                                    if (navigationPromptListener != null)
                                        navigationPromptListener.onAction(response.isSuccessful());
                                }
                            });
                        } else {
                            if (navigationPromptListener != null)
                                navigationPromptListener.onAction(true);
                        }
                    }
                }).show(getChildFragmentManager());
    }


    private boolean checkAuthentication() {
        if (!getApp().getUserManager().isAuthenticated()) {
            MessageDialog.create(getContext(), R.string.quiz_login_hint_title, R.string.playground_login_required,
                    R.string.action_login, R.string.action_not_now, new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == Dialog.BUTTON_POSITIVE) {
                                // Set before navigating so interceptNavigation lets this one move
                                // to login through despite unsaved changes.
                                allowSingleNavigation = true;
                                navigate(LoginFragment.createBackStackAware());
                            }
                        }
                    })
                    .show(getChildFragmentManager());

            // Returns right after showing the dialog, so the caller stops without waiting for the
            // user's choice.
            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CodeManager codeManager = getCodeManager();
        // Save, Save As and Share are handled only once the code is loaded; until then every item
        // goes to the superclass.
        if (codeManager.isLoaded()) {
            switch (item.getItemId()) {
                case R.id.action_save:
                    promptSaveCode(SAVE_PROMPT_MODE_SAVE, null);
                    break;
                case R.id.action_save_as:
                    promptSaveCode(SAVE_PROMPT_MODE_SAVE_AS, null);
                    break;
                case R.id.action_share:
                    shareCode();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareCode() {
        // Sharing needs saved code with a public id; otherwise the dialog only offers to save, and
        // the user must pick Share again afterwards.
        if (getCodeManager().hasChanges() || getCodeManager().getPublicId() == null) {
            MessageDialog.create(getContext(), R.string.action_share, R.string.playground_share_save_required,
                    R.string.action_save, R.string.action_cancel, new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == Dialog.BUTTON_POSITIVE) {
                                promptSaveCode(SAVE_PROMPT_MODE_SAVE, null);
                            }
                        }
                    }).show(getChildFragmentManager());
            return;
        }
        // The link is the share base followed by "playground/", the public id and "/".
        ShareDialog.share(getString(R.string.playground_code_share_text, ShareDialog.getShareUriBase() + "playground/" + getCodeManager().getPublicId() + "/"));
    }

    public View getSnackBarView() {
        Fragment fragment = getParentFragment();
        // The snackbar is anchored to the parent fragment's view when nested, and to this
        // fragment's own view otherwise.
        if (fragment == null)
            fragment = this;
        return fragment.getView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // After a failed load, showing the page again refreshes it if the shared manager has since
        // loaded, or calls loadCode so it returns to mode 1 with its own response callback if a
        // load is still running.
        if (isVisibleToUser && isCodeLoadFailed) {
            if (getCodeManager().isLoaded()) {
                setLoadingMode(0);
                onCodeLoaded();
            }
            if (getCodeManager().isLoading()) {
                loadCode();
            }
        }
    }
}
