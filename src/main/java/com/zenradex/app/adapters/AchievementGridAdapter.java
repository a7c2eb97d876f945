/*
 * Feeds a grid of achievement icons, unlocked ones first, showing at most maxItems cells.
 * setAchievements sorts a copy of the list by unlock state and date, and getCount caps it. getView
 * reuses cells through a ViewHolder kept in each view's tag. Binding loads the icon asynchronously
 * and colors the cell background by lock state, and a tap passes the bound achievement to the
 * ItemClickListener if one is set.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AchievementGridAdapter extends BaseAdapter {

    protected Context context;
    protected List<Achievement> achievements = new ArrayList<>();
    /**
     * Zero means no cap has been chosen yet; setAchievements then takes the size of its list.
     */
    private int maxItems;
    protected ItemClickListener listener;

    public AchievementGridAdapter(Context context) {
        this.context = context;
    }

    public void setMaxItems(int count) {
        // Only a real change refreshes the grid.
        if (maxItems != count) {
            maxItems = count;
            notifyDataSetChanged();
        }
    }

    public void setAchievements(List<Achievement> achievements) {
        // The first list fixes the cap unless setMaxItems ran before it: after a first list of 12,
        // a later list of 20 still shows only 12.
        if (maxItems == 0)
            maxItems = achievements.size();

        // Sorting a copy leaves the caller's list in its own order.
        this.achievements = new ArrayList<>(achievements);

        // Most recently unlocked first, then unlocked without a date, then locked.
        Collections.sort(this.achievements, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement a, Achievement b) {
                int comparison;
                Date as = a.getUnlockDate();
                Date bs = b.getUnlockDate();
                // Two dated achievements compare newest first. Two undated ones put unlocked
                // before locked and otherwise tie, and a dated one goes before an undated one.
                // Collections.sort is stable, so ties keep their input order.
                if (as != null && bs != null)
                    comparison = bs.compareTo(as);
                else if (as == null && bs == null)
                    comparison = (a.isUnlocked() != b.isUnlocked()) ? (a.isUnlocked() ? -1 : 1) : 0;
                else
                    comparison = (as == null ? 1 : -1);
                return comparison;
            }
        });

        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A cap of zero shows no cells even when achievements are present.
        return Math.min(achievements.size(), maxItems);
    }

    @Override
    public Object getItem(int position) {
        return achievements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new cell inflates the layout and stores its holder in the tag; a recycled cell takes
        // its holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.view_achievement_icon, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.bind(achievements.get(position));
        return convertView;
    }

    public interface ItemClickListener {
        void onClick(Achievement achievement);
    }

    /**
     * Serves only as a per-cell holder for this BaseAdapter, with the RecyclerView base supplying
     * itemView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ImageView icon;
        protected Achievement achievement;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.achievement_icon);
            itemView.setOnClickListener(this);
        }

        public void bind(final Achievement achievement) {
            this.achievement = achievement;
            // Cleared first, so a recycled cell doesn't show the earlier achievement's icon while
            // this one loads.
            icon.setImageResource(android.R.color.transparent);
            App.getInstance().getImageManager().getAchievement(achievement.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    // A late icon of an earlier achievement of this row is dropped.
                    if (result != null && ViewHolder.this.achievement == achievement)
                        icon.setImageBitmap(result);
                }
            });

            // Unlocked cells use the achievement's own color string, which Color.parseColor
            // rejects with IllegalArgumentException if it can't parse it. Locked cells use a
            // shared resource color.
            int color = achievement.isUnlocked() ? Color.parseColor(achievement.getColor()) : ContextCompat.getColor(context, R.color.achievement_locked_background);
            // mutate gives this cell its own drawable state, so coloring one cell doesn't recolor
            // others built from the same background resource. Backgrounds of any other type keep
            // their color.
            Drawable background = icon.getBackground().mutate();
            if (background instanceof GradientDrawable)
                ((GradientDrawable)background).setColor(color);
            else if (background instanceof ShapeDrawable)
                ((ShapeDrawable)background).getPaint().setColor(color);
        }

        @Override
        public void onClick(View v) {
            // Without a listener, taps are ignored.
            if (listener != null)
                listener.onClick(achievement);
        }
    }
}
