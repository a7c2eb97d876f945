/*
 * Shows a profile's achievements in a grid, with a details panel for the selected one. The list
 * and the initially selected id come in through create and are held in fields. onCreateView builds
 * the grid, routes taps to select, and re-selects and scrolls to the stored id if it is in the
 * list. select fills the panel with the title, description, lock state and tinted background. It
 * then loads the icon asynchronously and applies it only if that achievement is still selected and
 * the view is alive.
 */
package com.zenradex.app.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.adapters.AchievementGridAdapter;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.List;

/**
 * All achievements of a profile in a grid; the selected one (tapped here or on the profile) is
 * shown above it with its state.
 */
public class AchievementsFragment extends AppFragment {

    private List<Achievement> achievements = new ArrayList<>();
    /**
     * -1 matches no achievement, so select is not called on creation and the details panel keeps
     * whatever visibility the layout gives it.
     */
    private int selectedId = -1;

    private View detailsView;
    private ImageView selectedIcon;
    private TextView selectedTitle;
    private TextView selectedDescription;
    private TextView selectedStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_achievements);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievements, container, false);
        detailsView = view.findViewById(R.id.achievement_details);
        selectedIcon = (ImageView) view.findViewById(R.id.achievement_selected_icon);
        selectedTitle = (TextView) view.findViewById(R.id.achievement_selected_title);
        selectedDescription = (TextView) view.findViewById(R.id.achievement_selected_description);
        selectedStatus = (TextView) view.findViewById(R.id.achievement_selected_status);
        GridView gridView = (GridView) view.findViewById(R.id.achievements_grid_view);

        AchievementGridAdapter adapter = new AchievementGridAdapter(getContext());
        adapter.setAchievements(achievements);
        adapter.setItemClickListener(new AchievementGridAdapter.ItemClickListener() {
            @Override
            public void onClick(Achievement achievement) {
                select(achievement);
            }
        });
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        gridView.setNumColumns(getResources().getInteger(R.integer.profile_achievements_per_row));
        gridView.setAdapter(adapter);

        // The adapter sorts its own copy, so the selected one is looked up there to scroll to it.
        for (int i = 0; i < adapter.getCount(); i++) {
            Achievement achievement = (Achievement) adapter.getItem(i);
            if (achievement.getId() == selectedId) {
                select(achievement);
                gridView.setSelection(i);
                break;
            }
        }
        return view;
    }

    private void select(Achievement achievement) {
        // Storing the id lets the icon callback below discard results for an earlier selection,
        // and lets a rebuilt view select the same achievement again.
        selectedId = achievement.getId();
        detailsView.setVisibility(View.VISIBLE);
        selectedTitle.setText(achievement.getTitle());
        selectedDescription.setText(achievement.getDescription());

        // Three states: locked, unlocked without a date, and unlocked with its date written in the
        // device's short date format.
        if (!achievement.isUnlocked())
            selectedStatus.setText(R.string.achievement_locked);
        else if (achievement.getUnlockDate() == null)
            selectedStatus.setText(R.string.achievement_unlocked);
        else
            selectedStatus.setText(getString(R.string.achievement_unlocked_format,
                    DateFormat.getDateFormat(getContext()).format(achievement.getUnlockDate())));

        // Unlocked achievements use their own color string, which Color.parseColor reads as
        // #RRGGBB or #AARRGGBB and rejects with IllegalArgumentException otherwise. Locked ones
        // all share one resource color.
        int color = achievement.isUnlocked() ? Color.parseColor(achievement.getColor())
                : ContextCompat.getColor(getContext(), R.color.achievement_locked_background);
        // Mutated so the tint does not reach other views drawn from the same drawable resource.
        Drawable background = selectedIcon.getBackground().mutate();
        if (background instanceof GradientDrawable)
            ((GradientDrawable) background).setColor(color);

        // Clearing first keeps the previous achievement's icon from showing while the new one
        // loads.
        selectedIcon.setImageDrawable(null);
        final int id = achievement.getId();
        getApp().getImageManager().getAchievement(id, new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap result) {
                // Only the latest selection's icon is applied.
                if (result != null && id == selectedId && isAlive())
                    selectedIcon.setImageBitmap(result);
            }
        });
    }

    public static AchievementsFragment create(List<Achievement> achievements, int selectedId) {
        AchievementsFragment fragment = new AchievementsFragment();
        // Passed through fields rather than arguments, so a fragment the system recreates starts
        // with an empty list and no selection.
        fragment.achievements = achievements;
        fragment.selectedId = selectedId;
        return fragment;
    }
}
