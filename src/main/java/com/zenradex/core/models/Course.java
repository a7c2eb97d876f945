package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

/** The course being learnt, as the server's GetCourse sends it. */
public class Course {
    private int id;
    private String name;
    private String tags;
    private int version;
    private List<Module> modules = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Space-separated discussion tags of the course. */
    public String getTags() {
        return tags;
    }

    public int getVersion() {
        return version;
    }

    public List<Module> getModules() {
        return modules;
    }
}
