/*
 * Shows searched users in a RecyclerView, one row per user with name, formatted level, avatar and,
 * when present, an alternate name, and reports a tapped row's user to a registered listener.
 * setUsers swaps in a new list and redraws every row. onBindViewHolder passes each position's user
 * to the holder's bind, which fills the row and starts an asynchronous avatar load. The callback
 * drops a late result once the row shows someone else. The click listener has to be set before any
 * row is tapped.
 */
package com.zenradex.app.adapters.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.User;

import java.util.ArrayList;

public class SearchFriendsAdapter extends RecyclerView.Adapter<SearchFriendsAdapter.ViewHolder> {

    /**
     * The rows shown, in list order; getItemCount and onBindViewHolder read it directly, so it
     * must not be null.
     */
    private ArrayList<User> mDataset;
    private Context context;
    private SearchFriendsAdapter.OnFeedItemClickListener onFeedItemClickListener;

    /**
     * Holds one row's views and the user last bound to it, which both the click handler and the
     * avatar callback read.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private User user;
        public ViewGroup view;
        public TextView facebookFriendName;
        private TextView facebookFriendLevel;
        private TextView alternativeName;
        public ImageView friendAvatar;

        public ViewHolder(View v) {
            super(v);
            view = v.findViewById(R.id.facebook_friends_view_layout);
            facebookFriendName = v.findViewById(R.id.facebook_friend_name);
            facebookFriendLevel = v.findViewById(R.id.facebook_friend_level);
            alternativeName = v.findViewById(R.id.facebook_friens_alternative_name);
            friendAvatar = v.findViewById(R.id.friend_avatar);
            // The user is read when the tap happens, so a recycled row reports the user it shows
            // now. The listener is called with no null check, so it must be registered first.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFeedItemClickListener.onItemClick(user);
                }
            });
        }

        public void bind(User user) {
            this.user = user;
            facebookFriendName.setText(user.getName());
            String level = context.getResources().getString(R.string.challenge_players_level);
            // The level resource serves as a format pattern, with the user's level as its single
            // argument.
            String playerLevelPoint = String.format(level, user.getLevel());
            facebookFriendLevel.setText(playerLevelPoint);
            // The placeholder goes in before any load starts, so a reused row never briefly shows
            // the previous user's picture.
            friendAvatar.setImageResource(R.drawable.no_avatar);

            if (user.hasAvatar()) {
                App.getInstance().getImageManager().getAvatar(user.getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // A late result for a row since bound to another user is dropped.
                        if (ViewHolder.this.user == user)
                            friendAvatar.setImageBitmap(result);
                    }
                });
            }
            else
                friendAvatar.setImageResource(R.drawable.no_avatar);

            // Rows are recycled, so a user without an alternate name has to hide the view
            // explicitly. Otherwise the previous user's alternate name would stay visible.
            if (user.getAlternateName() != null) {
                alternativeName.setText(user.getAlternateName());
                alternativeName.setVisibility(View.VISIBLE);
            }
            else
                alternativeName.setVisibility(View.GONE);
        }
    }

    public SearchFriendsAdapter(Context context) {
        this.context = context;
        mDataset = new ArrayList<>();
    }

    /**
     * The passed list becomes the dataset as is and must not be null.
     */
    public SearchFriendsAdapter(Context context, ArrayList<User> myDataset) {
        this.context = context;
        mDataset = myDataset;
    }

    /**
     * Stores the given list itself, not a copy, and redraws all rows. Edits made to that list
     * afterwards only show after another notify.
     */
    public void setUsers(ArrayList<User> users) {
        mDataset = users;
        notifyDataSetChanged();
    }

    @Override
    public SearchFriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated with attachToRoot false because the RecyclerView adds the row
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_facebook_friends_list, parent, false);
        return new SearchFriendsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface OnFeedItemClickListener {
        public void onItemClick(User user);
    }
    public void setOnFeedItemClickListener(SearchFriendsAdapter.OnFeedItemClickListener onFeedItemClickListener) {
        this.onFeedItemClickListener = onFeedItemClickListener;
    }

}
