/*
 * Shows leaderboard entries grouped under header rows, relying on the SectionAdapter base to turn
 * a flat position into either a Section or a LeaderboardItem. setItems rebuilds the sections
 * between startUpdate and finishUpdate, keeping consecutive ranks together and starting a new
 * section wherever ranks jump. Each entry row is bound by ViewHolder, which highlights the current
 * user's row with a background and white text and restores the captured original text colours when
 * a recycled holder moves to another user. Clicking an entry opens that user's profile.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.LeaderboardItem;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardAdapter extends SectionAdapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    private int userId;
    private int itemNameColor;
    private int itemRankColor;
    private int itemPointsColor;
    /**
     * The original colours are read from the first holder that gets highlighted and then shared by
     * all holders for restoring.
     */
    private boolean areColorsInitialized = false;

    private Context context;
    private String scoreText;

    public LeaderboardAdapter(Context context, int userId) {
        this.context = context;
        this.scoreText = context.getString(R.string.leaderboard_points);
        this.userId = userId;
    }

    /**
     * Example: ranks 1, 2, 3, 57, 58 give a top header with three entries, then a jump from 3 to
     * 57 closes it and starts a "your range" section with two entries. Each further jump starts
     * another section with the same "your range" name.
     */
    public void setItems(List<LeaderboardItem> items) {
        startUpdate();
        clearSections();
        int previousRank = 0;
        Section section = new Section();
        section.setName(context.getString(R.string.leaderboard_header_top));
        List<LeaderboardItem> sectionItems = section.getItems();
        for (LeaderboardItem item : items) {
            if (previousRank != item.getRank() - 1) {
                // A list that does not start at rank 1 has no top section to close.
                if (sectionItems.size() > 0)
                    addSection(section);
                section = new Section();
                section.setName(context.getString(R.string.leaderboard_header_your_range));
                sectionItems = section.getItems();
            }
            sectionItems.add(item);
            previousRank = item.getRank();
        }
        // An empty list adds no sections at all, not even an empty header.
        if (sectionItems.size() > 0) {
            addSection(section);
        }
        finishUpdate();
    }

    public void setUserId(int userId) {
        this.userId = userId;
        // Every row is rebound so the highlight moves to the new user.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(context).inflate(R.layout.view_leaderboard_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.view_leaderboard_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on getItemViewType having chosen the holder type from the same
        // item.
        Object item = getItemAtPosition(position);
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).apply((LeaderboardItem)item);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)holder).apply((Section)item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItemAtPosition(position);
        return item instanceof Section ? TYPE_HEADER : TYPE_ITEM;
    }

    public static class Section extends SectionAdapter.Section<LeaderboardItem> {
        private List<LeaderboardItem> items = new ArrayList<>();
        private String name;
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public List<LeaderboardItem> getItems() {
            return items;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.leaderboard_header_text);
        }

        public void apply(Section section) {
            name.setText(section.getName());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView points;
        private TextView name;
        private TextView rank;
        private ViewGroup view;
        private LeaderboardItem currentItem;
        private boolean wasCurrentUser = false;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView.findViewById(R.id.leaderboard_item);
            avatar = itemView.findViewById(R.id.leaderboard_item_avatar);
            name = itemView.findViewById(R.id.leaderboard_item_name);
            points = itemView.findViewById(R.id.leaderboard_item_points);
            rank = itemView.findViewById(R.id.leaderboard_item_rank);
            // The click reads currentItem at click time, so it follows the last bind; the context
            // must be an AppActivity for the cast to succeed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppActivity)context).navigate(ProfileFragment.forUser(currentItem));
                }
            });
        }

        public void apply(LeaderboardItem item) {
            currentItem = item;
            name.setText(item.getName());
            rank.setText(String.valueOf(item.getRank()));
            // The points label is a format string from resources filled with the entry's XP.
            points.setText(String.format(scoreText, item.getXp()));

            // Placeholder first, and the callback applies the bitmap only if the holder still
            // shows the same user after loading.
            avatar.setImageResource(R.drawable.no_avatar);
            if (item.hasAvatar()) {
                final int loadUserId = item.getUserId();
                App.getInstance().getImageManager().getAvatar(item.getUserId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        if (currentItem.getUserId() == loadUserId) {
                            avatar.setImageBitmap(result);
                        }
                    }
                });
            }

            // Styling is changed only when the highlight state differs from this holder's previous
            // bind; wasCurrentUser starts false, so a fresh holder for another user keeps the
            // layout's own colours, which are captured just before the first switch to white.
            boolean isCurrentUser = currentItem.getUserId() == userId;
            if (isCurrentUser != wasCurrentUser) {
                if (isCurrentUser) {
                    if (!areColorsInitialized) {
                        itemNameColor = name.getCurrentTextColor();
                        itemRankColor = rank.getCurrentTextColor();
                        itemPointsColor = points.getCurrentTextColor();
                        areColorsInitialized = true;
                    }
                    view.setBackgroundResource(R.drawable.list_selected_item_background);
                    name.setTextColor(Color.WHITE);
                    points.setTextColor(Color.WHITE);
                    rank.setTextColor(Color.WHITE);
                }
                else {
                    view.setBackgroundResource(R.drawable.list_item_background);
                    name.setTextColor(itemNameColor);
                    points.setTextColor(itemPointsColor);
                    rank.setTextColor(itemRankColor);
                }
            }
            wasCurrentUser = isCurrentUser;
        }
    }
}
