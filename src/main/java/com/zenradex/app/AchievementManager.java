/*
 * Shows unlocked achievements as Snackbars in whatever activity App reports as current, strictly
 * one at a time. showUnlocked filters the list against the ignored ids, appends the rest to the
 * queue and calls showNext. showNext takes one achievement, loads its icon through ImageManager
 * and shows the Snackbar with a sound; the Snackbar's dismissal clears isShowing and calls
 * showNext again, so the queue drains in order. The queue and isShowing are unsynchronized, which
 * is why the main-thread rule applies.
 */
package com.zenradex.app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenradex.core.ImageManager;
import com.zenradex.core.SoundService;
import com.zenradex.core.StorageService;
import com.zenradex.core.models.Achievement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Announces newly unlocked achievements in the current activity, one after another, with their
 * icon and a sound. Achievements already announced by a push are ignored; the ignored ids are
 * stored until they are reset (sign-out, progress reset).
 */
public class AchievementManager {
    /**
     * The ignored ids live in storage as one comma-separated string, e.g. ignoring 5 and then 12
     * stores "5,12" (in set order).
     */
    private static final String KEY_IGNORED = "IgnoredAchievements";

    private final ImageManager imageManager;
    private final StorageService storage;
    private final SoundService soundService;
    /**
     * Achievements waiting for their turn; isShowing stays true from the poll until the Snackbar
     * is dismissed or the activity turns out to be gone.
     */
    private final LinkedList<Achievement> queue = new LinkedList<>();
    private boolean isShowing;

    public AchievementManager(ImageManager imageManager, StorageService storage, SoundService soundService) {
        this.imageManager = imageManager;
        this.storage = storage;
        this.soundService = soundService;
    }

    /**
     * Rewrites the whole stored string; adding an id that is already ignored leaves it unchanged,
     * since the ids form a set.
     */
    public void ignoreAchievement(int id) {
        Set<String> ids = getIgnored();
        ids.add(Integer.toString(id));
        storage.setString(KEY_IGNORED, TextUtils.join(",", ids));
    }

    public void resetIgnored() {
        storage.remove(KEY_IGNORED);
    }

    /**
     * Queues the achievements for display, leaving out the ignored ones. Main thread only.
     */
    public void showUnlocked(List<Achievement> achievements) {
        Set<String> ignored = getIgnored();
        for (Achievement achievement : achievements) {
            // Ids are compared as strings because that is how they are stored.
            if (!ignored.contains(Integer.toString(achievement.getId())))
                queue.add(achievement);
        }
        showNext();
    }

    private void showNext() {
        final AppActivity activity = App.getInstance().getActivity();
        // With no activity the achievements stay queued; they are shown only when a later
        // showUnlocked call runs showNext again.
        if (isShowing || queue.isEmpty() || activity == null)
            return;
        // Set before the asynchronous icon load, so a showUnlocked call during the load only
        // queues.
        isShowing = true;
        final Achievement achievement = queue.poll();
        imageManager.getAchievement(achievement.getId(), new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap icon) {
                View root = activity.findViewById(android.R.id.content);
                // The activity has gone away during the load: the flag is reset and the whole
                // queue is dropped, not carried to the next activity.
                if (root == null || activity.isFinishing()) {
                    isShowing = false;
                    queue.clear();
                    return;
                }
                String text = activity.getString(R.string.achievement_unlocked_message, achievement.getTitle());
                if (!TextUtils.isEmpty(achievement.getDescription()))
                    text += "\n" + achievement.getDescription();
                Snackbar snackbar = Snackbar.make(root, text, Snackbar.LENGTH_LONG);
                if (icon != null) {
                    TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), icon);
                    // Icon sized from the message text, e.g. 16px text gives a 40px icon with 13px
                    // padding (40 / 3).
                    int size = (int) (textView.getTextSize() * 2.5f);
                    drawable.setBounds(0, 0, size, size);
                    textView.setCompoundDrawables(drawable, null, null, null);
                    textView.setCompoundDrawablePadding(size / 3);
                }
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar bar, int event) {
                        isShowing = false;
                        showNext();
                    }
                });
                snackbar.show();
                soundService.play(1);
            }
        });
    }

    private Set<String> getIgnored() {
        String value = storage.getString(KEY_IGNORED, "");
        Set<String> ids = new HashSet<>();
        // An empty stored value yields an empty set rather than a set holding one empty string;
        // the returned set is new and mutable, so ignoreAchievement can add to it.
        if (!value.isEmpty())
            ids.addAll(Arrays.asList(value.split(",")));
        return ids;
    }
}
