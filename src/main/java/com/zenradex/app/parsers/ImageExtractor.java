package com.zenradex.app.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenradex.core.models.Course;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists the ids of the images a course's content refers to, so they can be cached for offline
 * use. An image is referred to by a field named imageId (a number) or imageIds (a list of
 * numbers), at any depth of the course model; each id is listed once.
 */
public class ImageExtractor {

    public List<Integer> extractImages(Course course) {
        Set<Integer> ids = new LinkedHashSet<>();
        collect(new Gson().toJsonTree(course), ids);
        return new ArrayList<>(ids);
    }

    private void collect(JsonElement element, Set<Integer> ids) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray())
                collect(item, ids);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String key = entry.getKey().toLowerCase();
                if (key.equals("imageid") || key.equals("imageids"))
                    addIds(entry.getValue(), ids);
                else
                    collect(entry.getValue(), ids);
            }
        }
    }

    private void addIds(JsonElement value, Set<Integer> ids) {
        if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray())
                addIds(item, ids);
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            ids.add(value.getAsInt());
        }
    }
}
