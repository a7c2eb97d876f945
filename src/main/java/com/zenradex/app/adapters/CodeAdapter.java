/*
 * Lists saved codes in a RecyclerView, with an optional loading row after the last code. The item
 * count is the number of codes plus one while loading is shown, and getItemViewType marks that
 * final position as ITEM_LOAD. addAll, insert, remove, showLoading and hideLoading each send a
 * notice for just the rows they change, while reset refreshes everything. Taps on a row, its share
 * button or its menu button go to the Listener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.models.Code;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any value other than 0, the type used for code rows, would serve.
     */
    protected static final int ITEM_LOAD = 99;

    protected Context context;
    protected List<Code> codes = new ArrayList<>();
    private Listener listener;

    private boolean isLoadingVisible = false;

    public CodeAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == ITEM_LOAD) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View loadView = inflater.inflate(R.layout.forum_list_footer, parent, false);
            viewHolder = new LoadingViewHolder(loadView);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.view_playground_code, parent, false);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind.
        if (holder instanceof ViewHolder)
            ((ViewHolder) holder).bind(codes.get(position), position);
    }

    @Override
    public int getItemCount() {
        // For example, 10 codes with loading shown give 11 items, the last being the loading row.
        int diff = isLoadingVisible ? 1 : 0;
        return (codes != null ? codes.size() : 0) + diff;
    }

    public int getRealCount() {
        return codes.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // The loading row exists only at index codes.size(), and only while it is shown.
        return (isLoadingVisible && position == codes.size()) ? ITEM_LOAD : 0;
    }

    public void addAll(Collection<Code> items) {
        // Taken before adding so the notice covers exactly the new rows: with 10 codes, adding 5
        // inserts at 10 to 14, and the loading row, if shown, moves to 15.
        int start = getRealCount();
        codes.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void showLoading() {
        // Repeat calls do nothing, so the row is never counted twice; it is inserted at
        // codes.size(), just after the last code.
        if (!isLoadingVisible) {
            isLoadingVisible = true;
            notifyItemInserted(codes.size());
        }
    }

    public void hideLoading() {
        // Only a visible loading row is removed, from the same index where it was inserted.
        if (isLoadingVisible) {
            isLoadingVisible = false;
            notifyItemRemoved(codes.size());
        }
    }

    public void reset() {
        codes.clear();
        // Also hides the loading row; one full refresh covers both changes.
        isLoadingVisible = false;
        notifyDataSetChanged();
    }

    public void remove(Code item) {
        // Found by equals, first match only; an item not in the list changes nothing.
        int position = codes.indexOf(item);
        if (position != -1) {
            codes.remove(position);
            notifyItemRangeRemoved(position, 1);
        }
    }

    public Code get(int position) {
        return codes.get(position);
    }

    public void insert(int position, Code item) {
        // position may range from 0 to the code count; List.add throws IndexOutOfBoundsException
        // outside that range.
        codes.add(position, item);
        notifyItemInserted(position);
    }

    public int indexOf(Code item) {
        return codes.indexOf(item);
    }


    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView codeName;
        private TextView codeDate;
        private TextView codeLanguage;

        private Code code;
        private int position;

        public ViewHolder(View itemView) {
            super(itemView);
            codeName = itemView.findViewById(R.id.code_name);
            codeDate = itemView.findViewById(R.id.code_date);
            codeLanguage = itemView.findViewById(R.id.code_language);

            // The share button, the menu button and the whole row share one handler, which tells
            // them apart by view id.
            itemView.findViewById(R.id.share_button).setOnClickListener(this);
            itemView.findViewById(R.id.menu_button).setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(Code code, int position) {
            this.code = code;
            this.position = position;
            codeName.setText(code.getName());
            codeLanguage.setText(code.getLanguage());
            // The modified date is formatted by DateTimeUtils and placed into the code_date_format
            // string.
            codeDate.setText(context.getString(R.string.code_date_format, DateTimeUtils.getDateString(code.getModifiedDate())));
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until a listener is set.
            if (listener == null) return;
            switch (v.getId()) {
                case R.id.share_button:
                    listener.onShareClick(code);
                    break;
                case R.id.menu_button:
                    // The menu button view is passed along with the code.
                    listener.onMenuClick(code, v);
                    break;
                default:
                    listener.onClick(code);
                    break;
            }
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface Listener {
        void onClick(Code code);

        void onMenuClick(Code code, View view);

        void onShareClick(Code code);
    }
}
