package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in's quiz duel (Challenge/*) actions. A duel has 6 challenges drawn from the quiz bank
 * in data/quiz-bank.json: the creator plays rounds 1 to 5 first, then the opponent is invited and
 * plays them; the 6th is his tie-break when the scores are level. Every answer is a result in
 * challenge order. Each side's status (0 none or not yet invited, 1 won, 2 lost, 3 invited, 4 your
 * turn, 5 waiting, 6 declined, 7 expired) is sent as "player" to that side. Duel XP (answers plus
 * the match reward, or minus the winner's reward for the loser) is kept here per account.
 */
class ChallengeActions implements StandInServer.Actions {
    private static final int ROUNDS = 5;
    private static final int OPEN_LIMIT = 5;
    private static final int REWARD_XP = 20;
    private static final long LIFETIME = 3 * 24 * 3600 * 1000L;
    private static final int[] LEVEL_XP = {0, 50, 150, 300, 500, 800, 1200, 1700, 2300, 3000, 4000, 5200, 6600, 8200,
            10000, 12500, 15500, 19000, 23000, 28000, 35000, 45000, 60000, 80000, 100000, 1000000};

    private final StandInServer server;
    private final Map<Integer, Duel> duels = new LinkedHashMap<>();
    private final Map<Integer, Integer> xp = new HashMap<>();
    private final Random random = new Random();
    private JsonArray bank;
    private int nextId = 1;

    ChallengeActions(StandInServer server) {
        this.server = server;
    }

    private static class Duel {
        int id;
        long lastUpdate;
        long expireDate;
        Side creator;
        Side opponent;
        JsonArray challenges = new JsonArray();
    }

    private static class Side {
        int accountId;
        int status;
        int rewardXp = REWARD_XP;
        Integer xpBefore;
        boolean cleared;
        JsonArray results = new JsonArray();

        int score() {
            int score = 0;
            for (JsonElement result : results)
                if (result.getAsJsonObject().get("isCompleted").getAsBoolean())
                    score++;
            return score;
        }
    }

    @Override
    public JsonObject run(String action, StandInServer.Session session, JsonObject params) throws StandInServer.Fault {
        if (!action.startsWith("Challenge/"))
            return null;
        StandInServer.Account me = server.requireUser(session);
        expire();
        JsonObject result = new JsonObject();
        switch (action) {
            case "Challenge/GetContestFeed":
                JsonArray feed = new JsonArray();
                List<Duel> mine = new ArrayList<>();
                for (Duel duel : duels.values()) {
                    Side side = side(duel, me.id);
                    if (side != null && side.status != 0 && !side.cleared)
                        mine.add(duel);
                }
                Collections.reverse(mine);
                for (Duel duel : mine)
                    feed.add(contestJson(duel, me.id));
                result.add("feed", feed);
                result.addProperty("level", level(xp(me.id)));
                return result;
            case "Challenge/ClearContestResults":
                for (Duel duel : duels.values()) {
                    Side side = side(duel, me.id);
                    if (side != null && side.status != 3 && side.status != 4 && side.status != 5)
                        side.cleared = true;
                }
                return result;
            case "Challenge/FindPlayers":
                String name = StandInServer.string(params, "name");
                name = name == null ? "" : name.trim().toLowerCase();
                JsonArray users = new JsonArray();
                for (StandInServer.Account account : server.accounts.values())
                    if (account != me && account.name.toLowerCase().contains(name) && users.size() < 20)
                        users.add(userJson(account));
                result.add("users", users);
                return result;
            case "Challenge/GetFacebookFriends":
                // Facebook cannot be asked here: the friends are the other accounts linked to Facebook.
                if (!me.services.containsKey("Facebook"))
                    throw new StandInServer.Fault(256);
                JsonArray friends = new JsonArray();
                for (StandInServer.Account account : server.accounts.values())
                    if (account != me && account.services.containsKey("Facebook")) {
                        JsonObject friend = userJson(account);
                        friend.addProperty("alternateName", account.email);
                        friends.add(friend);
                    }
                result.add("users", friends);
                return result;
            case "Challenge/CreateContest":
                result.add("contest", contestJson(create(me, (int) StandInServer.number(params, "opponentId")), me.id));
                return result;
            case "Challenge/GetContest":
                result.add("contest", contestJson(find(params, "id", me.id), me.id));
                return result;
            case "Challenge/DeclineContest":
                Duel declined = find(params, "id", me.id);
                if (side(declined, me.id).status != 3)
                    throw new StandInServer.Fault(256);
                declined.creator.status = 6;
                declined.opponent.status = 6;
                declined.lastUpdate = System.currentTimeMillis();
                return result;
            case "Challenge/PushContestResult":
                Duel duel = find(params, "contestId", me.id);
                push(duel, side(duel, me.id), (int) StandInServer.number(params, "challengeId"),
                        params.has("isCompleted") && params.get("isCompleted").getAsBoolean());
                result.add("contest", contestJson(duel, me.id));
                return result;
            default:
                return null;
        }
    }

    private Duel create(StandInServer.Account me, int opponentId) throws StandInServer.Fault {
        int open = 0;
        for (Duel duel : duels.values()) {
            Side side = side(duel, me.id);
            if (side != null && side.status >= 3 && side.status <= 5)
                open++;
        }
        if (open >= OPEN_LIMIT)
            throw new StandInServer.Fault(256);
        StandInServer.Account opponent = server.accounts.get(opponentId);
        if (opponentId == 0) {
            List<StandInServer.Account> others = new ArrayList<>(server.accounts.values());
            others.remove(me);
            if (!others.isEmpty())
                opponent = others.get(random.nextInt(others.size()));
        }
        if (opponent == null || opponent == me)
            throw new StandInServer.Fault(0);
        Duel duel = new Duel();
        duel.id = nextId++;
        duel.lastUpdate = System.currentTimeMillis();
        duel.expireDate = duel.lastUpdate + LIFETIME;
        duel.creator = new Side();
        duel.creator.accountId = me.id;
        duel.creator.status = 4;
        duel.opponent = new Side();
        duel.opponent.accountId = opponent.id;
        List<JsonElement> quizzes = new ArrayList<>();
        for (JsonElement quiz : bank())
            quizzes.add(quiz);
        Collections.shuffle(quizzes, random);
        for (int i = 0; i <= ROUNDS; i++)
            duel.challenges.add(quizzes.get(i));
        duels.put(duel.id, duel);
        return duel;
    }

    /**
     * One answer of the next round. A challenge answered before is ignored; one out of turn, or a
     * duel that is no longer that side's to play, is fault 256.
     */
    private void push(Duel duel, Side side, int challengeId, boolean isCompleted) throws StandInServer.Fault {
        for (JsonElement result : side.results)
            if (result.getAsJsonObject().get("challengeID").getAsInt() == challengeId)
                return;
        boolean isCreator = side == duel.creator;
        int round = side.results.size();
        boolean tieBreak = !isCreator && round == ROUNDS && side.score() == duel.creator.score();
        if ((side.status != 3 && side.status != 4) || (round >= ROUNDS && !tieBreak)
                || duel.challenges.get(round).getAsJsonObject().get("id").getAsInt() != challengeId)
            throw new StandInServer.Fault(256);
        JsonObject result = new JsonObject();
        result.addProperty("challengeID", challengeId);
        result.addProperty("isCompleted", isCompleted);
        result.addProperty("earnedXp", isCompleted ? 2 * duel.challenges.get(round).getAsJsonObject().get("level").getAsInt() : 0);
        result.addProperty("attempt", 1);
        result.addProperty("CompletionDate", System.currentTimeMillis());
        side.results.add(result);
        side.status = 4;
        duel.lastUpdate = System.currentTimeMillis();
        if (isCreator) {
            if (side.results.size() == ROUNDS) {
                side.status = 5;
                duel.opponent.status = 3;
            }
        } else if (tieBreak) {
            finish(duel, isCompleted ? side : duel.creator);
        } else if (side.results.size() == ROUNDS && side.score() != duel.creator.score()) {
            finish(duel, side.score() > duel.creator.score() ? side : duel.creator);
        }
    }

    /** The duels the account won and lost, {wins, loses}; against one opponent, or all when opponentId is 0. */
    int[] record(int accountId, int opponentId) {
        int[] record = new int[2];
        for (Duel duel : duels.values()) {
            Side side = side(duel, accountId);
            Side other = side == duel.creator ? duel.opponent : duel.creator;
            if (side != null && (opponentId == 0 || other.accountId == opponentId) && (side.status == 1 || side.status == 2))
                record[side.status - 1]++;
        }
        return record;
    }

    /** The winner gains his reward, the loser loses it; both gain their answers' XP. */
    private void finish(Duel duel, Side winner) {
        Side loser = winner == duel.creator ? duel.opponent : duel.creator;
        winner.status = 1;
        loser.status = 2;
        for (Side side : new Side[]{winner, loser}) {
            int earned = side == winner ? winner.rewardXp : -winner.rewardXp;
            for (JsonElement result : side.results)
                earned += result.getAsJsonObject().get("earnedXp").getAsInt();
            side.xpBefore = xp(side.accountId);
            xp.put(side.accountId, Math.max(0, side.xpBefore + earned));
        }
    }

    /** Duels past their date while still open expire for both sides; an uninvited side stays out of sight. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Duel duel : duels.values())
            if (now > duel.expireDate && duel.creator.status >= 3 && duel.creator.status <= 5) {
                duel.creator.status = 7;
                if (duel.opponent.status != 0)
                    duel.opponent.status = 7;
                duel.lastUpdate = now;
            }
    }

    private Duel find(JsonObject params, String key, int accountId) throws StandInServer.Fault {
        Duel duel = duels.get((int) StandInServer.number(params, key));
        if (duel == null || side(duel, accountId) == null || side(duel, accountId).status == 0)
            throw new StandInServer.Fault(0);
        return duel;
    }

    private static Side side(Duel duel, int accountId) {
        if (duel.creator.accountId == accountId)
            return duel.creator;
        return duel.opponent.accountId == accountId ? duel.opponent : null;
    }

    private JsonObject contestJson(Duel duel, int accountId) {
        Side player = side(duel, accountId);
        JsonObject contest = new JsonObject();
        contest.addProperty("id", duel.id);
        contest.addProperty("userID", duel.creator.accountId);
        contest.addProperty("lastUpdate", duel.lastUpdate);
        contest.addProperty("expireDate", duel.expireDate);
        contest.add("player", playerJson(player));
        contest.add("opponent", playerJson(player == duel.creator ? duel.opponent : duel.creator));
        contest.add("challenges", duel.challenges);
        return contest;
    }

    private JsonObject playerJson(Side side) {
        JsonObject player = userJson(server.accounts.get(side.accountId));
        player.addProperty("xp", side.xpBefore != null ? side.xpBefore : xp(side.accountId));
        player.addProperty("status", side.status);
        player.addProperty("score", side.score());
        player.addProperty("rewardXp", side.rewardXp);
        player.add("results", side.results);
        return player;
    }

    private JsonObject userJson(StandInServer.Account account) {
        JsonObject user = server.userJson(account);
        user.remove("email");
        user.addProperty("level", level(xp(account.id)));
        return user;
    }

    private int xp(int accountId) {
        Integer value = xp.get(accountId);
        return value != null ? value : 0;
    }

    /** The level whose XP range holds xp: level n ends at LEVEL_XP[n]. */
    private static int level(int xp) {
        for (int i = 1; i < LEVEL_XP.length; i++)
            if (LEVEL_XP[i] > xp)
                return i;
        return LEVEL_XP.length - 1;
    }

    private JsonArray bank() {
        if (bank == null) {
            File file = new File("stubs/server/data/quiz-bank.json");
            try {
                bank = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8"))).getAsJsonArray();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return bank;
    }
}
