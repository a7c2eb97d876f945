/*
 * Builds a LeaderboardAdapter by hand for a signed-in player and checks how it lays out two
 * separate runs of ranks, and that a row leads to that player's profile.
 */
package com.zenradex.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenradex.app.MainActivity;
import com.zenradex.app.R;
import com.zenradex.app.ScreenTest;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.core.models.LeaderboardItem;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LeaderboardAdapterTest extends ScreenTest {

    @Test
    public void groupsRunsOfRanksAndOpensAPlayersProfile() {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        Gson gson = new Gson();
        // The 7 passed in matches the userId of the third entry, the signed-in player's own row;
        // Gson's default lenient reading accepts the unquoted keys and single-quoted strings.
        LeaderboardAdapter adapter = new LeaderboardAdapter(activity, 7);
        adapter.setItems(Arrays.asList(gson.fromJson("[{rank:1,name:'Bo',xp:900,userId:2},{rank:2,name:'Cy',xp:800,userId:3},"
                + "{rank:10,name:'Ann Lee',xp:90,userId:7},{rank:11,name:'Di',xp:80,userId:4}]", LeaderboardItem[].class)));

        // Ranks 1, 2 and 10, 11 form two runs. Four items plus two extra rows make 6. The run
        // holding the own player is headed at position 3 by the your-range text, and that player's
        // row is at 4.
        assertEquals(6, adapter.getItemCount());
        FrameLayout parent = new FrameLayout(activity);
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(parent, adapter.getItemViewType(3));
        adapter.onBindViewHolder(header, 3);
        assertEquals(activity.getString(R.string.leaderboard_header_your_range),
                ((TextView) header.itemView.findViewById(R.id.leaderboard_header_text)).getText().toString());

        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(4));
        adapter.onBindViewHolder(row, 4);
        assertEquals("Ann Lee", ((TextView) row.itemView.findViewById(R.id.leaderboard_item_name)).getText().toString());
        click(row.itemView.findViewById(R.id.leaderboard_item));
        assertTrue(currentFragment() instanceof ProfileFragment);
    }
}
