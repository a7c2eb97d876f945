package com.zenradex.app.fragments;

import android.os.Bundle;

import com.zenradex.app.R;
import com.zenradex.app.fragments.profile.CoursesFragment;

/**
 * Shown after the certificate: the other course apps (from GetCourses, as the profile's course
 * list), each opening the installed app or its store page.
 */
public class SimilarFragment extends CoursesFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_similar);
    }
}
