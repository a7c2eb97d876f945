/*
 * Plain data holder for one challenge outcome: its id, whether it was completed, the XP earned,
 * the attempt number and the completion date. Each value can be reached both as a public field and
 * through a getter and setter pair.
 */
package com.zenradex.core.models.challenge;

import java.util.Date;

public class ChallengeResult {
    public int challengeId;
    public boolean isCompleted;
    public int earnedXp;
    public int attempt;
    /**
     * Unlike the other fields, this one starts with a capital letter, and its accessors are the
     * first pair below.
     */
    public Date CompletionDate;

    public Date getCompletionDate() {
        return CompletionDate;
    }

    public void setCompletionDate(Date completionDate) {
        CompletionDate = completionDate;
    }

    public int getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(int challengeId) {
        this.challengeId = challengeId;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public int getEarnedXp() {
        return earnedXp;
    }

    public void setEarnedXp(int earnedXp) {
        this.earnedXp = earnedXp;
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }
}
