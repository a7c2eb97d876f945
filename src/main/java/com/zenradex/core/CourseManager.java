/*
 * Keeps the current course in memory and a JSON copy in storage. initialize() uses the course in
 * memory, then the cached copy, and downloads the course only when neither is there. update()
 * keeps a successfully downloaded course in both places, and reset() clears both.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.Course;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

/** Holds the current course: downloaded with the GetCourse action, cached as JSON in storage. */
public class CourseManager {
    private static final String CACHE_KEY = "course_json";

    private final StorageService storage;
    private final WebService webService;
    private Course course;

    public CourseManager(StorageService storage, WebService webService) {
        this.storage = storage;
        this.webService = webService;
    }

    public void initialize(Listener listener) {
        // A course from memory or the cache is passed to the listener before initialize returns; a
        // download reports later through update.
        if (course != null || initializeFromCache())
            listener.onResult(course);
        else
            update(listener);
    }

    public boolean initializeFromCache() {
        String json = storage.getString(CACHE_KEY, null);
        if (json != null) {
            try {
                course = webService.getGson().fromJson(json, Course.class);
            } catch (RuntimeException e) {
                storage.remove(CACHE_KEY);
            }
        }
        return course != null;
    }

    /** Downloads the course; the listener (may be null) gets it, or null on failure. */
    public void update(final Listener listener) {
        webService.request(CourseResult.class, "GetCourse", null, new Response.Listener<CourseResult>() {
            @Override
            public void onResponse(CourseResult response) {
                // On an unsuccessful result the listener gets null, and the course already held
                // and its cached copy are left as they were.
                Course downloaded = response.isSuccessful() ? response.course : null;
                if (downloaded != null) {
                    course = downloaded;
                    storage.setString(CACHE_KEY, webService.getGson().toJson(downloaded));
                }
                if (listener != null)
                    listener.onResult(downloaded);
            }
        });
    }

    public void reset() {
        course = null;
        storage.remove(CACHE_KEY);
    }

    public Course getCourse() {
        return course;
    }

    public int getCourseId() {
        // 0 when no course is loaded.
        return course != null ? course.getId() : 0;
    }

    public interface Listener {
        void onResult(Course course);
    }

    /** The answer of GetCourse. */
    public static class CourseResult extends ServiceResult {
        private Course course;
    }
}
