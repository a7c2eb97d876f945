/*
 * Builds one list row per challenge round, showing the round number and whether the player and the
 * opponent each answered it correctly, wrongly or not yet. getView reuses or inflates the row and
 * passes each side's array to bind, which turns that position's slot into a text and a color. The
 * row count comes from size, not from the arrays, so a null array or one shorter than size just
 * shows unanswered rows.
 */
package com.zenradex.app.adapters.challenge;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.models.challenge.ChallengeResult;

/**
 * One row per round: the round number and each side's answer (correct, wrong, or a dash while
 * unanswered). Both arrays are in challenge order with null slots for unanswered rounds.
 */
public class ChallengeResultAdapter extends BaseAdapter {

    private Context context;
    private int size;
    private ChallengeResult[] player;
    private ChallengeResult[] opponent;

    public ChallengeResultAdapter(Context context, int size, ChallengeResult[] player, ChallengeResult[] opponent) {
        this.context = context;
        this.size = size;
        this.player = player;
        this.opponent = opponent;
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        // Only the player's result is returned. It is null when the array is missing, the position
        // is past its end or the round is unanswered.
        return player != null && position < player.length ? player[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The caller may pass a null context, so the parent's context is used for inflating.
        Context c = context != null ? context : parent.getContext();
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(c).inflate(R.layout.view_challenge_result_item, parent, false);
        }
        TextView round = (TextView) view.findViewById(R.id.challenge_result_round);
        // Rounds are counted from 1, so position 0 reads as round 1.
        round.setText(String.format(c.getString(R.string.challenge_round_text), position + 1));
        bind(c, (TextView) view.findViewById(R.id.challenge_result_player), player, position);
        bind(c, (TextView) view.findViewById(R.id.challenge_result_opponent), opponent, position);
        return view;
    }

    private void bind(Context c, TextView text, ChallengeResult[] results, int position) {
        // A null array or a position past its end is treated like an unanswered slot, so the three
        // branches below cover every row.
        ChallengeResult result = results != null && position < results.length ? results[position] : null;
        if (result == null) {
            text.setText(R.string.challenge_result_unanswered);
            text.setTextColor(ContextCompat.getColor(c, R.color.challenge_result_unanswered_color));
        } else if (result.isCompleted()) {
            text.setText(R.string.challenge_answer_correct_text);
            text.setTextColor(ContextCompat.getColor(c, R.color.app_accent_color));
        } else {
            text.setText(R.string.challenge_answer_wrong_text);
            text.setTextColor(ContextCompat.getColor(c, R.color.login_google_color));
        }
    }
}
