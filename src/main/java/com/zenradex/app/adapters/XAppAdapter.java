/*
 * RecyclerView adapter listing XAppManager.User accounts. setUsers replaces the rows and refreshes
 * everything, while add appends one row and reports only that insertion. Each ViewHolder binds a
 * user with a placeholder avatar, loads the real avatar asynchronously through ImageManager, and
 * forwards clicks with the row's current adapter position.
 */
package com.zenradex.app.adapters;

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
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts found in sibling apps, one row each (avatar, name, email); a tap goes to the listener.
 */
public class XAppAdapter extends RecyclerView.Adapter<XAppAdapter.ViewHolder> {

    private Context context;
    private List<XAppManager.User> users = new ArrayList<>();
    private Listener listener;

    public XAppAdapter(Context context) {
        this.context = context;
    }

    public void setUsers(List<XAppManager.User> users) {
        // The list is copied, so later changes to the caller's list do not reach the adapter
        // unannounced.
        this.users = new ArrayList<>(users);
        notifyDataSetChanged();
    }

    public void add(XAppManager.User user) {
        users.add(user);
        notifyItemInserted(users.size() - 1);
    }

    public int indexOf(XAppManager.User user) {
        // Returns -1 when the user is not listed, by the users' equals.
        return users.indexOf(user);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_xapp_user, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public interface Listener {
        void onClick(XAppManager.User user, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatar;
        private TextView name;
        private TextView email;
        private XAppManager.User user;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.xapp_avatar);
            name = (TextView) itemView.findViewById(R.id.xapp_name);
            email = (TextView) itemView.findViewById(R.id.xapp_email);
            itemView.setOnClickListener(this);
        }

        public void bind(final XAppManager.User user) {
            this.user = user;
            name.setText(user.getName());
            email.setText(user.getEmail());
            // The placeholder is set first so a recycled row never keeps the previous account's
            // avatar while loading.
            avatar.setImageResource(R.drawable.no_avatar);
            if (user.hasAvatar()) {
                App.getInstance().getImageManager().getAvatar(user.getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // Applied only if the row still shows the same account.
                        if (result != null && ViewHolder.this.user == user)
                            avatar.setImageBitmap(result);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks on a row without a position (being removed, or not yet laid out) are dropped.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onClick(user, getAdapterPosition());
        }
    }
}
