/*
 * Answer with a profile's UserCourse list, which starts empty when the answer leaves it out.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.UserCourse;

import java.util.ArrayList;
import java.util.List;

public class GetProfileCoursesResult extends ServiceResult {
    private List<UserCourse> courses = new ArrayList<>();

    public List<UserCourse> getCourses() {
        return courses;
    }
}
