package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The stand-in's progress, achievements and certificate actions (Progress/Push, Progress/Get,
 * Progress/CheckAchievements, DownloadCertificate). Each account's best score per quiz of the
 * course is kept; a quiz with a score above 0 is passed and earns 10 XP times its score (0 to 1).
 * Levels follow the app's level table. Achievements (data/achievements.json) unlock when the
 * account has passed "quizzes" quizzes, completed "modules" modules or earned "xp" XP. Progress is kept for
 * any signed-in account; the certificate needs an activated one.
 */
class ProgressActions implements StandInServer.Actions {
    /** XP at which each level ends, as the app's level table (res/values/core.xml). */
    private static final int[] LEVELS = {0, 50, 150, 300, 500, 800, 1200, 1700, 2300, 3000, 4000, 5200, 6600, 8200,
            10000, 12500, 15500, 19000, 23000, 28000, 35000, 45000, 60000, 80000, 100000, 1000000};

    private final StandInServer server;
    private final File dataDir = new File("stubs/server/data");
    /** Quiz ids of each module of the course. */
    private final Map<Integer, List<Integer>> modules = new LinkedHashMap<>();
    private final String courseName;
    private final JsonArray achievements;
    private final Map<Integer, Progress> progress = new HashMap<>();

    private static class Progress {
        final Map<Integer, JsonObject> quizzes = new LinkedHashMap<>();
        final Map<Integer, Long> unlocked = new HashMap<>();
        final Set<Integer> announced = new HashSet<>();
    }

    ProgressActions(StandInServer server) {
        this.server = server;
        JsonObject course = read("course-en.json").getAsJsonObject();
        courseName = course.get("name").getAsString();
        for (JsonElement module : course.getAsJsonArray("modules")) {
            List<Integer> quizzes = new ArrayList<>();
            for (JsonElement lesson : module.getAsJsonObject().getAsJsonArray("lessons"))
                for (JsonElement quiz : lesson.getAsJsonObject().getAsJsonArray("quizzes"))
                    quizzes.add(quiz.getAsJsonObject().get("id").getAsInt());
            modules.put(module.getAsJsonObject().get("id").getAsInt(), quizzes);
        }
        achievements = read("achievements.json").getAsJsonArray();
    }

    private JsonElement read(String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    @Override
    public JsonObject run(String action, StandInServer.Session session, JsonObject params) throws StandInServer.Fault {
        JsonObject result = new JsonObject();
        switch (action) {
            case "Progress/Push":
                Progress own = of(server.signedIn(session).id);
                for (JsonElement change : params.getAsJsonArray("changes")) {
                    JsonObject quiz = change.getAsJsonObject();
                    int quizId = quiz.get("quizID").getAsInt();
                    JsonObject best = own.quizzes.get(quizId);
                    if (quiz.get("score").getAsFloat() > 0 && isQuiz(quizId)
                            && (best == null || best.get("score").getAsFloat() < quiz.get("score").getAsFloat()))
                        own.quizzes.put(quizId, quiz);
                }
                return result;
            case "Progress/Get":
                int id = server.signedIn(session).id;
                result.addProperty("xp", xp(id));
                result.addProperty("level", level(id));
                result.addProperty("percent", percent(id));
                JsonArray quizzes = new JsonArray();
                for (JsonObject quiz : of(id).quizzes.values())
                    quizzes.add(quiz);
                result.add("progress", quizzes);
                return result;
            case "Progress/CheckAchievements":
                int userId = server.signedIn(session).id;
                Progress user = of(userId);
                JsonArray unlocked = new JsonArray();
                for (JsonObject achievement : achievements(userId))
                    if (achievement.get("isUnlocked").getAsBoolean() && user.announced.add(achievement.get("id").getAsInt()))
                        unlocked.add(achievement);
                result.add("achievements", unlocked);
                return result;
            case "DownloadCertificate":
                StandInServer.Account account = server.requireUser(session);
                if (percent(account.id) < 100)
                    throw new StandInServer.Fault(0);
                result.addProperty(StandInServer.BINARY, Base64.getEncoder().encodeToString(drawCertificate(account.name)));
                return result;
            default:
                return null;
        }
    }

    private Progress of(int accountId) {
        Progress user = progress.get(accountId);
        if (user == null)
            progress.put(accountId, user = new Progress());
        return user;
    }

    private boolean isQuiz(int quizId) {
        for (List<Integer> quizzes : modules.values())
            if (quizzes.contains(quizId))
                return true;
        return false;
    }

    int xp(int accountId) {
        float xp = 0;
        for (JsonObject quiz : of(accountId).quizzes.values())
            xp += 10 * Math.min(1f, quiz.get("score").getAsFloat());
        return Math.round(xp);
    }

    /** The level whose XP range holds the account's XP, from 1. */
    int level(int accountId) {
        int xp = xp(accountId);
        for (int i = 1; i < LEVELS.length; i++)
            if (LEVELS[i] > xp)
                return i;
        return LEVELS.length - 1;
    }

    int percent(int accountId) {
        int count = 0;
        for (List<Integer> quizzes : modules.values())
            count += quizzes.size();
        return count == 0 ? 0 : 100 * of(accountId).quizzes.size() / count;
    }

    private int completedModules(int accountId) {
        int count = 0;
        for (List<Integer> quizzes : modules.values())
            if (of(accountId).quizzes.keySet().containsAll(quizzes))
                count++;
        return count;
    }

    /** Every achievement with the account's state; an unlock is dated when it is first seen. */
    List<JsonObject> achievements(int accountId) {
        Progress user = of(accountId);
        int[] reached = {of(accountId).quizzes.size(), completedModules(accountId), xp(accountId)};
        String[] rules = {"quizzes", "modules", "xp"};
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : achievements) {
            JsonObject achievement = element.getAsJsonObject().deepCopy();
            int id = achievement.get("id").getAsInt();
            boolean isUnlocked = true;
            for (int i = 0; i < rules.length; i++) {
                if (achievement.has(rules[i]))
                    isUnlocked &= reached[i] >= achievement.remove(rules[i]).getAsInt();
            }
            if (isUnlocked && !user.unlocked.containsKey(id))
                user.unlocked.put(id, System.currentTimeMillis());
            achievement.addProperty("isUnlocked", isUnlocked);
            if (isUnlocked)
                achievement.addProperty("unlockDate", user.unlocked.get(id));
            list.add(achievement);
        }
        return list;
    }

    void reset(int accountId) {
        progress.remove(accountId);
    }

    /** A plain certificate: a framed white page with the name and the course, as JPEG (the app keeps it as Certificate.jpg). */
    private byte[] drawCertificate(String name) {
        BufferedImage image = new BufferedImage(800, 560, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 800, 560);
        graphics.setColor(new Color(0x2E7D32));
        graphics.fillRect(20, 20, 760, 12);
        graphics.fillRect(20, 528, 760, 12);
        graphics.setColor(Color.DARK_GRAY);
        drawCentered(graphics, "Certificate of Completion", new Font(Font.SERIF, Font.BOLD, 44), 150);
        drawCentered(graphics, "awarded to", new Font(Font.SERIF, Font.PLAIN, 24), 240);
        drawCentered(graphics, name, new Font(Font.SERIF, Font.BOLD, 40), 310);
        drawCentered(graphics, "for completing the course " + courseName, new Font(Font.SERIF, Font.PLAIN, 24), 400);
        graphics.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void drawCentered(Graphics2D graphics, String text, Font font, int y) {
        graphics.setFont(font);
        graphics.drawString(text, (800 - graphics.getFontMetrics().stringWidth(text)) / 2, y);
    }
}
