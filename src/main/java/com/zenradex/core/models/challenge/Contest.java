package com.zenradex.core.models.challenge;

import com.zenradex.core.models.User;

import java.util.ArrayList;
import java.util.Date;

/**
 * A duel between the signed-in player and an opponent, as the player sees it. Both sides answer
 * the same challenges in the same order; userId is the user who created the duel.
 */
public class Contest {
    private int id;
    private int userId;
    private Date lastUpdate;
    private Date expireDate;
    private Player player;
    private Player opponent;
    private Challenge[] challenges;
    private transient boolean isUpdated;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public Player getPlayer() {
        return player;
    }

    public Player getOpponent() {
        return opponent;
    }

    public Challenge[] getChallenges() {
        return challenges;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    /**
     * Whether the duel changed since the player last saw it (set on the client).
     */
    public boolean isUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    /**
     * One side of a duel. Status: 0 none, 1 won, 2 lost, 3 invited, 4 your turn, 5 waiting,
     * 6 declined, 7 expired. Results are the rounds answered so far, in challenge order.
     */
    public static class Player extends User {
        private int status;
        private int score;
        private int rewardXp;
        private int xp;
        private ArrayList<ChallengeResult> results = new ArrayList<>();

        public int getStatus() {
            return status;
        }

        public int getScore() {
            return score;
        }

        public int getRewardXp() {
            return rewardXp;
        }

        public int getXp() {
            return xp;
        }

        public ArrayList<ChallengeResult> getResults() {
            return results;
        }
    }
}
