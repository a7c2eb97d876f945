package com.zenradex.core.models;

/**
 * An XP level: its number and the XP at which it ends.
 */
public class Level {
    private int number;
    private int maxXp;

    public Level(int number, int maxXp) {
        this.number = number;
        this.maxXp = maxXp;
    }

    public int getNumber() {
        return number;
    }

    public int getMaxXp() {
        return maxXp;
    }
}
