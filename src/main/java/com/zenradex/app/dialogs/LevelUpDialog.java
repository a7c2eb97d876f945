/*
 * Shows a level-up popup that animates a level progress bar from the stored starting XP to the new
 * XP. The three values travel as fragment arguments written by create() and read back in
 * onLayoutCreated, so the dialog must be built through create(). The negative button opens the
 * user's profile before the dialog closes.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.zenradex.app.R;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.core.util.BundleBuilder;

public class LevelUpDialog extends AppInputDialog {

    private static final String ARG_FROM_LEVEL = "fromLevel";
    private static final String ARG_FROM_XP = "fromXp";
    private static final String ARG_TO_XP = "toXp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.experience_popup_level_up_title);
        setPositiveButton(R.string.action_continue);
        setNegativeButton(R.string.action_open_profile);
    }

    @Override
    protected boolean onButtonClick(int button) {
        // Navigation happens first, then the base result false closes the dialog.
        if (button == Dialog.BUTTON_NEGATIVE) {
            navigate(ProfileFragment.forUser());
        }
        return super.onButtonClick(button);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_levelup;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        LevelProgressBar levelProgressBar = dialog.findViewById(R.id.level_progress_bar);

        Bundle args = getArguments();
        int level = args.getInt(ARG_FROM_LEVEL);
        int fromXp = args.getInt(ARG_FROM_XP);
        int toXp = args.getInt(ARG_TO_XP);

        // The last argument is the XP gained, e.g. fromXp 120 and toXp 200 animate an increase of
        // 80 starting at the given level.
        levelProgressBar.setValueAnimated(getApp().getProgressManager().getLevelArray(), level, fromXp, toXp - fromXp);
    }

    public static LevelUpDialog create(int level, int fromXp, int toXp) {
        LevelUpDialog dialog = new LevelUpDialog();
        dialog.setArguments(new BundleBuilder()
                .putInt(ARG_FROM_LEVEL, level)
                .putInt(ARG_FROM_XP, fromXp)
                .putInt(ARG_TO_XP, toXp)
                .toBundle());

        return dialog;
    }
}
