/*
 * Lists a user's contests in a sectioned RecyclerView. setFeed sorts contests by the player's
 * status code into invited, ongoing and completed sections and gives the non-empty ones to the
 * SectionAdapter base. getItemAtPosition then yields a Section, drawn as a header row, or a
 * Contest, drawn as an item row. The status code drives an item row's look through statusChecker,
 * getStatusText and colorizeStatus. Taps go to one Listener: an item tap asks it to load the
 * contest, or shows a no-connection dialog when offline, and the completed header's clear label
 * asks it to clear results.
 */
package com.zenradex.app.adapters.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.SectionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayAdapter extends SectionAdapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    private Listener listener;
    private Bundle bundle;
    private FragmentManager fragmentManager;

    int expDayCount;

    public PlayAdapter(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Rebuilds all sections on each call, so the feed passed in replaces what is shown rather than
     * adding to it, and an empty feed leaves no rows at all. The work runs between startUpdate and
     * finishUpdate, and clearSections comes first so old sections are not kept beside the new
     * ones.
     */
    public void setFeed(List<Contest> feed) {
        startUpdate();
        clearSections();

        Section invites = new Section(context.getResources().getString(R.string.challenge_list_header_invited));
        Section ongoing = new Section(context.getResources().getString(R.string.challenge_list_header_ongoing));
        Section completed = new Section(context.getResources().getString(R.string.challenge_list_header_completed));
        Contest contest;
        // Grouping follows statusChecker: type 1 goes to completed, type 2 to invited, and
        // everything else goes to ongoing. That includes unknown codes, which map to 0; for
        // example, status 8 gives type 0 and lands in ongoing.
        for (int j = 0; j < feed.size(); j++){
            contest = feed.get(j);
            if (statusChecker(contest.getPlayer().getStatus()) == 1){
                completed.getItems().add(contest);
            }
            else if (statusChecker(contest.getPlayer().getStatus()) == 2) {
                invites.getItems().add(contest);
            }
            else  {
                ongoing.getItems().add(contest);
            }
        }
        // Sections are added in a fixed order, invited, then ongoing, then completed, and only
        // when they hold at least one contest, so a header never appears without rows. Inside each
        // section, contests keep their feed order.
        if (invites.getItems().size() > 0) {
            addSection(invites);
        }
        if (ongoing.getItems().size() > 0) {
            addSection(ongoing);
        }
        if (completed.getItems().size() > 0)  {
            addSection(completed);
        }
        finishUpdate();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        // getItemViewType only returns these two values, so vh is never left null for a type this
        // adapter produces.
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_challenge_adapter_header_view, parent, false);
            vh = new HeaderViewHolder(v);
        }
        else if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_users, parent, false);
            vh = new ViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's class decides how to bind. getItemAtPosition gives a Contest for item rows
        // and a Section for header rows, matching what getItemViewType found at that position.
        if (holder instanceof ViewHolder)
        {
            ((ViewHolder)holder).apply((Contest) getItemAtPosition(position));
            Log.i("PI", "Apply: " + position);
        }
        else if (holder instanceof  HeaderViewHolder) {
            ((HeaderViewHolder)holder).apply((Section) getItemAtPosition(position));
        }
    }

    //Maps a player status to its list section: 1 completed, 2 invited, 3 ongoing
    public int statusChecker(int statusWithNumber) {
        // Worked examples: status 0 (none) gives 1, so it lands in completed along with won, lost,
        // declined and expired. Status 3 (invited) gives 2. Statuses 4 and 5 (your turn, waiting)
        // give 3. Codes outside 0 to 7 keep type 0.
        int type = 0;

        switch (statusWithNumber){
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                type = 1;
                break;
            case 3:
                type = 2;
                break;
            case 4:
            case 5:
                type = 3;
                break;
        }
        return type;
    }

    //Status show Text
    public String getStatusText(int statusWithNumber) {
        // Returns the localized label for a status code, or null for any code outside 0 to 7,
        // since no case sets it then.
        String status = null;
        switch (statusWithNumber) {
            case 0:
                status = context.getResources().getString(R.string.challenge_status_none);
                break;
            case 1:
                status = context.getResources().getString(R.string.challenge_status_you_won);
                break;
            case 2:
                status = context.getResources().getString(R.string.challenge_status_you_lost);
                break;
            case 3:
                status = context.getResources().getString(R.string.challenge_status_you_are_invited);
                break;
            case 4:
                status = context.getResources().getString(R.string.challenge_status_your_turn);
                break;
            case 5:
                status = context.getResources().getString(R.string.challenge_status_waiting);
                break;
            case 6:
                status = context.getResources().getString(R.string.challenge_status_declined);
                break;
            case 7:
                status = context.getResources().getString(R.string.challenge_status_expired);
                break;
        }
        return status;
    }
    @Override
    public int getItemViewType(int position) {
        // Any position whose item is not a Section is treated as a contest row.
        return getItemAtPosition(position) instanceof Section ? TYPE_HEADER : TYPE_ITEM;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Header row with the section title and a clear label. apply fills in the label and the click
     * handler checks it, so both must agree on its text.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView clear;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.header_text);
            clear = itemView.findViewById(R.id.clear);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The label text gates the call. apply writes CLEAR only on the completed
                    // section's header and an empty string elsewhere. With no listener set, the
                    // tap does nothing.
                    if (listener != null && clear.getText() == "CLEAR") {
                        listener.clearResults();
                    }
                }
            });
        }
        public void apply(Section section) {

            name.setText(section.getName());

            // Finds the completed header by comparing its name with the same string resource
            // setFeed uses to title that section. Changing only one of the two would stop the
            // clear label from appearing.
            if (section.getName().equals(context.getResources().getString(R.string.challenge_list_header_completed))) {
                clear.setText("CLEAR");
            } else {
                // Recycled headers need the label blanked, or a former completed header's CLEAR
                // would carry over to another section.
                clear.setText("");
            }
        }
    }

    /**
     * Item row for one contest. apply stores the contest, so the click handler sends whichever
     * contest the row currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private Contest contest;

        public TextView opponentName;
        public TextView challengeStatus;
        public TextView playerScore;
        public TextView opponentScore;
        public ImageView image;
        private TextView expireDate;
        private TextView headerText;
        private LinearLayout scoreLayout;
        private TextView rewardXP;
        private ViewGroup view;
        private Bundle bundle;

        public ViewHolder(View v) {
            super(v);
            view = v.findViewById(R.id.play_adapter_item);
            opponentName = v.findViewById(R.id.oponent_name);
            challengeStatus = v.findViewById(R.id.challenge_status);
            playerScore = v.findViewById(R.id.player_score);
            opponentScore = v.findViewById(R.id.opponent_score);
            image = v.findViewById(R.id.challenge_item_picture);
            expireDate = v.findViewById(R.id.expire_date);
            headerText = v.findViewById(R.id.header_text);
            scoreLayout = v.findViewById(R.id.score_layout);
            rewardXP = v.findViewById(R.id.reward_xp);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (listener != null) {
                            // Network availability is checked at tap time. With no connection, a
                            // no-connection dialog is shown through the adapter's fragment manager
                            // instead of calling the listener. The status text and colour passed
                            // on are computed the same way as the row's own label.
                            if (App.getInstance().getWebService().isNetworkAvailable()) {
                                PlayAdapter.this.listener.loadContest(contest, getStatusText(contest.getPlayer().getStatus()), colorizeStatus(contest.getPlayer().getStatus()));
                            } else {
                                MessageDialog.showNoConnectionDialog(context, fragmentManager);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });

        }
        public void apply(final Contest contest) {
            this.contest = contest;

            // The background is highlighted when the contest is marked updated or the player is
            // invited (status 3). For example, a contest that is not updated and has status 4 gets
            // the plain background, while status 3 is highlighted either way.
            if (!contest.isUpdated() && contest.getPlayer().getStatus() != 3) {
                view.setBackgroundResource(R.drawable.list_item_background);
            } else {
                view.setBackgroundResource(R.drawable.list_highlighted_item_background);
            }

            // Invites replace the status label with a challenge line on the name. Every other
            // status shows the label again, which a recycled row needs after an invite hid it.
            if (contest.getPlayer().getStatus() == 3){
                opponentName.setText(contest.getOpponent().getName() + " challenged you!");
                challengeStatus.setVisibility(View.GONE);
            } else {
                opponentName.setText(contest.getOpponent().getName());
                challengeStatus.setVisibility(View.VISIBLE);
            }

            String status = getStatusText(contest.getPlayer().getStatus());
            challengeStatus.setText(status);

            challengeStatus.setBackgroundColor(colorizeStatus(contest.getPlayer().getStatus()));

            // Statuses 3 and 4 (invited, your turn) show the XP reward formatted into the reward
            // string resource and hide the scores. All other statuses show both scores instead.
            if (contest.getPlayer().getStatus() == 3 || contest.getPlayer().getStatus() == 4){
                rewardXP.setVisibility(View.VISIBLE);
                String reward = context.getResources().getString(R.string.challenge_reward_xp);
                String playerRewardXp = String.format(reward, contest.getPlayer().getRewardXp());
                rewardXP.setText(playerRewardXp);
                scoreLayout.setVisibility(View.GONE);
            } else {
                scoreLayout.setVisibility(View.VISIBLE);
                rewardXP.setVisibility(View.GONE);
                opponentScore.setText(String.valueOf(contest.getOpponent().getScore()));
                playerScore.setText(String.valueOf(contest.getPlayer().getScore()));
            }
            try {
                // Statuses 1, 2, 6 and 7 (won, lost, declined, expired) show the date of the last
                // update. Any other status, including 0, shows the expiry as a relative date after
                // the expires-in text. A failure while formatting either date is caught, and the
                // field's text stays as it was.
                if (contest.getPlayer().getStatus() == 7 || contest.getPlayer().getStatus() == 6 || contest.getPlayer().getStatus() == 2 || contest.getPlayer().getStatus() == 1) {
                    expireDate.setText(DateTimeUtils.getDateString(contest.getLastUpdate()));
                } else {
                    expireDate.setText(context.getString(R.string.challenge_expires_in) + " " + DateTimeUtils.getRelativeDateString(contest.getExpireDate(), true));
                }
            } catch (Exception e ) {

            }

            // The placeholder is set first, so a recycled row never shows the previous opponent's
            // picture while the new one loads. It stays when the opponent has no avatar or the
            // load gives null.
            image.setImageResource(R.drawable.no_avatar);
            if (contest.getOpponent().hasAvatar()) {
                // The opponent id is captured at request time and compared in the callback with
                // the contest now bound to this holder. For example, a row bound to opponent 12
                // and rebound to opponent 40 before the bitmap arrives finds 12 != 40 and drops
                // the late image.
                final int opponentId = contest.getOpponent().getId();
                App.getInstance().getImageManager().getAvatar(opponentId, new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        Log.i("PI", "Loaded: " + opponentId + " - " + contest.getOpponent().getId());
                        if  (result != null) {
                            if (opponentId == ViewHolder.this.contest.getOpponent().getId()) {
                                image.setImageBitmap(result);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Colour for a status label: statuses 1, 2 and 4 each get their own colour resource. Every
     * other code, including unknown ones, gets the default item background colour.
     */
    @ColorInt
    public int colorizeStatus(int status) {
        int color;
        switch (status) {
            case 1:
                //winner
                color = ContextCompat.getColor(context, R.color.app_accent_color);
                break;
            case 2:
                //loser
                color = ContextCompat.getColor(context, R.color.login_google_color);
                break;
            case 4:
                //turnToPlay
                color = ContextCompat.getColor(context, R.color.app_primary_color);
                break;
            default:
                //none, waitingToOpponent, invited, declined, expired
                color = ContextCompat.getColor(context, R.color.item_bg_color);
                break;
        }
        return color;
    }

    /**
     * A named group of contests for the base adapter. The list starts empty and getItems returns
     * the list itself, which is how setFeed fills a section by adding to it.
     */
    public static class Section extends SectionAdapter.Section<Contest> {

        private String name;
        private List<Contest> items;

        public Section(String name) {
            this.items = new ArrayList<>();
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public List<Contest> getItems() {
            return items;
        }

    }

    /**
     * Receives the adapter's user actions. loadContest gets the contest together with the label
     * text and colour its row shows, both derived from the player's status.
     */
    public interface Listener {
        void clearResults();
        void loadContest(Contest contest, String statusText, @ColorInt int color);
    }
}
