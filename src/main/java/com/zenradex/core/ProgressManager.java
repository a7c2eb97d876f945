package com.zenradex.core;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zenradex.app.AchievementManager;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.models.Course;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Level;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.Quiz;
import com.zenradex.core.models.QuizChangeset;
import com.zenradex.core.models.QuizProgress;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.PushResult;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The signed-in user's learning progress: XP, level and course completion as the server last
 * reported them, quiz results not yet pushed, and when each duel was last seen. All of it is kept
 * in storage. sync() pushes the unpushed results ("Progress/Push") and then reads the progress
 * back ("Progress/Get"); newly unlocked achievements come from "Progress/CheckAchievements".
 * Level n ends at getLevelArray()[n] XP; index 0 is the start (0 XP).
 */
public class ProgressManager {
    private static final String KEY_XP = "ProgressXp";
    private static final String KEY_LEVEL = "ProgressLevel";
    private static final String KEY_PERCENT = "ProgressPercent";
    private static final String KEY_CHANGES = "ProgressChanges";
    private static final String KEY_CONTEST_UPDATES = "ProgressContestUpdates";
    private static final String KEY_MODULES = "ProgressCompletedModules";

    private final WebService webService;
    private final StorageService storage;
    private final CourseManager courseManager;
    private final UserManager userManager;
    private final AchievementManager achievementManager;
    private ProgressListener listener;
    private int[] levels;

    private int xp;
    private int level;
    private int percent;
    private List<QuizChangeset> changes = new ArrayList<>();
    private Map<Integer, Long> contestUpdates = new HashMap<>();
    private boolean isSyncing;

    public ProgressManager(WebService webService, StorageService storage, CourseManager courseManager,
                           UserManager userManager, AchievementManager achievementManager) {
        this.webService = webService;
        this.storage = storage;
        this.courseManager = courseManager;
        this.userManager = userManager;
        this.achievementManager = achievementManager;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void initializeFromCache() {
        xp = storage.getInt(KEY_XP, 0);
        level = storage.getInt(KEY_LEVEL, 0);
        percent = storage.getInt(KEY_PERCENT, 0);
        List<QuizChangeset> storedChanges = webService.getGson().fromJson(storage.getString(KEY_CHANGES, null),
                new TypeToken<ArrayList<QuizChangeset>>() {}.getType());
        if (storedChanges != null)
            changes = storedChanges;
        Map<Integer, Long> storedUpdates = webService.getGson().fromJson(storage.getString(KEY_CONTEST_UPDATES, null),
                new TypeToken<HashMap<Integer, Long>>() {}.getType());
        if (storedUpdates != null)
            contestUpdates = storedUpdates;
    }

    /**
     * Forgets all progress, including results not pushed yet.
     */
    public void reset() {
        xp = 0;
        level = 0;
        percent = 0;
        changes.clear();
        contestUpdates.clear();
        storage.remove(KEY_XP);
        storage.remove(KEY_LEVEL);
        storage.remove(KEY_PERCENT);
        storage.remove(KEY_CHANGES);
        storage.remove(KEY_CONTEST_UPDATES);
        storage.remove(KEY_MODULES);
    }

    public boolean hasChanges() {
        return !changes.isEmpty();
    }

    /**
     * Pushes the unpushed quiz results, if any, then reads the progress from the server. Signed-in
     * users only; a sync in progress is not started again. Signed out, the results are kept, and
     * kept results are significant progress all the same (the login prompt is offered on it).
     */
    public void sync() {
        if (!userManager.isAuthenticated() && !changes.isEmpty() && listener != null)
            listener.onSignificantProgress();
        if (!userManager.isAuthenticated() || isSyncing)
            return;
        isSyncing = true;
        if (changes.isEmpty()) {
            pull();
            return;
        }
        final List<QuizChangeset> pushed = new ArrayList<>(changes);
        webService.request(PushResult.class, "Progress/Push", ParamMap.create().add("changes", pushed),
                new Response.Listener<PushResult>() {
                    @Override
                    public void onResponse(PushResult result) {
                        if (result.isSuccessful()) {
                            changes.removeAll(pushed);
                            saveChanges();
                            checkAchievements();
                        }
                        if (listener != null) {
                            listener.onPushCompleted(result);
                            if (result.isSuccessful())
                                listener.onSignificantProgress();
                        }
                        pull();
                    }
                });
    }

    private void pull() {
        webService.request(ProgressResult.class, "Progress/Get",
                ParamMap.create().add("courseId", courseManager.getCourseId()),
                new Response.Listener<ProgressResult>() {
                    @Override
                    public void onResponse(ProgressResult result) {
                        isSyncing = false;
                        if (result.isSuccessful())
                            update(result.xp, result.level, result.percent, result.progress);
                    }
                });
    }

    private void update(int newXp, int newLevel, int newPercent, List<QuizProgress> progress) {
        int lastXp = xp;
        int lastLevel = level;
        xp = newXp;
        level = newLevel;
        percent = newPercent;
        storage.setInt(KEY_XP, xp);
        storage.setInt(KEY_LEVEL, level);
        storage.setInt(KEY_PERCENT, percent);
        // A first reading (level 0 before) is no level-up.
        if (listener != null && lastLevel > 0 && level > lastLevel)
            listener.onLevelUp(lastLevel, level, xp - lastXp, xp);
        updateModules(progress, lastLevel > 0);
    }

    /**
     * A module is complete when each quiz of its lessons has progress; the newly completed ones
     * are announced, unless this is the first reading.
     */
    private void updateModules(List<QuizProgress> progress, boolean announce) {
        Course course = courseManager.getCourse();
        if (course == null || progress == null)
            return;
        Set<Integer> done = new HashSet<>();
        for (QuizProgress quiz : progress)
            done.add(quiz.getQuizId());
        String stored = "," + storage.getString(KEY_MODULES, "") + ",";
        StringBuilder completed = new StringBuilder();
        for (Module module : course.getModules()) {
            boolean isCompleted = !module.getLessons().isEmpty();
            for (Lesson lesson : module.getLessons())
                for (Quiz quiz : lesson.getQuizzes())
                    isCompleted &= done.contains(quiz.getId());
            if (!isCompleted)
                continue;
            completed.append(completed.length() > 0 ? "," : "").append(module.getId());
            if (announce && listener != null && !stored.contains("," + module.getId() + ","))
                listener.onModuleCompleted(module);
        }
        storage.setString(KEY_MODULES, completed.toString());
    }

    private void saveChanges() {
        storage.setString(KEY_CHANGES, webService.getGson().toJson(changes));
    }

    /**
     * Course completion, 0 to 100.
     */
    public int getPercent() {
        return percent;
    }

    /**
     * The current level, 0 while unknown.
     */
    public int getLevel() {
        return level;
    }

    public int[] getLevelArray() {
        if (levels == null)
            levels = App.getInstance().getResources().getIntArray(R.array.level_xp);
        return levels;
    }

    /**
     * Level number (0 is the start, ending at 0 XP); numbers past the table give its last level.
     */
    public Level getLevel(int number) {
        int[] levels = getLevelArray();
        number = Math.max(0, Math.min(number, levels.length - 1));
        return new Level(number, levels[number]);
    }

    /**
     * The level whose XP range holds xp.
     */
    public Level getLevelForXp(int xp) {
        int[] levels = getLevelArray();
        for (int i = 1; i < levels.length; i++) {
            if (levels[i] > xp)
                return new Level(i, levels[i]);
        }
        return getLevel(levels.length - 1);
    }

    /**
     * Asks the server for achievements unlocked since the last check and announces them.
     */
    public void checkAchievements() {
        if (!userManager.isAuthenticated())
            return;
        webService.request(AchievementsResult.class, "Progress/CheckAchievements", null,
                new Response.Listener<AchievementsResult>() {
                    @Override
                    public void onResponse(AchievementsResult result) {
                        if (result.isSuccessful() && result.achievements != null && !result.achievements.isEmpty())
                            achievementManager.showUnlocked(result.achievements);
                    }
                });
    }

    public boolean hasContestUpdateData() {
        return !contestUpdates.isEmpty();
    }

    /**
     * When the duel was last seen, in milliseconds; 0 if never.
     */
    public long getContestUpdate(int contestId) {
        Long time = contestUpdates.get(contestId);
        return time != null ? time : 0;
    }

    public void setContestUpdate(int contestId, long time) {
        contestUpdates.put(contestId, time);
        saveContestUpdates();
    }

    public void setContestUpdate(List<Contest> contests, long time) {
        for (Contest contest : contests)
            contestUpdates.put(contest.getId(), time);
        saveContestUpdates();
    }

    private void saveContestUpdates() {
        storage.setString(KEY_CONTEST_UPDATES, webService.getGson().toJson(contestUpdates));
    }

    public interface ProgressListener {
        void onSignificantProgress();

        void onLevelUp(int lastLevel, int level, int earnedExperience, int experience);

        void onPushCompleted(PushResult result);

        void onModuleCompleted(Module module);
    }

    public interface Listener {
    }

    /** The answer of Progress/Get. */
    public static class ProgressResult extends ServiceResult {
        private int xp;
        private int level;
        private int percent;
        private List<QuizProgress> progress;
    }

    /** The answer of Progress/CheckAchievements: the achievements not announced before. */
    public static class AchievementsResult extends ServiceResult {
        private List<Achievement> achievements;
    }
}
