package com.zenradex.app.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of sections. Each section takes one position for its header
 * (the Section object itself) followed by one position per item. Changes made between
 * startUpdate and finishUpdate are announced once, at finishUpdate.
 */
public abstract class SectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<Section> sections = new ArrayList<>();
    private boolean updating;

    public void startUpdate() {
        updating = true;
    }

    public void finishUpdate() {
        updating = false;
        notifyDataSetChanged();
    }

    public void clearSections() {
        sections.clear();
        changed();
    }

    public void addSection(Section section) {
        sections.add(section);
        changed();
    }

    public void removeLastSection() {
        if (!sections.isEmpty()) {
            sections.remove(sections.size() - 1);
            changed();
        }
    }

    /**
     * Returns the Section for a header position, else the item at that position.
     */
    public Object getItemAtPosition(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return section;
            }
            position--;
            List items = section.getItems();
            if (position < items.size()) {
                return items.get(position);
            }
            position -= items.size();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += 1 + section.getItems().size();
        }
        return count;
    }

    private void changed() {
        if (!updating) {
            notifyDataSetChanged();
        }
    }

    public static abstract class Section<T> {
        public abstract List<T> getItems();
    }
}
