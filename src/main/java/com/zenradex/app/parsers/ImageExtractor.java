package com.zenradex.app.parsers;

import com.zenradex.core.models.Course;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Module;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the ids of the images the course's lessons show, so they can be cached for offline use; each id once.
 */
public class ImageExtractor {
    /** An image in a lesson's content: [img id=12]. */
    private static final Pattern IMAGE = Pattern.compile("\\[img id=(\\d+)\\]");

    public List<Integer> extractImages(Course course) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Module module : course.getModules())
            for (Lesson lesson : module.getLessons()) {
                Matcher matcher = IMAGE.matcher(lesson.getContent());
                while (matcher.find())
                    ids.add(Integer.parseInt(matcher.group(1)));
            }
        return new ArrayList<>(ids);
    }
}
